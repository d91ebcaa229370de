package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This implementation simply populates the token collection with those tokens
 * that are parsed from the file.
 */
public class LDAPTokenProvider implements TokenProvider {
  private ArrayList tokens;
  private Properties properties;

  /**
   * Initialise this token provider with a the properties associated with a
   * set of tokens.
   */
  public void init(Properties properties, ArrayList messages,
                   ArrayList tokens) throws Exception {
    // Tokens are appended to the tokens list passed in, so the caller's list grows. work and
    // getTokens need init to have run first.
    this.tokens = tokens;
    this.properties = properties;
  }

  /**
   * Simply add this token to a list.
   */
  public void work(String token) {
    tokens.add(token);
  }

  /**
   * Get the set of collected tokens.
   */
  ArrayList getTokens() {
    return tokens;
  }

  /**
   * Get the base (used in the construction of an LDAP search).
   */
  public String getBase() {
    // Null if the property is absent; throws if init has not run.
    return properties.getProperty("ldap.base");
  }

  /**
   * Get the filter (used in the construction of an LDAP search).
   */
  public String getFilter() {
    return properties.getProperty("ldap.filter");
  }

}
