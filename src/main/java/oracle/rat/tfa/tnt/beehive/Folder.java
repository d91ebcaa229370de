/*
 * Represents one folder's statistics and renders it either as an XML <folder> fragment or as an
 * HTML table row. Both renderers pass through hasRenderableValues, so a folder whose name doesn't
 * start with '/', or that has neither messages nor size, produces an empty string. Folders sort by
 * name.
 */
package oracle.rat.tfa.tnt.beehive;

import java.text.DecimalFormat;

import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

public class Folder implements Comparable {
	private String folderName; 
	private int messageCount;
	private double folderSize;
	private String source;
	private String visible;
	private String containerType;
	
	public Folder() {}
	
	public String getFolderName() {
		// A null name reads as empty text, which keeps compareTo from failing on it.
		return (this.folderName == null) ? "" : this.folderName;
	}
	
	public void setFolderName(String name) {
		this.folderName = name;
	}
	
	public int getMessageCount() {
		return this.messageCount;
	}
	
	public void setMessageCount(int count) {
		this.messageCount = count;
	}
	
	public double getFolderSize() {
		return this.folderSize;
	}
	
	public void setFolderSize(double size) {
		this.folderSize = size;
	}
	
	public String getSource() {
		return this.source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public String getVisibility() {
		return this.visible;
	}
	
	public void setVisibility(String visible) {
		this.visible = visible;
	}
	
	public String getContainerType() {
		return this.containerType;
	}
	
	public void setContainerType(String type) {
		this.containerType = type;
	}
	
	public String getMessageCountFormatted() {
		// Groups digits using the default locale's separator; for example, 1234567 becomes
		// "1,234,567".
		DecimalFormat df = new DecimalFormat("###,###,###");
		return df.format(this.messageCount);
		
	}
	
	public String getFolderSizeFormatted() {
		// Shows at most two decimals with a literal " MB" suffix, for example 1234.567 becomes
		// "1,234.57 MB"; the stored size is shown as is, with no unit conversion.
		DecimalFormat df = new DecimalFormat("###,###,###.## MB");
		
		return df.format(this.folderSize);
	}
	
	public String renderXML() {
		StringBuffer buf = new StringBuffer();
		
		if (this.hasRenderableValues()) {
			buf.append("<folder>");
			StringUtils.renderElement("name", this.folderName, buf);
			StringUtils.renderElement("message_count", this.getMessageCountFormatted(), buf);
			StringUtils.renderElement("folder_size", this.getFolderSizeFormatted(), buf);
			StringUtils.renderElement("source", this.source, buf);
			StringUtils.renderElement("visibility", this.visible, buf);
			StringUtils.renderElement("container_type", this.containerType, buf);
			buf.append("</folder>");
		}
		
		return buf.toString();
	}
	
	private boolean hasRenderableValues() {
		
		if (this.folderName == null) {
			return false;
		}
		
	
		if (this.folderName.startsWith("/") == false) {
			return false;
		}
		
		// A folder is skipped only when both values are zero; 0 messages with a nonzero size still
		// renders.
		if ((this.messageCount == 0) && (this.folderSize == 0)) {
			return false;
		}
		
		return true;
	}
	
	public String renderHTML() {
		StringBuffer buf = new StringBuffer();
		
		if (this.hasRenderableValues()) {
			buf.append("<tr>");
			
			this.renderTableElement(this.folderName, buf, "left");
			this.renderTableElement(this.getMessageCountFormatted(), buf, "right");
			this.renderTableElement(this.getFolderSizeFormatted(), buf, "right");
			
			buf.append("</tr>");
		}
		
		return buf.toString();
		
	}
	
	private void renderTableElement(String value, StringBuffer buf, String alignment) {
		buf.append("<td align=\"" + alignment + "\" >");
		// The value is XML-escaped before it goes into the HTML cell.
		buf.append(StringEscapeUtils.escapeXml(value));
		buf.append("</td>");
	}

	@Override
	public int compareTo(Object obj) {
		// Orders by name with String.compareTo, so the ordering is case-sensitive; a non-Folder
		// argument throws ClassCastException.
		return this.getFolderName().compareTo(((Folder) obj).getFolderName());
	}
}
