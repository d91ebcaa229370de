package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/** 
 * Represents a row event in the account_provisioning_events table.
 */
public class AccountProvisioningEvent {

	/**
	 * On insert this id comes from acct_provisioning_events_seq.nextval in AcctProvEventsDao.
	 */
	private long eventId;
	private String email;
	/**
	 * oldEmail, accountEID and oldBaseDN are written only by the rename insert. Rows of other
	 * types map these as null.
	 */
	private String oldEmail;
	private String baseDN;
	private String oldBaseDN;
	private String eventType;
	private String eventSource;
	private String accountType;
	private String accountEID;
	/**
	 * Set to 'pending' on insert, 'completed' by the completing updates, and 'disabled' by
	 * markEventsDisabled.
	 */
	private String postProcessingStatus;
	/**
	 * Incremented by one on each comment or complete update, so this counts processing attempts.
	 */
	private long postProcessingCount;
	private String postProcessingComment;
	/**
	 * The rename completion sets this to 'pending'. It later becomes 'completed' or 'disabled'.
	 * Until a rename completes it reads null.
	 */
	private String removeAliasStatus;
	private String removeAliasComment;
	private long removeAliasCount;
	/**
	 * The mapper always sets eventTime, while the other dates stay null when their column is null.
	 */
	private Date eventTime;
	private Date postProcessingTime;
	private Date removeAliasTime;
	/**
	 * Set on rename completion to the completion time plus a number of days, through Oracle date
	 * arithmetic sysdate + n.
	 */
	private Date aliasExpiryTime;
	

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getOldEmail() {
		return oldEmail;
	}
	
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	
	public String getBaseDN() {
		return this.baseDN;
	}
	
	public void setOldBaseDN(String oldBaseDN) {
		this.oldBaseDN = oldBaseDN;
	}
	
	public String getOldBaseDN() {
		return this.oldBaseDN;
	}

	public void setOldEmail(String oldEmail) {
		this.oldEmail = oldEmail;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventSource() {
		return eventSource;
	}

	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountEID() {
		return accountEID;
	}

	public void setAccountEID(String accountEID) {
		this.accountEID = accountEID;
	}

	public String getPostProcessingStatus() {
		return postProcessingStatus;
	}

	public void setPostProcessingStatus(String postProcessingStatus) {
		this.postProcessingStatus = postProcessingStatus;
	}

	public long getPostProcessingCount() {
		return postProcessingCount;
	}

	public void setPostProcessingCount(long postProcessingCount) {
		this.postProcessingCount = postProcessingCount;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}
	
	/** 
	 * Gets the alias expiry time (used with rename event)
	 */
	public Date getAliasExpiryTime() {
		return this.aliasExpiryTime;
	}
	
	/** 
	 * Sets the alias expiry time (used with rename event).
	 */
	public void setAliasExpiryTime(Date expiryTime) {
		this.aliasExpiryTime = expiryTime;
	}
	
	/** 
	 * Gets the post processing comment.
	 */
	public String getPostProcessingComment() {
		return this.postProcessingComment;
	}
	
	/** 
	 * Sets the post processing comment.
	 */
	public void setPostProcessingComment(String comment) {
		this.postProcessingComment = comment;
	}
	
	/** 
	 * Gets the post processing time.
	 */
	public Date getPostProcessingTime() {
		return this.postProcessingTime;
	}
	
	/** 
	 * Sets the post processing time.
	 */
	public void setPostProcessingTime(Date time) {
		this.postProcessingTime = time;
	}
	
	/** 
	 * Gets the remove alias comment.
	 */
	public String getRemoveAliasComment() {
		return this.removeAliasComment;
	}
	
	/** 
	 * Sets the remove alias comment.
	 */
	public void setRemoveAliasComment(String comment) {
		this.removeAliasComment = comment;
	}
	
	/** 
	 * Gets the remove alias time.
	 */
	public Date getRemoveAliasTime() {
		return this.removeAliasTime;
	}
	
	/** 
	 * Sets the remove alias time.
	 */
	public void setRemoveAliasTime(Date time) {
		this.removeAliasTime = time;
	}
	
	/** 
	 * Gets the remove alias status.
	 */
	public String getRemoveAliasStatus() {
		return this.removeAliasStatus;
	}
	
	/** 
	 * Sets the remove alias status.
	 */
	public void setRemoveAliasStatus(String status) {
		this.removeAliasStatus = status;
	}
	
	/** 
	 * Gets the remove alias count.
	 */
	public long getRemoveAliasCount() {
		return this.removeAliasCount;
	}
	
	/** 
	 * Sets the remove alias count.
	 */
	public void setRemoveAliasCount(long count) {
		this.removeAliasCount = count;
	}
}
