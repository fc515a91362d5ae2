/*
 * Keeps users, groups and policies in hash maps filled from three XML files, and writes the files
 * back whenever a public add or remove changes them. load reads policies first, then groups, then
 * users, because groups and users resolve their policy and group references by name against maps
 * that must already be filled. Every map key is the principal's name, lower-cased when
 * ignoreCaseSensitive is true, so each lookup and store applies the same rule before touching a
 * map. Passwords sit in a separate map under the same keys and are checked by autenticate, which
 * the inner validator calls after gathering credentials from a callback handler. A file watcher
 * over the three files lets isRealmChanged detect outside edits and reload.
 */
package zalmerio.eye.jaas.base;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * realm which all users, groups and roles are stored in memory
 */
public class ZalmerioMemoryRealm implements ZalmerioRealm {

	/**
	 * Keyed by user name, lower-cased when ignoreCaseSensitive is true; groups and policies use
	 * the same key rule.
	 */
	protected Map users = new HashMap();
	protected Map groups = new HashMap();
	protected Map policies = new HashMap();
	/**
	 * Password per user key, holding either the value from the users file as read or, from addUser
	 * with a password, the encoder's output.
	 */
	protected Map usersPasswd = new HashMap();
	protected File usersFile;
	protected File groupsFile;
	protected File policiesFile;
	protected PasswordEncoder passwordEncoder;
	/**
	 * Changing this after load leaves existing keys as they were stored, so later lookups may use
	 * a different key form than the stored entries.
	 */
	protected boolean ignoreCaseSensitive = true;
	/**
	 * The no-argument constructor leaves the file fields and the watcher's file list unset.
	 */
	protected FileWatcher watcher = new FileWatcher();
	private static Logger log = Logger.getLogger(ZalmerioMemoryRealm.class);

	public ZalmerioMemoryRealm() {
	}

	public ZalmerioMemoryRealm(File usersFile, File groupsFile, File policiesFile) {
		this.usersFile = usersFile;
		this.groupsFile = groupsFile;
		this.policiesFile = policiesFile;
		// All three files are watched, so an edit to any one of them makes isRealmChanged report a
		// change.
		watcher.setFiles(new File[] { usersFile, groupsFile, policiesFile });
	}

	public boolean isIgnoreCaseSensitive() {
		return ignoreCaseSensitive;
	}

    public void setIgnoreCaseSensitive( boolean ignoreCaseSensitive ) {
		this.ignoreCaseSensitive = ignoreCaseSensitive;
	}

	/**
	 * Order matters: groups look up their policy by name and users look up both groups and
	 * policies, so each map must be filled before the next one loads.
	 */
	public void load() throws Exception {
		loadPolicies();
		loadGroup();
		loadUsers();
	}
	
	protected void loadPolicies() throws Exception {
		policies.clear();
		// When parsing yields no document the map stays empty, because it was cleared first.
		Document doc = XMLUtil.parseXML(policiesFile.getAbsolutePath());
		if(doc == null) {
			return;
		}
		NodeList list = doc.getDocumentElement().getElementsByTagName("Policy");
		int len = list.getLength();
		ZalmerioPolicy policy;
		Element e;
		for (int i = 0; i < len; i++) {
			e = (Element) list.item(i);
			// The cast requires Configurator to return a ZalmerioPolicy for this element; anything
			// else throws ClassCastException and aborts the load.
			policy = (ZalmerioPolicy) Configurator.createInstance(e);
			setPolicyConfiguration(policy, e);
			// A later Policy element with the same key, for example Admin and admin when case is
			// ignored, replaces the earlier one.
			initPolicy(policy);
		}	
	}

