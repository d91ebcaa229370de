/*
 * Stores and updates quota requests and manager delegations for Beehive workspaces in two tables,
 * beehive_quota_requests and beehive_quota_delegations. Every method takes a fresh connection from
 * the DataSource given to setDataSource, so that call must come first. Most reads go through the
 * shared JdbcQuery helper with a row mapper, while getRequest and every write prepare their own
 * statement, commit and close quietly. A request starts as 'pending' (or pre-approved when
 * automatic), moves to 'approved', 'approved-final' or 'denied', and ends as 'processed' or
 * 'failed'. approveDenyQuota picks one of four update statements from the workspace type, the
 * auto-approval ceiling, CSIT delegation membership and whether a manager already acknowledged the
 * request.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringResultSetMapper;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TooManyRowsException;
import oracle.rat.tfa.tnt.util.iResultSetMapper;

import org.apache.commons.dbutils.DbUtils;

public class QuotaRequestsDao implements iQuotaRequestsDao {

	/**
	 * Every select constant below appends its where clause to this list, so a column added here
	 * appears in all of them; the alias qr lets PENDING_REQUESTS correlate its subquery with the
	 * outer row.
	 */
	private static final String SELECT_COLUMN_LIST = 
		"select request_id ," +
		"requester_email ," +
		"manager_email, " +
		"request_time ," +
		"request_type, " +
		"request_status, " +
		"previous_quota, " +
		"quota_requested, " +
		"workspace_name, " +
		"quota_approved," +
		"acknowledged_time," +
		"processed_time," +
		"request_justification ," +
		"acknowledge_comments, " +
		"approver_email, " +
		"workspace_type, " +		
		"final_acknowledged_time, " +
		"final_acknowledge_comments, " +
		"final_acknowledge_email, " +
		"workspace_identifier from beehive_quota_requests qr";
	
	/**
	 * All three placeholders receive the same email. The first branch returns pending requests
	 * where that email is the manager or a delegate of the manager; the second returns
	 * manager-approved team requests when that email is a delegate of the 'csit_team_approvers'
	 * pseudo employee.
	 */
	public static String PENDING_REQUESTS = SELECT_COLUMN_LIST + " where " +
			"(request_status = 'pending' and (manager_email = ?  or manager_email in (select employee_email from beehive_quota_delegations qd where delegate_email = ? and qd.employee_email = qr.manager_email))) or " + 
			"(request_status = 'approved' and workspace_type = 'team' and 'csit_team_approvers' = (select employee_email from beehive_quota_delegations where employee_email = 'csit_team_approvers' and delegate_email = ?))";
	
	public static String QUERY_REQUEST = SELECT_COLUMN_LIST + " where request_id = ?";
	/**
	 * Counts as unprocessed for personal workspaces: pending, or approved but not yet processed;
	 * workspace name is not part of the match, so one open personal request blocks any other for
	 * that requester.
	 */
	public static String PENDING_EMP_REQUESTS = SELECT_COLUMN_LIST + " where (request_status = 'pending' or request_status = 'approved') and workspace_type = 'personal' and requester_email = ? order by request_time";
	/**
	 * Team requests are matched per workspace, case-insensitively, and also treat 'approved-final'
	 * as still open.
	 */
	public static String PENDING_TEAM_REQUESTS = SELECT_COLUMN_LIST + " where (request_status = 'pending' or request_status = 'approved' or request_status = 'approved-final') and workspace_type = 'team' and requester_email = ? and lower(workspace_name) = lower(?) order by request_time";
	public static String EMP_REQUESTS_HISTORY = SELECT_COLUMN_LIST + " where requester_email = ? order by request_time desc";
	public static String MGR_REQUESTS_HISTORY = SELECT_COLUMN_LIST + " where manager_email = ? order by request_time desc";
	public static String WKSP_REQUESTS_HISTORY = SELECT_COLUMN_LIST + " where lower(workspace_name) = lower(?) order by request_time desc";

	/**
	 * The id comes from the sequence and the status is fixed to 'pending'; the nine placeholders
	 * are bound in requestQuota in column order.
	 */
	public static String CREATE_REQUEST = "insert into beehive_quota_requests " +
		"(request_id, requester_email, manager_email, request_time, request_type, request_status, previous_quota, quota_requested, workspace_name, request_justification, workspace_type, workspace_identifier) values" +
		"(quota_requests_seq.nextval, ?, ?, sysdate, ?, 'pending', ?, ?, ? ,? ,? ,?)";
	
	/**
	 * Request type, acknowledgement comment and acknowledged time are fixed here, leaving eleven
	 * placeholders bound by requestAutomaticQuota.
	 */
	public static String CREATE_APPROVED_REQUEST = "insert into beehive_quota_requests " +
		"(request_id, requester_email, manager_email, request_time, request_type, request_status, previous_quota, quota_requested, workspace_name, request_justification, approver_email, quota_approved, acknowledge_comments, acknowledged_time, workspace_type, workspace_identifier) values" +
		"(quota_requests_seq.nextval, ?, ?, sysdate, 'automatic', ?, ?, ?, ?, ?, ?, ?,'Automatically approved by the quota request system', sysdate, ?, ?)";
	
	/**
	 * Only rows without processed_time are removed, so deleting a processed or failed request
	 * affects 0 rows.
	 */
	public static String DELETE_REQUEST = "delete beehive_quota_requests where request_id = ? and processed_time is null";
	
	// for employee workspaces only the manager approval columns are set; the final acknowledge columns are left untouched
	public static String APPROVE_DENY_EMP_SQL = "update beehive_quota_requests " +
		"set request_status = ?, " +
		"quota_approved = ?, " +
		"acknowledge_comments = ? " +
		"     , approver_email = ? " +
		"        , acknowledged_time = sysdate " +
			"      where request_id = ?";
	
	// for team workspaces already approved by the manager, the final comments and approver for the CSIT approver
	// are written into the final columns.
	public static String APPROVE_DENY_TEAM_CSIT_FINAL_SQL = "update beehive_quota_requests " +
		"set request_status = ?, " +
		"quota_approved = ?, " +
		"final_acknowledge_comments = ?, " +
		"final_acknowledge_email = ?, " +
		"final_acknowledged_time = sysdate " +
			"where request_id = ?";

	// Fully automatic approval for any team request at or under the auto approval maximum
	public static String APPROVE_DENY_TEAM_AUTO_FINAL_SQL = "update beehive_quota_requests " +
		"set request_status = ?, " +
		"quota_approved = ?, " +
		"acknowledge_comments = ?, " +
		"final_acknowledge_comments = ?, " +
		"approver_email = ?, " +
		"final_acknowledge_email = ?, " +
		"acknowledged_time = sysdate, " +
			"final_acknowledged_time = sysdate " +
			"where request_id = ?";
		
	// for team workspaces handled by a CSIT approver without any previous manager approval
	// in this instance both approver and final approver are populated
	public static String APROVE_DENY_TEAM_NOMGR_CSIT_FINAL_SQL = "update beehive_quota_requests " +
		"set request_status = ?, " +
		"quota_approved = ?, " +
		"final_acknowledge_comments = ?, " +
		"approver_email = ?, " +
		"final_acknowledge_email = ?, " +
		"final_acknowledged_time = sysdate " +
			"where request_id = ?";

	/**
	 * Both terminal updates stamp processed_time, which also makes the row immune to
	 * DELETE_REQUEST.
	 */
	public static String REQUEST_PROCESSED = "update beehive_quota_requests set request_status = 'processed', processed_time = sysdate where request_id = ?";
	public static String REQUEST_FAILED = "update beehive_quota_requests set request_status = 'failed', processed_time = sysdate where request_id = ?";

	/**
	 * Matches by request id alone; status is not part of this statement.
	 */
	public static String UPDATE_PENDING_REQUEST = "update beehive_quota_requests set quota_requested = ?, request_justification = ? where request_id = ?";

	public static String MANAGER_DELEGATES = "select delegate_email from beehive_quota_delegations where employee_email = ? order by delegate_email";
	public static String CREATE_DELEGATE = "insert into beehive_quota_delegations (employee_email, delegate_email) values (?,?)";
	public static String REMOVE_DELEGATE = "delete beehive_quota_delegations where employee_email = ? and delegate_email = ?";

	/**
	 * A row exists only when the email is a delegate of 'csit_team_approvers', which is how CSIT
	 * approvers are recognised.
	 */
	public static String CHECK_CSIT_DELEGATION = "select delegate_email from beehive_quota_delegations where employee_email = 'csit_team_approvers' and delegate_email = ?";
			
	
	/**
	 * Selectors for the switch in approveDenyQuota; the employee case is also the default branch.
	 */
	private static final int APPROVE_DENY_EMP_CASE = 0;
	private static final int APPROVE_DENY_TEAM_AUTO_FINAL_CASE = 1;
	private static final int APPROVE_DENY_TEAM_CSIT_FINAL_CASE = 2;
	private static final int APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE = 3;
	
	private Logger logger = Logger.getLogger("webtools.QuotaRequestsDao");
	
	/**
	 * Stays null until setDataSource is called, and every method dereferences it.
	 */
	private DataSource ds;
	
	private JdbcQuery query = new JdbcQuery();

	@Override
	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}

	@Override
	public int requestProcessed(long requestId) throws Exception {
		return processStatement(requestId, REQUEST_PROCESSED);
	}

	@Override
	public int requestFailed(long requestId) throws Exception {
		return processStatement(requestId, REQUEST_FAILED);
	}

	@Override
	public List getPendingRequests(String email) throws Exception {
		return query.query(ds.getConnection(), PENDING_REQUESTS, new String [] {email, email, email}, "Query quota requests", new QuotaRequestResultSetMapper(), false);
	}

	@Override
	public boolean isMemberOfCSITApprovalDelegation(String delegateEmail) throws Exception {
		if ( StringUtils.hasValue(delegateEmail) ) {
			try {
				query.querySingleValue(ds.getConnection(), CHECK_CSIT_DELEGATION, new String [] {delegateEmail}, "Query CSIT delegation");
				return true;
			} catch ( NoDataFoundException nde) {
			}
		}
		return false;
	}
	
	@Override
	public List getRequest(long requestId) throws Exception {
		PreparedStatement ps = null;
		Connection dbConn =ds.getConnection();
		ResultSet rs = null;
		ArrayList rows = new ArrayList();
		iResultSetMapper mapper = new QuotaRequestResultSetMapper();
		try {
			ps = dbConn.prepareStatement(QUERY_REQUEST);
			ps.setLong(1, requestId);
			rs = ps.executeQuery();
			int rownum = 0;
			while (rs.next()) {
				// The mapper receives a zero-based row number.
				rows.add(mapper.mapRow(rs, rownum++));
			}					
		} finally {
			// Closed in reverse order of opening, even when the query throws.
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rows;
	}

	@Override
	public int removeQuotaRequest(long requestId) throws Exception {
		return processStatement(requestId, DELETE_REQUEST);
	}
	
	/**
	 * Shared by every statement whose only parameter is the request id. The -1 start value is
	 * never returned, because a failure before executeUpdate throws instead.
	 */
	private int processStatement(long requestId, String statementSql) throws SQLException {
		int rc = -1;
		PreparedStatement ps = null;
		Connection dbConn = null;
		try {
			dbConn =ds.getConnection();
			ps = dbConn.prepareStatement(statementSql);
			ps.setLong(1, requestId);
			rc = ps.executeUpdate();
			// Committed before the connection is closed, so the update is kept when the connection
			// goes back.
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;
	}

	@Override
	public List getWorkspaceRequestHistory(String workspaceName) throws Exception {
		return query.query(ds.getConnection(), WKSP_REQUESTS_HISTORY, new String [] {workspaceName}, "Query workspace quota request history", new QuotaRequestResultSetMapper(), false);
	}

	@Override
	public List getEmployeeRequestHistory(String email) throws Exception {
		return query.query(ds.getConnection(), EMP_REQUESTS_HISTORY, new String [] {email}, "Query employee quota request history", new QuotaRequestResultSetMapper(), false);
	}
	
	@Override
	public List getManagerRequestHistory(String email) throws Exception {
		return query.query(ds.getConnection(), MGR_REQUESTS_HISTORY, new String [] {email}, "Query manager quota request history", new QuotaRequestResultSetMapper(), false);
	}
	
	@Override
	public int requestQuota(String emp, String mgr, String reqType, double prevQuota,  long quotaReq, String wksp, String justification, String wkspType, String wkspId) throws Exception {
		validateWorkspaceType(wkspType, "QuotaRequestsDao.requestQuota");
		validateNoExistingUnprocessedRows(emp, mgr, reqType, prevQuota, quotaReq, wksp, wkspType);
		int rc = -1;
		PreparedStatement ps = null;
		Connection dbConn =ds.getConnection();
		try {
			ps = dbConn.prepareStatement(CREATE_REQUEST);
			ps.setString(1,  emp);
			ps.setString(2,  mgr);
			ps.setString(3, reqType);
			ps.setDouble(4, prevQuota);
			ps.setLong(5, quotaReq);
			ps.setString(6, wksp);
			ps.setString(7, justification);
			ps.setString(8, wkspType);
			ps.setString(9, wkspId);
			rc = ps.executeUpdate();
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;
	}

	/**
	 * The employee, workspace and type choose which open-request query runs; the other parameters
	 * only feed the log lines.
	 */
	private void validateNoExistingUnprocessedRows(String emp, String mgr, String reqType, double prevQuota, long quotaReq, String wksp, String wkspType) throws Exception {
		List rows;
		if ( "personal".equals(wkspType) ) {
			rows = getEmployeePendingQuotaRequest(emp);
		} else {
			rows = getEmployeePendingTeamQuotaRequest(emp, wksp);
		}
		
		if ( rows.size() > 0) {
			// another unprocessed request exists - bail out, only one request is allowed per workspace
			logger.severe("create request failed, other unprocessed requests already exist. Request: emp: " + emp + " mgr: " + mgr + 
					" req-type: " + reqType + " prev: " +prevQuota + " quota: "+quotaReq + " wksp: " + wksp + " wksp-type: " + wkspType);
			Iterator i = rows.iterator();
			while ( i.hasNext() ) {
				QuotaRequest qr = (QuotaRequest)i.next();
				logger.severe("Existing unprocessed request: id: "+qr.getRequestID() + " emp: " + qr.getRequesterEmail() + " mgr: " + qr.getManagerEmail() + 
						" req-type: " + qr.getRequestType() + " prev: " +qr.getPreviousQuota() + " quota: "+qr.getQuotaRequested() + " wksp: " + qr.getWorkspaceName() + " wksp-type: " + qr.getWorkspaceType());
			}
			// Thrown after every conflicting row has been logged, so the log shows each blocking
			// request id.
			throw new TooManyRowsException("Unable to create this request, other unprocessed requests already exist for this workspace, please restart the application before trying again." );
		}
	}

	private void validateWorkspaceType(String workspaceType, String caller) {
		// Comparison is case-sensitive: "Team" or null is rejected with IllegalArgumentException.
		if ( !"team".equals(workspaceType) && !"personal".equals(workspaceType) ) {
			throw new IllegalArgumentException("Invalid call to "+caller+", only workspace type of \"team\" or \"personal\" are allowed");
		}
	}

	@Override
	public int requestAutomaticQuota(String emp, String mgr, double prevQuota, long quotaReq, String wksp, String justification, String wkspType, String wkspId) throws Exception {
		validateWorkspaceType(wkspType, "QuotaRequestsDao.requestAutomaticQuota");
		validateNoExistingUnprocessedRows(emp, mgr, "automatic", prevQuota, quotaReq, wksp, wkspType);
		int rc = -1;
		PreparedStatement ps = null;
		Connection dbConn =ds.getConnection();
		String requestStatus = "approved";
		// Validation already limits the type to lowercase "team" or "personal", so the
		// case-insensitive test gives the same result. A team request becomes 'approved-final' at
		// once; a personal one stays 'approved' and still awaits processing.
		if ( "team".equalsIgnoreCase(wkspType) ) {
			requestStatus = "approved-final";
		}
		
		try {
			ps = dbConn.prepareStatement(CREATE_APPROVED_REQUEST);
			ps.setString(1,  emp);
			ps.setString(2,  mgr);
			ps.setString(3, requestStatus);
			ps.setDouble(4, prevQuota);
			ps.setLong(5, quotaReq);
			ps.setString(6, wksp);
			ps.setString(7, justification);
			ps.setString(8, emp);	// we need something in this if automatically approved
			ps.setLong(9, quotaReq);
			ps.setString(10, wkspType);
			ps.setString(11, wkspId);
			rc = ps.executeUpdate();
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;
	}

	@Override
	public int approveDenyQuota(long requestId, boolean approved, long quotaApproved, String comments, String approverEmail, long csitAutoApprovalMaximum) throws Exception {
		int caseToExecute = APPROVE_DENY_EMP_CASE;
		List rows = getRequest(requestId);
		// Zero rows means the request vanished since it was listed, for example deleted by its
		// requester.
		if (rows.size() == 0 ) {
			throw new NoDataFoundException("Unable to reread request id: " + requestId + " for processing, please try again later.");
		}
		
		QuotaRequest qr = (QuotaRequest)rows.get(0);

		int rc = -1;
		PreparedStatement ps = null;

		String requestStatus = "approved";
		if ( approved )  {

			// Personal requests keep status 'approved' and the employee update, so the final
			// columns are never written for them.
			if ( "team".equals(qr.getWorkspaceType()) ) {

				if ( quotaApproved <= csitAutoApprovalMaximum ) {
					// automatic approve, set state straight away 
					requestStatus = "approved-final";
					caseToExecute = APPROVE_DENY_TEAM_AUTO_FINAL_CASE;
				} else if ( isMemberOfCSITApprovalDelegation(approverEmail) ) { // not under the limit, but is approved by CSIT manager -> final approval
					requestStatus = "approved-final";
					caseToExecute = determineQueryBasedOnPreviousManagerApproval(qr);
				}
				
			} // else if employee workspace do nothing - it defaults to approved.  Final acknowledgement must only EVER be set by the CSIT team approvers
		} else {
			// deny, set state straight away 
			requestStatus = "denied";
			// A denial never takes the auto case, even under the ceiling: it updates the final
			// columns only for a CSIT delegate on a team request, otherwise the manager columns.
			if ( "team".equals(qr.getWorkspaceType()) && isMemberOfCSITApprovalDelegation(approverEmail) ) {
				caseToExecute = determineQueryBasedOnPreviousManagerApproval(qr);			
			}
		}
		// Taken only now, so a failing delegation lookup above leaves no connection open.
		Connection dbConn =ds.getConnection();
		try {
			switch ( caseToExecute ) {
				case APPROVE_DENY_TEAM_CSIT_FINAL_CASE:
					ps = dbConn.prepareStatement(APPROVE_DENY_TEAM_CSIT_FINAL_SQL);
					ps.setString(1,  requestStatus);
					ps.setLong(2, quotaApproved);
					ps.setString(3, comments);
					ps.setString(4, approverEmail);
					ps.setLong(5,  requestId);
					break;
				case APPROVE_DENY_TEAM_AUTO_FINAL_CASE:
					ps = dbConn.prepareStatement(APPROVE_DENY_TEAM_AUTO_FINAL_SQL);
					ps.setString(1,  requestStatus);
					ps.setLong(2, quotaApproved);
					ps.setString(3, comments);
					// The same comment and approver fill both the manager and final columns, so
					// the row looks acknowledged at both levels.
					ps.setString(4, comments);
					ps.setString(5, approverEmail);
					ps.setString(6, approverEmail);
					ps.setLong(7,  requestId);
					break;
				case APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE:
					ps = dbConn.prepareStatement(APROVE_DENY_TEAM_NOMGR_CSIT_FINAL_SQL);
					ps.setString(1,  requestStatus);
					ps.setLong(2, quotaApproved);
					ps.setString(3, comments);
					ps.setString(4, approverEmail);
					ps.setString(5, approverEmail);
					ps.setLong(6,  requestId);
					break;
				default:
					ps = dbConn.prepareStatement(APPROVE_DENY_EMP_SQL);
					ps.setString(1,  requestStatus);
					ps.setLong(2, quotaApproved);
					ps.setString(3, comments);
					ps.setString(4, approverEmail);
					ps.setLong(5,  requestId);
			}
			// Returns the number of rows updated, 0 when the row was deleted after being read
			// above.
			rc = ps.executeUpdate();
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;
	}

	/**
	 * acknowledged_time is written by the employee update, by automatic creation and by the auto
	 * case, so a non-null value means an earlier approval already filled the manager columns and
	 * only the final ones are needed.
	 */
	private int determineQueryBasedOnPreviousManagerApproval(QuotaRequest qr) {
		if ( qr.getAcknowledgedTime() != null ) {
			// manager has previously approved this request
			return APPROVE_DENY_TEAM_CSIT_FINAL_CASE;
		} else {
			// no manager approval has been given, so we must do an update without the acknowledged time
			return APPROVE_DENY_TEAM_CSIT_FINAL_NO_MANAGER_CASE;
		}
	}

	@Override
	public List getEmployeePendingQuotaRequest(String emp) throws Exception {
		// Used both for display and by validateNoExistingUnprocessedRows for personal workspaces.
		return query.query(ds.getConnection(), PENDING_EMP_REQUESTS, new String [] {emp}, "Query pending quota requests", new QuotaRequestResultSetMapper(), false);
	}
	
	@Override
	public List getEmployeePendingTeamQuotaRequest(String emp, String wksp) throws Exception {
		return query.query(ds.getConnection(), PENDING_TEAM_REQUESTS, new String [] {emp, wksp}, "Query pending team quota requests", new QuotaRequestResultSetMapper(), false);
	}
	
	@Override
	public int updateEmployeePendingQuotaRequest(long requestId, long quotaReq, String justification) throws Exception {
		int rc = -1;
		PreparedStatement ps = null;
		Connection dbConn =ds.getConnection();
		try {
			ps = dbConn.prepareStatement(UPDATE_PENDING_REQUEST);
			ps.setLong(1, quotaReq);
			ps.setString(2, justification);
			ps.setLong(3,  requestId);
			rc = ps.executeUpdate();
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;

	}

	@Override
	public int addDelegate(String requesterEmail, String delegateEmail) throws Exception {
		return processDelegateSQL(CREATE_DELEGATE, requesterEmail, delegateEmail);
	}

	/**
	 * Both create and remove bind the employee first and the delegate second, matching both
	 * statements.
	 */
	private int processDelegateSQL(String delegateSql, String requesterEmail, String delegateEmail) throws SQLException {
		int rc = -1;
		PreparedStatement ps = null;
		Connection dbConn =null;
		try {
			dbConn =ds.getConnection();
			ps = dbConn.prepareStatement(delegateSql);
			ps.setString(1,  requesterEmail);
			ps.setString(2,  delegateEmail);
			rc = ps.executeUpdate();
			dbConn.commit();
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(dbConn);
		}
		return rc;
	}

	@Override
	public int removeDelegate(String requesterEmail, String delegateEmail) throws Exception {
		return processDelegateSQL(REMOVE_DELEGATE, requesterEmail, delegateEmail);
	}

	@Override
	public List getDelegates(String requesterEmail) throws Exception {
		// Each element of the result is read by deriveCommaSeparatedListRequesterAndDelegates as
		// an ArrayList whose first entry is the delegate email.
		return query.query(ds.getConnection(), MANAGER_DELEGATES, new String [] {requesterEmail}, "Query employee delegates", new StringResultSetMapper(), false);
	}
	
	@Override
	public String deriveCommaSeparatedListDelegates(String empMgr) throws Exception {
		// Same as the requester variant with nothing prepended, e.g. delegates b and c give "b,c".
		return deriveCommaSeparatedListRequesterAndDelegates(empMgr, null);
	}

	@Override
	public String deriveCommaSeparatedListRequesterAndDelegates(String empMgr, String add) throws Exception {
		StringBuffer delegateList = new StringBuffer();
		if ( StringUtils.hasValue(empMgr) ) {
			List list = getDelegates(empMgr);

			if ( StringUtils.hasValue(add) ) {
				delegateList.append(add);
			}

			if ( list.size() > 0 ) {
				for ( int i=0;i< list.size(); i++ ) {
					// A comma goes before the first delegate only when add was written, and before
					// every later delegate, so the list never starts or ends with a comma.
					if ( (i==0 && StringUtils.hasValue(add)) || i>0 ) { 
						delegateList.append(",");
					}
					delegateList.append( (String) ((ArrayList) list.get(i)).get(0) );
				}
			}
		}
		return delegateList.toString();
	}
}
