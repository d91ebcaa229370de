/*
 * Holds one recipient's delivery record. The static renderXML summarises a list of records as
 * <group> XML elements, counting recipients per EID and delivery status, followed by a total of
 * delivered ones.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.util.StringUtils;

public class EmailRecipient {
	private String eid;
	private String resolvedAddress;
	private String deliveryStatus;
	private String groupName;
	
	public EmailRecipient() {}
	
	public String getEID() {
		// A null EID reads as "unknown", so such recipients are counted together in renderXML.
		return (this.eid == null) ? "unknown" : this.eid;
	}
	
	public String getResolvedAddress() {
		return this.resolvedAddress;
	}
	
	public String getDeliveryStatus() {
		return this.deliveryStatus;
	}
	
	public String getGroupName() {
		return this.groupName;
	}
	
	public void setEID(String eid) {
		this.eid = eid;
	}
	
	public void setResolvedAddress(String address) {
		this.resolvedAddress = address;
	}
	
	public void setDeliveryStatus(String status) {
		this.deliveryStatus = status;
	}
	
	public void setGroupName(String name) {
		this.groupName = name;
	}
	
	public static String renderXML(List list) {
		StringBuffer buf = new StringBuffer();
		
		EmailRecipient r;
		String key;
		String[] toks;
		Iterator iter;
		
		HashCounter counter;
		
		int groups = 0;
		int sends = 0;
		
		buf.append("<groups>");
		if (list  != null) {
			counter = new HashCounter();
			iter = list.iterator();
			while (iter.hasNext()) {
				r = (EmailRecipient) iter.next();
				String status = r.getDeliveryStatus();
				// The key joins EID and status with '~' and is split apart again below; a null
				// status becomes the text "null" in the key.
				counter.increment(r.getEID() + "~" + status);
				
				// Counts statuses starting with "delivered" in any case, for example "Delivered"
				// or "DELIVERED-LOCAL".
				if (StringUtils.hasValue(status) && status.toLowerCase().startsWith("delivered")) {
					sends++;
				}
			}
			
			iter = counter.keySet().iterator();
			while (iter.hasNext()) {
				buf.append("<group>");
				key = (String) iter.next();
				toks = org.apache.commons.lang3.StringUtils.split(key, "~");
				
				StringUtils.renderElement("eid", toks[0], buf);
				StringUtils.renderElement("status", toks[1], buf);
				StringUtils.renderElement("count", Integer.toString(counter.getCount(key)), buf);
				
				buf.append("</group>");
				groups++;
			}
			
			// The total row appears only when at least one recipient was seen; a null or empty
			// list renders just <groups></groups>. For example, (A, delivered), (A, delivered),
			// (B, failed) gives A/delivered 2 and B/failed 1, then total/delivered 2.
			if (groups > 0) {
				// now add the total delivered count
				buf.append("<group>");
				
				StringUtils.renderElement("eid", "total", buf);
				StringUtils.renderElement("status", "delivered", buf);
				StringUtils.renderElement("count", Integer.toString(sends), buf);
				
				buf.append("</group>");
			}
			
		}
		
		buf.append("</groups>");
		return buf.toString();
	}
}
