package oracle.rat.tfa.tnt.beehive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.SimpleStringResultSetMapper;

import org.apache.commons.dbutils.DbUtils;

/** 
 * Provides database access to the account provisioning events table.
 */
public class AcctProvEventsDao implements iAcctProvEventsDao {
	
	// query string for fetching events
	public static String QUERY_EVENTS = 
		"select event_id, email, event_time, event_type, " +
		"event_source, account_type, post_processing_status, " +
		"post_processing_count, old_email, account_eid, " +
		"post_processing_time, post_processing_comment, " +
		"remove_alias_comment, remove_alias_status, " +
		"remove_alias_count, remove_alias_time, " + 
		"base_dn, old_base_dn, alias_expiry_time from " +
		"account_provisioning_events where event_id = ?";

	// query string for fetching related groups
	private static String QUERY_RELATED_GROUPS = 
		"select group_dn from account_prov_related_groups where event_id = ?";
	
	// data source
	private DataSource ds;
	
	// query
	private JdbcQuery query;
	
	// db connection
	private Connection conn;
	
	// insert, update components
	private PreparedStatement stmt;
	
	// insert statements
	private static String INSERT_RELATED_GROUP = 
		"insert into "
		+ "account_prov_related_groups "
		+ "(event_id, "
		+ "group_dn) "
		+ "values "
		+ "(acct_provisioning_events_seq.currval, ?)";
	
	/**
	 * Three binds in this order: email, source, account type. Type, status and zero counts are
	 * fixed, and event_time comes from the database clock.
	 */
	private static String INSERT_CREATE_EVENT =
		"insert into " +
		"account_provisioning_events (" +
			"event_id,                             " +
			"email, " +
			"event_time, " +
			"event_type, " +
			"event_source, " +
			"account_type, " +
			"post_processing_status, " +
			"post_processing_count, " +
			"remove_alias_count) " +
		"values (acct_provisioning_events_seq.nextval, " +
			"?,     " +
			"sysdate,   " +
			" 'create',  " +
			" ?,           " +
			" ?,           " +
			" 'pending', " +
			"0, " +
			"0)";

	/**
	 * Four binds in this order: email, source, account type, base DN.
	 */
	private static String INSERT_DISABLE_EVENT =
		"insert into " +
		"account_provisioning_events (" +
			"event_id, " + 				// 1
			"email, " + 					// 2
			"event_time, " + 			// 3
			"event_type, " + 			// 4
			"event_source, " + 		// 5
			"account_type, " +			// 6
			"post_processing_status, " +  // 7
			"post_processing_count, " +    // 8
			"remove_alias_count, " +   // 9
			"base_dn) " +							//10
		"values (acct_provisioning_events_seq.nextval, " +
			"?,     " +                  		// 2 
			"sysdate,   " +        		// 3 
			" 'disable',  " +       		// 4
			" ?,           " +          // 5
			" ?,           " +         					  // 6
			" 'pending', " +								// 7
			"0, " +													// 8
			"0, " +													// 9
			"?)";														//10
	
	/**
	 * account_type is always 'base'. Six binds in this order: email, source, old email, eid, base
	 * DN, old base DN.
	 */
	private static String INSERT_RENAME_EVENT =
		"insert into " +
		"account_provisioning_events (" +
			"event_id,                             " +              // 1
			"email, " +                 // 2
			"event_time, " +            // 3
			"event_type, " +            // 4  
			"event_source, " +          // 5
			"account_type, " +          // 6
			"post_processing_status, " + // 7 
			"post_processing_count, " + // 8 
			"old_email, " +             //  9 
			"account_eid, " +            // 10
			"remove_alias_count, " +     // 11 
			"base_dn, " +                // 12
			"old_base_dn) " +           // 13        												
		"values (acct_provisioning_events_seq.nextval, " +
			"?,     " +          // 2
			"sysdate,   " +        // 3 
			" 'rename',  " +       // 4
			" ?,           " +       // 5 
			" 'base',           " +						 // 6	
			" 'pending', " +						 // 7 
			"0, " +             // 8 
			"?, " +             // 9 
			"?, " +             // 10 
			"0, " +             // 11 
			"?, " +             // 12 
			"?)";               // 13
	
	// update 
	private static String MARK_DISABLED = "update " +
		"account_provisioning_events " +
		"set " + 
		"post_processing_status = 'disabled', " +
		"remove_alias_status = 'disabled' where email = ? and event_type != 'disable'";
		
	// update to set postProcessingComment, count and time
	// for account_provisioning_events table.
	private static String UPDATE_COMMENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "post_processing_comment = ?, " +
	  "post_processing_count = post_processing_count + 1, " +
	  "post_processing_time = sysdate " +
	  "where event_id = ?";

