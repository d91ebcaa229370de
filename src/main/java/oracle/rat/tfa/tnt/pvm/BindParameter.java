package oracle.rat.tfa.tnt.pvm;

import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * A query bind parameter, configured from properties.
 */
public class BindParameter
{

  public static final int CASE_UNCHANGED = 0;
  public static final int CASE_FORCE_UPPER = 1;
  public static final int CASE_FORCE_LOWER = 2;

  public static final String PROP_SUFFIX_SOURCE = ".bindsource";
  public static final String PROP_SUFFIX_CASE = ".bindcase";
  public static final String PROP_SUFFIX_TRIM = ".bindtrim";

  private String source = "$token";
  private int srcCase = CASE_UNCHANGED;
  private String trim;

  /**
   * Constructor
   */
  public BindParameter() { }

  /**
   * Returns the bind parameter source.
   * 
   * @return String
   */
  public String getSource()
  { return source; }

  /**
   * Returns the case of the source.
   * 
   * @return int
   */
  public int getCase()
  { return srcCase; }

  /**
   * Return the trim details.
   * 
   * @return String
   */
  public String getTrim()
  {  return trim; }

  /**
   * Sets the bind parameter source.
   * 
   * @param parameter - the bind parameter source type.
   */
  public void setSource(String parameter)
  { this.source = parameter; }

  /**
   * Sets the case.  Options are to leave it unchanged, force upper or
   * force lower.
   * 
   * @param theCase - the case.
   */
  public void setCase(String theCase)
  {
    this.srcCase = CASE_UNCHANGED;
    if ("lower".equalsIgnoreCase(theCase))
    { srcCase = CASE_FORCE_LOWER; }
    if ("upper".equalsIgnoreCase(theCase))
    { srcCase = CASE_FORCE_UPPER; }
  }

  /**
   * Returns the bind value according to the source, with case and trim applied.
   */
  public String getBindValue(LDAPEntry entry,
                             String token,
                             Vector attributeValues)
  {
    // Determine the bind value
    if ("$attrvalue".equalsIgnoreCase(source))
    { return adjustReturnValue((String) attributeValues.get(0)); }
    if (source.startsWith("${") && source.endsWith("}"))
    { return adjustReturnValue(entry.getFirstAttributeValue(source.substring(2, source.length() - 1))); }
    if ("$token".equalsIgnoreCase(source))
    { return adjustReturnValue(token); }
    // Static value
    return adjustReturnValue(source);
  }

  private String adjustReturnValue(String val)
  {
    return StringUtils.trim(val, srcCase == CASE_FORCE_UPPER, srcCase == CASE_FORCE_LOWER, trim);
  }

  public void setTrim(String trim)
  { this.trim = trim; }

  /**
   * Based on the properties provided, creates an array of bind parameters.
   * 
   * @param propname - the base name of the property. 
   * @param props - the Properties object.
   * 
   * @return BindParameter[] - the parameters.
   */
  public static BindParameter[] createQueryBindParameters(String propname, Properties props)
  {
    if (props != null && StringUtils.hasValue(propname))
    {
      String source = (String) props.get(propname + PROP_SUFFIX_SOURCE);
      if (StringUtils.hasValue(source))
      { return createParameters(source, propname, props); }
    }
    // Default
    return createDefaultParameterList(propname, props);
  }

  /**
   * Based on a set of bind parameters, creates a list of String values
   * from the contents of an input LDAPEntry.
   * 
   * @param params - a set of parameters.
   * @param entry - the input entry.
   * @param attributeValues - additional attributes to look for.
   * 
   * @return String[] - the parameter values.
   */
  public static String[] createQueryBindValues(BindParameter[] params,
                                               LDAPEntry entry,
                                               String token,
                                               Vector attributeValues)
  {
    String[] returnarray = new String[params.length];
    for (int i = 0; i < params.length; i++)
    {
      returnarray[i] = params[i].getBindValue(entry, token, attributeValues);
    }
    return returnarray;
  }

  /**
   * Returns a default list of parameters.
   */
  private static BindParameter[] createDefaultParameterList(String property, Properties props)
  {
    BindParameter[] parameter = new BindParameter[1];
    parameter[0] = new BindParameter();
    parameter[0].setCase(findCorrespondingValue(0, property + PROP_SUFFIX_CASE, props));
    parameter[0].setTrim(findCorrespondingValue(0, property + PROP_SUFFIX_TRIM, props));
    return parameter;
  }

  /**
   * Given a delimited set of sources, creates a corresponding list
   * of bind parameter objects.
   */
  private static BindParameter[] createParameters(String sources, String property, Properties props)
  {
    // Work out how many sources there are
    String[] sourcearray = sources.split(",");
    BindParameter[] parameter = new BindParameter[sourcearray.length];
    for (int i = 0; i < sourcearray.length; i++)
    {
      parameter[i] = new BindParameter();
      parameter[i].setSource(sourcearray[i]);
      parameter[i].setCase(findCorrespondingValue(i, property + PROP_SUFFIX_CASE, props));
      parameter[i].setTrim(findCorrespondingValue(i, property + PROP_SUFFIX_TRIM, props));
    }
    return parameter;
  }

  /**
   * Given the key of a multi-valued set of properties, get the value at the 
   * specified position of it.  All multivalued arrays must align.
   */
  private static String findCorrespondingValue(int pos, String key, Properties props)
  {
    if (props != null && key != null)
    {
      String vals = (String) props.get(key);
      if (StringUtils.hasValue(vals))
      {
        String[] valarray = vals.split(",");
        if (pos < valarray.length)
        { return valarray[pos]; }
      }
    }
    return null;
  }

}
