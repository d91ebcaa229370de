/*
 * Holds one system's code, description and the outcome of its most recent database refresh, and
 * renders them as an XML fragment. Callers fill the fields through the setters and then call
 * renderXML. It writes a system element whose children appear in a fixed order: text fields as
 * stored, dates through getFormattedDate, counts through a grouping number format and the change
 * value through a percent format. Because this class is named System, inside this package the
 * simple name System refers to it and not to java.lang.System.
 */
package oracle.rat.tfa.tnt.provision;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.util.StringUtils;

public class System
{
    private String systemCode;
    private String description;
    private Date   nextDbRefreshTime;
    private Date   lastDbRefreshStartTime;
    private Date   lastDbRefreshFinishTime;
    private String lastDbRefreshStatus;
    private String lastDbRefreshError;
    private long   lastDbRefreshTotalMembers;
    private long   lastDbRefreshDeletedMembers;
    private long   lastDbRefreshAddedMembers;
    /**
     * Read and written through getLastDbRefreshPercentChange and its setter. renderXML shows it
     * with a percent format that multiplies by 100, so a stored 0.25 appears as 25% and a stored
     * 25 as 2,500%.
     */
    private double lastDbRefreshChangePercent;
    private long   lastDbRefreshGroupCount;
    /**
     * Exposed as getLastDbRefreshGroupsOverThreshold and setLastDbRefreshGroupsOverThreshold,
     * whose plural names differ from this field's.
     */
    private long   lastDbRefreshGroupOverThreshold;
    
    /**
     * Groups digits in threes and shows no decimals, so 1234567 renders as 1,234,567 and 0 as 0,
     * with the separator taken from the default locale. All five count elements in renderXML share
     * this one formatter.
     */
    private DecimalFormat format = new DecimalFormat("###,###,###");
    /**
     * Built from the default locale with no fraction digits, so the change value is rounded to a
     * whole percent.
     */
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public String getSystemCode()
    {
        return systemCode;
    }
    public void setSystemCode(String systemCode)
    {
        this.systemCode = systemCode;
    }
    
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public Date getNextDbRefreshTime()
    {
        return nextDbRefreshTime;
    }
    public void setNextDbRefreshTime(Date nextDbRefreshTime)
    {
        this.nextDbRefreshTime = nextDbRefreshTime;
    }
    public Date getLastDbRefreshStartTime()
    {
        return lastDbRefreshStartTime;
    }
    public void setLastDbRefreshStartTime(Date lastDbRefreshStartTime)
    {
        this.lastDbRefreshStartTime = lastDbRefreshStartTime;
    }
    public Date getLastDbRefreshFinishTime()
    {
        return lastDbRefreshFinishTime;
    }
    public void setLastDbRefreshFinishTime(Date lastDbRefreshFinishTime)
    {
        this.lastDbRefreshFinishTime = lastDbRefreshFinishTime;
    }
    public String getLastDbRefreshStatus()
    {
        return lastDbRefreshStatus;
    }
    public void setLastDbRefreshStatus(String lastDbRefreshStatus)
    {
        this.lastDbRefreshStatus = lastDbRefreshStatus;
    }
    public String getLastDbRefreshError()
    {
        return lastDbRefreshError;
    }
    public void setLastDbRefreshError(String lastDbRefreshError)
    {
        this.lastDbRefreshError = lastDbRefreshError;
    }
    public long getLastDbRefreshTotalMembers()
    {
        return lastDbRefreshTotalMembers;
    }
    public void setLastDbRefreshTotalMembers(long lastDbRefreshTotalMembers)
    {
        this.lastDbRefreshTotalMembers = lastDbRefreshTotalMembers;
    }
    public long getLastDbRefreshDeletedMembers()
    {
        return lastDbRefreshDeletedMembers;
    }
    public void setLastDbRefreshDeletedMembers(long lastDbRefreshDeletedMembers)
    {
        this.lastDbRefreshDeletedMembers = lastDbRefreshDeletedMembers;
    }
    public long getLastDbRefreshAddedMembers()
    {
        return lastDbRefreshAddedMembers;
    }
    public void setLastDbRefreshAddedMembers(long lastDbRefreshAddedMembers)
    {
        this.lastDbRefreshAddedMembers = lastDbRefreshAddedMembers;
    }
    public double getLastDbRefreshPercentChange()
    {
        return lastDbRefreshChangePercent;
    }
    public void setLastDbRefreshPercentChange(double lastDbRefreshChangePercent)
    {
        this.lastDbRefreshChangePercent = lastDbRefreshChangePercent;
    }
    public long getLastDbRefreshGroupCount()
    {
        return lastDbRefreshGroupCount;
    }
    public void setLastDbRefreshGroupCount(long lastDbRefreshGroupCount)
    {
        this.lastDbRefreshGroupCount = lastDbRefreshGroupCount;
    }
    public long getLastDbRefreshGroupsOverThreshold()
    {
        return lastDbRefreshGroupOverThreshold;
    }
    public void setLastDbRefreshGroupsOverThreshold(long lastDbRefreshGroupOverThreshold)
    {
        this.lastDbRefreshGroupOverThreshold = lastDbRefreshGroupOverThreshold;
    }
    

    
    /**
     * Builds the element in one pass into a new buffer, so each call returns a separate string
     * that reflects the fields at that moment. The numeric fields are primitives and always
     * produce text, while the text and date fields can reach renderElement as null when they are
     * unset.
     */
    public String renderXML()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<system>");
        StringUtils.renderElement("system_code", systemCode, buff);
        StringUtils.renderElement("description", description, buff);
        StringUtils.renderElement("last_db_refresh_status", lastDbRefreshStatus, buff);
        StringUtils.renderElement("last_db_refresh_error", lastDbRefreshError, buff);
        // getFormattedDate returns null for an unset date, so the three date elements hand that
        // null case on to renderElement.
        StringUtils.renderElement("next_db_refresh_time", getFormattedDate(nextDbRefreshTime), buff);
        StringUtils.renderElement("last_db_refresh_start_time", getFormattedDate(lastDbRefreshStartTime), buff);
        StringUtils.renderElement("last_db_refresh_finish_time", getFormattedDate(lastDbRefreshFinishTime), buff);
        StringUtils.renderElement("last_db_refresh_total_members", format.format(lastDbRefreshTotalMembers), buff);
        StringUtils.renderElement("last_db_refresh_deleted_members", format.format(lastDbRefreshDeletedMembers), buff);
        StringUtils.renderElement("last_db_refresh_added_members", format.format(lastDbRefreshAddedMembers), buff);
        StringUtils.renderElement("last_db_refresh_group_count", format.format(lastDbRefreshGroupCount), buff);
        StringUtils.renderElement("last_db_refresh_groups_over_threshold", format.format(lastDbRefreshGroupOverThreshold), buff);
        StringUtils.renderElement("last_db_refresh_change_percent", percentFormat.format(lastDbRefreshChangePercent), buff);
        buff.append("</system>");
        return buff.toString();
    }

    /**
     * Formats a date as two-digit day, abbreviated month name, two-digit year, and 24-hour hours
     * and minutes, using the default time zone and locale. A null date gives null instead of an
     * exception.
     */
    public static String getFormattedDate(Date date)
    {
        if (date == null)
        {
            return null;
        }
        
        // A new formatter on each call means this static method never shares one mutable
        // SimpleDateFormat between callers.
        return new SimpleDateFormat("dd-MMM-yy HH:mm").format(date);
    }
}
