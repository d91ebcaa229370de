/*
 * Holds one quota request as it passes from the request through manager approval to final
 * acknowledgement. It renders the request as HTML table rows for display or as an XML fragment.
 * Requested and approved quotas are whole gigabyte counts shown as "GB" text, with negative values
 * shown as unlimited; the previous quota is fractional. Dates use a short day-month-year pattern,
 * and HTML rows appear only for values that StringUtils.hasValue accepts.
 */
package oracle.rat.tfa.tnt.beehive;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Quota Request
 */
public class QuotaRequest
{
  private long   requestID;
  /**
   * A double so fractional sizes can be shown, unlike the whole-number requested and approved
   * quotas; a value of exactly zero is left out of renderXML.
   */
  private double previousQuota;
  private long   quotaRequested;
  private long   quotaApproved;
  private String requesterEmail;
  private String managerEmail;
  private Date   requestTime;
  private Date   acknowledgeTime;
  private Date   processedTime;
  private String requestType;
  private String requestStatus;
  private String workspaceName;
  private String justification;
  /**
   * Backs getAcknowledgeComments and setAcknowledgeComments, and appears as "Manager comment" in
   * the HTML and as "comments" in the XML.
   */
  private String comments;
  private String approverEmail;
  private String workspaceType;
  private Date   finalAcknowledgeTime;
  private String finalAcknowledgeComment;
  private String finalAcknowledgeEmail;
  private String workspaceIdentifier;

	
  public QuotaRequest()
  {
		super();
  }
  
  
	public String getWorkspaceIdentifier()
	{
		return this.workspaceIdentifier;
	}

	
	public void setWorkspaceIdentifier(String id)
	{
		this.workspaceIdentifier = id;
	}
	

  public long getRequestID()
  {
    return this.requestID;
  }
  
  public double getPreviousQuota()
  {
  	return this.previousQuota;
  }
  
  public void setPreviousQuota(double argQuota)
  {
  	this.previousQuota = argQuota;
  }
  
  
  public void setRequestID(long ID)
  {
    this.requestID = ID;
  }
  
  public String getRequesterEmail()
  {
    return this.requesterEmail;
  }
  
  public void setRequesterEmail(String email)
  {
    this.requesterEmail = email;
  }
  
  public String getManagerEmail()
  {
    return this.managerEmail;
  }
  
  public void setManagerEmail(String email)
  {
    this.managerEmail = email;
  }
  
  public Date getRequestTime()
  {
    return this.requestTime;
  }
  
  public void setRequestTime(Date requestTime)
  {
  	this.requestTime = requestTime;
  }
  
  public String getRequestType()
  {
    return this.requestType;
  }
  
  public void setRequestType(String type)
  {
    this.requestType = type;
  }
  
  public String getRequestStatus()
  {
    return this.requestStatus;
  }
  
  public void setRequestStatus(String status)
  {
    this.requestStatus = status;
  }
  
  public long getQuotaRequested()
  {
    return this.quotaRequested;
  }
  
  public void setQuotaRequested(long quota)
  {
    this.quotaRequested = quota;
  }
  
  public String getWorkspaceName()
  {
  	return this.workspaceName;
  }
  
  public void setWorkspaceName(String argWorkspaceName)
  {
    this.workspaceName = argWorkspaceName;
  }
  
  public long getQuotaApproved()
  {
    return this.quotaApproved;
  }
  
  public void setQuotaApproved(long quota)
  {
    this.quotaApproved = quota;
  }
  
  public Date getAcknowledgedTime()
  {
    return this.acknowledgeTime;
  }

  
  public void setAcknowledgedTime(Date argTime)
  {
    this.acknowledgeTime = argTime;
  }
  
  public Date getProcessedTime()
  {
    return this.processedTime;
  }
  
  public void setProcessedTime(Date time)
  {
    this.processedTime = time;
  }
  
  public String getJustification()
  {
    return this.justification;
  }
 
  public void setJustification(String justification)
  {
  	this.justification = justification;
  }
  
  
  public String getAcknowledgeComments()
  {
    return this.comments;
  }


  public String getQuotaRequestedFormatted()
  {
    return QuotaRequest.formatQuota(this.quotaRequested);
  }
  
  
  public String getQuotaApprovedFormatted()
  {
    return QuotaRequest.formatQuota(this.quotaApproved);
  }
  

  public String getPreviousQuotaFormatted()
  {
  	// The pattern has " GB" as a literal suffix and at most one decimal digit, so 12.34 renders as
  	// "12.3 GB" and 5.0 as "5 GB"; a new DecimalFormat is built on each call.
  	return new DecimalFormat("###.# GB") .format(this.previousQuota);
  }
  
	public String getWorkspaceType()
	{
		return this.workspaceType;
	}

	
	public Date getFinalAcknowledgedTime()
	{
		return this.finalAcknowledgeTime;
	}
	
	
	public String getFinalAcknowledgeComments()
	{
		return this.finalAcknowledgeComment;
	}
	
	
	public String getFinalAcknowledgeEmail()
	{
		return this.finalAcknowledgeEmail;
	}	
	
	
	public void setFinalAcknowledgedTime(Date argTime)
	{
		this.finalAcknowledgeTime = argTime;
	}


	public void setWorkspaceType(String argType)
	{
		this.workspaceType = argType;
	}


