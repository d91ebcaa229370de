package oracle.rat.tfa.tnt.aria;

import oracle.rat.tfa.tnt.util.StringUtils;

/** 
 * Contains the ARIA user specific details of a User or Manager.
 */
public class AriaUser {

	private String email;
	private String mgrEmail;
	private String vpEmail;
	/**
	 * Stays 0 until setManagerPersonID is called.
	 */
	private long mgrPersonId;
	private String careerLevel;
	
	public AriaUser() {
	}
	
	public void setCareerLevel(String careerLevel) {
		this.careerLevel = careerLevel;
	}
	
	public String getCareerLevel() {
		return this.careerLevel;
	}
	
	public void setManagerPersonID(long mgrPersonId) {
		this.mgrPersonId = mgrPersonId;
	}
	
	public long getManagerPersonID() {
		return this.mgrPersonId;
	}
	
	public String getEmail() {
		return email;
	}
	
	/** 
	 * Gets the email of this AriaUser's manager.
	 */
	public String getManagerEmail() {
		return mgrEmail;
	}
	
	/**
	 * Gets the email of this AriaUser's VP.
	 */
	public String getVPEmail() {
		return vpEmail;
	}
	
	/**
	 * Sets the email of this AriaUser.
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Sets the email of this AriaUser's manager.
	 */
	public void setManagerEmail(String mgrEmail) {
		this.mgrEmail = mgrEmail;
	}
	
	/** 
	 * Sets the email of this AriaUser's VP.
	 */
	public void setVPEmail(String vpEmail) {
		this.vpEmail = vpEmail;
	}
	
	/**
	 * Renders the XML representation of this AriaUser.
	 */
	public String renderXML() {
		// Elements are always written in this order: user, manager, then VP email.
		StringBuffer sb = new StringBuffer();
		sb.append("<aria>");
		StringUtils.renderElement("user_email", email, sb);
		StringUtils.renderElement("manager_email", mgrEmail, sb);
		StringUtils.renderElement("vp_email", vpEmail, sb);
		sb.append("</aria>");
		return sb.toString();
	}
	
	/**
	 * Determine if this user is a VP or not.
	 */
	public boolean isVP() {

		// make sure we have a careerLevel
		if (!StringUtils.hasValue(this.careerLevel)) return false;
		
		// validate it 
		if (this.careerLevel.toUpperCase().startsWith("M")) {
			// A bare 'M' has no level number, so it is not a VP.
			if (this.careerLevel.length() < 2) return false;
			// Takes everything after the letter, so "M6" gives 6 and "m06" also gives 6. "M6A"
			// fails to parse and returns false.
			String levelStr = this.careerLevel.substring(1);
			int level = 0;
			try {
				level = Integer.parseInt(levelStr);
			} catch (NumberFormatException e) {
				return false;
			}
			// Only M levels above 5 count. "M5" and every career level with another first letter
			// return false.
			if (level > 5) return true; 
		}
		return false;
	
	}
}
