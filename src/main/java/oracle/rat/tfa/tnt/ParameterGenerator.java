/*
 * Turns the -u or -p command-line values into a single search parameter. A -p value is returned as
 * given. A -u value first passes validateOptions, which rejects combining it with -p and checks
 * the configuration properties; it is then looked up with the configured query on a pooled
 * connection from the connection factory, and the result is joined with the user name into a regex
 * alternation. Bad user input surfaces as IllegalArgumentException, configuration or database
 * errors as IllegalStateException.
 */
package oracle.rat.tfa.tnt;

import java.sql.Connection;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.ConnectionFactory;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TooManyRowsException;
import oracle.rat.tfa.tnt.util.iConnectionFactory;
import oracle.rat.tfa.tnt.util.iQuery;

import org.apache.commons.cli.CommandLine;

public class ParameterGenerator implements iParameterGenerator {

    public static final String ARGUMENT_CLASH = "Error: you have specified a parameter value using the -p option as well as a username value using the -u option.  You cannot use -p option at the same time as -u option.";
    public static final String CONFIG_NO_QUERY = "Error: configuration file is not set up for username query, missing or incorrect value for property: parameter.generator.query";
    public static final String CONFIG_NO_DB = "Error: configuration file is not set up for username query, missing or incorrect value for property: parameter.generator.database";
    public static final String USER_NO_VALUE = "Error: no value was returned for the user in the database, check username carefully or run search without -u option, use -p option instead";
    public static final String USER_QUERY_ERROR = "Error: database query for user failed, check username carefully or run search without -u option, use -p option instead. Exception: ";

    /**
     * Defaults are set by the constructor; the package-private setters let same-package code
     * substitute other implementations before generateParameter runs.
     */
    private iConnectionFactory connectionFactory;
    private iQuery dbQuery;
    /**
     * Holds the last connection taken from the factory by queryPrimaryKey.
     */
    private Connection connection;

    iConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    iQuery getJdbcQuery() {
        return dbQuery;
    }

    void setQuery(iQuery dbQuery) {
        this.dbQuery = dbQuery;
    }

    void setConnectionFactory(iConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public ParameterGenerator() {
        super();
        connectionFactory = new ConnectionFactory();
        dbQuery = new JdbcQuery();
    }

    public String generateParameter(CommandLine line, Properties properties) {

        String userName = line.getOptionValue("u");
        String parameter = line.getOptionValue("p");

        if (StringUtils.hasValue(userName)) {
            String query = validateOptions(properties, parameter);

            if(userName.indexOf("@")==-1){
                userName = userName + "" ;
            }

            // The full user name, including any @ part, is the single bind parameter for the
            // configured query.
            String primaryKey = queryPrimaryKey(properties, query, new String[]{userName});

            if (!StringUtils.hasValue(primaryKey)) {
                throw new IllegalArgumentException(USER_NO_VALUE);

            }
            // Example: -u user1@site with key 42 gives (user1|42), matching either the bare name
            // or the key; without -u the -p value, possibly null, is returned unchanged.
            int atIndex = userName.indexOf("@");
            String user = atIndex == -1 ? userName : userName.substring(0, atIndex);
            parameter = "(" + user + "|" + primaryKey + ")";
        }

        return parameter;

    }

    private String queryPrimaryKey(Properties properties, String query, String[] params) {

        try {
            connection = connectionFactory.getPooledConnection(properties, "parameter.generator.database");
            return dbQuery.querySingleValue(connection, query, params, "Lookup username", false);
        } catch (TooManyRowsException e) {
            throw new IllegalArgumentException(USER_QUERY_ERROR + e.getMessage());
        }
        catch (NoDataFoundException e) {
            throw new IllegalArgumentException(USER_QUERY_ERROR + e.getMessage());
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private String validateOptions(Properties properties, String parameter) {

        // The -p clash is checked before the configuration, so a conflicting command line is
        // reported even when the configuration is incomplete.
        if (StringUtils.hasValue(parameter)) {
            throw new IllegalArgumentException(ARGUMENT_CLASH);
        }

        String query = (String) properties.get("parameter.generator.query");

        if (!StringUtils.hasValue(query)) {
            throw new IllegalStateException(CONFIG_NO_QUERY);
        }

        // The database counts as configured when parameter.generator.database.username has a
        // value.
        if(!StringUtils.hasValue((String)properties.get("parameter.generator.database.username")) == true){
            throw new IllegalStateException(CONFIG_NO_DB);
        }

        return query;
    }
}
