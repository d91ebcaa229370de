/*
 * Holds one group provisioning event as plain mutable fields, filled through its setters by
 * BeeGroupEventResultSetMapper, which sets all six from columns 1 to 6.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

/** 
 * Represents a row from the beegroup_provisioning_events table.
 */
public class BeeGroupEvent {
	
	private String groupName;
	private String eventType;
	private String verifierStatus;
	private String eventSource;
	/**
	 * The mapper sets this with ResultSet.getLong, so a null column arrives as 0.
	 */
	private long verifiedCount;
	/**
	 * Stays null on a default-constructed instance, and the mapper sets it for every row it maps.
	 */
	private Date eventTime;
	
	/**
	 * Leaves every field at its default: null, or 0 for the count.
	 */
	public BeeGroupEvent() {
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public String getEventSource() {
		return eventSource;
	}
	
	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public String getVerifierStatus() {
		return verifierStatus;
	}
	
	public Date getEventTime() {
		return eventTime;
	}
	
	public long getVerifiedCount() {
		return verifiedCount;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	
	public void setVerifierStatus(String verifierStatus) {
		this.verifierStatus = verifierStatus;
	}
	
	public void setVerifiedCount(long verifiedCount) {
		this.verifiedCount = verifiedCount;
	}
	
	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}
	
	

}
