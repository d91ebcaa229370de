package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

public class DefaultSearchProvider implements SearchProvider {

    // Search an ldap server using the specified parameters.
   // This method is called when attributes to be returned is specified
   public NamingEnumeration search( LDAPConnection ldapConn,
                                    String base,
                                    String filter,
                                    int scope,
                                    int sizeLimit,
                                    int timeout,
                                    String[] returnedAttrs )
                                    throws NamingException {
      SearchControls constraints = new SearchControls();
      // In SearchControls a count or time limit of 0 means no limit; the time limit is in
      // milliseconds.
      constraints.setCountLimit(sizeLimit);
      constraints.setTimeLimit(timeout);
      // A null array returns all attributes, and an empty array returns none.
      constraints.setReturningAttributes(returnedAttrs);
      constraints.setSearchScope(scope);
      return search( ldapConn, base, filter, constraints );
   }

   // Search an ldap server using the specified parameters.
   // This method is called when using pre-defined SearchControls
   // (see method above)
   public NamingEnumeration search( LDAPConnection ldapConn,
                                    String base,
                                    String filter,
                                    SearchControls constraints )
                                    throws NamingException {
      return ldapConn.getDirContext().search( base, filter, constraints );
   }

   // close the specified naming enumeration when done
   public void close( NamingEnumeration enumeration ){
      // Clean up everything
      if ( enumeration != null ) {
         // Close failures are ignored, so cleanup never throws, and a null enumeration is
         // accepted.
         try {
            enumeration.close();
         }catch (NamingException e) {
         }
      }
   }

}
