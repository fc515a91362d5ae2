/*
 * Base for users and groups that can belong to groups. It keeps the groups this principal belongs
 * to and the groups it administers, each keyed by group name, plus an optional own policy. The
 * set, add, remove and clear methods for each map also update the matching member or admin map on
 * the group side, keeping both directions in step when they are used. Permission checks and
 * policy-name collection recurse upward through associated groups, and hasSameGroups compares two
 * principals by group names alone.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ZalmerioGroupMemberPrincipal extends ZalmerioPrincipal{
	protected ZalmerioPolicy policy;
	/**
	 * Maps group name to ZalmerioGroup; the casts in the loops below assume every value is a
	 * group.
	 */
	protected HashMap associatedGroups = new HashMap();
	protected HashMap administeredGroups = new HashMap();
	
	public ZalmerioGroupMemberPrincipal(){
		super();
	}
	
	
	public ZalmerioGroupMemberPrincipal(String name){
		super(name);
	}
	
	public ZalmerioGroupMemberPrincipal(String name, String displayName){
		super(name, displayName);
	}
	
	public ZalmerioGroupMemberPrincipal(String name, String displayName, String description){
		super(name, displayName, description);
	}
	
	
	
	/**
	 * Clearing first removes this principal from its old groups, so groups missing from the new
	 * map stop listing it. Every value must be an ZalmerioGroup or the cast throws.
	 */
	public void setAssociatedGroups(Map groups){
		clearAllAssociatedGroups();
		
		associatedGroups.putAll(groups);
		
		Iterator i = associatedGroups.values().iterator();
		
		ZalmerioGroup group = null;
		while(i.hasNext()){
			group = (ZalmerioGroup)i.next();
			// Registers this principal in each group's member map under this principal's name.
			group.addMember(this);
		}
	}	
	
	/**
	 * With updateGroup false, only this principal's map changes and the group's member map is left
	 * as it is.
	 */
	public void addAssociatedGroup(ZalmerioGroup group, boolean updateGroup){
		associatedGroups.put(group.getName(), group);
		
		if(updateGroup){
			group.addMember(this);
		}
	}
	
	public void addAssociatedGroup(ZalmerioGroup group){
		addAssociatedGroup(group, true);
	}
	
	public void removeAssociatedGroup(String name){
		// An unknown name does nothing; otherwise both sides drop the link.
		ZalmerioGroup group = getAssociatedGroup(name);
		if(group != null){
			group.removeMember(getName());
			associatedGroups.remove(name);
		}
	}
	
	public void clearAllAssociatedGroups(){
		// Groups remove this principal by its current name, which must match the key they stored
		// it under when it joined.
		String name = getName();
		Iterator i = associatedGroups.values().iterator();
		
		while(i.hasNext()){
			ZalmerioGroup group = (ZalmerioGroup)i.next();
			group.removeMember(name);
		}
		
		associatedGroups.clear();
	}
	
	
	
	
	public Collection getAssociatedGroups(){
		return associatedGroups.values();
	}	
	
	public ZalmerioGroup getAssociatedGroup(String name){
		return (ZalmerioGroup)associatedGroups.get(name);
	}
	
	
	
	
	
	
	
	
	public void setPolicy(ZalmerioPolicy policy){
		this.policy = policy;
	}
	
	public ZalmerioPolicy getPolicy(){
		return policy;
	}
	
	public boolean isHavePermission(String permission){
		
		//check first by policy that belongs to him
		if(policy != null) return policy.isActionFound(permission);
		
		//else continue and search in user is associated group
		ZalmerioGroupMemberPrincipal item = null;
		// Reached only when there is no own policy, because a set policy answers alone, even with
		// false. Each associated group is asked in turn, recursively upward, and the first true
		// wins. Example: a user without a policy in group A, whose policy lists "edit", gets true
		// for "edit".
		Iterator i = getAssociatedGroups().iterator();
		
		while(i.hasNext()){
			item = (ZalmerioGroupMemberPrincipal)i.next();
			if(item.isHavePermission(permission)) return true;
		}
		
		return false;
	}
	
	public HashSet getAllPoliciesNames(){
		HashSet policies = new HashSet();
		getAllPolicies(policies);
		return policies;
	}
	
	protected void getAllPolicies(HashSet policies){
		// Unlike isHavePermission, an own policy does not stop the walk: every associated group is
		// still visited. Only policy names are gathered, so the HashSet merges repeats.
		if(policy != null){
			policies.add(policy.getName());
		}
		
		if (getAssociatedGroups() != null) {
			Iterator i = getAssociatedGroups().iterator();
			ZalmerioGroupMemberPrincipal item = null;
			while (i.hasNext()) {
				item = (ZalmerioGroupMemberPrincipal) i.next();
				item.getAllPolicies(policies);
			}
		}
	}
	
	
	
	
	
	
	
	
	
	public void setAdministeredGroups(Map groups){
		// Mirrors setAssociatedGroups for administration: the old groups drop this principal as
		// admin, then each new group receives addAdmin.
		clearAllAdministeredGroups();
		
		administeredGroups.putAll(groups);
		
		Iterator i = administeredGroups.values().iterator();
		
		ZalmerioGroup group = null;
		while(i.hasNext()){
			group = (ZalmerioGroup)i.next();
			group.addAdmin(this);
		}
	}	
	
	
	public void addAdministeredGroup(ZalmerioGroup group, boolean updateGroup){
		administeredGroups.put(group.getName(), group);
		
		if(updateGroup){
			group.addAdmin(this);
		}
	}
	
	public void addAdministeredGroup(ZalmerioGroup group){
		addAdministeredGroup(group, true);
	}
	
	public void removeAdministeredGroup(String name){
		ZalmerioGroup group = getAdministeredGroup(name);
		if(group != null){
			group.removeAdmin(getName());
			administeredGroups.remove(name);
		}
	}
	
	public void clearAllAdministeredGroups(){
		String name = getName();
		Iterator i = administeredGroups.values().iterator();
		
		while(i.hasNext()){
			ZalmerioGroup group = (ZalmerioGroup)i.next();
			group.removeAdmin(name);
		}
		
		administeredGroups.clear();
	}
	
	
	public Collection getAdministeredGroups(){
		return administeredGroups.values();
	}	
	
	public ZalmerioGroup getAdministeredGroup(String name){
		if(name == null) return null;
		return (ZalmerioGroup)administeredGroups.get(name);
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The maps are new, but the group objects and the policy reference are shared with the
		// original through Object.clone.
		ZalmerioGroupMemberPrincipal result = (ZalmerioGroupMemberPrincipal)super.clone();
		
		result.associatedGroups = (HashMap)associatedGroups.clone();
		result.administeredGroups = (HashMap)administeredGroups.clone();
		
		return result;
	}
	
	
	/**
	 * compare the associated and administered groups of two ZalmerioGroupMemberPrincipal objects
	 * @param principal1
	 * @param principal2
	 * @return
	 */
	public static boolean hasSameGroups(ZalmerioGroupMemberPrincipal principal1, ZalmerioGroupMemberPrincipal principal2){
		// Only group names are compared, associated groups first and then administered groups. A
		// null principal counts as having no groups. Example: null against a principal with zero
		// groups gives true, null against one with a group gives false, and two nulls give true.
		boolean result = true;
		
		HashMap g1 = principal1 != null ? principal1.associatedGroups : null;
		HashMap g2 = principal2 != null ? principal2.associatedGroups : null;
		
		if(g1 == null && g2 != null && g2.size() > 0) return false;
		if(g2 == null && g1 != null && g1.size() > 0) return false;
		
		result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());
		
		if(result){
			g1 = principal1 != null ? principal1.administeredGroups : null;
			g2 = principal2 != null ? principal2.administeredGroups : null;
			
			if(g1 == null && g2 != null && g2.size() > 0) return false;
			if(g2 == null && g1 != null && g1.size() > 0) return false;
			
			result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());
		}
		
		return result;
	}
	
}
