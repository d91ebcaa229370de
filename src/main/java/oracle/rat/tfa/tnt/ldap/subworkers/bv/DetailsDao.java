/*
 * Contract for storing a failure's detail under its run, task and fail ids once a data source is
 * set.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Failure;

public interface DetailsDao {

  public void setDataSource(DataSource ds);

  public void saveFailureDetails(long runID, long taskID, long failId,
                                 Failure f);

}
