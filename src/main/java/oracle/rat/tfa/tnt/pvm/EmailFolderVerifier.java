package oracle.rat.tfa.tnt.pvm;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Verifier that checks a user's email folder exists.  The LDAP entry's orclobjectid attribute is used as the userid
 * when querying for the folder; if the query does not return exactly one row, a failure is added to the results
 * that the verifier was called with.  When configured for use with the Verifier, this verifier should be configured
 * against an equality rule which is checking for "objectclass=*", ie, attribute-rules checking for existence of any
 * object class will cause the PVM to be called.
 * i.e.,
 * <p/>
 * <code>
 *     &lt;attribute-rule name="mail" equality="objectclass=*" pvm="oracle.rat.tfa.tnt.pvm.EmailFolderVerifier" pvmparams="DEF.emailconnection,INBOX" &gt;
 *          &lt;pvmprop name="application" value="1" /&gt;
 *     &lt;/attribute-rule&gt;
 * </code>
 * <p/>
 * The first portion of pvmparams (lower-cased) is the prefix within the configuration properties for the database
 * connection.  The folder to be searched is the second portion of the parameter, eg "INBOX"; when omitted, "INBOX"
 * is used.  The root of the folder path is the common name of the LDAP entry.  Say a user has the following
 * <p/>
 * dn <br/>
 * cn: someuser
 * <p/>
 * this value of "someuser" will be part of the final full folder root.  The folder may also be taken from an
 * attribute of the entry:
 * <p/>
 * <code>
 *     &lt;attribute-rule name="folderroot" equality="objectclass=*" pvm="oracle.rat.tfa.tnt.pvm.EmailFolderVerifier" pvmparams="DEF.emailconnection,${folderroot}" &gt;
 *          &lt;pvmprop name="application" value="1" /&gt;
 *     &lt;/attribute-rule&gt;
 * </code>
 * <p/>
 * Take note that the value of the folder is set to "${folderroot}", so the folder is read from the entry's
 * "folderroot" attribute, eg
 * <p/>
 * folderroot: INBOX<br/>
 * <p/>
 * Based on the above, the full name of the folder searched is "/someuser/INBOX".  The below table shows how the
 * folder value and the CN value combine.
 * <p/>
 * Folder value                      | CN value          | Folder Searched
 * ----------------------------------|-------------------|------------------------------
 * INBOX                             | someuser          | /someuser/INBOX
 * /someuser/INBOX                   | someuser          | /someuser/INBOX
 * /someuser/otherfolder             | someuser          | /someuser/otherfolder
 * /otherroot/INBOX                  | someuser          | /otherroot/INBOX
 * /someuser                         | someuser          | /someuser
 * /Someuser                         | Someuser          | /Someuser
 */
public class EmailFolderVerifier implements Verifiable {

    public static final String ERROR_NO_PVMPARAM        = "Error, attribute-rule specified pvm of oracle.rat.tfa.tnt.pvm.EmailFolderVerifier but did not supply value for pvmparams.  The value for pvmparams is the prefix within the configuration properties for the database connection and related folder.";
    public static final String DESCRIPTION = "Check email folder existence.";
    public static final String ERROR_INVALID_USERID     = "Error, orclobjectid attribute must have value (cannot be null) and value must be positive integer.";
    /**
     * The placeholders are {0} the full folder, {1} the userid and {2} the number of rows
     * returned.
     */
    public static final String ERROR_FOLDER_MISSING     = "Email folder \"{0}\" missing for userid of \"{1}\", query returned {2} rows.";
    /**
     * These fields are overwritten by each verify call, so they describe only the most recent
     * entry. rawFolder stays "INBOX" unless pvmparams names a folder after a comma past its first
     * character.
     */
    private String databasePropPrefix;
    private String rawFolder = "INBOX";
    private String cookedFolder;
    private long userId;
    private String fullFolder;
    private EmailFolderDao dao = new DefaultEmailFolderDao();

    private String pvmParams;
    private String pvmDesc;

    private Properties configProperties;

    public void setConfigurationProperties(Properties props) {
      this.configProperties = props;
    }

    public void setPvmparams(String ps) {
      this.pvmParams = ps;
    }

    public String getPvmparams() {
      return this.pvmParams;
    }

    public void setPvmdesc(String ps) {
       this.pvmDesc = ps;
    }

    public String getPvmdesc() {
       return this.pvmDesc;
    }

    public Properties getConfigurationProperties() {
       return this.configProperties;
    }



    /**
     * Package-private so another EmailFolderDao can be substituted for the default.
     */
    void setDefaultEmailFolderDao(EmailFolderDao dao) {
      this.dao = dao;
    }

    public String getDescription() {
      if(!StringUtils.hasValue(pvmParams))
        return DESCRIPTION;
      else
        return "Check email folder using pvmparams \"" + pvmParams + "\", " + oracle.rat.tfa.tnt.pvm.DefaultEmailFolderDao.QUERY_FOLDER;
    }

