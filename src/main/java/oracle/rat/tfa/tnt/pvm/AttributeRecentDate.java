package oracle.rat.tfa.tnt.pvm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Verifies that the configured attribute has a recent date value.
 * Only the first value of the attribute is checked.
 * The value of the attribute must be same style as what java.text.SimpleDateFormat
 * can parse when given the specified pattern.  Example, dd-MMM-yyyy.
 * The configuration setting for the attribute-rule must be
 * oracle.rat.tfa.tnt.pvm.AttributeRecentDate and the pvmparams value is the 
 * name of the attribute, a comma, the number of days that was (inclusive) not very long ago 
 * (and hence the date should not be more), a comma, and the pattern (according
 * to java.text.SimpleDateFormat) that the date values are
 * expected to abide by. Example: admintrackingdate,365,dd-MMM-yyyy.
 *
 */
public class AttributeRecentDate implements Verifiable
{
    public static final String ERROR_NO_PVMPARAM = 
            "Error, attribute-rule specified pvm of oracle.rat.tfa.tnt.pvm." +
        "AttributeRecentDate but did not supply valid value for pvmparams.  " +
        "The value for pvmparams is the attribute name, a comma, the number " +
        "of days (integer) since current time to count as recent, a comma, " +
        "followed by the java.text.SimpleDateFormat date pattern expected for " +
        "the attribute. ";

    public static final String DESCRIPTION = "Check if attribute is recent date.";

    private String attributeName;
    private String datePattern;
    private int recentDays;
    private String pvmParams;
    private String pvmDesc;
    private Properties configProperties;
    private SimpleDateFormat dateFormat;

    /**
     * See Verifiable.setPvmdesc
     */
    @Override
    public void setPvmdesc(String pvmDesc)
    {
        this.pvmDesc = pvmDesc;
    }

    /**
     * See Verifiable.getPvmdesc
     */
    @Override
    public String getPvmdesc()
    {
        return pvmDesc;
    }

    /**
     * See Verifiable.setPvmparams
     */
    @Override
    public void setPvmparams(String pvmParams)
    {
        this.pvmParams = pvmParams;        
    }
    
    /**
     * See Verifiable.setConfigurationProperties
     */
    @Override
    public void setConfigurationProperties(Properties configProperties)
    {
        this.configProperties = configProperties;
    }

    /**
     * See Verifiable.getPvmparams
     */
    @Override
    public String getPvmparams()
    {
        return pvmParams;
    }
    
    /**
     * See Verifiable.getConfigurationProperties
     */
    @Override
    public Properties getConfigurationProperties()
    {
        return this.configProperties;
    }

    /**
     * Verifies that an Entry in an LDAP directory has an attribute with
     * a recent date value.
     * @param connections - not used
     * @param entryArg - the Entry object from the LDAP directory
     * @param results - where to record the Failure object
     * @param ruleSet - not used
     * @param rule - not used
     * @param attributeRule the attribute rule to record in the Failure
     * @param dn - not used
     * @param verifier - the Verifier class, not used
     * @param attributeValues - not used
     */
    @Override
    public void verify(LDAPConnection[] connections,
                       Entry entryArg,
                       Results results,
                       RuleSet ruleSet, 
                       EntryRule rule,
                       AttributeRule attributeRule,
                       String dn,
                       Verifier verifier,
                       Vector attributeValues) throws Exception
    {
        // The parameters are parsed again on every call, overwriting attributeName, recentDays,
        // datePattern and dateFormat. Bad pvmparams therefore throw IllegalStateException for each
        // entry verified, not once.
        parseParamsIntoNameDaysPattern(pvmParams);
        Vector values = entryArg.getAttributeValues(attributeName);
        // Only the first value is checked. A missing attribute and an empty value list both fail
        // with the literal text "null" as the recorded value.
        if(values != null && values.size() > 0)
        {
            String firstValue = (String)values.get(0);
            verifyFirstValue(entryArg, results, attributeRule, firstValue);
        }
        else
        {
            createFailureMessage("null", entryArg, results, attributeRule, "value is null");
        }
    }

    private void verifyFirstValue(Entry entryArg, Results results, AttributeRule rule, String firstValue)
    {
        if(StringUtils.hasValue(firstValue))
        {
            compareToSystemDate(firstValue, entryArg, results, rule);
        }
        else
        {   
            // An empty first value is recorded as two quote characters, so it can be told apart
            // from a missing attribute.
            createFailureMessage("\"\"", entryArg, results, rule, "value is empty string");
        }
    }

