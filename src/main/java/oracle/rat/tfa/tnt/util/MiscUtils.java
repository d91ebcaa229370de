/*
 * Collects static helpers: counting and rendering message lists as XML or text, reading typed
 * values from Properties with fallbacks, loading property files into a shared target with
 * lowercased keys, and LDAP support that searches one or more bases, builds DNs and flattens
 * attributes into string vectors. Host-name lookups go through a replaceable static provider
 * shared by every caller. Other helpers compare dates, map LDAP scope names to SearchControls
 * constants, parse XML through Digester rules, throttle heartbeat log lines and run a command on a
 * remote host.
 */
package oracle.rat.tfa.tnt.util;

import framework.remote.RemoteResult;
import framework.remote.RemoteService;
import framework.remote.iRemoteOSTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.ConfigurationAware;
import oracle.rat.tfa.tnt.FatalMessage;
import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPContextSource;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.SearchProvider;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.SAXException;

public class MiscUtils {
    // defer binding of HostNameProvider
    private static HostNameProvider hostNameProvider = new DefaultHostNameProvider();

    /**
     * Used to override the default hostname provider.
     */
    public static void setHostNameProvider(HostNameProvider hnp) {
        // The field is static, so the replacement affects every later getHostName and
        // getFullHostName call in the JVM.
        hostNameProvider = hnp;
    }

