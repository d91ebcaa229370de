package oracle.rat.tfa.tnt.ldap;

import org.springframework.ldap.support.LdapContextSource;

/**
 * Makes the Spring source's username and password readable within this package.
 */
public class LDAPContextSource extends LdapContextSource {
	
	protected String[] getUrls() {
		return super.getUrls();
	}
	
	String getPassword() {
		return super.password;
	}
	
	String getUsername() {
		return super.userName;
	}

}
