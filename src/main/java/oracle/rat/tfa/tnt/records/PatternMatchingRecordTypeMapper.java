package oracle.rat.tfa.tnt.records;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Toaster;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic pattern matching RecordTypeMapper implementation. This implementation tries to match a pattern against the
 * message of the record and returns the corresponding type upon success.
 * <p>Patterns are specified as a property field in the properties file; groups of patterns are separated by "~" and
 * patterns within a group by ",". Types are specified as a comma separated list. The patterns must be labeled by the
 * configuration prefix + ".patterns" and types by the configuration prefix + ".types" in the properties file.
 * </p><p>For example</p>
 * <pre>
 * ---------------------------------------------------
 * demo.patterns: .*TWO PARENS.*~.*ONE PARENS.*
 * demo.types: generic
 * ---------------------------------------------------</pre>
 */

public class PatternMatchingRecordTypeMapper implements iRecordTypeMapper 
{
   /*
    * Warning issued when a configured pattern is not a valid regular expression.
    */
   public static final String WARNING_INVALID_REGEX = "Warning, ignoring message type mapping pattern, "
      + "the regular expression: {0} is not valid, see property {1} in file {2}, "
      + "Error: {3}";      

  // Used as property name prefix
  private String prefix;

  // E.g. [ ['.*ORA-00600.*', '.*ORA-07445.*'],
  //        ['.*ORA-00060.*']
  //      ]
  private Pattern[][] typePatterns;

  // ['generic.oracle_error', 'generic.oracle_error']
  private String[] typeTypes;

  private File configurationFile;

 /*
   * Configuration properties.
   */
  private Properties props;

  /*
   * Configuration messages issued by the mapper, there will be one message per pattern which does not
   * compile.
   */
  private ArrayList patternMessages = new ArrayList();
  
  /**
   * Constructor.
   * 
   * @param prefix Prefix of the configuration parameters
   * @param props Configuration parameters
   * @param configFile Configuration file
   */
  public PatternMatchingRecordTypeMapper(String prefix, Properties props,
                                         File configFile)
  {
    this.prefix = prefix;
    this.configurationFile = configFile;
        
    if (props==null) {
      // anything is matched and is a generic message
      typeTypes = new String[0];
      typePatterns = new Pattern[0][0];
      
      return;
    }
    
    // props is left null on the branch above, so getConfigurationProperties returns null for a
    // mapper built without properties.
    this.props = props;

    /*
     * Message and matching patterns.
     */
    String[] patterns = StringUtils.split(MiscUtils.getStringProperty(props, prefix + ".patterns", ""), "~");
    // A missing property yields "", which splits into an empty array. The commons-lang split also
    // drops empty tokens, so "a,,b" gives two types, not three.
    typeTypes = StringUtils.split(MiscUtils.getStringProperty(props, prefix + ".types", ""), ",");
    // One row per "~" group. Each row is resized below to the number of comma-separated patterns
    // in that group.
    typePatterns = new Pattern[patterns.length][0];

    // For each pattern group
    for (int i = 0; i < patterns.length; i++)
    {
      String[] groupPatterns = StringUtils.split(patterns[i], ",");

      typePatterns[i] = new Pattern[groupPatterns.length];

      // For each pattern in a group
      for (int k = 0; k < groupPatterns.length; k++)
      {
        String p = groupPatterns[k];

        try
        {
          // DOTALL lets "." match line terminators, so a pattern like ".*X.*" also matches
          // messages that span several lines.
          typePatterns[i][k] = Pattern.compile(p, Pattern.DOTALL);
        }
        catch (PatternSyntaxException e)
        {   
          // A pattern that fails to compile leaves its slot null, and mapType skips null slots.
          // configurationFile is dereferenced here, so it must be non-null whenever a configured
          // pattern can be invalid.
          MessageFormat msgformat  = new MessageFormat(WARNING_INVALID_REGEX);

          patternMessages.add(new PlainText(msgformat.format( new Object[] {
              p, prefix + ".patterns", configurationFile.getAbsolutePath(), e})));
        }
      }
    }
  }
  
  /**
   * Returns the configuration prefix used in property names.
   * 
   * @return Configuration prefix
   */
  public String getConfigurationPrefix()
  {
    return this.prefix;
  }

  /**
   * Returns the set of type patterns turned into compiled Patterns.
   * 
   * @return The set of type patterns 
   */
  public Pattern[][] getTypePatterns() {
    return typePatterns;
  }

  /**
   * Returns the type identifiers.
   * 
   * @return Type identifiers
   */
  public String[] getTypes()
  {
    return typeTypes;
  }

  /**
   * Returns the configuration file.
   * 
   * @return Configuration file
   */
  public File getConfigurationFile()
  {
    return configurationFile;
  }

  /**
   * Returns the configuration properties.
   *
   * @return configuration properties or null if none were given.
   */
  public Properties getConfigurationProperties() {
    return props;
  }

  @Override
  public String mapType(StringBuffer message)
  {    
    // When nothing matches, the result is the last configured type, or "generic" when no types are
    // configured. With types "a,b", an unmatched message maps to "b". With a single type, every
    // message gets that type, whether or not it matches.
    String returnType = "generic";

    if (typeTypes.length==1) {
      returnType = typeTypes[0];
    }      

    if (typeTypes.length>1) {
      returnType = typeTypes[typeTypes.length-1];
    }
  
    // With no types configured, no pattern is evaluated at all.
    if (typeTypes.length==0)
      return returnType;

    // For each pattern group
    for (int i = 0; i < typePatterns.length; i++)
    {
      Pattern[] groupPatterns = typePatterns[i]; 

      for (int k = 0; k < groupPatterns.length; k++)
      {
        Pattern p = groupPatterns[k];
        
        if (p==null)
          continue;

        // Any pattern in a group selects the group's type
        Matcher matcher = p.matcher(message.toString());

        if (matcher.matches())
        {            
          // Groups beyond the end of the types list share the last type. With three groups and
          // types "x,y", a match in the third group returns "y".
          if (typeTypes.length<typePatterns.length && i>=typeTypes.length)
            returnType = typeTypes[typeTypes.length-1];
          else
            returnType = typeTypes[i];
          
          // The first matching group in configuration order wins, so group order sets priority.
          return returnType;
        }
      }
    }

    return returnType;
  }

  /**
   * Returns the set of messages generated by the pattern matcher implementation. This implementation generates
   * a configuration message when the configuration parameters cannot be compiled into a regular expression Pattern.
   * Error messages from the regular expression compilation are also exposed.
   * @return Array of messages generated by this pattern matcher implementation record type mapper.
   */
   @Override
   public Renderable[] getMapperMessages() {
 
    // Holds one plain-text warning per pattern that failed to compile, and is empty when all of
    // them compiled.
    return Toaster.convertToRenderable(patternMessages);
   }
}
