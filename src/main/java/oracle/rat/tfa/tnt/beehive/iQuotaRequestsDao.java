package oracle.rat.tfa.tnt.beehive;

import java.util.List;

import javax.sql.DataSource;

// Quota Requests Dao
public interface iQuotaRequestsDao
{
	public void setDataSource( DataSource ds );

	public List getPendingRequests( String userNameId )
	throws Exception;

	public int removeQuotaRequest( long id )
	throws Exception;

	public List getRequest( long requestId )
	throws Exception;

	public List getEmployeeRequestHistory( String employeeId )
	throws Exception;

	public List getWorkspaceRequestHistory( String workspaceEID )
	throws Exception;

	public List getManagerRequestHistory( String managerId )
	throws Exception;

	public List getEmployeePendingQuotaRequest( String employeeId )
	throws Exception;

	public List getEmployeePendingTeamQuotaRequest( String employeeId, String quotaRequestComment )
	throws Exception;

	/**
	 * The requested quota is a long here, while requestQuota takes a double quotaMB. Callers
	 * convert between the two.
	 */
	public int updateEmployeePendingQuotaRequest( long id, long quotaRequested, String quotaRequestComment )
	throws Exception;

	public int requestProcessed( long requestId )
	throws Exception;

	public int requestFailed( long requestId )
	throws Exception;

	/**
	 * Answers for a user name, not an employee id like the other lookups.
	 */
	public boolean isMemberOfCSITApprovalDelegation( String userName )
	throws Exception;

	/**
	 * The quota is a double in megabytes and the duration a whole number of days. onBehalfOf names
	 * the person the request is raised for.
	 */
	public int requestQuota( String employeeId,
							String employeeFullName,
							String approverId,
							double quotaMB,
							long durationDays,
							String quotaRequestComment,
							String firstLevelManager,
							String beehiveWorkspaceEID,
							String onBehalfOf )
	throws Exception;

	public int requestAutomaticQuota( String employeeId,
									String managerId,
									double quotaExtensionMB,
									long durationDays,
									String workspaceEID,
									String onBehalfOf,
									String firstLevelManager,
									String autoQuotaRequestComment )
	throws Exception;

	/**
	 * A single call both approves and denies, selected by approveRequest. currentQuota and
	 * durationDays are passed with either outcome.
	 */
	public int approveDenyQuota( long id, boolean approveRequest, long currentQuota, String operator, String proxyName, long durationDays )
	throws Exception;

	public int addDelegate( String delegateId, String employeeId )
	throws Exception;

	public int removeDelegate( String delegateId, String employeeId )
	throws Exception;

	public List getDelegates( String employeeId )
	throws Exception;

	/**
	 * Both return one comma-separated string rather than a list, for direct display or use.
	 */
	public String deriveCommaSeparatedListDelegates( String managerId )
	throws Exception;

	public String deriveCommaSeparatedListRequesterAndDelegates( String employeeId, String onBehalfOf )
	throws Exception;
}