	protected void setPolicyConfiguration(ZalmerioPolicy policy, Element elem) {
		setPrincipalConfiguration(policy, elem);
		// getElementsByTagName searches all descendants of the element, not only its direct
		// children.
		NodeList list = elem.getElementsByTagName("Permission");
		int size = list.getLength();
		Set actions = new HashSet();
		for (int i = 0; i < size; i++) {
			addPermission(actions, (Element) list.item(i)) ;
		}
		policy.setActions(actions);
		list = elem.getElementsByTagName("AssociatedGroup");
		Set assGroups = new HashSet();
		size = list.getLength();
		// With no AssociatedGroup element the policy is tied to the group named All; groups are
		// kept as plain names here because groups are not loaded yet.
		if(size == 0) {
			assGroups.add("All");
		}
		for (int i = 0; i < size; i++) {
			addAssociatedGroup(assGroups, (Element) list.item(i));
		}
		policy.setAssociatedGroups(assGroups);
	}

	protected void addPermission(Set set, Element elem) {
		// DOM getAttribute returns an empty string for a missing attribute, so the length check
		// skips both missing and empty actions; the set drops duplicates.
		String action = elem.getAttribute("action");
		if(action != null && action.length() > 0)
			set.add(action);
	}
	
	protected void addAssociatedGroup(Set set, Element elem) {
		String groupName = elem.getAttribute("name");
		if(groupName != null && groupName.length() > 0)
			set.add(groupName);
	}

	protected void loadGroup() throws Exception {
		groups.clear();
		Document doc = XMLUtil.parseXML(groupsFile.getAbsolutePath());
		if(doc == null) {
			return;
		}
		// Two passes over the same list: the first creates and registers every group, the second
		// wires policies and associations, so a group may name a group that appears later in the
		// file.
		NodeList list = doc.getDocumentElement().getElementsByTagName("Group");
		int len = list.getLength();
		ZalmerioGroup group;
		Element e;
		for (int i = 0; i < len; i++) {
			e = (Element) list.item(i);
			group = (ZalmerioGroup) Configurator.createInstance(e);
			setPrincipalConfiguration(group, e);
			initGroup(group);
		}
		String groupName;
		for (int i = 0; i < len; i++) {
			e = (Element) list.item(i);
			groupName = e.getAttribute("name");
			// The group is found again by name, under the same key rule, so if two elements share
			// a name both configure the one registered instance.
			group = getGroup(groupName);
			if (group != null)
				setGroupMemberConfiguration(group, e);
		}
	}
	
	/**
	 * Needs every referenced group and policy already registered, since references resolve through
	 * getGroup and getPolicy.
	 */
	protected void setGroupConfiguration(ZalmerioGroup group, Element elem) {
		setPrincipalConfiguration(group, elem);
		setGroupMemberConfiguration(group, elem);
	}
	
	protected void setPrincipalConfiguration(ZalmerioPrincipal principal, Element elem) {
		// A missing name attribute yields an empty string; the display name falls back to the name
		// and the description to an empty string.
		principal.setName(elem.getAttribute("name"));
		String str = elem.getAttribute("displayName");
		if (str != null && str.length() > 0) 
			principal.setDisplayName(str);
		else 
			principal.setDisplayName(principal.getName());
		str = elem.getAttribute("description");
		if (str != null && str.length() > 0) 
			principal.setDescription(str);
		else 
			principal.setDescription("");
		str = elem.getAttribute("isDeletable");
		// Only the exact lowercase text true sets a flag; True, yes or a missing attribute all
		// give false.
		principal.setDeletable(str != null && str.equals("true"));
		str = elem.getAttribute("isEditable");
		principal.setEditable(str != null && str.equals("true"));
	}
	
