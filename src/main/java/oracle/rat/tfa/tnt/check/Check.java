/*
 * Holds one checker configuration built from an XML rules file: instance name, default domain,
 * timeout, heartbeat, the list of Service entries, and a properties map for host, port and socket
 * check settings. load builds the object through MiscUtils.load and then compiles each service's
 * patterns, so a loaded Check is ready to run. checkServices then visits the services in list
 * order. Each one submits its host checks to the given TaskSubmitter and appends them to one
 * shared task list, and the per-service counts are summed into a CheckResult. Each regex and
 * disabled setting is an entry in the properties map under one of the KEY_ constants, not a field
 * of its own.
 */
package oracle.rat.tfa.tnt.check;

import framework.TaskSubmitter;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.xml.sax.SAXException;

public class Check
{

	/**
	 * Keys into the properties map; every regex, disabled flag and hostcheck or portcheck setting
	 * is stored under one of these.
	 */
	public static final String KEY_HOSTCHECKSTDOUTFAILREGEX = "Hostcheckstdoutfailregex";
	public static final String KEY_HOSTCHECKSTDOUTSUCCESSREGEX = "Hostcheckstdoutsuccessregex";
	public static final String KEY_PORTCHECKSTDOUTFAILREGEX = "Portcheckstdoutfailregex";
	public static final String KEY_PORTCHECKSTDOUTSUCCESSREGEX = "Portcheckstdoutsuccessregex";
	public static final String KEY_HOSTCHECKSTDERRFAILREGEX = "Hostcheckstderrfailregex";
	public static final String KEY_HOSTCHECKSTDERRSUCCESSREGEX = "Hostcheckstderrsuccessregex";
	public static final String KEY_PORTCHECKSTDERRFAILREGEX = "Portcheckstderrfailregex";
	public static final String KEY_PORTCHECKSTDERRSUCCESSREGEX = "Portcheckstderrsuccessregex";
	public static final String KEY_HOSTCHECKDISABLED =  "Hostcheckdisabled";
	public static final String KEY_PORTCHECKDISABLED =  "Portcheckdisabled";
	public static final String KEY_SOCKETCHECKDISABLED =  "Socketcheckdisabled";
	public static final String KEY_HOSTCHECK = "Hostcheck";
	public static final String KEY_PORTCHECK = "Portcheck";

	private String 		revision;
	private String		instance;
	private String      domain;
	/**
	 * Stays 0 unless setDefaulttimeout is called.
	 */
	private int         defaultTimeout = 0;
	/**
	 * -1 marks an unset heartbeat; getHeartbeat turns any negative value into 1000.
	 */
	private int 		heartbeat = -1; // milliseconds
	private ArrayList 	services;
	/**
	 * Holds only values accepted by StringUtils.hasValue, because setProperty removes a key
	 * instead of storing a rejected value.
	 */
	private HashMap properties;


	public boolean isSocketCheckDisabled(){
		// A key that was never set yields null here, so the answer for a missing setting comes
		// from how StringUtils.isDisabled treats null.
		return(StringUtils.isDisabled(this.getProperty(this.KEY_SOCKETCHECKDISABLED)));
	}

	public boolean isPortCheckDisabled(){
		return(StringUtils.isDisabled(this.getProperty(this.KEY_PORTCHECKDISABLED)));
	}

	public boolean isHostCheckDisabled(){
		return(StringUtils.isDisabled(this.getProperty(this.KEY_HOSTCHECKDISABLED)));
	}

	public Check()
	{
		super();

		// Both collections are created here, so getServices and getProperty work on a fresh Check
		// before any configuration is added.
		this.services = new ArrayList();

		this.properties = new HashMap();

	}

	public void setRevision( String revision )
	{
		this.revision = revision;
	}

	public void setSocketcheckdisabled( String disabledStatus){
		this.setProperty(this.KEY_SOCKETCHECKDISABLED,disabledStatus);
	}

	public void setHostcheckdisabled( String disabledStatus){
		this.setProperty(this.KEY_HOSTCHECKDISABLED,disabledStatus);
	}

