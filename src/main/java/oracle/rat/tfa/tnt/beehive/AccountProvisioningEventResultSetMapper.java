/*
 * Builds one AccountProvisioningEvent from the current ResultSet row by column position, so
 * columns 1 to 19 must arrive in the order of AcctProvEventsDao.QUERY_EVENTS. Adding or reordering
 * a selected column there needs the same change here.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/** 
 * Maps account_provisioning_events ResultSet into AccountProvisioningEvent.
 */
public class AccountProvisioningEventResultSetMapper
	implements iResultSetMapper {
	/**
	 * Maps the specified ResultSet row to an AccountProvisioningEvent.
	 */
	public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
		AccountProvisioningEvent event = new AccountProvisioningEvent();
		event.setEventId(resultSet.getLong(1));
		event.setEmail(resultSet.getString(2));
		// event_time is read without a null check, so a row whose event_time is null throws
		// NullPointerException here.
		event.setEventTime(new Date(resultSet.getTimestamp(3).getTime()));
		event.setEventType(resultSet.getString(4));
		event.setEventSource(resultSet.getString(5));
		event.setAccountType(resultSet.getString(6));
		event.setPostProcessingStatus(resultSet.getString(7));
		// getLong returns 0 for a SQL NULL, so a null count arrives as 0, and the same holds for
		// the remove alias count.
		event.setPostProcessingCount(resultSet.getLong(8));
		event.setOldEmail(resultSet.getString(9));
		event.setAccountEID(resultSet.getString(10));
		// Each optional timestamp is checked before conversion, and the event's field stays null
		// when the column is null.
		if (resultSet.getTimestamp(11) != null) {
			event.setPostProcessingTime(new Date(resultSet.getTimestamp(11).getTime()));
		}
		event.setPostProcessingComment(resultSet.getString(12));
		event.setRemoveAliasComment(resultSet.getString(13));
		event.setRemoveAliasStatus(resultSet.getString(14));
		event.setRemoveAliasCount(resultSet.getLong(15));
		if (resultSet.getTimestamp(16) != null) {
			event.setRemoveAliasTime(new Date(resultSet.getTimestamp(16).getTime()));
		}
		event.setBaseDN(resultSet.getString(17));
		event.setOldBaseDN(resultSet.getString(18));
		if (resultSet.getTimestamp(19) != null) {
			event.setAliasExpiryTime(new Date(resultSet.getTimestamp(19).getTime()));
		}
		return event;
	}

}