	public void setFinalAcknowledgeComments(String argComments)
	{
		this.finalAcknowledgeComment = argComments;
	}


	public void setFinalAcknowledgeEmail(String argEmail)
	{
		this.finalAcknowledgeEmail = argEmail;
	}
	
  /** Negative quotas mean unlimited. */
	public static String formatQuota(long argQuota)
	{
		// Positive values get " GB", so 50 becomes "50 GB". Zero is returned as a bare "0" with no
		// unit, and the result is never null.
		String quota = null;
		if(argQuota > 0)
			quota = argQuota + " GB";
		else if(argQuota < 0)
			quota = "Unlimited";
		else
			quota= "0";			
		return quota;
	}	

	public String getFinalAcknowledgedTimeFormatted()
	{
		return getFormattedDate(this.finalAcknowledgeTime);
	}
	
	
  public String getRequestDateFormatted()
  {
    return getFormattedDate(this.requestTime);
  }
  
  
  public void setAcknowledgeComments(String comments)
  {
    this.comments = comments;
  }
  
  public String getApproverEmail()
  {
    return this.approverEmail;
  }
  
  public void setApproverEmail(String email)
  {
    this.approverEmail = email;
  }
  
  /**
   * Rows follow a fixed order, and each appears only when StringUtils.hasValue accepts its value,
   * so unset fields leave no empty row. The request date goes through getFormattedDate, which
   * returns null when the date is missing.
   */
  public String renderHTML()
  {
  	StringBuffer buffer = new StringBuffer();
  	renderTableElement("Status", this.requestStatus, buffer);
  	renderTableElement("Date", getRequestDateFormatted(), buffer);
  	renderTableElement("Current quota", getPreviousQuotaFormatted(), buffer);
  	renderTableElement("Quota requested", getQuotaRequestedFormatted(), buffer);
  	renderTableElement("Workspace", this.workspaceName, buffer);
    renderTableElement("Justification", this.justification, buffer);
    renderTableElement("Manager comment", this.comments, buffer);
    renderTableElement("Final approver comment", this.finalAcknowledgeComment, buffer);  	
  	return buffer.toString();
  }
  
  private void renderTableElement(String label, String value, StringBuffer buffer)
  {
  	if(StringUtils.hasValue(value))
  	{
			// Only the value is HTML-escaped; the label is appended as is, so labels passed in
			// must already be valid HTML.
			buffer.append("<tr><th scope=\"col\"><div align=\"right\"><font size=\"2\" face=\"Tahoma\">");
	  	buffer.append(label);
	  	buffer.append("</font></div></th><td>");
	  	buffer.append(StringEscapeUtils.escapeHtml3(value));
	  	buffer.append("</td></tr>\n");
  	}
  }
  
  public String renderXML()
  {
  	StringBuffer buffer = new StringBuffer();
    
    buffer.append("<request>");    
    // Every field goes to StringUtils.renderElement, including nulls and unset dates, and that
    // method decides how they are written. Quotas are written as plain numbers here, unlike the GB
    // text used in the HTML.
    StringUtils.renderElement("id", Long.toString(this.requestID), buffer);
    StringUtils.renderElement("requester", this.requesterEmail, buffer);
    StringUtils.renderElement("manager", this.managerEmail, buffer);
    StringUtils.renderElement("approver", this.approverEmail, buffer);
    // previous_quota is skipped when it is exactly zero; otherwise it keeps at most one decimal,
    // so 12.34 gives "12.3".
    if(this.previousQuota != 0)
    {
    	StringUtils.renderElement("previous_quota", new DecimalFormat("###.#").format(this.previousQuota), buffer);
    }
    StringUtils.renderElement("quota_requested", Long.toString(this.quotaRequested), buffer);
    StringUtils.renderElement("quota_approved", Long.toString(this.quotaApproved), buffer);
    StringUtils.renderElement("request_type", this.requestType, buffer);
    StringUtils.renderElement("request_status", this.requestStatus, buffer);  	
    StringUtils.renderElement("workspace", this.workspaceName, buffer);
    StringUtils.renderElement("justification", this.justification, buffer);
    StringUtils.renderElement("comments", this.comments, buffer);
    StringUtils.renderElement("request_date", getFormattedDate(this.requestTime), buffer);
    StringUtils.renderElement("acknowledged_date", getFormattedDate(this.acknowledgeTime), buffer);
    StringUtils.renderElement("processed_date", getFormattedDate(this.processedTime), buffer);
    StringUtils.renderElement("final_acknowledged_time", getFormattedDate(this.finalAcknowledgeTime), buffer);
    StringUtils.renderElement("workspace_type", this.workspaceType, buffer);
    StringUtils.renderElement("final_acknowledge_comments", this.finalAcknowledgeComment, buffer);
    StringUtils.renderElement("final_acknowledge_email", this.finalAcknowledgeEmail, buffer);
    StringUtils.renderElement("workspace_identifier", this.workspaceIdentifier, buffer);
    buffer.append("</request>");
    return buffer.toString();
  }
	
  
  public static String getFormattedDate(Date date)
  {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // threads. The result is a two-digit day, an abbreviated month name in the default locale and
    // a two-digit year.
    return date == null ? null : new SimpleDateFormat("dd-MMM-yy").format(date);
  }
}
