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
   * @param messages messages list from Worker.init
   * @param verbose verbose flag from Worker.init
   * @throws Exception when error occurs
   */
  public void init(PrintStream out, PrintStream err, String[] args, 
                   Properties prop, ArrayList messages, 
                   boolean verbose) throws Exception;

  /**
   * This will be run once for each search result item.
   * @param con LDAPConnection
   * @param result SearchResult from using current connection, and criteria
   * @param base the search base that returned this result
   * @throws Exception when error occurs
   */
  public void work(LDAPConnection con, SearchResult result,
                   String base) throws Exception;

  /**
   * This will be run once after all LDAP Search result items have been
   * processed by 'work' method.
   * @throws Exception when error occurs
   */
  public void finish() throws Exception;
}
