package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * findEntry reads the entry from the server by DN; createEntryFromResult builds it from a search
 * result already in hand, with className choosing the implementing class.
 */
public interface EntryProvider {

    // Find/load an LDAP entry based on the specified distinguished name (DN)
   LDAPEntry findEntry( LDAPConnection conn,
   						EntryRule        rule,
                        String           dn,
                        String           entryText )
                        throws NamingException;

   // Instantiate an instance of a class implementing Entry.
   // Use this factory when the attributes are already known
   LDAPEntry createEntryFromResult( LDAPConnection conn,
                                    SearchResult   result,
                                    String         className,
                                    String         entryText )
                                    throws NamingException;

}