	protected void setGroupMemberConfiguration(ZalmerioGroupMemberPrincipal principal, Element elem) {
		// An unknown or empty policy name leaves the principal's current policy as it was.
		String policyName = elem.getAttribute("policy");
		if (policyName != null && policyName.length() > 0) {
			ZalmerioPolicy policy = getPolicy(policyName);
			if (policy != null) {
				principal.setPolicy(policy);
			}
		}
		Map assGroups = new HashMap();
		Map administeredGroups = new HashMap();
		// The group All itself ends with empty association maps; any other principal with no
		// AssociatedGroup element is placed in All.
		if(!principal.getName().equals("All")) {
			NodeList list = elem.getElementsByTagName("AssociatedGroup");
			int len = list.getLength();
			if(len == 0) {
				assGroups.put("All", getGroup("All"));
			}
			String groupName;
			ZalmerioGroup group;
			Element e;
			for (int i = 0; i < len; i++) {
				e = (Element) list.item(i);
				groupName = e.getAttribute("name");
				group = getGroup(groupName);
				// Unknown group names are dropped silently; the map key is the group's own name as
				// stored, not the lower-cased form.
				if (group != null) {
					assGroups.put(group.getName(), group);
				}
			}
			list = elem.getElementsByTagName("AdministeredGroup");
			len = list.getLength();
			for (int i = 0; i < len; i++) {
				e = (Element) list.item(i);
				groupName = e.getAttribute("name");
				group = getGroup(groupName);
				if (group != null) {
					administeredGroups.put(group.getName(), group);
				}
			}
		}
		principal.setAssociatedGroups(assGroups);
		principal.setAdministeredGroups(administeredGroups);
	}

	protected synchronized void loadUsers() throws Exception {
		users.clear();
		// Passwords are cleared with the users, so a user removed from the file can no longer
		// authenticate after a reload.
		usersPasswd.clear();
		Document doc = XMLUtil.parseXML(usersFile.getAbsolutePath());
		if(doc == null) {
			return;
		}
		NodeList list = doc.getDocumentElement().getElementsByTagName("User");
		int len = list.getLength();
		ZalmerioUser user;
		Element e;
		for (int i = 0; i < len; i++) {
			e = (Element) list.item(i);
			user = (ZalmerioUser) Configurator.createInstance(e);
			// Member configuration resolves groups and policies by name, which is why load reads
			// users last.
			setUserConfiguration(user, e);
			initUser(user);
		}
	}

	protected void setUserConfiguration(ZalmerioUser user, Element elem) {
		setPrincipalConfiguration(user, elem);
		setGroupMemberConfiguration(user, elem);
		setUsersPasswords(user, elem);
	}
	
	protected void setUsersPasswords(ZalmerioUser user, Element elem)
	{
		String passwd = elem.getAttribute("password");
		if (passwd != null && passwd.length() > 0) {
			// The value is stored exactly as it appears in the file, encoded or not; autenticate
			// accepts both forms.
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			setUserPassword(name, passwd);
		}
	}

	/**
	 * Each step writes its own file and catches its own errors, so a failure in one step is
	 * printed and the next step still runs.
	 */
	public synchronized void save() {
		savePolicies();
		saveGroups();
		saveUsers();
	}

	/**
	 * Builds a fresh document whose root is Repository; callers reach the document through
	 * getOwnerDocument.
	 */
	protected Element createRepositoryElement() throws Exception {
		Document doc = XMLUtil.buildXml();
		Element elem = doc.createElement("Repository");
		elem.setAttribute("version", "1.0");
		doc.appendChild(elem);
		return elem;
	}
	
	protected Element createConfiguratorElement(Document doc, Object obj, String  tagName) {
		Element elem = doc.createElement(tagName);
		// classKey records the concrete class name of the principal.
		elem.setAttribute("classKey", obj.getClass().getName());
		return elem;
	}

	protected static void saveXml(Document doc, File file) throws Exception {
		XMLUtil.saveXml(doc, file);
	}
	
