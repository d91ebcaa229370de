package oracle.rat.tfa.tnt.beehive;

import java.util.List;

import javax.sql.DataSource;

// Quota Requests Dao
public interface iQuotaRequestsDao
{
	public void setDataSource( DataSource ds );

	public List getPendingRequests( String email )
	throws Exception;

	public int removeQuotaRequest( long id )
	throws Exception;

	public List getRequest( long requestId )
	throws Exception;

	public List getEmployeeRequestHistory( String email )
	throws Exception;

	public List getWorkspaceRequestHistory( String workspaceName )
	throws Exception;

	public List getManagerRequestHistory( String email )
	throws Exception;

	public List getEmployeePendingQuotaRequest( String emp )
	throws Exception;

	public List getEmployeePendingTeamQuotaRequest( String emp, String wksp )
	throws Exception;

	public int updateEmployeePendingQuotaRequest( long requestId, long quotaReq, String justification )
	throws Exception;

	public int requestProcessed( long requestId )
	throws Exception;

	public int requestFailed( long requestId )
	throws Exception;

	/**
	 * Takes the delegate's email, matched against delegate_email.
	 */
	public boolean isMemberOfCSITApprovalDelegation( String delegateEmail )
	throws Exception;

	/**
	 * The previous quota is a double and the requested quota a long. The workspace type must be
	 * "team" or "personal".
	 */
	public int requestQuota( String emp,
							String mgr,
							String reqType,
							double prevQuota,
							long quotaReq,
							String wksp,
							String justification,
							String wkspType,
							String wkspId )
	throws Exception;

	public int requestAutomaticQuota( String emp,
									String mgr,
									double prevQuota,
									long quotaReq,
									String wksp,
									String justification,
									String wkspType,
									String wkspId )
	throws Exception;

	/**
	 * A single call both approves and denies, selected by approved. quotaApproved and
	 * csitAutoApprovalMaximum are passed with either outcome.
	 */
	public int approveDenyQuota( long requestId, boolean approved, long quotaApproved, String comments, String approverEmail, long csitAutoApprovalMaximum )
	throws Exception;

	public int addDelegate( String requesterEmail, String delegateEmail )
	throws Exception;

	public int removeDelegate( String requesterEmail, String delegateEmail )
	throws Exception;

	public List getDelegates( String requesterEmail )
	throws Exception;

	/**
	 * Both return one comma-separated string rather than a list, for direct display or use.
	 */
	public String deriveCommaSeparatedListDelegates( String empMgr )
	throws Exception;

	public String deriveCommaSeparatedListRequesterAndDelegates( String empMgr, String add )
	throws Exception;
}
