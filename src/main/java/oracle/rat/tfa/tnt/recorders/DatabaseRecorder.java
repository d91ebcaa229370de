/*
 * Turns a counter table into rows, one insert per counted name, all stamped with one recording
 * time taken per call. The properties must be set before record is called; until then, or without
 * a url, record does nothing. No SQLException escapes: each one's text is counted in the errors
 * counter. That counter lives as long as the recorder and nothing here clears it, so its counts
 * build up over every record call and a caller can report each distinct error with how often it
 * occurred.
 */
package oracle.rat.tfa.tnt.recorders;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.SystemTime;

/**
 * Writes counts to the table toaster_count (schema: sql/recorder.sql) of the database configured
 * by recorder.url, recorder.username and recorder.password. Without recorder.url it records
 * nothing.
 */
public class DatabaseRecorder implements Recorder {

    public static final String PREFIX = "recorder";

    static final String INSERT = "insert into toaster_count (recorded, report, name, total) values (?, ?, ?, ?)";

    private Properties props;

    /**
     * Keyed by exception text, so the same failure repeated on many rows adds to one count instead
     * of adding entries.
     */
    private HashCounter errors = new HashCounter();

    public void setConfigurationProperties(Properties props) {
        this.props = props;
    }

    public void record(String report, HashCounter counts) {
        if (props == null || props.getProperty(PREFIX + ".url") == null) {
            return;
        }
        Connection connection = null;
        try {
            connection = DatabaseUtils.getConnectionPooledIfPossible(props, PREFIX);
            PreparedStatement statement = connection.prepareStatement(INSERT);
            // Taken once before the loop so every row of one report shares the same recorded time.
            Timestamp recorded = new Timestamp(SystemTime.asDate().getTime());
            for (Iterator i = counts.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                statement.setTimestamp(1, recorded);
                statement.setString(2, report);
                statement.setString(3, name);
                statement.setInt(4, counts.getCount(name));
                // A failed row is counted and the loop goes on; with three names and one failing
                // insert, two rows are written and one error is counted.
                try {
                    statement.executeUpdate();
                } catch (SQLException e) {
                    errors.increment(e.toString());
                }
            }
            statement.close();
        } catch (SQLException e) {
            errors.increment(e.toString());
        } finally {
            // Null when getting the connection failed, so there is nothing to close.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    errors.increment(e.toString());
                }
            }
        }
    }

    public HashCounter getErrorHashCounter() {
        return errors;
    }

    public int getErrorHashCounterSize() {
        return errors.size();
    }
}
