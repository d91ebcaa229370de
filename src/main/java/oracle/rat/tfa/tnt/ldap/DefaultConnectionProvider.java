package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;

import javax.naming.NamingException;

/**
 * Delegates opening to LDAPConnection's static factory.
 */
public class DefaultConnectionProvider implements ConnectionProvider {

   /**
    *  Return a properly opened connection to the LDAP server configured under this property prefix
    */
   public LDAPConnection getOpenConnection( String prefix,
                                     Properties env )
                                     throws NamingException
   {
       return LDAPConnection.getOpenConnection( prefix, env );
   }

   /**
    *  Close an opened connection
    *  @param conn  connection to be closed.
    */
   public void closeConnection( LDAPConnection conn ) {
       // Clean up everything
       if ( conn != null ) {
          // Only an open connection's context is closed; a NamingException on close is ignored, so
          // this method never throws.
          if ( conn.isOpen() ) {
             try {
                conn.getDirContext().close();
             }catch (NamingException e) {
             }
          }
       }
   }
} // end class DefaultConnectionProvider
