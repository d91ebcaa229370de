/*
 * Builds named in-memory lookup tables from LDAP attribute values and database query results, and
 * keeps them for later lookup by name. loadLdapCache and loadDBCache read comma-separated lists
 * from the configuration properties, pair the lists by position and load one cache per position.
 * Each loaded map is registered through addCache, which also logs its size and the JVM memory
 * figures. The connection and entry providers can be swapped before loading. All loaders share the
 * one caches map, so a later load under the same name replaces the earlier table.
 */
package oracle.rat.tfa.tnt.pvm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.ldap.ConnectionProvider;
import oracle.rat.tfa.tnt.ldap.DefaultConnectionProvider;
import oracle.rat.tfa.tnt.ldap.DefaultEntryProvider;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.FormatUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;

public class SimpleCache
{
    public static final String OBJ_KEY_BATCHCACHE = "batchcache";
    public static final String PROPERTY_NAME_DATABASES = "cache.databases";
    public static final String PROPERTY_NAME_QUERIES = "cache.queries";
    public static final String PROPERTY_SUFFIX_CACHEQUERY = ".cachequery";
    public static final String PROPERTY_NAME_LDAP_SERVERS = "cache.ldaps";
    public static final String PROPERTY_NAME_LDAP_ATTRS = "cache.attributes";
    public static final String PROPERTY_NAME_LDAP_DNS = "cache.dns";
    public static final String PROPERTY_NAME_LDAP_NAMES = "cache.ldapnames";
    public static final String PROPERTY_NAME_FAILURE_CACHE = "failurecache";
    public static final String PROPERTY_NAME_VERIF_ACCTS_CACHE = "verifaccts";
    /**
     * Maps a cache name to its table: a HashCounter for LDAP caches, or a plain HashMap of key to
     * value for database caches.
     */
    private HashMap caches = new HashMap();
    private ConnectionProvider connProvider = new DefaultConnectionProvider();
    private EntryProvider entryProvider = new DefaultEntryProvider();
    
    public static final String FORMAT_LDAP_CACHE_LOAD = "Loading ldap cache: {0}, from: {1}, attribute: {2}, dn: {3}, Free memory: {4}, Total memory: {5}";
    public static final String FORMAT_DB_CACHE_LOAD = "Loading database cache: {0}, from: {1}, Free memory: {2}, Total memory: {3}";
    public static final String FORMAT_CACHE_LOADED = "Cache {0} loaded with {1} entries, Free memory: {2}, Total memory: {3}";

