package oracle.rat.tfa.tnt.ldap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.directory.SearchResult;

/**
 * Classes that need to be called for each search result implement this
 * interface.
 */
public interface LDAPSearchSubWorker {

  /**
   * This will be run once at the start of the task being run.
   * @param out PrintStream for writing output
   * @param err PrintStream for writing errors
   * @param args Cmd line arguments
   * @param prop Properties typically from parsed configuration xml file
   * @param exclude List of LDAP attributes to be excluded from output
   * @param attrOnly Only return matching attributes
   * @throws Exception when error occurs
   */
  public void init(PrintStream out, PrintStream err, String[] args, 
                   Properties prop, ArrayList exclude, 
                   boolean attrOnly) throws Exception;

  /**
   * This will be run once for each search result item.
   * @param con LDAPConnection
   * @param result SearchResult from using current connection, and criteria
   * @param attr Comma separated attribute values to search for
   * @throws Exception when error occurs
   */
  public void work(LDAPConnection con, SearchResult result,
                   String attr) throws Exception;

  /**
   * This will be run once after all LDAP Search result items have been
   * processed by 'work' method.
   * @throws Exception when error occurs
   */
  public void finish() throws Exception;
}
