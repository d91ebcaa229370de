/*
 * Holds one workspace row for a user: its name, the user's role in it, identifiers, and usage,
 * trash and quota figures, all kept as strings. Row mappers fill it from JDBC results, and
 * renderXML writes every field plus four derived percentage strings into one workspace element.
 * The derived values are never stored; each getter recomputes them from the current usage and
 * quota fields through User.deriveFormattedPercentage.
 */
package oracle.rat.tfa.tnt.beehive;

import framework.User;

import oracle.rat.tfa.tnt.util.StringUtils;

public class Workspace
{
	private String 	name;		// beehive workspace name
	private String 	role;		// the users role
	/**
	 * Role type comes from the third column in WorkspaceResultSetMapper.
	 */
	private String	roleType;
	private String  eid;
	/**
	 * Usage and quota values are kept exactly as read from the database, and no numeric parsing
	 * happens in this class.
	 */
	private String 	workspaceUsage;
	private String 	softQuota;
	private String 	hardQuota;
	private String  queryError; 	// if unable to get quota for some reason
	private String  trashUsage;
	private String 	identifier;

	public Workspace()
	{
		super();

	}

	public Workspace( String beehiveWorkspaceName,
					String beehiveRole,
					String beehiveRoleType )
	{
		this.name		= beehiveWorkspaceName;
		this.role		= beehiveRole;
		this.roleType	= beehiveRoleType;
	}

	public String getIdentifier()
	{
		return( this.identifier );
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
	}

	public String getQueryError()
	{
		return( this.queryError );
	}

	public void setQueryError( String msg )
	{
		this.queryError = msg;
	}

	public String getWorkspaceUsage()
	{
		return( this.workspaceUsage );
	}
	public String getWorkspaceUsagePercent()
	{
		// Usage is measured against the hard quota, not the soft quota; the false flag is the only
		// difference from getWorkspaceUsageFormatted.
		return( User.deriveFormattedPercentage(this.workspaceUsage, this.hardQuota, "Hard Quota", false) );
	}
	public String getWorkspaceUsageFormatted()
	{
		return( User.deriveFormattedPercentage(this.workspaceUsage, this.hardQuota, "Hard Quota", true) );
	}
	public String getWorkspaceTrashUsageFormatted()
	{
		// Trash is measured against current workspace usage rather than any quota, so its base
		// changes whenever setWorkspaceUsage is called.
		return( User.deriveFormattedPercentage(this.trashUsage, this.workspaceUsage, "Current Usage", true) );
	}
	public String getWorkspaceTrashPercent()
	{
		return( User.deriveFormattedPercentage(this.trashUsage, this.workspaceUsage, "Current Usage", false) );
	}
	public String getSoftQuota()
	{
		return( this.softQuota );
	}
	public String getHardQuota()
	{
		return( this.hardQuota );
	}
	public String getEID()
	{
		return( this.eid );
	}
	public String getName()
	{
		return( this.name );
	}
	public String getRole()
	{
		return( this.role );
	}
	public String getRoleType()
	{
		return( this.roleType );
	}

	public void setEID( String eid )
	{
		this.eid = eid;
	}

	public void setWorkspaceUsage( String v )
	{
		this.workspaceUsage = v;
	}

	public void setTrashUsage( String v )
	{
		this.trashUsage = v;
	}

	public String getTrashUsage( )
	{
		return(this.trashUsage);
	}

	public void setSoftQuota( String v )
	{
		this.softQuota = v;
	}

	public void setHardQuota( String v )
	{
		this.hardQuota = v;
	}

	public void setName( String v )
	{
		this.name =  v;
	}

	public void setRole( String v )
	{
		this.role		=  v;
	}

	public void setRoleType( String v )
	{
		this.roleType	=  v;
	}

	/**
	 * Builds the element by appending children in a fixed order: identity fields, then usage with
	 * its derived values, then trash with its derived values, then quotas and any query error. The
	 * four derived children are recomputed from the current fields on every call, so the order of
	 * setter calls does not matter as long as all of them finish before rendering. Null handling
	 * and escaping of each value are left to StringUtils.renderElement.
	 */
	public String renderXML()
	{
		StringBuffer     sb  = null;

        sb = new StringBuffer();

        sb.append("<workspace>");

        StringUtils.renderElement("name", this.name, sb);
        StringUtils.renderElement("role", this.role, sb);
        StringUtils.renderElement("roletype", this.roleType, sb);
        StringUtils.renderElement("eid", this.eid, sb);
        StringUtils.renderElement("identifier", this.identifier, sb);

        StringUtils.renderElement("workspace_usage", this.workspaceUsage, sb);
        StringUtils.renderElement("workspace_usage_formatted", this.getWorkspaceUsageFormatted(), sb);
        StringUtils.renderElement("workspace_usage_percent", this.getWorkspaceUsagePercent(), sb);
        StringUtils.renderElement("workspace_trash_usage", this.trashUsage, sb);
        StringUtils.renderElement("workspace_trash_usage_formatted", this.getWorkspaceTrashUsageFormatted(), sb);
        StringUtils.renderElement("workspace_trash_usage_percent", this.getWorkspaceTrashPercent(), sb);
        StringUtils.renderElement("soft_quota", this.softQuota, sb);
        StringUtils.renderElement("hard_quota", this.hardQuota, sb);

        StringUtils.renderElement( "query_error", this.queryError, sb);

        sb.append("</workspace>");

        return( sb.toString() );
	}
}