    /**
     * Counts only elements that are FatalMessage instances; a null list yields 0.
     */
    public static int getFatalReadErrorCount(ArrayList messages) {
        int counter = 0;
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i) instanceof FatalMessage) {
                    counter++;
                }
            }
        }

        return counter;
    }


    public static void swallowMatchingException(Exception e, String message) throws Exception {
        // The match is a substring anywhere in the exception message, not an equality check. An
        // exception without a message is rethrown.
        if (e.getMessage() != null && e.getMessage().indexOf(message) > -1) {

            // swallow it
        } else {

            // rethrow
            throw e;
        }

    }

    public static void deleteOldestRecord(ArrayList producedFiles) {
        // Sorting uses the elements' natural order, so they must be mutually Comparable; an empty
        // list makes remove(0) throw IndexOutOfBoundsException.
        Collections.sort(producedFiles);

        // removes the earliest date
        producedFiles.remove(0);

    }

    /**
     * Appends one self-closing item element per message with no enclosing root; a null list
     * appends nothing. Every attribute value is XML-escaped, and an element that is neither
     * LabelledText nor PlainText still produces an item carrying only the category.
     */
    public static void renderItems(ArrayList messages, String category, StringBuffer buffer) {
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                buffer.append("<item ");
                if (category != null) {
                    buffer.append("category=\"" + StringEscapeUtils.escapeXml(category) + "\" ");
                }

                if (messages.get(i) instanceof LabelledText) {
                    if (StringUtils.hasValue(((LabelledText) messages.get(i)).getLabel())) {
                        buffer.append("label=\"" + StringEscapeUtils.escapeXml(((LabelledText) messages.get(i))
                            .getLabel()) + "\" ");
                    }

                    if (StringUtils.hasValue(((LabelledText) messages.get(i)).getText())) {
                        buffer.append("text=\"" + StringEscapeUtils.escapeXml(((LabelledText) messages.get(i))
                            .getText()) + "\" ");
                    }
                }

                if (messages.get(i) instanceof PlainText) {
                    buffer
                        .append("text=\"" + StringEscapeUtils.escapeXml(((PlainText) messages.get(i)).getText()) + "\" ");
                }

                buffer.append("/>");
            }
        }
    }

    /**
     * Keeps only the part before the first dot, so a name like host.domain.tld yields host; a
     * lookup failure yields null rather than an exception.
     */
    public static String getHostName() {
        String hostName;
        try {
            hostName = hostNameProvider.getHostName();
            if (hostName != null && hostName.indexOf(".") > -1) {
                hostName = hostName.substring(0, hostName.indexOf("."));
            }

        } catch (UnknownHostException e) {
            hostName = null;
        }

        return hostName;
    }

    /**
     * Returns the provider's name unshortened, with the same null result on UnknownHostException.
     */
    public static String getFullHostName() {
        String hostName;
        try {
            hostName = hostNameProvider.getHostName();
        } catch (UnknownHostException e) {
            hostName = null;
        }

        return hostName;
    }


    public static boolean isThereDayBetweenDates(Date currentDate, Date previousDate) {
        if (currentDate != null && previousDate != null) {
            // Integer division truncates, so 23 hours apart gives 0 days and false while 25 hours
            // gives 1 and true; the sign is dropped so argument order does not matter.
            long daysBetween = (currentDate.getTime() - previousDate.getTime()) / (24L * 60L * 60L * 1000L);

            if (daysBetween < 0L) {
                daysBetween = daysBetween * -1L;
            }

            // do not flag the same day
            if (daysBetween >= 1L) {
                return true;
            } else {
                return false;
            }
        } else {
            // Either date being null counts as no day between them.
            return false;
        }
    }

    /**
     * Used to set a number of propertied into a configration aware object.
     */
    public static void setConfigurationAwareProperties(Object peer, Properties props, File propertiesFile) {
        // Objects that are not ConfigurationAware are left untouched without any error.
        if (peer instanceof ConfigurationAware) {
            ((ConfigurationAware) peer).setConfigurationProperties(props);
            ((ConfigurationAware) peer).setConfigurationFile(propertiesFile);
        }
    }


    // note this code is generic and can handle the case where a list of
    // search bases is specified
	public static ArrayList getMatchingDNs(LDAPConnection connection, String base, String filter,
			SearchProvider searchProvider, EntryProvider entryProvider,
			int scope, int maxPermitedNumber, int timeOutSeconds) throws NamingException {
		ArrayList result = new ArrayList();
                NamingEnumeration entries = null;
                // Several bases may be given separated by "~", each searched in turn requesting
                // only the dn attribute; an empty base string splits to no bases and gives an
                // empty result.
                String [] searchBases = org.apache.commons.lang3.StringUtils.split(base, "~");
                
                try{
                for(int i=0;i<searchBases.length;i++){
                    entries = searchProvider.search(connection, searchBases[i], filter, scope, maxPermitedNumber, timeOutSeconds, new String[]{"dn"});
                    while(entries.hasMore()) {

                            LDAPEntry entry = entryProvider.createEntryFromResult(connection, (SearchResult)entries.next(),"","Ldap entry");
                            // The search base is appended to the entry DN and the whole string
                            // lowercased, so one entry reached under differently cased bases
                            // collapses to a single value below.
                            result.add((entry.getDN() + searchBases[i]).toLowerCase());

                    }
                }
                }finally{
                    searchProvider.close(entries);
                }
                
                //build a new arraylist that removes any possible duplicates.
              //have a hashset to use as the middle man
                Set hashed = new HashSet(result);
                // Passing through a HashSet drops duplicates but also loses the search order, so
                // callers get the DNs in no defined order.
                ArrayList newResults = new ArrayList();
                Iterator iter = hashed.iterator();
                while(iter.hasNext()){
                  newResults.add(iter.next());
                }
                return newResults;
	}


    public static LDAPEntry entryFactory(LDAPConnection connection, SearchResult result, String suffix, String desc)
        throws NamingException {
        // Copies every attribute because the skip list is empty; the DN is the result's relative
        // name joined to suffix by getDN.
        return new LDAPEntry(connection.getDescription(), desc, MiscUtils.getDN(result, suffix),
            MiscUtils.convertAttributesToHashMap(result.getAttributes(), new String[] {}));
    }

    public static LDAPContextSource sourceFactory(String url, String username, String password, boolean pool)
        throws Exception {
        LDAPContextSource contextSource = new LDAPContextSource();
        contextSource.setUrl(url);
        contextSource.setUserName(username);
        contextSource.setPassword(password);
        contextSource.setPooled(pool);
        // afterPropertiesSet runs last so the URL, credentials and pooling flag are all set before
        // it is called.
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    public static void loadConfigurationProperties(File propertiesFile, ArrayList messagesOfAlerts, Properties target,
        String msgFormat) throws IOException {
        // Properties are read into a scratch object first so that each key can be lowercased
        // before it goes into target.
        Properties props = new Properties();
        // load the config
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        }

        Enumeration propertyNames = props.propertyNames();

        while (propertyNames.hasMoreElements()) {
            String propertyKey = (String) propertyNames.nextElement();
            String propertyValue = props.getProperty(propertyKey);

            // existing value
            String currentValue = (String) target.setProperty(propertyKey.toLowerCase(), propertyValue);

            // setProperty returns the previous value, so a non-null result means an earlier load
            // already set this key; the new value wins and, when an alert list is given, msgFormat
            // receives {0} lowercased key, {1} file path, {2} new value and {3} old value.
            if (currentValue != null && messagesOfAlerts != null) {
                // create a message instead of logging
                MessageFormat fmt = new MessageFormat(msgFormat);
                messagesOfAlerts.add(new PlainText(fmt.format(new Object[] {propertyKey.toLowerCase(),
                    propertiesFile.getAbsolutePath(), propertyValue, currentValue})));
            }
        }

    }

    /**
     * Any d1 not later than d2 counts as in range. Otherwise the gap is truncated to whole seconds
     * and compared with the limit: with 5 minutes, a gap of 300999 ms becomes 300 s and passes,
     * while 301000 ms fails.
     */
    public static boolean isDateInRange(Date d1, Date d2, int inRangeInMinutes) {
        long delta = d1.getTime() - d2.getTime();

        if (delta < 1L) {
            return true;
        } else {
            delta = delta / 1000L;
            if (delta > (inRangeInMinutes * 60)) {
                return false;
            } else {
                return true;
            }
        }

    }

    public static String getGroupProperty(Properties properties, String group, String propertyName, String missingKeyFormat) {
        // For group db and property Port the lookup key becomes db.port.
        String key = group + "." + propertyName;
        // The key is lower-cased to match how loadConfigurationProperties stores keys. A missing
        // key throws using missingKeyFormat with {0} propertyName and {1} key. The literal "null" in any case
        // becomes Java null.
        String value = properties.getProperty(key.toLowerCase());

        if (value == null) {
            MessageFormat fmt = new MessageFormat(missingKeyFormat);
            throw new IllegalArgumentException(fmt.format(new String[] {propertyName, key}));
        } else {
            if ("null".equalsIgnoreCase(value)) {
                value = null;
            }
        }

        return value;
    }

    /**
     * A null or empty list yields <list></list>; elements that are not NameValuePair are skipped.
     */
    public static String renderNameValuePairsXML(List payload) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<list>");

        if (payload != null) {
            Iterator iter = payload.iterator();

            while (iter.hasNext()) {
                Object obj = iter.next();

                if (obj instanceof NameValuePair) {
                    NameValuePair p = (NameValuePair) obj;
                    buffer.append("<pair ");
                    appendAttribute(p.getName(), "name", buffer);
                    appendAttribute(p.getValue(), "value", buffer);
                    buffer.append("/>");
                }
            }
        }

        buffer.append("</list>");

        return buffer.toString();
    }

    /**
     * Omits the attribute entirely when StringUtils.hasValue rejects the value, so a pair can
     * render as just <pair />.
     */
    private static void appendAttribute(String value, String tagName, StringBuffer buffer) {
        if (StringUtils.hasValue(value)) {
            buffer.append(tagName + "=\"" + StringEscapeUtils.escapeXml(value) + "\" ");
        }
    }

    /**
     * Joins the relative name and base with a comma: name cn=a with base dc=b gives cn=a,dc=b.
     * Without a usable name only the base is returned, and with neither the result is an empty
     * string.
     */
    public static String getDN(SearchResult sr, String base) {
        StringBuffer dn = new StringBuffer();

        if (sr != null) {
            String localName = sr.getName();

            if (StringUtils.hasValue(localName)) {
                dn.append(localName);
                dn.append(",");
            }
        }

        if (base != null) {
            dn.append(base);
        }

        return dn.toString();
    }

    /**
     * The widest label is computed over the whole list first so every rendered line can be padded
     * to the same width; elements that are not Renderable are skipped.
     */
    public static void renderMessages(PrintStream output, ArrayList messages) {
        int widest = StringUtils.getWidestLabel(messages);

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) instanceof Renderable) {
                output.println(((Renderable) messages.get(i)).render(widest));
            }
        }
    }

    /**
     * properties.get bypasses any defaults chained into the Properties object. A missing key, a
     * non-String value or unparsable text all end in the catch and return defaultValue, so "12x"
     * gives the default.
     */
    public static int getIntProperty(Properties properties, String propertyName, int defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        int result = 0;

        try {
            result = Integer.parseInt((String) properties.get(propertyName));
        } catch (Exception e) {
            result = defaultValue;
        }

        return result;
    }

    public static long getLongProperty(Properties properties, String propertyName, long defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        long result = 0;

        try {
            result = Long.parseLong((String) properties.get(propertyName));
        } catch (Exception e) {
            result = defaultValue;
        }

        return result;
    }

    public static double getDoubleProperty(Properties properties, String propertyName, double defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        double result = 0D;

        // Double.parseDouble throws NullPointerException for a missing key, which the broad catch
        // also turns into defaultValue.
        try {
            result = Double.parseDouble((String) properties.get(propertyName));
        } catch (Exception e) {
            result = defaultValue;
        }

        return result;
    }

    public static boolean getBooleanProperty(Properties properties, String propertyName, boolean defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        boolean result = defaultValue;

        String value = (String) properties.get(propertyName);

        if (value == null) {
            return defaultValue;
        }
        
        // Only a case-insensitive "true" gives true; any other present value, such as "yes", gives
        // false rather than the default.
        result = Boolean.valueOf(value).booleanValue();
        
        return result;
    }
    
    /**
     * Returns the stored value as is, without trimming; only a missing key falls back to
     * defaultValue.
     */
    public static String getStringProperty(Properties properties, String propertyName, String defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        String result = null;

        if (properties.get(propertyName) != null) {
            result = (String) properties.get(propertyName);
        } else {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Inverse of getScopeInteger: obj, one or sub, with any unrecognised constant reported as one.
     */
    public static String getScopeDescription(int scope) {
        String result;

        switch (scope) {
            case (SearchControls.OBJECT_SCOPE):
                result = "obj";
                break;
            case (SearchControls.ONELEVEL_SCOPE):
                result = "one";
                break;
            case (SearchControls.SUBTREE_SCOPE):
                result = "sub";
                break;
            default :
                result = "one";
                break;
        }

        return result;
    }

    public static int getScopeInteger(String scope, int defaultInt) {
        int result;

        // When StringUtils.hasValue rejects scope, defaultInt is used. Matching trims and ignores
        // case, so " SUB " selects subtree.
        if (StringUtils.hasValue(scope)) {

            if ("sub".equalsIgnoreCase(scope.trim())) {
                result = SearchControls.SUBTREE_SCOPE;
            } else {

                if ("obj".equalsIgnoreCase(scope.trim())) {
                    result = SearchControls.OBJECT_SCOPE;
                } else {
                    // all other values map to one level
                    result = SearchControls.ONELEVEL_SCOPE;
                }
            }
        } else {
            result = defaultInt;
        }

        return result;
    }

    /**
     * Builds a map from lowercased attribute ID to a Vector of its values as strings; attributes
     * named in attributes_to_skip are left out, matched case-insensitively. A multi-valued
     * attribute keeps its values in enumeration order.
     */
    public static HashMap convertAttributesToHashMap(Attributes attributes, String[] attributes_to_skip)
        throws NamingException {
        HashMap result = new HashMap();

        NamingEnumeration all = attributes.getAll();

        while (all.hasMore()) {

            Attribute attribute = (Attribute) all.next();
            String attributeName = attribute.getID();
            attributeName = attributeName.toLowerCase();

            if (okToGetValues(attributeName, attributes_to_skip)) {

                Vector vector = new Vector();

                NamingEnumeration allValues = attribute.getAll();

                Object nextValue;
                while (allValues.hasMore()) {
                    nextValue = allValues.next();
                    addAttributeValueToVectorAsString(attribute, vector, nextValue);
                }
                result.put(attributeName, vector);

            }

        }
        return result;
    }

    /**
     * Adds a value to the vector as a string, decoding binary values as UTF-8.
     */
    public static void addAttributeValueToVectorAsString(Attribute attribute, Vector vector, Object nextValue)
        throws NamingException {
        if (nextValue instanceof byte[]) {

            byte[] bytes = (byte[]) nextValue;

            try {
                String result = new String(bytes, "UTF-8");
                vector.add(result);
            } catch (UnsupportedEncodingException e) {
                // not in an expected format skip
            }

        } else {

            vector.add(nextValue.toString());
        }
    }

    public static int getLevel(String propName, Properties properties, AttributeRule attributeRule) {
        // The raw property text, null when the key is absent, is handed to
        // AttributeRule.deriveLevel.
        String propValue = (String) properties.get(propName);
        int parsedLevel = AttributeRule.deriveLevel(propValue);

        if (parsedLevel == AttributeRule.UNKNOWN_LEVEL) {
            // no level configured, use the rule's own level
            parsedLevel = attributeRule.getLevelAsInt();

        }

        return parsedLevel;
    }

    /**
     * Each skip entry is lowercased before comparing because the caller has already lowercased
     * attributeName.
     */
    private static boolean okToGetValues(String attributeName, String[] attributesToSkip) {

        for (int i = 0; i < attributesToSkip.length; i++) {

            if (attributesToSkip[i].toLowerCase().equals(attributeName)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Two nulls count as equal. The stored value is trimmed and compared ignoring case, so " Yes "
     * matches "yes". When the values differ, or only one is null, the method returns defaultValue
     * rather than false.
     */
    public static boolean isPropertyEqualTo(String propertyName, String propertyValue, Properties properties,
        boolean defaultValue) {
        if (properties == null || propertyName == null) {
            return defaultValue;
        }

        boolean result = defaultValue;

        String value = (String) properties.get(propertyName);

        if (bothParametersAreNull(value, propertyValue)) {
            result = true;
        } else {
            if (value != null && propertyValue != null) {
                if (propertyValue.equalsIgnoreCase(value.trim())) {
                    result = true;
                }
            }
        }

        return result;
    }

    private static boolean bothParametersAreNull(Object value, Object propertyValue) {
        if (value == null && propertyValue == null) {
            return true;
        }

        return false;
    }

    /**
     * The rules file configures a Digester that then parses the XML file; clear and resetRoot run
     * only after the result has been taken, so the returned object is kept.
     */
    public static Object load(String rulesFile, String xmlFileInput) throws IOException, SAXException {
        File rules = new File(rulesFile);
        File xmlFile = new File(xmlFileInput);
        
        Digester digester = DigesterLoader.createDigester(rules.toURL());
        Object result = digester.parse(xmlFile);
        digester.clear();
        digester.resetRoot();
        return result;
    }

    public static void logHeartbeatMessage(Logger logger, int executionCount, int heartbeatCount, String message) {

        // Logs on every heartbeatCount-th call: with 10, counts 0, 10 and 20 log while 1 to 9 do
        // not. A heartbeatCount of 0 makes the modulo throw ArithmeticException.
        if (executionCount % heartbeatCount == 0) {
            logger.info(message);
        }
    }

    public static RemoteResult runRemoteCommand(RemoteService remoteService, String command, Logger logger, int timeOutSeconds)
    throws InterruptedException, RemoteException {

        // The remote object must implement iRemoteOSTask or the cast throws ClassCastException;
        // the host name is logged before the command runs.
        logger.info("Using " + remoteService.getRemoteHostname() + " to run: " + command);
        return ((iRemoteOSTask) remoteService.getRemoteObject()).runCommand(timeOutSeconds, command, null);
    }

}