	protected void savePolicies() {
		{
			try {
				Element elem = createRepositoryElement();
				Document doc = elem.getOwnerDocument();
				ZalmerioPolicy policy;
				Element e;
				for (Iterator i = policies.values().iterator(); i.hasNext();) {
					policy = (ZalmerioPolicy) i.next();
					// Temporary principals are never written and stay in memory only until the
					// next reload.
					if (policy.isTemporery())
						continue;
					e = getPolicyConfiguration(doc, policy);
					if (e != null)
						elem.appendChild(e);
				}
				saveXml(doc, policiesFile);
				watcher.updateLastChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Element getPolicyConfiguration(Document doc, ZalmerioPolicy policy) {
		Element elem = createConfiguratorElement(doc, policy, "Policy");
		updatePrincipalConfiguration(doc, elem, policy);
		for (Iterator i = policy.getActions().iterator(); i.hasNext(); ) {
			elem.appendChild(createPermissionConfiguration(doc, i.next().toString()));
		}
		// Written as names; since load adds All when no AssociatedGroup exists, a policy saved
		// with an empty set comes back associated with All.
		for (Iterator i = policy.getAssociatedGroups().iterator(); i.hasNext(); ) {
			elem.appendChild(createAssociatedGroupConfiguration(doc, i.next().toString()));
		}
		return elem;
	}

	protected Element createPermissionConfiguration(Document doc, String action) {
		Element elem = doc.createElement("Permission");
		elem.setAttribute("action", action);
		return elem;
	}
	
	protected Element createAssociatedGroupConfiguration(Document doc, String groupName) {
		Element elem = doc.createElement("AssociatedGroup");
		elem.setAttribute("name", groupName);
		return elem;
	}
	
	protected void updatePrincipalConfiguration(Document doc, Element elem, ZalmerioPrincipal principal) {
		// A principal with a null name is written with only its classKey attribute.
		if (principal.getName() != null) {
			elem.setAttribute("name", principal.getName());
			if (principal.getDisplayName() != null) 
				elem.setAttribute("displayName", principal.getDisplayName());
			if (principal.getDescription() != null) 
				elem.setAttribute("description", principal.getDescription());
			elem.setAttribute("isDeletable", String.valueOf(principal.isDeletable()));
			elem.setAttribute("isEditable", String.valueOf(principal.isEditable()));
		}
	}
	
	protected void updateGroupMemberConfiguration(Document doc, Element elem, ZalmerioGroupMemberPrincipal principal) {
		ZalmerioPolicy policy = principal.getPolicy();
		if (policy != null) {
			// The reference is written only while a policy under that key still exists; otherwise
			// it is cleared on the principal itself, so after removePolicy("Admin") the save it
			// triggers unlinks every group and user that pointed at Admin.
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			if (policies.containsKey(name)) 
				elem.setAttribute("policy", principal.getPolicy().getName());
			else
				principal.setPolicy(null);
		}
		ZalmerioGroup group;
		for (Iterator i = principal.getAssociatedGroups().iterator(); i.hasNext(); ) {
			group = (ZalmerioGroup) i.next();
			// All is never written; on load it is restored only for principals that have no
			// AssociatedGroup element at all.
			if (! group.getName().equals("All")) 
				elem.appendChild(createAssociatedGroup(doc, group));
		}
		for (Iterator i = principal.getAdministeredGroups().iterator(); i.hasNext(); ) {
			group = (ZalmerioGroup) i.next();
			if (! group.getName().equals("All")) 
				elem.appendChild(createAdministeredGroup(doc, group));
		}
	}

	protected Element createAssociatedGroup(Document doc, ZalmerioGroup group) {
		Element elem = doc.createElement("AssociatedGroup");
		elem.setAttribute("name", group.getName());
		return elem;
	}
	
	protected Element createAdministeredGroup(Document doc, ZalmerioGroup group) {
		Element elem = doc.createElement("AdministeredGroup");
		elem.setAttribute("name", group.getName());
		return elem;
	}
	
	protected void saveGroups() {
		{
			try {
				Element elem = createRepositoryElement();
				Document doc = elem.getOwnerDocument();
				// Groups are written by walking membership from All downward, so a group is
				// written only if it can be reached from All through member groups.
				saveGroupTree(doc, elem, getGroup("All"));
				saveXml(doc, groupsFile);
				watcher.updateLastChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void saveGroupTree(Document doc, Element elem, ZalmerioGroup group) throws Exception {
		// A temporary group stops the walk, and groups reachable only through it are skipped as
		// well.
		if(group.isTemporery()) return;
		Element e = getGroupConfiguration(doc, group);
		if(e == null) return;
		elem.appendChild(e);
		// Only group members recurse; users are written separately by saveUsers.
		for (Iterator i = group.getMembers().iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof ZalmerioGroup)
				saveGroupTree(doc, elem, (ZalmerioGroup) obj);
		}
	}
	
	protected Element getGroupConfiguration(Document doc, ZalmerioGroup group) {
		Element elem = createConfiguratorElement(doc, group, "Group");
		updatePrincipalConfiguration(doc, elem, group);
		updateGroupMemberConfiguration(doc, elem, group);
		return elem;
	}
	
	protected void saveUsers() {
		{
			try {
				Element elem = createRepositoryElement();
				Document doc = elem.getOwnerDocument();
				ZalmerioUser user;
				Element e;
				for (Iterator i = users.values().iterator(); i.hasNext();) {
					user = (ZalmerioUser) i.next();
					if (user.isTemporery())
						continue;
					e = getUserConfiguration(doc, user);
					if (e != null)
						elem.appendChild(e);
				}
				saveXml(doc, usersFile);
				watcher.updateLastChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Element getUserConfiguration(Document doc, ZalmerioUser user) {
		Element elem = createConfiguratorElement(doc, user, "User");
		updatePrincipalConfiguration(doc, elem, user);
		updateGroupMemberConfiguration(doc, elem, user);
		updateUserConfiguration(doc, elem, user);
		return elem;
	}
	
	protected void updateUserConfiguration(Document doc, Element elem, ZalmerioUser user)
	{
		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
		// The password is looked up under the same key rule used when it was stored.
		String passwd = (String) usersPasswd.get(name);
		if (passwd != null) {
			elem.setAttribute("password", passwd);
		}
	}
	
	/**
	 * Returns the map's live values view, so later adds and removes show through it.
	 */
	public Collection getUsers() {
		return users.values();
	}

	public ZalmerioUser getUser(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return (ZalmerioUser) users.get(name);
	}

	/**
	 * The callback handler is not used; the result is the same as getUser(name).
	 */
	public ZalmerioUser getUser(String name, CallbackHandler cb) throws Exception {
		return getUser(name);
	}

	public Collection getGroups() {
		return groups.values();
	}

	public ZalmerioGroup getGroup(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return (ZalmerioGroup) groups.get(name);
	}

	public Collection getPolicies() {
		return policies.values();
	}

	public ZalmerioPolicy getPolicy(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return (ZalmerioPolicy) policies.get(name);
	}
	
	/**
	 * Registers without saving, for use during load; addUser also rewrites the users file.
	 */
	protected void initUser(ZalmerioUser user) {
		if (user != null) {
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name, user);
		}
	}

	/**
	 * Replaces any user under the same key and rewrites the users file, leaving the stored
	 * password untouched.
	 */
	public synchronized void addUser(ZalmerioUser user) {
		if (user != null) {
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name, user);
			saveUsers();
		}
	}

	/**
	 * Nothing changes when the password is null or empty; with an encoder set, only the encoded
	 * form is stored and saved.
	 */
	public synchronized void addUser(ZalmerioUser user, String password) {
		if (user != null && password != null && password.length() > 0) {
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name, user);
			if (passwordEncoder != null)
				password = passwordEncoder.encode(password);
			setUserPassword(name, password);
			saveUsers();
		}
	}
	
	public synchronized void removeUser(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		ZalmerioUser user = getUser(name);
		if (user != null) {
			user.clearAllAssociatedGroups();
			user.clearAllAdministeredGroups();
			// The user is dropped, together with the password, only if clearing left both group
			// sets empty; the users file is rewritten either way.
			if (user.getAssociatedGroups().isEmpty()
					&& user.getAdministeredGroups().isEmpty()) {
				users.remove(name);
				usersPasswd.remove(name);
			}
			saveUsers();
		}
	}
	
	protected void setUserPassword(String username, String password)
	{
		String name = ignoreCaseSensitive ? username.toLowerCase() : username;
		usersPasswd.put(name, password);
	}
	
	protected void initGroup(ZalmerioGroup group) {
		if (group != null) {
			String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
			groups.put(name, group);
		}
	}

	public synchronized void addGroup(ZalmerioGroup group) {
		// Replacing an existing group first unlinks the old instance's members and admins, then
		// links the new group's members and admins to it.
		ZalmerioGroup oldGroup = group != null ? getGroup(group.getName()) : null;
		if (oldGroup != null) {
			clearGroupMembers(oldGroup);
			clearGroupAdmins(oldGroup);
		}
		if (group != null) {
			updateGroupMembers(group);
			updateGroupAdmins(group);
			String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
			groups.put(name, group);
			// Both files are rewritten because user entries list the groups they belong to and
			// administer.
			saveGroups();
			saveUsers();
		}
	}

	public synchronized void removeGroup(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		ZalmerioGroup group = getGroup(name);
		if (group != null) {
			clearGroupMembers(group);
			clearGroupAdmins(group);
			// The group also leaves the groups it belonged to and administered, not only its own
			// members.
			group.clearAllAssociatedGroups();
			group.clearAllAdministeredGroups();
			groups.remove(name);
			saveGroups();
			saveUsers();
		}
	}

	protected void updateGroupMembers(ZalmerioGroup group) {
		ZalmerioGroupMemberPrincipal member;
		for (Iterator i = group.getMembers().iterator(); i.hasNext();) {
			member = (ZalmerioGroupMemberPrincipal) i.next();
			member.addAssociatedGroup(group, false);
		}
	}

	protected void clearGroupMembers(ZalmerioGroup group) {
		// Works on a copy, so the loop does not depend on whether removing an association also
		// changes the group's member list.
		ArrayList list = new ArrayList(group.getMembers());
		ZalmerioGroupMemberPrincipal member;
		for (int i = 0; i < list.size(); i++) {
			member = (ZalmerioGroupMemberPrincipal) list.get(i);
			member.removeAssociatedGroup(group.getName());
			// A member left with no group falls back to All, matching the default applied on load.
			if (member.getAssociatedGroups().size() == 0)
				member.addAssociatedGroup(getGroup("All"));
		}
	}
	
	protected void updateGroupAdmins(ZalmerioGroup group) {
		ZalmerioGroupMemberPrincipal member;
		for (Iterator i = group.getAdmins().iterator(); i.hasNext();) {
			member = (ZalmerioGroupMemberPrincipal) i.next();
			member.addAdministeredGroup(group, false);
		}
	}

	protected void clearGroupAdmins(ZalmerioGroup group) {
		ArrayList list = new ArrayList(group.getAdmins());
		ZalmerioGroupMemberPrincipal member;
		for (int i = 0; i < list.size(); i++) {
			member = (ZalmerioGroupMemberPrincipal) list.get(i);
			member.removeAdministeredGroup(group.getName());
		}
	}

	protected void initPolicy(ZalmerioPolicy policy) {
		if (policy != null) {
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			policies.put(name, policy);
		}
	}

	/**
	 * Rewrites all three files, since groups and users refer to policies by name.
	 */
	public synchronized void addPolicy(ZalmerioPolicy policy) {
		if (policy != null) {
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			policies.put(name, policy);
			save();
		}
	}

	public synchronized void removePolicy(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		// Removing an unknown name still rewrites all files; groups and users that named the
		// removed policy are unlinked during that save.
		policies.remove(name);
		save();
	}

	public boolean autenticate(String username, String passwd) {
		// A null stored password, as for an unknown user, gives false.
		String name = ignoreCaseSensitive ? username.toLowerCase() : username;
		String userPasswd = getUserPassword(name);
		if (userPasswd != null) {
			// stored value may be either the plain or the encoded password; an encoded one is
			// matched only by the password it was made from, not by itself
			if (userPasswd.equals(passwd) && (passwordEncoder == null || !passwordEncoder.isEncoded(userPasswd)))
				return true;
			if (passwordEncoder != null && userPasswd.equals(passwordEncoder.encode(passwd)))
				return true;
		}
		return false;
	}

	protected String getUserPassword(String username)
	{
		// Expects the key already normalized by the caller.
		return (String) usersPasswd.get(username);
	}

	public Validator createValidator() {
		return new ZalmerioUsersValidator();
	}

	public class ZalmerioUsersValidator implements Validator {
		String username;
		String password;
		boolean isValidate = false;

		public boolean validate(CallbackHandler handler) {
			// False is returned with no credentials read when there is no handler or when handling
			// the callbacks fails.
			if (handler == null) {
				return false;
			}
			Callback[] callbacks = { new NameCallback("Username: "),
					new PasswordCallback("Password: ", false) };
			try {
				// Reset before the handler runs, so a failed call does not leave the previous
				// attempt's values behind.
				username = null;
				password = null;
				handler.handle(callbacks);
				username = ((NameCallback) callbacks[0]).getName();
				password = new String(((PasswordCallback) callbacks[1])
						.getPassword());
			} catch (IOException e) {
				return false;
			} catch(UnsupportedCallbackException e) {
				return false;
			}
			ZalmerioUser user = getUser(username); 
			// The admin flag is computed before the password is checked and goes only to the
			// session manager.
			boolean isAdmin = (user != null) && user.isAdmin();
			ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
			WebCallbackHandler webCallbackHandler = null;
			if (handler instanceof WebCallbackHandler) {
				webCallbackHandler = (WebCallbackHandler)handler;
				// The session limit is checked only for web handlers when the maximum is positive,
				// and before the password: a denied session returns false without checking the
				// password or flagging a wrong password.
				if (ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0) {
					HttpServletRequest request = webCallbackHandler.getRequest();
					if (request != null) {
						HttpSession session = request.getSession();
						if (session != null) {
							String address = request.getRemoteAddr();
							String host = request.getRemoteHost();
							if (address != null && address.length() > 0) {
						        try {
						            // A reverse lookup of the address replaces the host the
						            // request reported; if the lookup fails, or produces an empty
						            // name, the request's remote host is used.
						            host = InetAddress.getByName(address).getHostName();
						        } catch(Exception e) {
									log.error("Failed to get host name from ip " + address, e);
						        }
							}
							if (host == null || host.length() == 0) {
						        host = request.getRemoteHost();
							}
							boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
							if (!userSessionAllowed) {
								webCallbackHandler.setMaxUserSessionsExceeded();
								return false;
							}
						}
					}
				}
			}
			// Early returns skip this assignment, so isValid reports the last validate call that
			// reached the password check.
			isValidate = autenticate(username, password);
			if (!isValidate && webCallbackHandler != null) {
				webCallbackHandler.setWrongUserOrPassword();
			}
			return isValidate;
		}

		public boolean isValid() {
			return isValidate;
		}
	}

	public void setPasswordEncoder(PasswordEncoder enc) {
		this.passwordEncoder = enc;
	}

	public void dispose() {
		// Only memory is cleared; the files and the watcher are untouched, so load can fill the
		// maps again.
		users.clear();
		policies.clear();
		groups.clear();
		usersPasswd.clear();
	}
	
	public synchronized boolean isRealmChanged(boolean doUpdate) {
		if (watcher != null && watcher.isFileChanged(true)) {
			if (doUpdate) {
				try {
					// A failed reload is only logged, and since each load step clears its map
					// first, the maps may be left partly filled; true is still returned.
					load();
				} catch (Exception e) {
					log.error("Failed to reload realm", e);
				}
			}
			return true;
		}
		return false;
	}
}
