/*
 * A group principal holding two name-keyed maps of principals, members and admins, either of which
 * may contain nested groups. Adding a group as member or admin is refused when it would close a
 * detected cycle, and the getAll* methods walk the nesting recursively into hash sets.
 * isAdminGroup decides admin status by searching upward through the groups this group belongs to
 * or administers, keeping a visited set so cycles end the search.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ZalmerioGroup extends ZalmerioGroupMemberPrincipal{
	public static final String GROUP_TYPE = "group";
	/**
	 * Keyed by principal name, so adding a second principal with the same name replaces the first.
	 */
	protected HashMap members = new HashMap();
	protected HashMap admins = new HashMap();
	
	public ZalmerioGroup(){
		super();
	}
	
	
	public ZalmerioGroup(String name){
		super(name);
	}
	
	public ZalmerioGroup(String name, String displayName){
		super(name, displayName);
	}
	
	public ZalmerioGroup(String name, String displayName, String description){
		super(name, displayName, description);
	}
	
	
	public String getType(){
		return GROUP_TYPE;
	}
	
	
	
	public void addMember(ZalmerioGroupMemberPrincipal p){
		//make sure that me can't be member in item of mine members, if we have circle
		if(p instanceof ZalmerioGroup){
			ZalmerioGroup group = (ZalmerioGroup)p;
			Collection col = group.getAllGroupMembers();
			// Example: if this group G already sits somewhere below p, then p's getAllGroupMembers
			// contains G and the call returns without adding, as it does when p is G itself. The
			// refusal is silent; the caller gets no signal.
			if(col.contains(this) || group.equals(this)) return;
		}
		members.put(p.getName(), p);
	}
	
	public void removeMember(String name){
		members.remove(name);
	}
	
	public void clearMembers(){
		members.clear();
	}
	
	public Collection getMembers(){
		return members.values();
	}
	
	
	/**
	 * getAllMembers builds a fresh set, so adding this group to it leaves the group's own maps
	 * unchanged.
	 */
	public Collection getAllMembersIncludeMe(){
		Collection col = getAllMembers();
		col.add(this);
		return col;
	}
	
	/**
	 * Includes direct members and, for each nested group, its whole membership, users and groups
	 * alike. Duplicates collapse because principal equality is by name.
	 */
	public Collection getAllMembers(){
		HashSet set = new HashSet();
		Iterator<ZalmerioGroupMemberPrincipal>  i = members.values().iterator();
		Object item = null;
		
		while(i.hasNext()){
			item = i.next();
			set.add(item);
			if(item instanceof ZalmerioGroup){
				set.addAll(((ZalmerioGroup)item).getAllMembers());
			}
		}
		
		return set;
	}
	
	public Collection getAllGroupMembers(){
		HashSet set = new HashSet();
		Iterator<ZalmerioGroupMemberPrincipal>  i = members.values().iterator();
		Object item = null;
		
		while(i.hasNext()){
			item = i.next();
			if(item instanceof ZalmerioGroup){
				ZalmerioGroup group = (ZalmerioGroup)item;
				set.add(group);
				set.addAll(group.getAllGroupMembers());
			}
		}
		
		return set;
	}
	
	public ZalmerioGroupMemberPrincipal getMember(String name){
		return (ZalmerioGroupMemberPrincipal)members.get(name);
	}
	
	
	
	
	public void addAdmin(ZalmerioGroupMemberPrincipal p){
		//make sure that me can't be Admin in item of mine Admins, if we have circle
		if(p instanceof ZalmerioGroup){
			ZalmerioGroup group = (ZalmerioGroup)p;
			// Refuses p when this group already appears among p's transitive group admins.
			Collection col = group.getAllGroupAdmins();
			if(col.contains(this)) return;
		}
		admins.put(p.getName(), p);
	}
	
	public void removeAdmin(String name){
		admins.remove(name);
	}
	
	public void clearAdmins(){
		admins.clear();
	}
	
	public Collection getAdmins(){
		return admins.values();
	}
	
	
	public Collection getAllAdminsIncludeMe(){
		Collection col = getAllAdmins();
		col.add(this);
		return col;
	}
	
	public Collection getAllAdmins(){
		HashSet set = new HashSet();
		Iterator i = admins.values().iterator();
		Object item = null;
		
		while(i.hasNext()){
			item = i.next();
			set.add(item);
			if(item instanceof ZalmerioGroup){
				set.addAll(((ZalmerioGroup)item).getAllAdmins());
			}
		}
		
		return set;
	}
	
	public Collection getAllGroupAdmins(){
		HashSet set = new HashSet();
		Iterator i = admins.values().iterator();
		Object item = null;
		
		while(i.hasNext()){
			item = i.next();
			if(item instanceof ZalmerioGroup){
				ZalmerioGroup group = (ZalmerioGroup)item;
				set.add(group);
				set.addAll(group.getAllGroupAdmins());
			}
		}
		
		return set;
	}
	
	
	public ZalmerioGroupMemberPrincipal getAdmin(String name){
		return (ZalmerioGroupMemberPrincipal)admins.get(name);
	}	
	
	
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Map copies are shallow: the clone shares the principal objects, but adding or removing
		// entries on it does not touch the original's maps.
		ZalmerioGroup result = (ZalmerioGroup)super.clone();
		result.members = (HashMap)members.clone();
		result.admins = (HashMap)admins.clone();
		return result;
	}
	
	
	/**
	 * Each top-level query starts with an empty visited set.
	 */
	public boolean isAdminGroup(){
		return isAdminGroup(new HashSet());
	}
	
	// gs collects the groups already visited, so cycles end the search
	public boolean isAdminGroup(HashSet gs){
		// Example: if G belongs to H and H belongs to administrators, G checks H, and H checks
		// administrators, which matches on its name here, so the result is true.
		if(getName().equals("administrators")) return true;
		
		// Groups this group belongs to and groups it administers are merged into one set, so each
		// is tried once.
		Collection col = getAssociatedGroups();
		HashSet groups = new HashSet(col); 
		groups.addAll(getAdministeredGroups());
 		
		Iterator it = groups.iterator();
		while(it.hasNext()) {
			ZalmerioGroup group = (ZalmerioGroup)it.next();
			
			// Marking a group before recursing makes a group reached again, by another path or
			// round a cycle, get skipped.
			if (gs.contains(group))
				continue;
			
			gs.add(group);
			
			if (group != null && group.isAdminGroup(gs)) {
				return true;
			}
		}
		
		return false;
	}
	
}
