/*
 * Declares access to workspace folders. An implementation gets a data source and properties,
 * exposes the SQL it runs, and looks up a workspace EID or folders for several workspace names at
 * once.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

// Folders Dao
public interface iFoldersDao
{
	public void setDataSource( DataSource ds );

	public void setProperties(Properties p);

	/**
	 * Returns the SQL text itself rather than running it.
	 */
	public String getWorkspaceEIDSQL();

	public String getWorkspaceFoldersSQL();

	public String getWorkspaceEID( String workspaceName )
	throws Exception;

	/**
	 * Takes an array so that folders for several workspaces come back in one list.
	 */
	public List getWorkspaceFolders( String [] workspaceNames )
	throws Exception;
}
