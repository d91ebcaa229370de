/*
 * Subclasses Spring's LdapContextSource to expose its URLs publicly and its password and user DN
 * within this package.
 */
package oracle.rat.tfa.tnt.ldap;

import org.springframework.ldap.core.support.LdapContextSource;

public class LDAPContextSource extends LdapContextSource {
	
	public String[] getUrls() {
		return super.getUrls();
	}
	
	String getPassword() {
		return super.password;
	}
	
	String getUsername() {
		return super.userDn;
	}

}
