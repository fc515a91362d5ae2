/*
 * A user principal whose isAdmin first checks for direct membership in a group keyed
 * administrators. Failing that, it asks each group the user belongs to or administers whether it
 * leads up to administrators, via ZalmerioGroup.isAdminGroup.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ZalmerioUser extends ZalmerioGroupMemberPrincipal{
	public static final String USER_TYPE = "user";
	
	public ZalmerioUser(){
		super();
	}
	
	
	public ZalmerioUser(String name){
		super(name);
	}
	
	public ZalmerioUser(String name, String displayName){
		super(name, displayName);
	}
	
	public ZalmerioUser(String name, String displayName, String description){
		super(name, displayName, description);
	}
	
	
	public String getType(){
		return USER_TYPE;
	}
	
	
	public boolean isAdmin(){
		if(getAssociatedGroup("administrators") != null) return true;
		 
		Collection col = getAssociatedGroups();
		HashSet groups = new HashSet(col); 
		groups.addAll(getAdministeredGroups());
 		
		Iterator it = groups.iterator();
		while(it.hasNext()) {
			// Each group starts its own visited set, so ancestors shared by several groups may be
			// searched again.
			ZalmerioGroup group = (ZalmerioGroup)it.next();
			if (group != null && group.isAdminGroup()) {
				return true;
			}
		}
		
		return false;
	}

}
