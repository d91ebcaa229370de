package oracle.rat.tfa.tnt.util;

/**
 * Beehive console (beectl) command lines.
 */
public class BeehiveUtils
{
  /**
   * The beectl command line that sets a workspace's quota (softQuota is not used):
   * modify_personal_workspace or modify_team_workspace, with --workspace naming the identifier
   * when given, else the name, followed by teamNameSuffix for a team workspace. Values are single
   * quoted for a POSIX shell.
   */
  public static String deriveQuotaCommandArguments(String beectl, String workspaceName, String softQuota,
                                                   String quota, boolean personal, String teamNameSuffix,
                                                   String workspaceIdentifier)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(beectl);
    buffer.append(personal ? " modify_personal_workspace" : " modify_team_workspace");
    String workspace = workspaceIdentifier;
    if (!StringUtils.hasValue(workspace))
    {
      workspace = personal || teamNameSuffix == null ? workspaceName : workspaceName + teamNameSuffix;
    }
    buffer.append(" --workspace ").append(quoteArgument(workspace));
    buffer.append(" --quota ").append(quoteArgument(quota));
    return buffer.toString();
  }

  /**
   * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into '\''
   * (close, escaped quote, reopen), so a value with spaces, commas or quotes stays one argument.
   * For example, cn=O'Neil,ou=groups becomes 'cn=O'\''Neil,ou=groups'.
   */
  public static String quoteArgument(String value)
  {
    return "'" + value.replace("'", "'\\''") + "'";
  }
}