	// update to set postProcessingComment, count, time and status
	// for account_provisioning_events table.
	private static String COMPLETE_EVENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "post_processing_comment = ?, " +
	  "post_processing_count = post_processing_count + 1, " +
	  "post_processing_time = sysdate, " + 
	  "post_processing_status = 'completed' " +
	  "where event_id = ?";

	/**
	 * Binds comment, alias expiry interval in days, and event id. This also starts the
	 * remove-alias stage with status 'pending' and count 0.
	 */
	private static String COMPLETE_RENAME_EVENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "post_processing_comment = ?, " +
	  "post_processing_count = post_processing_count + 1, " +
	  "post_processing_time = sysdate, " + 
	  "post_processing_status = 'completed', " +
	  "remove_alias_status = 'pending', " +
	  "remove_alias_count = 0, " +
		"alias_expiry_time = (sysdate + ?) " + 
	  "where event_id = ?";
	
	/**
	 * The three remove-alias updates each bind comment then event id, and each adds one to
	 * remove_alias_count.
	 */
	private static String UPDATE_REMOVE_COMMENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "remove_alias_comment = ?, " +
	  "remove_alias_count = remove_alias_count + 1, " +
	  "remove_alias_time = sysdate where event_id = ?";
	
	private static String COMPLETE_REMOVE_EVENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "remove_alias_comment = ?, " +
	  "remove_alias_count = remove_alias_count + 1, " +
	  "remove_alias_time = sysdate, " + 
	  "remove_alias_status = 'completed' where event_id = ?";

	private static String DISABLE_REMOVE_EVENT = "update " +
	  "account_provisioning_events " +
	  "set " + 
	  "remove_alias_comment = ?, " +
	  "remove_alias_count = remove_alias_count + 1, " +
	  "remove_alias_time = sysdate, " + 
	  "remove_alias_status = 'disabled' where event_id = ?";
	
