/*
 * Runs SQL over a caller-supplied JDBC connection and returns either every row, each converted by
 * an iResultSetMapper, or the columns of exactly one row as strings. The query overloads differ
 * only in how parameters reach the statement: none, long values, or string values bound by
 * position. Every path closes the result set and statement in a finally block, and closes the
 * connection too unless keepConnection is true. Any SQLException is rethrown as
 * RuntimeSQLException naming the given SQL id.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public class JdbcQuery implements iQuery {

	/**
	 * Executes pthQuery unchanged with no parameters; pstrSqlId only labels error messages. On
	 * failure the partly filled list is never returned because the exception propagates.
	 */
	public List query(Connection objConnection, String pthQuery,
			String pstrSqlId, iResultSetMapper objMapper, boolean keepConnection) {
		Statement pStmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		int rowNum = 0;
		
		try{
			pStmt = objConnection.createStatement();
			rs = pStmt.executeQuery(pthQuery);
			while(rs.next()) {
				// rowNum is post-incremented, so the mapper sees 0 for the first row, 1 for the
				// second, and so on.
				result.add(objMapper.mapRow(rs, rowNum++));
			}
		}catch(SQLException e) {
			throwRuntimeException(pstrSqlId, e);
		}
		finally{
			closeAllQuietly(objConnection, pStmt, rs, keepConnection);
		}
		
		return result;

	}

	
	/**
	 * Same flow as the unparameterised query, but each ? placeholder is filled from
	 * lstBindParameter as a long.
	 */
	public List query(Connection connection, String pthQuery,
			long[] lstBindParameter, String pstrSqlId,
			iResultSetMapper objMapper, boolean keepConnection) {
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		int rowNum = 0;
		
		try{
			pStmt = connection.prepareStatement(pthQuery);
			bindAll(lstBindParameter, pStmt);
			rs = pStmt.executeQuery();
			while(rs.next()) {
				result.add(objMapper.mapRow(rs, rowNum++));
			}
		}catch(SQLException e) {
			throwRuntimeException(pstrSqlId, e);
		}
		finally{
			closeAllQuietly(connection, pStmt, rs, keepConnection);
		}
		
		return result;

	}

	public List query(Connection connection, String pthQuery,
			String[] lstBindParameter, String pstrSqlId,
			iResultSetMapper objMapper, boolean keepConnection) {
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		int rowNum = 0;
		
		try{
			pStmt = connection.prepareStatement(pthQuery);
			bindAll(lstBindParameter, pStmt);
			rs = pStmt.executeQuery();
			while(rs.next()) {
				result.add(objMapper.mapRow(rs, rowNum++));
			}
		}catch(SQLException e) {
			throwRuntimeException(pstrSqlId, e);
		}
		finally{
			closeAllQuietly(connection, pStmt, rs, keepConnection);
		}
		
		return result;

	}

	/**
	 * Always throws; the message combines the driver's message with the SQL id and keeps the
	 * SQLException as the cause.
	 */
	private List throwRuntimeException(String pstrSqlId, SQLException e) {
		throw new RuntimeSQLException("Database error (" + e.getMessage() + ") occurred when querying: " + pstrSqlId, e);
	}

	public String querySingleValue(Connection pConn, String ptQuery,
			String[] pLstBinds, String ptSqlId) {
		return queryMultipleValues(pConn, ptQuery, pLstBinds, ptSqlId, false)[0];
	}

	/**
	 * keepConnection true leaves the connection open.
	 */
	public String querySingleValue(Connection pConn, String ptQuery,
			String[] pLstBinds, String ptSqlId, boolean keepConnection) {
		return queryMultipleValues(pConn, ptQuery, pLstBinds, ptSqlId,
				keepConnection)[0];
	}

	/**
	 * Reads every column of the first row as a string, then checks that no second row exists. One
	 * row with two columns gives an array of length 2; zero rows raise NoDataFoundException and
	 * two or more rows raise TooManyRowsException.
	 */
	private String[] findValues(String ptSqlId, ResultSet rs)
			throws SQLException {
		int countColumns = rs.getMetaData().getColumnCount();
		String row[] = new String[countColumns];
		if(rs.next()) {
			for (int i=0; i < countColumns; i++){
				row[i] = rs.getString(i+1);
			}
		}
		else {
			throw new NoDataFoundException("No rows returned from database when querying: " + ptSqlId);
		}
		if(rs.next()) {
			throw new TooManyRowsException("More than one row was returned from database when querying: " + ptSqlId);
		}
		return row;
	}


	
	/**
	 * JDBC parameter indexes are 1-based, so element i goes to placeholder i+1: {"a","b"} binds
	 * "a" to the first ? and "b" to the second.
	 */
	private void bindAll(String[] lstBindParameter, PreparedStatement pStmt) throws SQLException {
		for(int i=0;i< lstBindParameter.length; i++) {
			pStmt.setString(i+1, lstBindParameter[i]);
		}
	}

	private void bindAll(long[] lstBindParameter, PreparedStatement pStmt) throws SQLException {
		for(int i=0;i< lstBindParameter.length; i++) {
			pStmt.setLong(i+1, lstBindParameter[i]);
		}
	}

	public String[] queryMultipleValues(Connection connection, String pthQuery,
			String[] lstBindParameter, String pstrSqlId) {
		return queryMultipleValues(connection, pthQuery, lstBindParameter, pstrSqlId, false);
	}

	public String[] queryMultipleValues(Connection connection, String pthQuery,
			String[] lstBindParameter, String pstrSqlId, boolean keepConnection) {
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			pStmt = connection.prepareStatement(pthQuery);
			bindAll(lstBindParameter, pStmt);
			rs = pStmt.executeQuery();
			return findValues(pstrSqlId, rs);
		}catch(SQLException e) {
			throwRuntimeException(pstrSqlId, e);
			return null;
		}
		finally{
			closeAllQuietly(connection, pStmt, rs, keepConnection);
		}
		
	}

	
	public void closeQuietly(Connection pconnection) {
		 DbUtils.closeQuietly(pconnection);
	}

	/**
	 * Closes in dependency order: result set, then statement, then the connection only when
	 * keepConnection is false. DbUtils.closeQuietly ignores nulls, so resources never opened
	 * because of an earlier failure are skipped.
	 */
	private void closeAllQuietly(Connection connection, PreparedStatement pStmt, ResultSet rs, boolean keepConnection) {
		DbUtils.closeQuietly(rs);
		DbUtils.closeQuietly(pStmt);
		if(!keepConnection) {
			closeQuietly(connection);
		}
	}

	/**
	 * Used by the plain Statement query; the prepared-statement paths resolve to the more specific
	 * overload, and both close the same way.
	 */
	private void closeAllQuietly(Connection connection, Statement pStmt, ResultSet rs, boolean keepConnection) {
		DbUtils.closeQuietly(rs);
		DbUtils.closeQuietly(pStmt);
		if(!keepConnection) {
			closeQuietly(connection);
		}
	}

	

}
