/*
 * Turns one JDBC result row into a new VerifierRunTask by reading 21 columns by name and passing
 * each value to the matching setter. Spring calls mapRow once per row with the cursor already
 * positioned, and this method only reads that current row. The raw RowMapper type is used, so the
 * result comes back as Object and callers must cast it.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * VerifierRunTasksFullRowMapper maps one row of verifier run task results
 * into a VerifierRunTask.
 */
public class VerifierRunTasksFullRowMapper implements RowMapper {

	// Columns are mapped by name only, so the column order doesn't matter.
	@Override
	public Object mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		
		// A fresh instance for every row, so mapped rows never share state.
		VerifierRunTask vTask = new VerifierRunTask();
		
		// Any of these column names missing from the query makes the getter throw SQLException,
		// which propagates out of mapRow.
		vTask.setRunId(rs.getLong("run_id"));
		vTask.setTaskId(rs.getInt("task_id"));
		vTask.setToken(rs.getString("token"));
		vTask.setStartTime(rs.getTimestamp("start_time"));
		vTask.setFinishTime(rs.getTimestamp("finish_time"));
				
		vTask.setFatalCount(rs.getInt("fatal_count"));
		vTask.setAbortCount(rs.getInt("abort_count"));
		vTask.setSevereCount(rs.getInt("severe_count"));
		vTask.setErrorCount(rs.getInt("error_count"));
		vTask.setGovernanceCount(rs.getInt("governance_count"));
		vTask.setConsistencyCount(rs.getInt("consistency_count"));
		vTask.setWarningCount(rs.getInt("warning_count"));
		vTask.setInfoCount(rs.getInt("info_count"));
		vTask.setUnknownCount(rs.getInt("unknown_count"));
		
		// getTimestamp gives null for SQL NULL, so a NULL column simply leaves that since-time
		// field null.
		vTask.setSevereFailuresSinceTime(rs.getTimestamp("severe_failures_since_time"));
		vTask.setErrorFailuresSinceTime(rs.getTimestamp("error_failures_since_time"));
		vTask.setGovernanceFailuresSinceTime(rs.getTimestamp("governance_failures_since_time"));
		vTask.setConsistFailuresSinceTime(rs.getTimestamp("consist_failures_since_time"));
		vTask.setWarningFailuresSinceTime(rs.getTimestamp("warning_failures_since_time"));
		vTask.setInfoFailuresSinceTime(rs.getTimestamp("info_failures_since_time"));
		
		vTask.setOkSinceTime(rs.getTimestamp("ok_since_time"));		
		
		// rowNum is ignored; the result depends only on the current row's values.
		return vTask;
		
	}

}
