/*
 * Models a folder-like container that holds an ordered list of ModuleMember entries, each with an
 * id and a type. setConfiguration reads the entries from "ModuleMember" elements, and
 * getConfiguration writes each one back as a child element. Sub-modules are stored only as member
 * entries. The tree-walking methods (isDescendant, isValidParent, visibility filtering,
 * getDeepModuleMembers, getChildrenCount, getAllChildren) resolve each member id to its Module
 * through SiteManagment.getInstance().getModuleFromId and recurse. Visibility filtering asks a
 * UserContext or UserSecurity about each member id and can cache the answers in a map the caller
 * supplies.
 */
package zalmerio.eye;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class Module extends ModuleMember {

	private static final long serialVersionUID = -9177313908030650548L;

	public static final String MODULE_TAG = "Module";

    public static final String OWNER_ATT = "owner";

    public static final String MODULE_TYPE = "Module";

    //IDs and names for specific modules
    public static final String ROOT_MODULE_ID = "rootModule";
    public static final String ROOT_MONITORS_MODULE_ID = "monitorsModule";
    public static final String ROOT_MONITORS_MODULE_NAME = "Monitored Logs";
    public static final String ROOT_REPORTS_MODULE_ID = "reportsModule";
    public static final String ROOT_REPORTS_MODULE_NAME = "Report Logs";
    public static final String ROOT_COLLECTIONS_MODULE_ID = "collectionsModule";
    public static final String ROOT_COLLECTIONS_MODULE_NAME = "Collected Logs";
    public static final String ROOT_SYSLOGS_MODULE_ID = "syslogsModule";
    public static final String ROOT_SYSLOGS_MODULE_NAME = "Syslog Logs";
    public static final String ROOT_STORAGE_MODULE_ID = "rootModule_STORAGE";


    private String owner = "";

    /**
     * Raw list of ModuleMember. setMembers stores the given list without copying, and
     * getModuleMembers() returns this live list, so callers share it.
     */
    private List members = new ArrayList();

    public Module(){
        // The "Module" type is what the tree walkers check before looking a member up as a
        // sub-module.
        setType(MODULE_TYPE);

    }

    public boolean isChild(String id){
        for(int i = 0; i < members.size(); i ++){
            if(((ModuleMember)members.get(i)).getId().equals(id))
                return true;
        }
        return false;
    }

    public ModuleMember getChild(String id){
    	ModuleMember child = null;
        for(int i = 0; i < members.size(); i ++){
        	child = (ModuleMember)members.get(i);
            if(child.getId().equals(id))
                return child;
        }
        return null;
    }

    /**
     * Checks direct children first, then recurses into every member whose id resolves to a Module;
     * members whose lookup returns null are skipped.
     */
    public boolean isDescendant(String id) throws Exception{
        boolean isChild = isChild(id);
        if(isChild)
            return true;
        SiteManagment siteMgmt = SiteManagment.getInstance();
        Module mod = null;
        for(int i = 0; i < members.size(); i ++){
            String memberId = ((ModuleMember)members.get(i)).getId();
            mod = siteMgmt.getModuleFromId(memberId);
            if(mod != null && mod.isDescendant(id))
                return true;
        }

        return false;
    }

    public void setConfiguration(Element elem){
        super.setConfiguration(elem);

        if(id != null && id.equals(ROOT_MODULE_ID)){
            setName("Top Folder");
        }

        setOwner(elem.getAttribute(OWNER_ATT));

        //read members configuration
        ArrayList memList = new ArrayList();
        // DOM getElementsByTagName matches every descendant with this tag, not only direct
        // children, in document order.
        NodeList list = elem.getElementsByTagName("ModuleMember");
        ModuleMember memb = null;
        for(int i = 0; i < list.getLength(); i ++){
            memb = new ModuleMember();
            memb.setConfiguration((Element)list.item(i));
            memList.add(memb);
        }
        // Replaces the whole member list, dropping any members added earlier.
        setMembers(memList);
    }

    /**
     * The given obj may become a parent only if it is a Module that is not already a direct child
     * and every sub-module member also accepts it. The first refusal ends the scan. If a lookup
     * throws, the stack trace is printed and the result is true.
     */
    public boolean isValidParent(ModuleMember obj){
        if(obj == null || (! obj.getType().equalsIgnoreCase(Module.MODULE_TYPE)))
            return false;

        if(isChild(obj.getId()))
            return false;

        boolean valid = true;

        //check if all members that are module can take given parameter as a parent
        int number = members.size();
        ModuleMember member = null;
        try{
        	for(int i = 0; i < number; i ++){
        		member = (ModuleMember)members.get(i);
        		if(member != null && member.getType().equalsIgnoreCase(Module.MODULE_TYPE)){
        			Module m = SiteManagment.getInstance().getModuleFromId(member.getId());
        			if(m != null){
        				valid = m.isValidParent(obj);
        				if(!valid){
        					break;
        				}
        			}

        		}
        	}
        }catch(Exception e){
        	valid = true;
        	e.printStackTrace();
        }

        return valid;
    }

    public Element getConfiguration(Document doc){
        // Builds its own Module element instead of the superclass element, then adds the owner
        // attribute and one child for each non-null member.
        Element elem = doc.createElement(MODULE_TAG);
        updateBasicMemberConfiguration(doc, elem);
        elem.setAttribute(OWNER_ATT , getOwner());

        int number = members.size();
        ModuleMember member = null;
        for(int i = 0; i < number; i ++){
            member = (ModuleMember)members.get(i);
            if(member != null)
                elem.appendChild(member.getMemberConfiguration(doc));
        }

        return elem;
    }

    public String getOwner(){ return owner; }

    public List getModuleMembers(){ return members; }


    public List getModuleMembers(UserContext userContext){
        return getModuleMembers(userContext, null);
    }

    /**
     * Returns the list of members that are visible to a given userContext.
     */
    public List getModuleMembers(UserContext userContext, HashMap checkedMembers){
        return getModuleMembers(userContext,checkedMembers, null);

    }

    /**
     * With no context, or with a context that has no user and whose include sets are both empty,
     * the live unfiltered list is returned. Otherwise members are tested in order: those whose log
     * type is in ignoreTypes are dropped, a cached Boolean in checkedMembers overrides asking
     * userContext, and a hidden Module member is replaced by its own visible members, flattened in
     * place. The recursive call passes no ignoreTypes.
     */
    public List getModuleMembers(UserContext userContext, HashMap checkedMembers,
                                 Set ignoreTypes){
        if(userContext == null || (userContext.getUser() == null && userContext.isEmptyIncludeSet()
                                   && userContext.getIncludeMembersSet().isEmpty()))
            return getModuleMembers();


        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        Boolean isVisible = null;
        for(int i = 0; i < mem.size(); i ++){
            mmber = (ModuleMember)mem.get(i);

            if(ignoreTypes != null && mmber.getLogType() != null &&
               ignoreTypes.contains(mmber.getLogType())){
                continue;
            }

            // isVisible is reassigned only when a map is given; without one it stays null, so
            // every member is checked with userContext.
            if(checkedMembers != null)
                isVisible = (Boolean)checkedMembers.get(mmber.getId());

            if((isVisible != null && isVisible.booleanValue()) || (isVisible == null && userContext.isModuleMemberVisible(mmber.getId()))){
                filtered.add(mmber);
                // Caches only fresh positive answers; an answer already cached is left as is.
                if(isVisible == null && checkedMembers != null)
                    checkedMembers.put(mmber.getId(), new Boolean(true));
            }else{
                // Both hidden and cached-false members are recorded as false.
                if(checkedMembers != null)
                    checkedMembers.put(mmber.getId(), new Boolean(false));
                //If we were unable to see the module, but may able to see sub-modules
                if(mmber.getType().equals(MODULE_TYPE)){
                    // Exceptions are swallowed, including the NullPointerException raised when the
                    // lookup returns null, so that sub-module's members are simply left out.
                    try{
                        Module mod= SiteManagment.getInstance().getModuleFromId(mmber.getId());
                        filtered.addAll(mod.getModuleMembers(userContext, checkedMembers));
                    }catch(Exception e){}
                }
            }
        }

        return filtered;
    }


    /**
     * Flat filter over direct members only; unlike the UserContext variant, hidden sub-modules
     * contribute nothing.
     */
    public List getModuleMembers(UserSecurity user){

        if(user == null){
            return getModuleMembers();
        }

        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        for(int i = 0; i < mem.size(); i ++){
            mmber = (ModuleMember)mem.get(i);
            if(user.isModuleMemberVisible(mmber.getId()))
                filtered.add(mmber);
        }

        return filtered;
    }

    /**
     * Pre-order, depth-first walk. Each visible member is added, followed by all visible
     * descendants of a visible Module member. The contents of a hidden module are skipped
     * entirely, and lookup exceptions are swallowed. A null user shows everything.
     */
    public List getDeepModuleMembers(UserSecurity user){

        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        for(int i = 0; i < mem.size(); i ++){
            mmber = (ModuleMember)mem.get(i);
            if(user == null || user.isModuleMemberVisible(mmber.getId())){
                filtered.add(mmber);
                if(mmber.getType().equals(MODULE_TYPE)){
                    try{
                        Module m = SiteManagment.getInstance().getModuleFromId(mmber.getId());
                        List l = m.getDeepModuleMembers(user);
                        if(l != null)
                            filtered.addAll(l);
                    }catch(Exception e){}
                }
            }
        }

        return filtered;
    }


    public ModuleMember getMember(String id){
        for(int i = 0; i < members.size(); i ++){
             ModuleMember member = (ModuleMember)members.get(i);
             if(member.getId().equals(id))
                 return member;
        }
        return null;
    }

    public ModuleMember getMemberByName(String name){
        return getMemberByNameAndType(name, null);
    }

    /**
     * A null type matches any type. Names are compared case-sensitively, and the first match in
     * list order wins.
     */
    public ModuleMember getMemberByNameAndType(String name, String type){
        for(int i = 0; i < members.size(); i ++){
            ModuleMember member = (ModuleMember)members.get(i);
            if(member.getName().equals(name) && (type == null || member.getType().equals(type)))
                return member;
        }
        return null;
    }

    public void setOwner(String _owner){ owner = _owner; }

    public void setMembers(List _members){ members = _members; }

    public int indexOf(ModuleMember obj){ return members.indexOf(obj);}

    /**
     * A member that contains() reports as present is overwritten at its first position, so the
     * order is kept; otherwise the member is appended.
     */
    public void addMember(ModuleMember obj){
        if(isMember(obj)){
            int i = members.indexOf(obj);
            members.set(i, obj);
        }else{
            members.add(obj);
        }
    }

    /**
     * A negative index is ignored. An index at or past the end appends; for example, with size 3
     * and index 5 the member lands at position 3.
     */
    public void addMember(ModuleMember obj, int index){
        if(index >= 0){
            if(index >= members.size())
                members.add(obj);
            else
                members.add(index, obj);
        }
    }

    public void addMembers(Collection col, int index){
        if(index >= 0){
            if(index >= members.size())
                members.addAll(col);
            else
                members.addAll(index, col);
        }
    }


    public void removeAllMembers(){ members.clear(); }

    public void removeMember(ModuleMember obj){ members.remove(obj); }

    public boolean isMember(ModuleMember obj){ return members.contains(obj); }

    public String toString(){
        String sep = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(sep);
        buf.append(MODULE_TAG);
        buf.append(sep);
        buf.append("OWNER:");
        buf.append(getOwner());
        buf.append(sep);
        buf.append("MEMBERS LIST:");
        buf.append(sep);
        buf.append(members.toString());
        return buf.toString();
    }

    /**
     * The member list is copied shallowly, so adding to or removing from the clone's list leaves
     * this module unchanged, while the member objects themselves are shared.
     */
    public Object clone() throws CloneNotSupportedException{
         Module mod = (Module)super.clone();
         mod.members = new ArrayList(members);
         return mod;
     }


     /**
      * Counts the direct members of the module with the given id, then adds the recursive count
      * for each member id; ids that resolve to no Module add 0. For example, a module with 2
      * members, one of them a module holding 3 members, gives 2 without recursion and 5 with it.
      * Visibility is not applied.
      */
     public static int getChildrenCount(String id, boolean recurse) throws Exception{
         int result = 0;

         SiteManagment siteMgmt = SiteManagment.getInstance();
         Module mod = siteMgmt.getModuleFromId(id);
         if(mod == null)
             return result;
         result = mod.getModuleMembers().size();

         if(!recurse){
             return result;
         }

        for(int i = 0; i < mod.members.size(); i ++){
           String memberId = ((ModuleMember)mod.members.get(i)).getId();
           result += getChildrenCount(memberId, recurse);
        }
        return result;
     }

     /**
      * Returns a new unit bound to this module.
      */
     public zalmerio.eye.computation.ComputationUnit createComputationUnit(){
         zalmerio.eye.computation.impl.ModuleComputationUnit unit = new zalmerio.eye.computation.impl.ModuleComputationUnit();
         unit.setModule(this);
         return unit;
     }


     public HashSet getAllChildren(){
         return getAllChildren(null);
     }

     public HashSet getAllChildren(UserContext userContext){
         return getAllChildren(userContext,false);
     }

     public HashSet getAllChildren(UserContext userContext, boolean logsOnly){
         return getAllChildren(userContext, logsOnly, false);
     }

     public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType){
         return getAllChildren(userContext, logsOnly, addType, false);
     }

     /**
      * Walks the members visible to userContext, so the visible contents of hidden modules are
      * already flattened in. logsOnly keeps only "Log" members, addType turns a Log with id 7 into
      * "Log_7", and usedInDashboardOnly keeps only members flagged for dashboard use. Module
      * members are recursed into whether or not their own id was added. Only IOException is
      * caught; other exceptions propagate.
      */
     public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType, boolean usedInDashboardOnly){
         HashSet result = new HashSet();

         List members = getModuleMembers(userContext);
         for(int i = 0; i < members.size(); i ++){
             ModuleMember m = (ModuleMember)members.get(i);

             if(!logsOnly || m.getType().equals("Log")){
                 String id = null;
                 if(addType){
                     id = m.getType() + "_" + m.getId();
                 }else
                     id = m.getId();

                 if(!usedInDashboardOnly || m.isUseInDashboard())
                     result.add(id);
             }

             // Here the Module type is matched ignoring case, while logsOnly matches "Log"
             // exactly.
             if(m.getType().equalsIgnoreCase(Module.MODULE_TYPE)){
                 try{
                     Module mod = SiteManagment.getInstance().getModuleFromId(m.getId());
                     if(mod == null)
                         continue;
                     HashSet set = mod.getAllChildren(userContext, logsOnly, addType, usedInDashboardOnly);
                     if(set != null){
                         result.addAll(set);
                     }
                 }catch(IOException e){
                     continue;
                 }
             }
         }
         return result;
     }

     /**
      * Same filters as getAllChildren, but direct members appear in list order. Each sub-module's
      * ids come from the HashSet returned by getAllChildren, so their order within that block
      * follows the set's iteration order.
      */
     public List getAllChildrenList(UserContext userContext, boolean logsOnly, boolean addType, boolean usedInDashboardOnly){
         List result = new ArrayList();

         List members = getModuleMembers(userContext);
         for(int i = 0; i < members.size(); i ++){
             ModuleMember m = (ModuleMember)members.get(i);

             if(!logsOnly || m.getType().equals("Log")){
                 String id = null;
                 if(addType){
                     id = m.getType() + "_" + m.getId();
                 }else
                     id = m.getId();

                 if(!usedInDashboardOnly || m.isUseInDashboard())
                     result.add(id);
             }

             if(m.getType().equalsIgnoreCase(Module.MODULE_TYPE)){
                 try{
                     Module mod = SiteManagment.getInstance().getModuleFromId(m.getId());
                     if(mod == null)
                         continue;
                     HashSet set = mod.getAllChildren(userContext, logsOnly, addType, usedInDashboardOnly);
                     if(set != null){
                         result.addAll(set);
                     }
                 }catch(IOException e){
                     continue;
                 }
             }
         }
         return result;
     }

     /**
      * Clears the list in place, which also empties any list that was handed to setMembers.
      */
     public void clearMembers(){
         members.clear();
     }


}