	public void setPortcheckdisabled( String disabledStatus){
		this.setProperty(this.KEY_PORTCHECKDISABLED,disabledStatus);
	}

	public void setHostcheckstdoutfailregex(String value ){
		this.setProperty(KEY_HOSTCHECKSTDOUTFAILREGEX,value);
	}
	public void setHostcheckstdoutsuccessregex(String value ){
		this.setProperty(KEY_HOSTCHECKSTDOUTSUCCESSREGEX,value);
	}
	public void setPortcheckstdoutfailregex(String value ){
		this.setProperty(KEY_PORTCHECKSTDOUTFAILREGEX,value);
	}
	public void setPortcheckstdoutsuccessregex(String value ){
		this.setProperty(KEY_PORTCHECKSTDOUTSUCCESSREGEX,value);
	}
	public void setHostcheckstderrfailregex(String value ){
		this.setProperty(KEY_HOSTCHECKSTDERRFAILREGEX,value);
	}
	public void setHostcheckstderrsuccessregex(String value ){
		this.setProperty(KEY_HOSTCHECKSTDERRSUCCESSREGEX,value);
	}
	public void setPortcheckstderrfailregex(String value ){
		this.setProperty(KEY_PORTCHECKSTDERRFAILREGEX,value);
	}
	public void setPortcheckstderrsuccessregex(String value ){
		this.setProperty(KEY_PORTCHECKSTDERRSUCCESSREGEX,value);
	}

	public String getHostcheckstdoutfailregex(){
		return(this.getProperty(KEY_HOSTCHECKSTDOUTFAILREGEX));
	}

	public String getHostcheckstdoutsuccessregex(){
		return(this.getProperty(KEY_HOSTCHECKSTDOUTSUCCESSREGEX));
	}
	public String getPortcheckstdoutfailregex(){
		return(this.getProperty(KEY_PORTCHECKSTDOUTFAILREGEX));
	}
	public String getPortcheckstdoutsuccessregex(){
		return(this.getProperty(KEY_PORTCHECKSTDOUTSUCCESSREGEX));
	}
	public String getHostcheckstderrfailregex(){
		return(this.getProperty(KEY_HOSTCHECKSTDERRFAILREGEX));
	}
	public String getHostcheckstderrsuccessregex(){
		return(this.getProperty(KEY_HOSTCHECKSTDERRSUCCESSREGEX));
	}
	public String getPortcheckstderrfailregex(){
		return(this.getProperty(KEY_PORTCHECKSTDERRFAILREGEX));
	}
	public String getPortcheckstderrsuccessregex(){
		return(this.getProperty(KEY_PORTCHECKSTDERRSUCCESSREGEX));
	}

	public String getSocketcheckdisabled(){
		return(this.getProperty(KEY_SOCKETCHECKDISABLED));
	}

	public String getHostcheckdisabled(){
		return(this.getProperty(KEY_HOSTCHECKDISABLED));
	}
	public String getPortcheckdisabled(){
		return(this.getProperty(KEY_PORTCHECKDISABLED));
	}

	/**
	 * Adds a property
	 *
	 * @param key
	 * @param value
	 */
	private void setProperty(String key,String value){
		// A later setter call with a value that hasValue rejects clears an earlier one. For
		// example, setHostcheck("a") followed by such a call leaves getHostcheck returning null.
		if(StringUtils.hasValue(value)){
			this.properties.put(key,value);
		} else {
			// This handles the case where a property has been supplied, but then later supplied again with no value
			this.properties.remove(key);
		}
	}

	/**
	 * Returns the value stored under a key; returns null if it does not exist
	 *
	 * @param key
	 * @return
	 */

	public String getProperty(String key){
		// The cast holds because setProperty only ever puts String values in the map.
		return((String)this.properties.get(key));
	}

	/**
	 * Set current check instance...stdout text will reference this check instance name.
	 *
	 * @param name
	 */

	public void setInstance( String name )
	{
		this.instance = name;
	}