    private void compareToSystemDate(String firstValue, Entry entry, Results results, AttributeRule rule)
    {
        try
        {
            // SimpleDateFormat is lenient by default and parses only a leading match. Out-of-range
            // fields roll over and trailing text is ignored. ParseException arises only when no
            // prefix matches the pattern.
            Date attrDate = dateFormat.parse(firstValue);
            // Both dates are cut to midnight in the default time zone, so the time of day never
            // affects the count.
            attrDate = DateUtils.truncate(attrDate, Calendar.DATE);
            Date today = DateUtils.truncate(new Date(System.currentTimeMillis()), Calendar.DATE);
            long milliDiff = today.getTime() - attrDate.getTime();
            // Whole days, rounded so a daylight saving change between the two midnights (an hour
            // more or less) does not change the count. For example, 86,400,000 ms gives 1 and
            // 172,800,000 ms gives 2. A future date gives a negative count and always passes.
            long daysSinceUsed = Math.round(milliDiff/(1000*60*60*24.0));
            // The limit is inclusive. With recentDays 365, a date exactly 365 days old passes and
            // one 366 days old fails. A negative recentDays fails even today's date.
            if(daysSinceUsed > recentDays)
            {
                createFailureMessage(firstValue, entry, results, rule, "date is "+daysSinceUsed+" days ago");
            }

        }
        catch (ParseException ex)
        {

            createFailureMessage(firstValue, entry, results, rule, "value is not a date: "+ex.getMessage()+
                                                                                          " (pattern: "+datePattern+")");
        }
    }

    /**
     * Records one Failure per call. The extra info is always value, dn and details, in that order.
     */
    private void createFailureMessage(String firstValue, Entry entry, Results results, AttributeRule rule, String details)
    {
        Failure failure = new Failure(rule, "attribute", attributeName, true);
        ArrayList extraInfo = new ArrayList();
        extraInfo.add(new LabelledText("value", firstValue));

        extraInfo.add(new LabelledText("dn", entry.getDN()));
        extraInfo.add(new LabelledText("details", details));
        failure.setAdditionalContent(extraInfo);
        results.addFailure(failure);
    }

    /**
     * Parses the attribute name, number of days and date pattern from a
     * comma separated value into the attributeName, recentDays and
     * datePattern fields.  If value does not have three comma separated
     * parts, an IllegalStateException is thrown.
     * @param value - String to parse in comma separated form
     */
    private void parseParamsIntoNameDaysPattern(String value)
    {
        assertParamsHasAValue(value);
        int firstComma = value.indexOf(',');
        // Only the first two commas split the text, so the pattern may itself contain commas.
        // "name,30,dd-MMM-yyyy, HH:mm" keeps ", HH:mm" in the pattern.
        int secondComma = value.indexOf(',', firstComma+1);
        assertParamsHasTwoCommas(firstComma, secondComma);
        parseName(value, firstComma);
        parseDays(value, firstComma, secondComma);
        parsePattern(value, secondComma);
    }

    private void parseDays(String value, int firstComma, int secondComma)
    {
        // The days text is not trimmed, so " 365" fails parseInt. A leading minus sign is
        // accepted.
        String daysText = value.substring(firstComma+1, secondComma);
        try
        {
            this.recentDays = Integer.parseInt(daysText);
        }
        catch(NumberFormatException ex)
        {
            throw new IllegalStateException(ERROR_NO_PVMPARAM+"pvmparams number of days "+daysText+" is not an integer.");
        }
    }

    private void parsePattern(String value, int secondComma)
    {
        this.datePattern = value.substring(secondComma+1);
        try
        {
            // SimpleDateFormat rejects unknown pattern letters with IllegalArgumentException. That
            // exception is rethrown as IllegalStateException to match the other parameter errors.
            this.dateFormat = new SimpleDateFormat(datePattern);
        }
        catch(IllegalArgumentException ex)
        {
            throw new IllegalStateException(ERROR_NO_PVMPARAM+"pvmparams date pattern is invalid: "+ex.getMessage()+".");
            
        }
    }

    private void parseName(String value, int firstComma)
    {
        this.attributeName = value.substring(0, firstComma);
        if(!StringUtils.hasValue(attributeName))
        {
            throw new IllegalStateException(ERROR_NO_PVMPARAM+"pvmparams attribute name is empty.");
        }
    }

    private void assertParamsHasTwoCommas(int firstComma, int secondComma)
    {
        // A second comma of -1 means exactly one comma was found. No comma at all gives -1 for
        // both.
        if(firstComma == -1 || secondComma == -1)
        {
            throw new IllegalStateException(ERROR_NO_PVMPARAM+"pvmparams does not have three comma separated values.");
        }
    }

    private void assertParamsHasAValue(String value)
    {
        if(!StringUtils.hasValue(value))
        {
            throw new IllegalStateException(ERROR_NO_PVMPARAM+"pvmparams has no value.");
        }
    }
    
    /**
     * These package-level accessors reflect the last parse. They hold null or 0 until verify has
     * run.
     */
    String getAttributeName()
    {
        return this.attributeName;
    }

    int getRecentDays()
    {
        return this.recentDays;
    }
    
    String getDatePattern()
    {
        return this.datePattern;
    }
    
    /**
     * See Verifiable.getDescription
     */
    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }


}
