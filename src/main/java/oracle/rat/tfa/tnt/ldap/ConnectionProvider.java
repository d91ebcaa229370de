package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;

import javax.naming.NamingException;

/**
 * Opening and closing go through the same provider, so an implementation can track or pool its own
 * connections.
 */
public interface ConnectionProvider {
   /**
    *  Return a properly opened connection to the LDAP server configured under this property prefix
    */
   LDAPConnection getOpenConnection( String prefix,
                                     Properties env ) throws NamingException;

   /**
    *  Close an opened connection
    *  @param conn  connection to be closed.
    */
   void closeConnection( LDAPConnection conn );

} // end interface ConnectionProvider
