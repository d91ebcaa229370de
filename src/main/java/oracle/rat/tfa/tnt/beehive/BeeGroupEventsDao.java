/*
 * Records and reads per-group provisioning events in the beegroup_provisioning_events table, and
 * copies the verification status into LDAP. storeProvisioningEvent inserts a row for a group. When
 * that insert hits a duplicate key, it resets the existing row to a fresh 'modified' state
 * instead. updateVerifiedStatus later overwrites the status, optionally bumps verified_count,
 * commits, and then writes the same status into an LDAP attribute of the group entry.
 * setDataSource must be called first, since every method takes its connection from ds.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.ConnectionProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.dbutils.DbUtils;

public class BeeGroupEventsDao implements iBeeGroupEventsDao {
	/**
	 * Binds one value, the group name, and compares it exactly; the write paths store names
	 * lowercased, so callers must pass lowercase to match.
	 */
	public static String QUERY_EVENTS = "select group_name, event_type, event_time, verifier_status, verified_count, event_source from beegroup_provisioning_events where group_name = ?";
	private DataSource ds;
	private JdbcQuery query;
	
	private static String UPDATE_STATUS_NO_COUNT = "update beegroup_provisioning_events set verifier_status = ? where group_name = ?";
	private static String UPDATE_STATUS_AND_COUNT = "update beegroup_provisioning_events set verifier_status = ?, verified_count = verified_count + 1 where group_name = ?";
	/**
	 * New rows start with status 'modified', count 0 and the database clock time. A second insert
	 * for the same group reaches the update path only if the table rejects it as a duplicate key.
	 */
	private static String INSERT_EVENT = "insert into beegroup_provisioning_events (group_name, event_type, event_time, verifier_status, verified_count, event_source) values (?,?,sysdate,'modified',0,?)";
	/**
	 * Bindings here are ordered type, source, then group name, unlike INSERT_EVENT.
	 */
	private static String UPDATE_EVENT = "update beegroup_provisioning_events set event_type = ?, verified_count = 0, event_time = sysdate, verifier_status = 'modified', event_source = ? where group_name = ?";
	public static final int MODIFY_EVENT = 0;
	public static final int DELETE_EVENT = 1;
	
	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}
	
	public List getGroupEventByName(String groupName) throws Exception {
		query = new JdbcQuery();
		
		return this.query.query(this.ds.getConnection(), QUERY_EVENTS, new String[] {groupName}, "Query BeeGroup Provisioning Events",
				new BeeGroupEventResultSetMapper(), false);
	}
	
	public void updateVerifiedStatus(ConnectionProvider provider, Properties props, String regionName, String groupName, String status, String attrName, boolean incrementCount) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		
		// Rejects a null or valueless status, or one over 40 characters, before any database work;
		// for example, a 41-character status throws IllegalArgumentException.
		if (!StringUtils.hasValue(status) || status.length() > 40) {
			throw new IllegalArgumentException("Unable to update verified status, it must have a value and that value must not be more than 40 characters in length: value: " + status);
		}
		
		// first update the status in the beegroup_provisioning_events table
		// then update the attribute in LDAP
		try {
			conn = this.ds.getConnection();
			
			if (incrementCount) {
				ps = conn.prepareStatement(UPDATE_STATUS_AND_COUNT);
			} else {
				ps = conn.prepareStatement(UPDATE_STATUS_NO_COUNT);
			}
			
			ps.setString(1, status);
			// Rows are keyed by the lowercased name, matching how storeProvisioningEvent writes
			// them.
			ps.setString(2, groupName.toLowerCase());
			int count = ps.executeUpdate();
			
			// Zero updated rows means the group was never stored; throwing here skips both the
			// commit and the LDAP write.
			if (count == 0) {
				throw new NoDataFoundException("Beegroup: " + groupName + " isn't in the provisioning events table as expected");
			}
			
			// The table change is committed before LDAP is contacted, so an LDAP failure leaves
			// the new status in the table.
			conn.commit();
			
			// LDAP is touched only when an attribute name is given; regionName plus ".ldap"
			// selects the connection settings in props.
			if (StringUtils.hasValue(attrName)) {
				LDAPConnection lc = LDAPConnection.getOpenConnection(regionName + ".ldap", props);
				
				DirContext ctx = lc.getDirContext();
				ModificationItem[] mods = new ModificationItem[1];
				BasicAttribute mod0 = new BasicAttribute(attrName, status);
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
				
				try {
					// groupName is used as the entry name exactly as passed, not lowercased;
					// REPLACE_ATTRIBUTE sets the attribute to the single status value.
					ctx.modifyAttributes(groupName, mods);
				} finally {
					ctx.close();
				}
			}
			
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
	}
	
	public void storeProvisioningEvent(String beeGroup, int eventType, String source) throws Exception {
		String eventTypeName;
		
		// Any code other than DELETE_EVENT is stored as MODIFY.
		switch (eventType) {
		case MODIFY_EVENT:
			eventTypeName = "MODIFY";
			break;
		
		case DELETE_EVENT:
			eventTypeName = "DELETE";
			break;
			
		default:
			eventTypeName = "MODIFY";
			break;
		}
		
		Connection conn = null;
		PreparedStatement ps = null;
		
		try {
			conn = this.ds.getConnection();
			
			ps = this.executePreparedStatement(INSERT_EVENT, beeGroup.toLowerCase(), eventTypeName, source, conn, ps);
			
		} catch (SQLException sqle) {
			// check if it is a duplicate value error (Oracle's error 1, SQL state 23505 in H2), if yes, issue the update
			
			if (sqle.getErrorCode() == 1 || "23505".equals(sqle.getSQLState())) {
				ps = this.executePreparedStatement(UPDATE_EVENT, eventTypeName, source, beeGroup.toLowerCase(), conn, ps);
				return;
			}
			throw sqle;
			
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}		
	}
	
	/**
	 * Binds three strings in order, runs the statement and commits. The ps argument is replaced,
	 * and the new statement is returned so the caller can close it; when it fails, it is closed
	 * here.
	 */
	private PreparedStatement executePreparedStatement(String sql, String value1, String value2, String value3, Connection conn, PreparedStatement ps) throws SQLException {
		ps = conn.prepareStatement(sql);
		
		try {
			ps.setString(1, value1);
			ps.setString(2, value2);
			ps.setString(3, value3);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			DbUtils.closeQuietly(ps);
			throw e;
		}
		
		return ps;
	}
}
