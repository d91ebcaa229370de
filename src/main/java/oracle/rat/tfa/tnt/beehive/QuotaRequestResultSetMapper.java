/*
 * Builds a QuotaRequest from one row by column position, 1 to 20, so the query's select list must
 * keep exactly this order. Each timestamp is copied into a plain java.util.Date.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * Maps a quota request row to a QuotaRequest; nullable timestamps are only set when present.
 */
public class QuotaRequestResultSetMapper implements iResultSetMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    QuotaRequest qr = new QuotaRequest();
    qr.setRequestID(rs.getLong(1));
    qr.setRequesterEmail(rs.getString(2));
    qr.setManagerEmail(rs.getString(3));
    // Column 4 is converted without a null check, so every row must have a request time.
    qr.setRequestTime(new Date(rs.getTimestamp(4).getTime()));
    qr.setRequestType(rs.getString(5));
    qr.setRequestStatus(rs.getString(6));
    qr.setPreviousQuota(rs.getDouble(7));
    qr.setQuotaRequested(rs.getLong(8));
    qr.setWorkspaceName(rs.getString(9));
    qr.setQuotaApproved(rs.getLong(10));
    Timestamp acknowledgedTime = rs.getTimestamp(11);
    // wasNull reports on the most recent getter call, so it must come directly after getTimestamp
    // for the same column.
    if(!rs.wasNull())
      qr.setAcknowledgedTime(new Date(acknowledgedTime.getTime()));
    Timestamp processedTime = rs.getTimestamp(12);
    if(!rs.wasNull())
      qr.setProcessedTime(new Date(processedTime.getTime()));
    qr.setJustification(rs.getString(13));
    qr.setAcknowledgeComments(rs.getString(14));
    qr.setApproverEmail(rs.getString(15));
    qr.setWorkspaceType(rs.getString(16));
    Timestamp finalAcknowledgedTime = rs.getTimestamp(17);
    if(!rs.wasNull())
    	qr.setFinalAcknowledgedTime(new Date(finalAcknowledgedTime.getTime()));
    qr.setFinalAcknowledgeComments(rs.getString(18));
    qr.setFinalAcknowledgeEmail(rs.getString(19));
    qr.setWorkspaceIdentifier(rs.getString(20));
    return qr;
  }

}