    String getFullFolderName() {
        return fullFolder;
    }

    public void verify(LDAPConnection[] refConnections,  Entry entry,  Results results, RuleSet ruleSet, EntryRule rule, 
                       AttributeRule attrRule, String entryId, Verifier parent, Vector attributeValues) throws Exception
    {
      // The parameters must be parsed first. loadInstanceVariables reads rawFolder, and the data
      // source lookup needs databasePropPrefix.
      confirmParameters(pvmParams);
      loadInstanceVariables(entry);

      dao.setDataSource(DatabaseUtils.getDataSource(this.configProperties, this.databasePropPrefix));

      List folders = dao.getFolderByUserId(fullFolder, this.userId);

      // Zero rows and more than one row are both reported as a failure. The row count goes into
      // the message.
      if(folders.size() != 1)
        addFailureToResults(attrRule, folders.size(), results);
    }

    private void addFailureToResults(AttributeRule attrRule, int resultsSize, Results results) {
        MessageFormat mFormat = new MessageFormat(ERROR_FOLDER_MISSING);
        // The userid is passed as a string so MessageFormat does not apply number grouping. For
        // example, 12345 stays "12345" rather than "12,345".
        String msg = mFormat.format(new String[] {fullFolder, Long.toString(userId), Integer.toString(resultsSize)});
        results.addFailure(new Failure(attrRule, "details", msg));
    }

    private void confirmParameters(String pvmParams) {
        if(!StringUtils.hasValue(pvmParams)) {
            throw new IllegalStateException(ERROR_NO_PVMPARAM);
        }
        
        // A comma at index 0 does not count, so ",INBOX" becomes the whole prefix.
        // "DEF.emailconnection,INBOX" gives prefix "def.emailconnection" and folder "INBOX". The
        // folder keeps its case, and tokens after the second are ignored.
        if(pvmParams.indexOf(',') > 0) {
          String[] parts = org.apache.commons.lang3.StringUtils.split(pvmParams, ',');
          databasePropPrefix = parts[0].toLowerCase();
          if (parts.length > 1) {
            rawFolder = parts[1];
          }
        }
        else {
          databasePropPrefix = pvmParams.toLowerCase();
        }
    }

    private void loadInstanceVariables(Entry entry) {
        this.cookedFolder = transformRawFolder(this.rawFolder, entry);
        this.fullFolder = transformFullFolder(this.cookedFolder, entry);

        // Only the first orclobjectid value is used. A missing attribute, an empty list or a
        // non-numeric value all surface as ERROR_INVALID_USERID.
        try {
            List values = entry.getAttributeValues("orclobjectid");
            this.userId = Long.parseLong((String) values.get(0));
        } catch (Exception e) {
            throw new IllegalStateException(ERROR_INVALID_USERID);
        }
    }

    /**
     * "${name}" is replaced by the first value of attribute "name". The substring assumes the
     * closing brace is the last character. A missing attribute gives "", and so does an empty or
     * null folder.
     */
    static String transformRawFolder(String rawFolder, Entry entry) {

        if(!StringUtils.hasValue(rawFolder))
          return "";

        String returnVal = rawFolder;
        if(rawFolder.startsWith("${")) {
          String pName = rawFolder.substring(2, rawFolder.length()-1);
          List folderAttrValues = entry.getAttributeValues(pName);
          returnVal = folderAttrValues == null ? "" : (String) folderAttrValues.get(0);
        }

        return returnVal;
    }

    /**
     * The folder is kept as given when its lowercased form starts with the lowercased cn root, or
     * when it starts with "/". Otherwise the root is prepended. For example, "INBOX" with cn
     * "someuser" gives "/someuser/INBOX". With no cn the root is "", so every folder is returned
     * unchanged.
     */
    static String transformFullFolder(String cookedFolder, Entry entry) {

        String fullFolder = "";
        String cookedFolderInternal = cookedFolder == null ? "" : cookedFolder;

        String commonNameRoot = deriveRootFromCn(entry);

        if(cookedFolderInternal.toLowerCase().startsWith(commonNameRoot))
          fullFolder = cookedFolderInternal;
        else if(cookedFolderInternal.startsWith("/"))
          fullFolder = cookedFolderInternal;
        else
          fullFolder = commonNameRoot + "/" + cookedFolderInternal;

        return fullFolder;
    }

    /**
     * Returns "/" plus the lowercased first cn value, or "" when the cn cannot be read.
     */
    private static String deriveRootFromCn(Entry entry) {

        String root = "";

        try {
          List values = entry.getAttributeValues("cn");
          root = (String) values.get(0);
          root = "/" + root.toLowerCase();
        }
        catch(Exception e) {
          root = "";  // This is the case where no cn was defined
        }

        return root;
    }

    long getUserID() {
        return this.userId;
    }

    String getFolder() {
        return this.cookedFolder;
    }

    String getDatabasePropertyPrefix() {
        return this.databasePropPrefix;
    }
}
