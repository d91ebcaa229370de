/*
 * Creates a teleservice service request from a configuration file. start first parses the command
 * line through Application, then loads the properties named by -c and gathers every sr.NAME key
 * into form fields. It prints the URL and the fields, posts them with post, and parses the reply
 * into fields with StringUtils. A reply must begin with SUCCESS: and carry an SR field that yields
 * a non-negative number; otherwise an IllegalArgumentException carries the reply text, which
 * launch prints without a stack trace before returning exit code 1. An IOException while posting
 * becomes the same kind of user error.
 */
package oracle.rat.tfa.tnt;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Creates a teleservice service request (SR): posts the SR fields of the configuration file
 * (keys sr.NAME) to the teleservice at teleservice.url and prints the SR number and the fields
 * of the reply.
 */
public class AutoSR extends Application {

    public static final String BANNER = "autosr, automatically create a teleservice service request (SR).";
    public static final String SYNTAX = "java [-cp oracle.rat.tfa.tnt.jar] autosr";

    public static final String URL_KEY = "teleservice.url";
    public static final String FIELD_PREFIX = "sr.";
    public static final String SR_NUMBER_FIELD = "SR";

    public static final String ERROR_URL_REQUIRED = "Error! The configuration file must give the teleservice URL as " + URL_KEY + ".";
    public static final String ERROR_TELESERVICE = "Error, the teleservice at {0} cannot be reached: {1}";
    public static final String ERROR_SR_NOT_CREATED = "Error, the teleservice did not create an SR: {0}";

    private Properties configProperties = new Properties();

    public void start(String[] args, PrintStream out, PrintStream err) throws Exception {

        // When help was printed, parseCommandLineArguments returns false and nothing else runs, so
        // -c need not be given with -h or -?.
        if (parseCommandLineArguments(args, out, err, SYNTAX, BANNER)) {
            // -c is required by validateNonHelpOptions.
            MiscUtils.loadConfigurationProperties(new File(commandLine.getOptionValue("c")), null,
                    configProperties, null);

            String url = configProperties.getProperty(URL_KEY);
            // A configuration without teleservice.url stops here, before anything is printed or
            // posted.
            if (url == null) {
                throw new IllegalArgumentException(ERROR_URL_REQUIRED);
            }

            // Keys are lower case once loaded; the fields are posted in key order.
            ArrayList keys = new ArrayList(configProperties.keySet());
            // Sorting fixes the order of the posted and echoed fields: sr.problem and sr.contact
            // are posted as contact, then problem.
            Collections.sort(keys);
            ArrayList payload = new ArrayList();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                if (key.startsWith(FIELD_PREFIX)) {
                    // The prefix is stripped, so sr.severity=2 is posted as severity=2; keys
                    // without the prefix, such as teleservice.url, are not posted.
                    payload.add(new NameValuePair(key.substring(FIELD_PREFIX.length()),
                            configProperties.getProperty(key)));
                }
            }
            ArrayList messages = new ArrayList();
            messages.add(new LabelledText("url", url));
            messages.add(new LabelledText("fields", MiscUtils.renderNameValuePairsXML(payload)));
            MiscUtils.renderMessages(out, messages);
            // The same list is reused for the reply fields below, so it is emptied once the
            // request echo has been printed.
            messages.clear();

            String reply = post(url, payload);

            // The reply's text is the paragraph "SUCCESS: SR=number; name=value; ...".
            String srText = StringUtils.trimSRNoise(reply).trim();
            HashMap fields = StringUtils.getSRFields(srText);
            // String.valueOf turns a missing SR field into the text "null" instead of passing
            // null; a negative result is treated as no SR.
            int srNumber = StringUtils.extractSRNumber(String.valueOf(fields.get(SR_NUMBER_FIELD)));
            // Both tests must pass: a reply starting with SUCCESS: but without a usable SR number
            // is still reported as a failure, quoting the trimmed reply.
            if (!srText.startsWith("SUCCESS:") || srNumber < 0) {
                throw new IllegalArgumentException(new MessageFormat(ERROR_SR_NOT_CREATED).format(new Object[] {srText}));
            }

            out.println("SR " + srNumber + " created.");
            // Every reply field, SR included, is printed as one labelled line in name order.
            ArrayList names = new ArrayList(fields.keySet());
            Collections.sort(names);
            for (Iterator i = names.iterator(); i.hasNext();) {
                String name = (String) i.next();
                messages.add(new LabelledText(name, (String) fields.get(name)));
            }
            MiscUtils.renderMessages(out, messages);
        }
    }

    /**
     * Posts the name/value pairs as a form and returns the reply's body.
     */
    private String post(String url, ArrayList payload) {
        // Only an IOException from sending the request or reading the body becomes a user error
        // naming the URL; the status code is not examined, so whatever body comes back is judged
        // by the SUCCESS: test in start.
        PostMethod post = new PostMethod(url);
        post.setRequestBody((NameValuePair[]) payload.toArray(new NameValuePair[payload.size()]));
        try {
            new HttpClient().executeMethod(post);
            return post.getResponseBodyAsString();
        } catch (IOException e) {
            throw new IllegalArgumentException(new MessageFormat(ERROR_TELESERVICE).format(new Object[] {url, e.toString()}));
        } finally {
            // The body has already been read into a String, so the connection can be released on
            // both the success and the failure path.
            post.releaseConnection();
        }
    }

    /**
     * Called only when help was not requested; the message is Runner's constant, shared with that
     * application.
     */
    protected void validateNonHelpOptions() {
        // Whenever help is not requested, -c must be given.
        if (!commandLine.hasOption("c")) {
            throw new IllegalArgumentException(Runner.ERROR_CONFIG_REQUIRED);
        }
    }

    protected Options createOptions() {

        // OptionBuilder keeps its settings in static state until create is called, so each
        // option's withArgName, hasArg and withDescription calls must stay directly before its own
        // create.
        final Options options = new Options();

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("?"));

        OptionBuilder.withArgName("quiet");
        OptionBuilder.withDescription("suppresses creation of banner at start of output");
        options.addOption(OptionBuilder.create("q"));

        OptionBuilder.withArgName("config");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("configuration (properties) file: teleservice.url and the SR fields as sr.NAME=VALUE");
        options.addOption(OptionBuilder.create("c"));

        return options;
    }
}
