/*
 * Runs one configured SQL query and prints the result as text. init keeps the output stream,
 * configuration, message list and verbose flag. work must follow init: it reads the SQL, may log
 * what it will run, fetches the rows through the query helper and writes each row as one line.
 */
package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.StringResultSetMapper;
import oracle.rat.tfa.tnt.util.iQuery;

/**
 * Runner's default worker: runs the SQL of the "query" property against the database under the
 * prefix "database" and prints each row's columns.
 */
public class QueryWorker implements Worker {

    public static final String QUERY = "query";
    public static final String DATABASE_PREFIX = "database";

    private PrintStream out;
    private Properties config;
    private ArrayList messages;
    private boolean verbose;
    private iQuery query = new JdbcQuery();

    /**
     * The err stream and args are not kept; out, config, messages and verbose are the only ones
     * used later.
     */
    public void init(PrintStream out, PrintStream err, String[] args, Properties config,
            ArrayList messages, boolean verbose) {
        this.out = out;
        this.config = config;
        this.messages = messages;
        this.verbose = verbose;
    }

    public void work() throws Exception {
        String sql = config.getProperty(QUERY);
        if (verbose) {
            messages.add(new LabelledText(QUERY, sql));
            messages.add(new LabelledText(DATABASE_PREFIX, DATABASE_PREFIX));
        }
        List rows = query.query(DatabaseUtils.getConnectionPooledIfPossible(config, DATABASE_PREFIX),
                sql, QUERY, new StringResultSetMapper(), false);
        // Each row is a list of column values joined with ", ". A row of 7, abc and x prints "7,
        // abc, x", and a row with no columns prints an empty line.
        for (Iterator i = rows.iterator(); i.hasNext();) {
            StringBuffer line = new StringBuffer();
            for (Iterator columns = ((List) i.next()).iterator(); columns.hasNext();) {
                line.append(columns.next());
                if (columns.hasNext()) {
                    line.append(", ");
                }
            }
            out.println(line);
        }
    }

    public void finish() {
    }
}
