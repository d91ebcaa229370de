/*
 * Models a group's attributes and turns them into XML documents that describe group changes. There
 * are two kinds: a full update built by generateXmlFile, or a single-member add or remove built by
 * getModifyXml. generateXmlFile compares a proposed member list with the current one and writes
 * only the differences, splitting prefixed entries into users and subgroups. addMember and
 * removeMember write a one-member XML file into a configured directory, run an external command on
 * it through the TaskSubmitter, and wrap any failure in an unsuccessful RemoteResult. The
 * command's properties are loaded while the file name is derived, so that step has to come first.
 */
package oracle.rat.tfa.tnt.beehive;

import framework.OSTask;
import framework.ObjectRegister;
import framework.SystemTaskSubmitter;
import framework.TaskSubmitter;
import framework.remote.RemoteResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import legacy.TaskUtils;

import oracle.rat.tfa.tnt.util.DefaultTextFileWriter;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.SystemTime;
import oracle.rat.tfa.tnt.util.TextFileWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public class Group
{
  /**
   * Codes for setVisibility and setUsability; the int appendElement renders 0, 1 and 2 as "owner",
   * "member" and "public".
   */
  public static int OWNER = 0;
  public static int MEMBER = 1;
  public static int PUBLIC = 2;
  public static String NEW_LINE = System.getProperty("line.separator");

  private String id;
  private String scope;
  /**
   * -1 means unset: the int appendElement omits the element for any negative value, so a fresh
   * group emits neither visibility nor usability.
   */
  private int visibility = -1;
  private int usability = -1;
  private String owner;
  private String name;
  private String description;
  private String address;
  private String addressType;
  /**
   * Writer and submitter can be replaced through their setters, so file output and command
   * execution can be redirected without touching the XML logic.
   */
  private TextFileWriter textFileWriter = new DefaultTextFileWriter();
  private TaskSubmitter submitter = new SystemTaskSubmitter();
  /**
   * Empty until deriveDirectoryName loads the application properties file; each later load adds to
   * or overwrites entries in this same object.
   */
  private Properties props = new Properties();

  
	public Group()
	{
		super();
	}


	public void setAddress(String argAddress)
	{
	  this.address = argAddress;
	}
	
	public void setAddressType(String argAddressType)
	{
	  this.addressType = argAddressType;
	}
	
	public String getAddress()
	{
	  if(this.address == null)
	  {
	    return null;
	  }
	  else
	  {
	    return address.indexOf("@") > -1 ? address : address + "";
	  }
	}
	
	public String getAddressType()
	{
	  return StringUtils.hasValue(this.addressType) ? this.addressType : "NONE";
	}
	
  public void setId(String id)
  {
    this.id = id;
  }

  
	public Group(String id)
	{
	  this.id = id;
	}

	
	public Group(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	
	
  public Group(String id, String name, String scope)
  {
    this.id = id;
    this.name = name;
    this.scope = scope;
	}



  public int getVisibility()
  {
    return this.visibility;
  }

  public int getUsability()
  {
    return this.usability;
  }
  
  public String getOwner()
  {
    return this.owner;
  }

  
  public void setScope(String scope)
  {
    this.scope = scope;
  }
  
  public String getScope()
  {
    return this.scope;
  }


  /**
   * Rejects a missing file name before opening anything. The whole document is rendered in memory
   * and handed to the writer in one writeln call. Passing null for either collection leaves out
   * the members section.
   */
  public void generateXmlFile(Collection newMembers, Collection oldMembers, String xmlFileName) throws IOException
  {
    if(!StringUtils.hasValue(xmlFileName))
    {
      throw new IllegalArgumentException("oracle.rat.tfa.tnt.beehive.Group.generateXmlFile, filename must have a value!");
    }
    
    this.textFileWriter.open(xmlFileName);
    this.textFileWriter.writeln(renderGroupXML(newMembers, oldMembers));
    this.textFileWriter.close();
  }

  
  private String renderGroupXML(Collection newMembers, Collection oldMembers)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + NEW_LINE);
    buffer.append("<groups>" + NEW_LINE);
    // The cen attribute is written only when the id has a value; otherwise the tag is left with
    // just the type attribute.
    buffer.append("    <group type=\"grup\" ");
    if(StringUtils.hasValue(this.id))
    {
      buffer.append("cen=\"" + StringEscapeUtils.escapeXml(this.id) + "\" ");
    }
    buffer.append(">" + NEW_LINE);
    if(StringUtils.hasValue(this.name))
    {
      appendElement("name", this.name, buffer);
    }
    if(StringUtils.hasValue(this.description))
    {
      appendElement("description", this.description, buffer);
    }
    if(StringUtils.hasValue(this.scope))
    {
      buffer.append("        <scope>" + NEW_LINE);
      buffer.append("            <cen>" + StringEscapeUtils.escapeXml(this.scope) + "</cen>" + NEW_LINE);
      buffer.append("        </scope>" + NEW_LINE);
    }
    // The empty guid and query elements are always written, between scope and members.
    buffer.append("        <guid/>" + NEW_LINE);
    buffer.append("        <query/>" + NEW_LINE);
    appendMembers(newMembers, oldMembers, buffer);
    appendAddress(buffer);
    // This order fixes the document layout: members, addresses, visibility, usability, then owner
    // with a "user=" prefix.
    appendElement("visibility", this.visibility, buffer);
    appendElement("usability", this.usability, buffer);
    if(StringUtils.hasValue(this.owner))
    {
      appendElement("owner", "user=" + this.owner, buffer);
    }
    buffer.append("    </group>" + NEW_LINE);
    buffer.append("</groups>");
    return buffer.toString();
  }


  private void appendAddress(StringBuffer buffer)
  {
    // The address block is written only when an address is set. The address text is prefixed with
    // "mailto:", and its type falls back to "NONE" through getAddressType.
    if(StringUtils.hasValue(this.address))
    {
      buffer.append("        <addresses>" + NEW_LINE);
      buffer.append("            <add>" + NEW_LINE);
      buffer.append("                <item>" + NEW_LINE);
      buffer.append("                    <address>mailto:" + StringEscapeUtils.escapeXml(getAddress()) + "</address>" + NEW_LINE);
      buffer.append("                    <addresstype>" + StringEscapeUtils.escapeXml(getAddressType()) + "</addresstype>" + NEW_LINE);
      buffer.append("                </item>" + NEW_LINE);
      buffer.append("            </add>" + NEW_LINE);
      buffer.append("        </addresses>" + NEW_LINE);
    }
  }
  
  

  /**
   * Keeps entries starting with "group=" when isGroup is true, or "user=" otherwise, and drops
   * everything else. Each kept entry is trimmed, cut after its first "=" and trimmed again: "
   * user=abc " becomes "abc", while "group=x" is skipped when isGroup is false.
   */
  private Collection getSubList(Collection source, boolean isGroup)
  {
    ArrayList subList = new ArrayList();
    Iterator itr = source.iterator();
    while(itr.hasNext())
    {
      // Every element must be a String or the cast throws ClassCastException; a null element
      // throws NullPointerException on trim.
      String member = ((String)itr.next()).trim();
      if(isGroup && member.startsWith("group="))
      {
        trimPrefix(subList, member);
      }
      else if(!isGroup && member.startsWith("user="))
      {
        trimPrefix(subList, member);
      }
    }
    return subList;
  }
  
  
  private void trimPrefix(ArrayList subList, String src)
  {
    subList.add(src.substring(src.indexOf("=")+1).trim());
  }

  
  private void appendMembers(Collection newMembers, Collection oldMembers, StringBuffer buffer)
  {
    // With null on either side there is nothing to compare, so no members section is written at
    // all.
    if(newMembers == null || oldMembers == null)
    {
      return;
    }
    
    // members in the proposed list but not yet in the group
    Collection addObjects = new ArrayList(newMembers);
    // removeAll compares the raw strings with equals, before any trimming, so "user=a" and "
    // user=a" count as different members. Example: new [user=a, user=b] and old [user=b, group=g]
    // give add [user=a] and remove [group=g].
    addObjects.removeAll(oldMembers);
    
    // members currently in the group but not in the proposed list
    Collection removeObjects = new ArrayList(oldMembers);
    removeObjects.removeAll(newMembers);    
    
    // only emit a members section when there is something to change
    if(addObjects.size() > 0 || removeObjects.size() > 0)
    {
      buffer.append("        <members>" + NEW_LINE);
      // Each side is filtered twice, once for users and once for groups, so every add or remove
      // block lists actors first and then subgroups.
      appendMembers("add", getSubList(addObjects, false), getSubList(addObjects, true), buffer);
      appendMembers("remove", getSubList(removeObjects, false), getSubList(removeObjects, true), buffer);
      buffer.append("        </members>" + NEW_LINE);
    }
  }

  
  private void appendMembers(String action, Collection actors, Collection groups, StringBuffer buffer)
  {
    // Skips the whole action block when both lists are empty, so no empty add or remove tag
    // appears.
    if(actors.size() > 0 || groups.size() > 0)
    {    
      buffer.append("            <" + action + ">" + NEW_LINE);
      appendUsers(actors, buffer);
      appendGroups(groups, buffer);      
      buffer.append("            </" + action + ">" + NEW_LINE);
    }
  }
  
  
  private void appendGroups(Collection members, StringBuffer buffer)
  {
    if(members.size() > 0)
    {      
      buffer.append("                <subgroup>" + NEW_LINE);
      Iterator itr = members.iterator();
      while(itr.hasNext())
      {
        String member = ((String)itr.next());
        // When a scope is set it is appended after a comma and escaped together with the name:
        // member "team" with scope "sc" becomes "grup=team,sc".
        if(StringUtils.hasValue(this.scope))
        {         
          member +=  "," + this.scope;
        }
        buffer.append("                    <item>" + NEW_LINE);
        buffer.append("                        <cen>grup=" + StringEscapeUtils.escapeXml(member) + "</cen>" + NEW_LINE);
        buffer.append("                    </item>" + NEW_LINE);        
      }      
      buffer.append("                </subgroup>" + NEW_LINE);
    }
  }


  private void appendUsers(Collection members, StringBuffer buffer)
  {
    if(members.size() > 0)
    {
      buffer.append("                <actor>" + NEW_LINE);
      Iterator itr = members.iterator();
      while(itr.hasNext())
      {
        String member = (String)itr.next();
        buffer.append("                    <item>" + NEW_LINE);
        // Unlike generateXmlBody, this keeps user names in their original case.
        buffer.append("                        <cen>loginid=" + StringEscapeUtils.escapeXml(member) + "</cen>" + NEW_LINE);
        buffer.append("                    </item>" + NEW_LINE);        
      }      
      buffer.append("                </actor>" + NEW_LINE);
    }
  }

  
  private void appendElement(String argElement, String argValue, StringBuffer argBuffer)
  {
    argBuffer.append("        <" + argElement + ">");
    argBuffer.append(StringEscapeUtils.escapeXml(argValue));
    argBuffer.append("</" + argElement + ">");
    argBuffer.append(NEW_LINE);
  }


  private void appendElement(String element, int argValue, StringBuffer buffer)
  {
    // Negative values are skipped entirely. A value above 2 still writes the element, but its text
    // is empty because none of the three checks match.
    if(argValue > -1)    
    {
      buffer.append("        <" + element + ">");
      if(argValue == OWNER)
      {
        buffer.append("owner");
      }
      if(argValue == MEMBER)
      {
        buffer.append("member");
      }
      if(argValue == PUBLIC)
      {
        buffer.append("public");
      }
      buffer.append("</" + element + ">");
      buffer.append(NEW_LINE);
    }
  }


	public void setName(String argName)
	{
		this.name = argName;
	}


  public void setDescription(String argDescription)
  {
    this.description = argDescription;
  }
  

	public String getDescription()
	{
		return this.description;
	}

	  
  /**
   * Renders only id and name as a short fragment, separate from the full group document; how each
   * element is written is up to StringUtils.renderElement.
   */
  public String renderXML()
  {
  	StringBuffer buffer = new StringBuffer();
    buffer.append("<group>");

    StringUtils.renderElement("id", this.id, buffer);
    StringUtils.renderElement("name", this.name, buffer);
    
    buffer.append("</group>");
    return buffer.toString();
  }

  
	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	
	public void setVisibility(int argVisibility)
	{
		this.visibility = argVisibility;
	}


	public void setUsability(int argUsability)
	{
		this.usability = argUsability;
	}

	
	public String getName()
	{
		// Never returns null: an unset name reads as an empty string.
		return this.name == null ? "" : this.name;
	}
	
  public TaskSubmitter getTaskSubmitter()
  {
    return submitter;
  }

  public void setTaskSubmitter(TaskSubmitter submitter)
  {
    this.submitter = submitter;
  }

  public TextFileWriter getTextFileWriter()
  {
    return textFileWriter;
  }

  public void setTextFileWriter(TextFileWriter textFileWriter)
  {
    this.textFileWriter = textFileWriter;
  }

  public String getId()
  {
    return this.id;
  }
  
  /**
   * The action is checked case-insensitively and then lowercased for the tags, so "ADD" yields an
   * add element. Prefix, body and suffix must stay in step: the prefix opens groups, group,
   * members, the action and actor, the body adds one item per name, and the suffix closes them in
   * reverse order. An empty array is rejected, but an array whose entries are all null is accepted
   * and yields an empty actor element.
   */
  public String getModifyXml(String action, String[] authorannames)
  {
    if(!StringUtils.hasValue(action) ||
        !("add".equalsIgnoreCase(action) || "remove".equalsIgnoreCase(action)) ||
        authorannames == null || authorannames.length == 0)
    {
      throw new IllegalArgumentException("operation must have a value of either \"add\" or \"remove\", members array must have at least one value");        
    }
 
    StringBuffer xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
    generateXmlPrefix(action, xmlBuffer);
    generateXmlBody(authorannames, xmlBuffer);
    generateXmlSuffix(action, xmlBuffer);
    return xmlBuffer.toString();
  }

  public RemoteResult addMember(String memberAuthoransname)
  {
    return this.memberOperation(memberAuthoransname, "add");
  }
  
  public RemoteResult removeMember(String memberAuthoransname)
  {
    return this.memberOperation(memberAuthoransname, "remove");
  }
  
  
  /**
   * The steps run in a fixed order. Deriving the file name loads the properties that
   * deriveCommandArguments and deriveCommandTimeout read next, so moving it later would leave the
   * properties empty on first use. Any exception, including a configuration error, comes back as
   * an unsuccessful RemoteResult that carries the exception instead of being thrown.
   */
  private RemoteResult memberOperation(String memberAuthoransname, String operation)
  {   
    try
    {
      String xmlFilename = this.deriveXmlFilename(memberAuthoransname, operation);      
      this.createGroupXmlFile(memberAuthoransname, operation, xmlFilename);     
      String[] commandArray = this.deriveCommandArguments(xmlFilename);
      int timeout = this.deriveCommandTimeout();
      return TaskUtils.runTaskToCompletion(new OSTask(timeout, commandArray, null, null), this.submitter, 1000);
    }
    catch(Exception e)
    {
      return new RemoteResult(false, null, null, e);
    }    
  }


  private String[] deriveCommandArguments(String xmlFilename)
  {
    // The argument vector is the configured command, then "modify_group", "--file" and the XML
    // path.
    String[] array = new String[4];
    array[0] = this.props.getProperty("beehive.beectl.command");
    if(array[0] == null)
    {
      throw new IllegalStateException("\"beehive.beectl.command\" is not configured in the application.properties file");
    }
    array[1] = "modify_group";
    array[2] = "--file";
    array[3] = xmlFilename;
    return array;
  }
  
  
  private int deriveCommandTimeout()
  {
    int timeout = 0;
    try
    {
      // A missing property reaches parseInt as null and fails just like a non-numeric value; both
      // become the same IllegalStateException.
      timeout = Integer.parseInt(this.props.getProperty("beehive.beectl.timeout"));
    }
    catch(Exception e)
    {
      throw new IllegalStateException("\"beehive.beectl.timeout\" is not configured as an integer in the application.properties file");      
    }
    return timeout;
  }  

  
  private void createGroupXmlFile(String memberAuthoransname, String operation, String xmlFilename)
                              throws IOException
  {
    this.textFileWriter.open(xmlFilename);
    this.textFileWriter.writeln(this.getModifyXml(operation, new String[] {memberAuthoransname}));   
    this.textFileWriter.close();    
  }


  private String deriveXmlFilename(String memberAuthoransname, String operation) throws Exception
  {
    return StringUtils.concatDirectoryNameAndFileName(deriveDirectoryName(), deriveFileName(memberAuthoransname, operation));
  }


  private String deriveFileName(String memberAuthoransname, String operation)
  {
    // A millisecond timestamp keeps file names from repeated operations apart unless two fall in
    // the same millisecond. The name is "grup-", the normalized member name, "-", the operation,
    // "-" and the timestamp, normalized once more, then ".xml".
    SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
    String timestamp = timeformatter.format(SystemTime.asDate());
    return StringUtils.normalizeString("grup-" + StringUtils.normalizeString(memberAuthoransname) + "-"
                                        + operation + "-" + timestamp) + ".xml";
  }
 
  
  private String deriveDirectoryName() throws IOException
  {
    // Reloads the application properties file on every call; try-with-resources closes the stream
    // even if load fails.
    try (FileInputStream in = new FileInputStream(ObjectRegister.getApplicationPropertiesFilename()))
    {
      this.props.load(in);
    }
    String dirname = (String)this.props.get("beehive.group.xmldirectory");
    if(!StringUtils.hasValue(dirname))
    {
      throw new IllegalStateException("\"beehive.group.xmldirectory\" is not configured in the application.properties file");
    }

    return dirname;
  }
  
  
  private void generateXmlBody(String[] authorannames, StringBuffer xmlBuffer)
  {    
    for(int i=0;i<authorannames.length;i++)
    {      
      // Null entries are skipped. The others are lowercased before escaping, so "ABC" is sent as
      // loginid=abc.
      if(authorannames[i] != null)
      {      
        xmlBuffer.append("<item>");
        xmlBuffer.append("<cen>loginid=" + StringEscapeUtils.escapeXml(authorannames[i].toLowerCase()) + "</cen>");
        xmlBuffer.append("</item>");
      }
      
    }
  }

  
  private void generateXmlSuffix(String operation, StringBuffer xmlBuffer)
  {
    xmlBuffer.append("</actor>");
    xmlBuffer.append("</" + operation.toLowerCase() + ">");
    xmlBuffer.append("</members>");
    xmlBuffer.append("</group>");
    xmlBuffer.append("</groups>");    
  }

  
  private void generateXmlPrefix(String operation, StringBuffer xmlBuffer)
  {
    xmlBuffer.append("<groups>");
    xmlBuffer.append("<group type=\"grup\" cen=\"" + StringEscapeUtils.escapeXml(this.id) + "\">");
    xmlBuffer.append("<members>");
    xmlBuffer.append("<" + operation.toLowerCase() + ">");
    xmlBuffer.append("<actor>");
  }
  
}