	public void setDefaultdomain( String d )
	{
		// Surrounding whitespace is trimmed by the commons-lang3 trim, which returns null for null
		// input; getDefaultdomain then reports that as an empty string.
		this.domain = org.apache.commons.lang3.StringUtils.trim(d);
	}

	public void setHostcheck( String v )
	{
		this.setProperty(this.KEY_HOSTCHECK,v);
	}
	public void setPortcheck( String v )
	{
		this.setProperty(this.KEY_PORTCHECK,v);
	}

	public void setDefaulttimeout( int v )
	{
		this.defaultTimeout = v;
	}

	public void setHeartbeat( int v )
	{
		this.heartbeat = v;
	}

	public int getHeartbeat()
	{
		// Examples: unset (-1) gives 1000, 0 gives 0, and 250 gives 250. Zero is passed through as
		// set and is not replaced by the default.
		return( this.heartbeat < 0 ? 1000 : this.heartbeat );
	}

	public String getRevision()
	{
		return( this.revision );
	}

	public String getInstance()
	{
		// Returns an empty string rather than null, so the "Checking instance:" header never
		// prints "null".
		return( this.instance == null
				? ""
				: this.instance );
	}

	public String getDefaultdomain()
	{
		return( this.domain == null
				? ""
				: this.domain );
	}

	public String getHostcheck(){
		return(this.getProperty(this.KEY_HOSTCHECK));
	}

	public String getPortcheck(){
		return(this.getProperty(this.KEY_PORTCHECK));
	}

	public int getDefaulttimeout() {
		return this.defaultTimeout;
	}

	public ArrayList getServices() {
		// Returns the internal list itself, so changes a caller makes to it change this check's
		// services.
		return this.services;
	}

	/**
	 * Adds a service element
	 *
	 * @param s
	 */
	public void addService( Service s )
	{
		// This sets the back link to the parent check, instance to reference it easily.
		s.setParent(this);

		// The parent link is set before the service joins the list, so any service reachable
		// through getServices already points back to this check.
		this.services.add(s);
	}

	public CheckResult checkServices(PrintStream out,TaskSubmitter submitter )
	throws InterruptedException
	{
		// Totals the value returned by each service's checkHosts.
		int count = 0;
		Service service = null;
		// One list is shared across all services, so the CheckResult holds every submitted task in
		// service order.
		ArrayList tasksExecuted = new ArrayList();
		ArrayList serviceList = null;

		out.println("Checking instance: " + this.getInstance());

		serviceList = this.getServices();

		for (int i=0; i < serviceList.size(); i++)
		{
			service = (Service)serviceList.get(i);

			// Lets the service submit checks for each of its hosts
			out.println(" Checking service: " + service.getDescription());

			// The service is passed both as the receiver and as an argument, and it adds its tasks
			// to tasksExecuted in place.
			count += service.checkHosts(out,service,tasksExecuted,submitter);

		}


		return(new CheckResult(count,tasksExecuted));
	}

	/**
	 * Compiles and stores internally the matchers.
	 */
	public void compilePatterns(){

		// Iterate through the services
		for(int s = 0 ; s < this.services.size() ; s++){
			Service service = (Service)this.services.get(s);
			// Each service compiles its own patterns. Services added after load are not compiled
			// unless this method is called again.
			service.compilePatterns();
		}
	}

	/**
	 * Parses checker (rules) xml file into a new instance of the Check class
	 *
	 * @param digesterFilename
	 * @param rulesFilename
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 *
	 */
	public static Check load(String digesterFilename, String rulesFilename) throws IOException, SAXException{

		Check result = null;

		// MiscUtils.load returns an Object built from the digester rules. The cast needs those
		// rules to produce a Check as the root object, or a ClassCastException is thrown.
		result = (Check) MiscUtils.load(digesterFilename, rulesFilename);
		// Patterns are compiled before the Check is returned, so callers never run checkServices
		// on uncompiled services loaded here.
		result.compilePatterns();

        return( result );
	}



}
