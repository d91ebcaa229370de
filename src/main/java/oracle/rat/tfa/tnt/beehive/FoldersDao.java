/*
 * Runs two configurable queries against the data source: one resolves a workspace name to its EID,
 * and the other lists the workspace's folders as Folder objects. The SQL text comes from
 * properties, so setProperties and setDataSource must both be called before either query.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.JdbcQuery;

public class FoldersDao implements iFoldersDao {
	private DataSource ds;
	private Properties props;
	private JdbcQuery query = new JdbcQuery();
	
	private String eidSQL;
	private String folderSQL;

	public void setDataSource(DataSource ds) {
		this.ds = ds;	
	}
	
	public void setProperties(Properties props) {
		this.props = props;
		
		// A missing key leaves the matching SQL null.
		this.eidSQL = (String) this.props.get("beehive.workspace.eid.query");
		this.folderSQL = (String) this.props.get("beehive.workspace.folders.query");
	}
	
	public String getWorkspaceEIDSQL() {
		return this.eidSQL;
	}
	
	public String getWorkspaceFoldersSQL() {
		return this.folderSQL;
	}
	
	public String getWorkspaceEID(String workspace) throws Exception {
		return this.query.querySingleValue(this.ds.getConnection(), this.eidSQL, new String[]{workspace}, "Query workspace EID", true);
	}
	
	public List getWorkspaceFolders(String[] bindings) throws Exception {
		
		// bindings must match, in order, the placeholders of the configured folder query.
		return this.query.query(this.ds.getConnection(), this.folderSQL, bindings, "Query workspace folders", new FolderResultSetMapper(), false);
	}

}
