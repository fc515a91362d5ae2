/*
 * Static helpers over the principal model: sorting principals by display name, flattening a
 * group's nested membership into arrays of users or groups, turning collections into member
 * arrays, and listing the names of locked-out users found on disk. Both flattening walks recurse
 * through group members and collect results in hash sets. A principal reached along several paths
 * therefore appears only once, and array order follows hash iteration rather than insertion order.
 */
package zalmerio.eye.entities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.security.WebSecurityManager;

public class ZalmerioEntitiesHelper {
	/**
	 * Delegates to ZalmerioPrincipalComparator, so the array is sorted in place by lower-cased
	 * display name, reversed when ascend is false.
	 */
	public static void sort(ZalmerioPrincipal[] principals, boolean ascend){
	    Arrays.sort(principals, new ZalmerioPrincipalComparator(ascend));
	}
	
	public static ZalmerioUser[] getUsersFromGroup(ZalmerioGroup  group){
		Collection col = getUsersCollectionFromGroup(group);
		return (ZalmerioUser[])col.toArray(new ZalmerioUser[col.size()]);
	}
	
    /**
     * Users are added directly and subgroups are searched recursively, while members of any other
     * type are skipped. The recursion only ends if the membership graph has no cycle; addMember
     * refuses the cycles it can detect.
     */
    private static Collection getUsersCollectionFromGroup(ZalmerioGroup group){
    	Set set = new HashSet();
    	Iterator<ZalmerioGroupMemberPrincipal> i = group.getMembers().iterator();
    	Object item = null;
    	
    	while(i.hasNext()){
    		item = i.next();
    		if(item instanceof ZalmerioUser) {
    			set.add((ZalmerioUser)item);
    		}
    		else if(item instanceof ZalmerioGroup) {
    			set.addAll(getUsersCollectionFromGroup((ZalmerioGroup)item));
    		}
    	}
    	
    	return set;
    }
    
	public static ZalmerioGroup[] getGroupsFromGroup(ZalmerioGroup  group){
		Collection col = getGroupsCollectionFromGroup(group);
		return (ZalmerioGroup[])col.toArray(new ZalmerioGroup[col.size()]);
	}
    
    /**
     * Unlike ZalmerioGroup.getAllGroupMembers, the result includes the starting group itself.
     */
    public static Collection getGroupsCollectionFromGroup(ZalmerioGroup group){
    	// Seeding the set with the start group means a group with no subgroups yields a
    	// one-element result.
    	Set set = new HashSet();
    	set.add(group);
    	Iterator<ZalmerioGroupMemberPrincipal> i = group.getMembers().iterator();
    	Object item = null;
    	
    	while(i.hasNext()){
    		item = i.next();
    		if(item instanceof ZalmerioGroup) {
    			set.addAll(getGroupsCollectionFromGroup((ZalmerioGroup)item));
    		}
    	}
    	
    	return set;
    }
    
    
    public static ZalmerioGroupMemberPrincipal[] toGroupMembersArray(Collection col){
		return (ZalmerioGroupMemberPrincipal[])col.toArray(new ZalmerioGroupMemberPrincipal[col.size()]);
    }
    
    
	/**
	 * Returns an empty array when lockout is inactive or the lockout folder does not exist. Each
	 * subdirectory of that folder is read as a username and counts as locked when it holds a
	 * userLockedOut.file marker. Users in usersToIgnore are excluded by name.
	 */
	public static String[] getLockedTemporaryUsersNames(ZalmerioUser[] usersToIgnore){
		List result = new ArrayList();
		
		if(WebSecurityManager.USER_LOCKOUT_IS_ACTIVE){
			Set usersToIgnoreSet = null;
			// A null or empty usersToIgnore leaves the set null, which the loop below reads as
			// "ignore nobody".
			if(usersToIgnore != null && usersToIgnore.length > 0){
				usersToIgnoreSet = new HashSet();
				
				for(int i = 0; i < usersToIgnore.length; i++) {
					usersToIgnoreSet.add(usersToIgnore[i].getName());
				}
			}
			
			File usersLockoutFolder = new File(WebSecurityManager.USERS_LOCKOUT_FOLDER);
			if(usersLockoutFolder.exists()){
				File[] userFolders = usersLockoutFolder.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, so
				// this guard avoids a NullPointerException.
				if(userFolders != null){
					File userFolder = null;
					String username = null;
					File userLockoutFile = null;
					for(int i = 0; i < userFolders.length; i++) {
						userFolder = userFolders[i];
						username = userFolder.getName();
						
						if(userFolder.isDirectory() && (usersToIgnoreSet == null || !usersToIgnoreSet.contains(username))){
							userLockoutFile = new File(userFolder, "userLockedOut.file");
							if(userLockoutFile.exists()){
								result.add(username);
							}
							
						}
					}
				}
			}
		}
		
		return (String[])result.toArray(new String[result.size()]);
	}
}
