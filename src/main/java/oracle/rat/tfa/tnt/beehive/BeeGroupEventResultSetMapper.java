package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/** 
 * Maps group event ResultSet rows into BeeGroupEvent objects.
 */
public class BeeGroupEventResultSetMapper implements iResultSetMapper {
	/**
	 * Maps the specified ResultSet (fields following the convention of the 
	 * beegroup_provisioning_events table) to an instance of the BeeGroupEvent object.
	 */
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Columns are read by position: group name, event type, event time, verifier status,
		// verified count, event source.
		BeeGroupEvent ge = new BeeGroupEvent();
		ge.setGroupName(rs.getString(1));
		ge.setEventType(rs.getString(2));
		// A null event time throws NullPointerException here.
		ge.setEventTime(new Date(rs.getTimestamp(3).getTime()));
		ge.setVerifierStatus(rs.getString(4));
		ge.setVerifiedCount(rs.getLong(5));
		ge.setEventSource(rs.getString(6));
		return ge;
	}
}
