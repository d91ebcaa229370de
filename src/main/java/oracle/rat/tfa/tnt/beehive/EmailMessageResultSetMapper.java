/*
 * Maps one result-set row to an EmailMessage by column position. Columns 1 to 9 are always read,
 * with 8 and 9 taken as the sent and received timestamps. The sender, to and cc columns (10 to 12)
 * are read only when the query returns them.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class EmailMessageResultSetMapper implements iResultSetMapper {

	@Override
	public Object mapRow(ResultSet rs, int rowId) throws SQLException {
		int cols = rs.getMetaData().getColumnCount();
		EmailMessage msg = new EmailMessage();
		msg.setEID(rs.getString(1));
		msg.setSubject(rs.getString(2));
		msg.setInternetID(rs.getString(3));
		msg.setMessageType(rs.getString(4));
		msg.setMessageSize(rs.getLong(5));
		msg.setMessageState(rs.getLong(6));
		msg.setReferenceCount(rs.getLong(7));
		msg.setSentOn(new Date(rs.getTimestamp(8).getTime()));
		msg.setReceivedOn(new Date(rs.getTimestamp(9).getTime()));
		// For example, a 10-column result sets the sender only, and to and cc stay null.
		if (cols > 9) {
			msg.setSender(rs.getString(10));
		}
		if (cols > 10) {
			msg.setToString(rs.getString(11));
		}
		if (cols > 11) {
			msg.setCC(rs.getString(12));
		}
		
		return msg;
	}

}
