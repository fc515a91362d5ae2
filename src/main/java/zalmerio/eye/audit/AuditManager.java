/*
 * Holds the process-wide audit settings, made of a level, an enabled flag and a set of allowed
 * types. They are loaded from an XML file and loaded again whenever the file watcher reports a
 * change. Every getter and setter, and the type checks, first run checkForChanged, so the settings
 * follow the file. The write overloads wrap their arguments in an AuditEvent or a
 * SystemAuditEvent. write(AuditEvent) then checks the enabled flag, the level and the type,
 * gathers session and group details, and passes the formatted fields to the AuditWriter.
 */
package zalmerio.eye.audit;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.event.AuditEvent;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class AuditManager {
	static Logger log = Logger.getLogger(AuditManager.class);
	/**
	 * The instance is created when the class is first used, and its constructor reads the settings
	 * file at that point.
	 */
	private static AuditManager current = new AuditManager();

	public final String XPO_AUDIT_MANAGER_TAG = "XpoAuditManager";
	public final String XPO_AUDIT_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/xpoAudit.xml";
	public final static String ATT_AUDIT_LEVEL ="auditLevel";
	public final static String ATT_AUDIT_ENABLED ="auditEnabled";
	public final static String ATT_AUDIT_TYPES ="auditTypes";

	/**
	 * An empty set means every type is allowed, as isTypeIncluded shows.
	 */
	HashSet types = new HashSet();
	boolean enabled;
	AuditWriter  auditWriter;
	int level;
	/**
	 * write compares this context by reference, so only this exact object is sent through the
	 * system event path.
	 */
	protected SystemUserConext systemContext = SystemUserConext.getSystemUserContext();
	protected FileWatcher fileChange = new FileWatcher(XPO_AUDIT_FILE);

	/** Constructors **/
	private AuditManager(){
		auditWriter = new AuditWriter();
		// Field initializers run before this body, so fileChange exists by the time the setters
		// called during loading invoke checkForChanged.
		loadAuditManager(new java.io.File(XPO_AUDIT_FILE));
	}
	
	/**
	 *  Returns the current audit manager.
	 **/
	public static synchronized AuditManager getInstance(){
		return current;
	}

	/**
	 * Loads audit manager settings from XML file.
	 **/
	public void loadAuditManager(File source){
		// A null source only logs an error, and the current settings are kept.
		if (source==null){
			log.error("Failed to load xpo audit configuration file");
			return;
		}
		try{
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(XPO_AUDIT_MANAGER_TAG);
			// Only the first matching element is used. Any exception is logged and swallowed, so
			// settings applied before the failure stay in place.
			setConfiguration( (Element)nl.item(0));
		}
		catch (Exception e){
			log.error("Failed to load xpo audit manager from "+ source, e);
		}
	}

	/**
	 *  Loads properties from node.
	 **/
	public void setConfiguration (Element elem){
		// retrieve properties
		setAuditLevel(XMLUtil.getAttribute(elem, ATT_AUDIT_LEVEL, AuditConstants.BASIC_AUDIT_LEVEL));
		// A missing attribute defaults to false, which turns auditing off.
		setEnabled(XMLUtil.getAttribute(elem, ATT_AUDIT_ENABLED, false));
		String listOfTypes = XMLUtil.getAttribute(elem, ATT_AUDIT_TYPES, "");
    // split list to parse types
		String[]temp = null;    
		// For example, "CHANGE,VIEW" gives the set {"CHANGE","VIEW"}. Parts are not trimmed, so
		// "CHANGE, VIEW" stores " VIEW".
		if (listOfTypes!=null && listOfTypes.length()>0)
			temp = listOfTypes.split(",");
		// The set is cleared first so that a reload replaces the earlier types rather than merging
		// with them. An empty attribute leaves the set empty, which allows all types.
		types.clear();
		if (temp!=null && temp.length>0){
			for (int i=0;i<temp.length;i++){
				types.add(temp[i]);
			}
		}	
	}

	/** Returns settings associated to audit manager.
	 * @param doc
	 **/
	public Element getConfiguration(Document doc){
		// Reverses setConfiguration. The level and flag are read through getters, which may reload
		// from the file first.
		Element elem = doc.createElement (XPO_AUDIT_MANAGER_TAG);

		// audit level 
		elem.setAttribute(ATT_AUDIT_LEVEL,Integer.toString(getAuditLevel()));
		// is enabled
		elem.setAttribute(ATT_AUDIT_ENABLED,Boolean.toString(isEnabled()));
		// types
		String listOfTypes = "";      
		// Types are joined with a comma and no space, in the set's unspecified order, so {"A","B"}
		// gives "A,B" or "B,A".
		if (!types.isEmpty()){
			Object[]temp = types.toArray();
			for(int i=0;i<temp.length;i++){
				listOfTypes+=temp[i];
				if (temp.length -1 > i)
					listOfTypes+=",";
			}
		}
		elem.setAttribute(ATT_AUDIT_TYPES, listOfTypes);	
		return elem;
	}


	/**
	 * Returns writer.
	 */
	public AuditWriter getAuditWriter() {
		return auditWriter;
	}

	/**
	 * Sets writer to use.
	 */
	public void setAuditWriter(AuditWriter writer) {
		this.auditWriter =  writer;
	}

	/**
	 * Returns the audit level.
	 */
	public int getAuditLevel() {
		// retrieve internal file
		checkForChanged();
		return level;
	}

	/**
	 * Sets the audit level. 
	 */
	public void setAuditLevel(int level) {
		// retrieve internal file
		checkForChanged();
		// The reload check runs before the assignment, so a pending file reload cannot overwrite
		// the value just set.
		this.level = level;
	}

	/**
	 * Checks if the audit mechanism is enabled or not. 
	 */
	public boolean isEnabled() {
		// retrieve internal file
		checkForChanged();
		return enabled;
	}

	/**
	 * Sets the enabled value of the audit mechanism. 
	 */
	public void setEnabled(boolean enabled) {
		// retrieve internal file
		checkForChanged();
		this.enabled = enabled;
	}
	
	/**
	 * Returns whether or not a type is included.
	 */
	public boolean isTypeIncluded (String type){
		checkForChanged();
		// With no types configured, every type, null included, counts as allowed.
		if (types.isEmpty())
			return true;
		return types.contains(type);
	}
	/**
	 * Add an allowed type.
	 */	
	public void addType(String type) {
		checkForChanged();
		// A null type is ignored instead of being stored in the set.
		if (type==null)
			return;
		types.add(type);
	}
	/**
	 * Removes an allowed type.
	 */	
	public void removeType(String type) {
		// retrieve internal file
		checkForChanged();
		if (type==null)
			return;
		types.remove(type);
	}
	
	/**
	 * Log an audit message. 
	 */
	public void write(int level,  UserContext userContext, String type, String action, String context, String message){
		// if user is a system user, use the system writer
		if (userContext!=null && userContext==systemContext)			
			writeSystem(level, userContext, type, action, context, message);
		else
			write(new AuditEvent(level, userContext, type, action, context, message));
	}
	
	/**
	 * Log a system audit message. 
	 */
	public void writeSystem(int level,  UserContext userContext, String type,
			String action, String context, String message){
		// Wrapping the arguments in a SystemAuditEvent makes write(AuditEvent) send them to the
		// system writer, together with the object fields.
		write(new SystemAuditEvent(level, userContext, type, action, context, 
				message));
	}
	/**
	 * Log an audit message contained by an audit event.
	 */
	public void write( AuditEvent event){

		// This check also triggers any pending reload before the level is read from the field
		// below.
		if (!isEnabled()) return;

		// Higher numbers mean more detail. A configured level of 20 drops an event at 30.
		if (event.getLevel()>level) return;
		
		UserContext userContext = event.getUserContext();
		
		String sessionId = userContext != null ? userContext.getSessionId(): null;
		String clientIp = userContext != null ? userContext.getClientIp(): null;
		String hostName = userContext != null ? userContext.getHostName(): null;
		String userGroups = null;
		if (userContext!=null){
			UserSecurity security = userContext.getUser();
			if (security!=null){
				ZalmerioUser user = security.getUser();
				// Group names are joined with ", ". For example, groups "admin" and "ops" give
				// "admin, ops", and the value stays null when there are no groups.
				Collection groups = user.getAssociatedGroups();
				if (groups!=null && groups.size()>0){
					Iterator iter = groups.iterator();
					StringBuffer buffer = new StringBuffer();
					while(iter.hasNext()){
						ZalmerioGroup group = (ZalmerioGroup)iter.next();
						if (buffer.length()>0)
							buffer.append(", ");
						buffer.append(group.getName());
					}

					userGroups = buffer.toString();
				}
			}
		}	
	
		// The type filter runs only after the context details have been gathered.
		if (isTypeIncluded(event.getType())){
			// System events go to the system log with object, host, process time and extra data
			// fields. Session, group, client IP and host name are not passed.
			if (event instanceof SystemAuditEvent){
				SystemAuditEvent  systemEvent = (SystemAuditEvent)event;
				auditWriter.writeSystem(systemEvent.getLocalIP(), systemEvent.getDisplayName(), 
					systemEvent.getType(), systemEvent.getAction(), systemEvent.getContext(),
					systemEvent.getObjectType(), systemEvent.getObjectId(), systemEvent.getObjectName(), 
					systemEvent.getHost(), systemEvent.getProcessTime(), systemEvent.getMessage(), 
					event.getThreadName(), systemEvent.getExtraData());

			}
			else {
			auditWriter.write(event.getLocalIP(), event.getDisplayName(), 
					event.getType(), event.getAction(), event.getContext(), 
					event.getMessage(),event.getThreadName(), 
					sessionId,userGroups,clientIp, hostName);			}
		}
	}


	public void reload() {
		// Replaces the static instance with a new one built from the file. Callers that kept the
		// old reference go on using the old settings.
		current = new AuditManager();
		
	}

	/**
	 * Removes all types.
	 */
	public void clearTypes() {
		// Unlike the other type methods, this skips the reload check. Clearing leaves the set
		// empty, which allows all types.
		types.clear();
	}

	/**
	 * Log an audit message. 
	 */
	public void write(int level,  String message){
		
		if (!isEnabled()) return;
		// A null user context sends the message through the plain AuditEvent path, with type,
		// action and context left null.
		write(level, null, null, null, null, message);
			
	}
	public void saveAuditSettings() {

		try{
			// The file is overwritten with a single root element that holds the current level,
			// flag and types. A failure is only logged.
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new java.io.File(XPO_AUDIT_FILE));
		}
		catch(Exception e){
			log.error("Failed to save audit settings to file", e);
		}
	}
	
	protected synchronized void checkForChanged(){
		// reload the settings if the file has changed
		if (fileChange.isFileChanged(true)){
			loadAuditManager(new java.io.File(XPO_AUDIT_FILE));
		}
	}

}
