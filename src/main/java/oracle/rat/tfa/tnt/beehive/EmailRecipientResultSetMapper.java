/*
 * Maps a result-set row to an EmailRecipient by position: EID, resolved address, delivery status
 * and group name come from columns 1 to 4, and any further columns are ignored.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class EmailRecipientResultSetMapper implements iResultSetMapper {

	@Override
	public Object mapRow(ResultSet rs, int rowId) throws SQLException {
		EmailRecipient recipient = new EmailRecipient();
		recipient.setEID(rs.getString(1));
		recipient.setResolvedAddress(rs.getString(2));
		recipient.setDeliveryStatus(rs.getString(3));
		recipient.setGroupName(rs.getString(4));
		
		return recipient;
	}

}