	/** 
	 * Sets the data source to use when accessing the account provisioning
	 * events in the database.
	 */
	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}
	
	/** 
	 * Gets the provisioning events with the given event id.
	 */
	public List getProvisioningEventById(long eventId) throws Exception {
		// Returns AccountProvisioningEvent objects built by the mapper, and each call draws a new
		// connection from the data source.
		query = new JdbcQuery();
		return query.query(ds.getConnection(), QUERY_EVENTS, new long[] { eventId }, 
			"Query Account Provisioning Events", 
			new AccountProvisioningEventResultSetMapper(), 
			false);
	}
	
	/** 
	 * Gets the list of group DNs associated with an event.
	 */
	public List getRelatedGroupDNs(long eventId) throws Exception {
		query = new JdbcQuery();
		// Returns the group DNs as strings.
		return query.query(ds.getConnection(), QUERY_RELATED_GROUPS, 
				new long[] { eventId }, "Query Account Prov Related Groups",
			new SimpleStringResultSetMapper(), false);
	}
	
	/**
	 * Creates a 'create' provisioning event with the given email for the 
	 * given account type.
	 */
	public void storeCreateProvisioningEvent(String email, String acctType, String source) throws Exception {
		try {
			prepareStatement(INSERT_CREATE_EVENT);
			stmt.setString(1, email);
			stmt.setString(2, source);
			stmt.setString(3, acctType);
			executeUpdate();
		} finally {
			// Runs even when binding or executing fails, so the connection is always handed back.
			closeQuietly();
		}
	}
	
	/** 
	 * Creates a 'disable' provisioning event with the given email for the
	 * given account type.
	 */
	public void storeDisableProvisioningEvent(String email, String acctType, String baseDN, String source) throws Exception {
		try {
			prepareStatement(INSERT_DISABLE_EVENT);
			stmt.setString(1, email);
			stmt.setString(2, source);
			stmt.setString(3, acctType);
			stmt.setString(4, baseDN);
			executeUpdate();
		} finally {
			closeQuietly();
		}
	}
	
	/**
	 * Creates a 'rename' provisioning event with the given email for the
	 * given account type.
	 */
	public void storeRenameProvisioningEvent(String email, String oldEmail, String baseDN,
		String oldBaseDN, String eid, String source, List relatedGroupDns) throws Exception {
		try {
			prepareStatement(INSERT_RENAME_EVENT);
			stmt.setString(1, email);
			stmt.setString(2, source);
			stmt.setString(3, oldEmail);
			stmt.setString(4, eid);
			stmt.setString(5, baseDN);
			stmt.setString(6, oldBaseDN);
			// This commits the rename row before any group is inserted. If a group insert then
			// fails, the event stays committed without the remaining groups.
			executeUpdate();
			// may need to add related groups
			if (relatedGroupDns != null) {
				
				// generate a list of prepared statement executions against
				// the account_prov_related_groups table
				DbUtils.closeQuietly(stmt);
				// INSERT_RELATED_GROUP uses currval, the sequence value this session drew for the
				// rename insert. It must therefore run on the same connection, after that insert.
				stmt = conn.prepareStatement(INSERT_RELATED_GROUP);

				// update one at a time
				for (Iterator i = relatedGroupDns.iterator(); i.hasNext(); ) {
					// Each element must be a String or a ClassCastException is thrown. With an
					// empty list only an empty commit follows.
					String groupDn = (String)i.next();
					stmt.setString(1, groupDn);
					stmt.executeUpdate();
				}
				
				// commit
				conn.commit();
			}
		} finally {
			closeQuietly();
		}
	}
	
	/**
	 * Disables all other non-disable provisioning events for the given email
	 * address.
	 */
	public void markEventsDisabled(String email) throws Exception {
		// prepare statement and bind parameters
		try {
			prepareStatement(MARK_DISABLED);
			// Rows match only on the lowercased address, so stored emails with capitals are not
			// updated. Disable events themselves are never touched.
			stmt.setString(1, email.toLowerCase());
			executeUpdate();
		} finally {
			closeQuietly();
		}
	}
	
	/**
	 * Sets the post processing comment (and updates count and time data) for the
	 * specified event id.
	 */
	public void updatePostProcessingComment(long eventId, String comment) throws Exception {
		updateEventWithComment(UPDATE_COMMENT, eventId, comment);
	}
	
	/**
	 * Runs the given update statement with the comment and event id
	 * for the specified event. 
	 */
	private void updateEventWithComment(String sqlStr, long eventId, String comment) throws SQLException {
		
		// make sure comment isn't over 200 characters
		int len = comment.length();
		// Keeps at most 199 characters, so a 250-character comment is stored as its first 199. A
		// null comment throws NullPointerException before any connection is opened.
		if (len > 199) len = 199;

		// prepare statement and bind parameters
		try {
			prepareStatement(sqlStr);
			stmt.setString(1, comment.substring(0, len));
			stmt.setLong(2, eventId);
			executeUpdate();
		} finally {
			closeQuietly();
		}		
	}
	
	/** 
	 * Completes an account provisioning event record in the database.
	 */
	public void completeRenameEvent(long eventId, String comment, int aliasExpiryInterval) throws Exception {

		// make sure comment isn't over 200 characters
		int len = comment.length();
		// Same 199-character cap as updateEventWithComment.
		if (len > 199) len = 199;

		// prepare statement and bind parameters
		try {
			prepareStatement(COMPLETE_RENAME_EVENT);
			stmt.setString(1, comment.substring(0, len));
			// The interval is a number of days added to sysdate. A negative value gives an expiry
			// time in the past.
			stmt.setInt(2, aliasExpiryInterval);
			stmt.setLong(3, eventId);
			executeUpdate();
		} finally {
			closeQuietly();
		}
	}

	/** 
	 * Completes a create or disable event.
	 */
	public void completeEvent(long eventId, String comment) throws Exception {
		updateEventWithComment(COMPLETE_EVENT, eventId, comment);
	}
	
	/** 
	 * Updates the removeAliasComment of given event id.
	 */
	public void updateRemoveAliasComment(long eventId, String comment) throws Exception {
		updateEventWithComment(UPDATE_REMOVE_COMMENT, eventId, comment);
	}
	
	/**
	 * Sets the removeAliasStatus field to 'completed', updates the
	 * removeAliasComment and time, and increments removeAliasCount.  
	 */
	public void completeRemoveAliasEvent(long eventId, String comment) throws Exception {
		updateEventWithComment(COMPLETE_REMOVE_EVENT, eventId, comment);
	}
	
	/**
	 * Sets the removeAliasStatus field to 'disabled' for the given event id.
	 */
	public void disableRemoveAliasEvent(long eventId, String comment) throws Exception {
		updateEventWithComment(DISABLE_REMOVE_EVENT, eventId, comment);
	}
	
	/**
	 * Prepares a database statement for subsequent execution. 
	 */
	private void prepareStatement(String sqlStr) throws SQLException {
		// The connection and statement are held in fields shared by every method, so calls on one
		// instance must not overlap.
		conn = ds.getConnection();
		stmt = conn.prepareStatement(sqlStr);
	}
	
	/**
	 * Executes and commits the prepared statement (above).
	 */
	private void executeUpdate() throws SQLException {
		// Every update is committed at once, so a later step cannot roll it back.
		stmt.executeUpdate();
		conn.commit();
	}
	
	
	/**
	 * Releases recources associated with an update.
	 */
	private void closeQuietly() {
		// Closes the statement before its connection. DbUtils ignores null arguments and swallows
		// close errors.
		DbUtils.closeQuietly(stmt);
		DbUtils.closeQuietly(conn);
	}

}
