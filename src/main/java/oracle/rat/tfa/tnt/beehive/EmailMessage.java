/*
 * Holds one mail message's metadata, filled in field by field, typically by
 * EmailMessageResultSetMapper, and renders it as a <message> XML fragment. elapsedDeliveryTime
 * derives the delivery latency from the sent and received dates. renderXML writes that latency
 * next to the other fields.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Date;

import oracle.rat.tfa.tnt.util.StringUtils;

public class EmailMessage {
	private String eid;
	private String messageType;
	private String internetID;
	private String subject;
	private long messageSize;
	private long messageState;
	private long referenceCount;
	private Date sentOn;
	private Date receivedOn;
	private String sender;
	/**
	 * Holds the text rendered as <to>; this is a plain field read through getToString, not an
	 * override of Object.toString.
	 */
	private String toString;
	private String cc;
	
	public void setCC(String cc) {
		this.cc = cc;
	}
	
	public String getCC() {
		return this.cc;
	}
	
	public void setToString(String toString) {
		this.toString = toString;
	}
	
	public String getToString() {
		return this.toString;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getSender() {
		return this.sender;
	}
	
	public void setSentOn(Date date) {
		this.sentOn = date;
	}
	
	public void setReceivedOn(Date date) {
		this.receivedOn = date;
	}
	
	public void setMessageSize(long size) {
		this.messageSize = size;
	}
	
	public void setMessageState(long state) {
		this.messageState = state;
	}
	
	public void setReferenceCount(long count) {
		this.referenceCount = count;
	}
	
	public long getMessageSize() {
		return this.messageSize;
	}
	
	public long getMessageState() {
		return this.messageState;
	}
	
	public long getReferenceCount() {
		return this.referenceCount;
	}
	
	public void setEID(String eid) {
		this.eid = eid;
	}
	
	public String getEID() {
		return this.eid;
	}
	
	public void setSubject(String subj) {
		this.subject = subj;
	}
	
	public String getSubject() {
		return this.subject;
	}
	
	public void setInternetID(String id) {
		this.internetID = id;
	}
	
	public String getInternetID() {
		return this.internetID;
	}
	
	public void setMessageType(String type) {
		this.messageType = type;
	}
	
	public String getMessageType() {
		return this.messageType;
	}
	
	public Date getSentOn() {
		return this.sentOn;
	}
	
	public Date getReceivedOn() {
		return this.receivedOn;
	}
	
	/**
	 * Returns whole seconds from sentOn to receivedOn, truncated by integer division. For example,
	 * sent at 10,000 ms and received at 12,500 ms gives 2. It returns -1 when either date is null,
	 * and a negative value when receivedOn is earlier than sentOn.
	 */
	public long elapsedDeliveryTime() {
		long elapsed = -1l;
		if (this.sentOn != null && this.receivedOn != null) {
			long receivedTime = this.receivedOn.getTime();
			long sentTime = this.sentOn.getTime();
			
			elapsed = (receivedTime - sentTime)/1000l;
		}
		
		return elapsed;
	}
	
	public String renderXML() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<message>");
		StringUtils.renderElement("eid", this.eid, buf);
		StringUtils.renderElement("subject", this.subject, buf);
		StringUtils.renderElement("internet_id", this.internetID, buf);
		StringUtils.renderElement("type", this.messageType, buf);
		StringUtils.renderElement("size", Long.toString(this.messageSize), buf);
		StringUtils.renderElement("state", Long.toString(this.messageState), buf);
		StringUtils.renderElement("reference_count", Long.toString(this.referenceCount), buf);
		// Date elements are omitted when null and use Date.toString form otherwise. elapsed_time
		// is always written, as -1 when a date is missing.
		if (this.sentOn != null) {
			StringUtils.renderElement("sent_on", this.sentOn.toString(), buf);
		}
		if (this.receivedOn != null) {
			StringUtils.renderElement("received_on", this.receivedOn.toString(), buf);
		}
		StringUtils.renderElement("elapsed_time", Long.toString(this.elapsedDeliveryTime()), buf);
		StringUtils.renderElement("sender", this.sender, buf);
		StringUtils.renderElement("to", this.toString, buf);
		StringUtils.renderElement("cc", this.cc, buf);
		buf.append("</message>");
		
		return buf.toString();
	}
}