    public SimpleCache()
    {
        super();
    }
    public void setEntryProvider(EntryProvider provider)
    {
        entryProvider = provider;
    }
    public void setConnectionProvider(ConnectionProvider prov)
    {
        connProvider = prov;
    }
    /**
     * Returns null when no cache has been registered under refCacheName.
     */
    public HashMap getCache(String refCacheName)
    {
        return (HashMap) caches.get(refCacheName);
    }
    public void addCache(HashMap refCache, String refCacheName)
    {
        caches.put(refCacheName, refCache);
        Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.SimpleCache");
        MessageFormat mFormat = new MessageFormat(FORMAT_CACHE_LOADED);
        String msg = mFormat.format(new Object[] {refCacheName, new Integer(refCache.size()), FormatUtils.getFormattedBytes(Runtime.getRuntime().freeMemory()), FormatUtils.getFormattedBytes(Runtime.getRuntime().totalMemory())});
        // An empty cache is logged at warning level, for example one built from an LDAP attribute
        // with no values. Any other size is logged at info.
        if(refCache.size() == 0)
          logger.warning(msg);
        else
          logger.info(msg);
    }
    public void loadLdapCache(Properties refProperties)
        throws Exception
    {
        if(refProperties != null)
        {
            // Each of the four lists must be present. A missing property splits to null, and the
            // method then returns without loading anything.
            String cacheNames[] = StringUtils.split(refProperties.getProperty("cache.ldapnames"), ',');
            String servers[] = StringUtils.split(refProperties.getProperty("cache.ldaps"), ',');
            String attrs[] = StringUtils.split(refProperties.getProperty("cache.attributes"), ',');
            // DNs are separated by '?' instead of commas because a DN itself contains commas. For
            // example, "cn=a,dc=x?cn=b,dc=y" is two DNs.
            String dns[] = StringUtils.split(refProperties.getProperty("cache.dns"), '?');
            if(cacheNames == null || servers == null || attrs == null || dns == null)
                return;
            if(cacheNames.length > 0 && servers.length > 0 && attrs.length > 0 && dns.length > 0)
            {
                // Only as many caches are loaded as the shortest list allows. With 3 names, 2
                // servers, 3 attributes and 3 DNs, positions 0 and 1 load and the third name is
                // ignored.
                int base = java.lang.Math.min(cacheNames.length, servers.length);
                base = java.lang.Math.min(base, attrs.length);
                base = java.lang.Math.min(base, dns.length);
                for(int i = 0; i < base; i++)
                    loadLdapCache(refProperties, cacheNames[i], servers[i], attrs[i], dns[i]);

            }
        }
    }
    /**
     * Loads one cache from the values of refAttribute on the single entry at refDN. The rule
     * limits the fetched attributes to that one.
     */
    private void loadLdapCache(Properties refProperties, String refCacheName, String refServerName, String refAttribute, String refDN)
        throws Exception
    {
        HashCounter refMap = new HashCounter();
        LDAPConnection conn = connProvider.getOpenConnection(refServerName, refProperties);
        MessageFormat mFormat = new MessageFormat(FORMAT_LDAP_CACHE_LOAD);
        Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.SimpleCache");
        String msg = mFormat.format(new Object[] {refCacheName, refServerName, refAttribute, refDN, FormatUtils.getFormattedBytes(Runtime.getRuntime().freeMemory()), FormatUtils.getFormattedBytes(Runtime.getRuntime().totalMemory())});
        try
        {
            logger.info(msg);
            EntryRule rule = new EntryRule();
            rule.setAttributelist(refAttribute);
            Entry cacheEntry = entryProvider.findEntry(conn, rule, refDN, "Entry for cache: " + refCacheName);
            Vector values = cacheEntry.getAttributeValues(refAttribute);
            if(values != null)
            {
                for(int i = 0; i < values.size(); i++)
                {
                    // Every value, duplicates included, is passed to increment. The resulting
                    // HashCounter is the cache registered below.
                    refMap.increment((String) values.get(i));
                }

            }
            // Reached only if the lookup succeeds. An attribute with no values still registers an
            // empty cache.
            addCache(refMap, refCacheName);
        }
        finally
        {
            // The connection is closed whether or not the lookup throws.
            connProvider.closeConnection(conn);
        }
    }
    /**
     * Pairs cache.databases with cache.queries by position, like loadLdapCache, and skips any pair
     * where either side is blank. nProgId is passed through for the queries that take it.
     */
    public void loadDBCache(Properties prop, long nProgId)
        throws Exception
    {
        if(prop != null)
        {
            String conns[] = StringUtils.split(prop.getProperty("cache.databases"), ',');
            String queryNames[] = StringUtils.split(prop.getProperty("cache.queries"), ',');
            if(conns == null || queryNames == null)
                return;
            if(conns.length > 0 && queryNames.length > 0)
            {
                int base = java.lang.Math.min(conns.length, queryNames.length);
                for(int i = 0; i < base; i++)
                {
                    String connDesc = conns[i];
                    String queryName = queryNames[i];
                    if(oracle.rat.tfa.tnt.util.StringUtils.hasValue(connDesc) && oracle.rat.tfa.tnt.util.StringUtils.hasValue(queryName))
                        loadDBCache(prop, connDesc, queryName, nProgId);
                }

            }
        }
    }
    private void loadDBCache(Properties refProperties, String refConnDesc, String refQueryName, long nProgId)
        throws Exception
    {
        MessageFormat mFormat = new MessageFormat(FORMAT_DB_CACHE_LOAD);
        Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.SimpleCache");
        logger.info(mFormat.format(new Object[] {refQueryName, refConnDesc, FormatUtils.getFormattedBytes(Runtime.getRuntime().freeMemory()), FormatUtils.getFormattedBytes(Runtime.getRuntime().totalMemory())}));
        // The SQL comes from the property "<queryName>.cachequery". For the failurecache and
        // verifaccts queries, nProgId is appended after a space, so "... where prog_id =" with 42
        // becomes "... where prog_id = 42".
        String sql = (String) refProperties.get(refQueryName + ".cachequery");
        if("failurecache".equalsIgnoreCase(refQueryName) || "verifaccts".equalsIgnoreCase(refQueryName))
            sql = sql + " " + nProgId;
        logger.info("Database cache load running query: " + sql);
        Connection conn = DatabaseUtils.getConnectionPooledIfPossible(refProperties, refConnDesc);
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        HashMap refMap = new HashMap();
        try
        {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();
            String key = null;
            String value = null;
            int count = 0;
            logger.info("Database cache load processing query result set...");
            // Column 1 is the key and column 2 the value. Rows with no key value are skipped and
            // logged.
            while(rset.next()) 
            {
                key = rset.getString(1);
                if (oracle.rat.tfa.tnt.util.StringUtils.hasValue(key))
                {
                     value = rset.getString(2);
                     // A key seen twice is replaced by Boolean TRUE, whatever its values, so rows
                     // (k,a) and (k,b) leave k mapped to TRUE, and later rows for k keep it TRUE.
                     // A value in this cache may therefore be a String or a Boolean.
                     if(!refMap.containsKey(key))
                       refMap.put(key, value);
                     else
                       refMap.put(key, new Boolean(true));
                     // count includes duplicate keys. It is passed with 25000 to
                     // logHeartbeatMessage for progress logging.
                     count++;
                     MiscUtils.logHeartbeatMessage(logger, count, 25000, "Database cache load progress, 25,000 rows loaded...");
                }
                else
                {
                     logger.info("Null key skipped for database cache query: " + refQueryName);
                }
            }
        }
        finally
        {
            // The connection, statement and result set are closed before the cache is registered.
            // If the query fails, the exception propagates and no cache is added.
            DbUtils.closeQuietly(conn, pstmt, rset);
        }
        addCache(refMap, refQueryName);
    }
    /**
     * Counts the registered caches, including empty ones.
     */
    public int getNumberOfNestedCaches()
    {
        return caches.size();
    }

}
