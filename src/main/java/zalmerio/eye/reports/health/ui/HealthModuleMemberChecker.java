/*
 * Decides whether a tree member is shown on the dashboard. A member of type "Module" counts if it
 * is flagged itself or if any member inside it counts, checked recursively. Module answers are
 * cached by id in checkedModules for the lifetime of the instance.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.tree.ModuleMemberRendererMemberChecker;

public class HealthModuleMemberChecker implements ModuleMemberRendererMemberChecker {
	
	protected HashMap checkedModules = new HashMap(); 
	
	public HealthModuleMemberChecker() {
	}
	
	public boolean checkModuleMember(ModuleMember member, String mdId) {
		if (member == null) return false;
		Boolean useInDashboard;
		Module mod;
		ModuleMember child;
		boolean result;
		
		if (member.getType().equals("Module")) {
			useInDashboard = (Boolean)checkedModules.get(member.getId());
			
			if (useInDashboard != null) {
				return useInDashboard.booleanValue();
			}
			
			result = member.isUseInDashboard();
			
			if (!result) {
				// look at inside results
				
				mod = null;
				
				// If the module lookup fails, the module is cached as not shown.
				try {
					mod = SiteManagment.getInstance().getModuleFromId(member.getId());
				} catch (Exception e) {
					// the module does not exist
					checkedModules.put(member.getId(), new Boolean(false));
					return false;
				}
				
				if (mod != null) {
					List list = mod.getModuleMembers();
					
					for (int i=0;i<list.size();i++) {
						child = (ModuleMember)list.get(i);
						
						// Stops at the first child that counts. mdId is passed down unchanged.
						if (checkModuleMember(child, mdId)) {
							checkedModules.put(member.getId(), new Boolean(true));
							return true;
						}
					}
				}
			} 
			
			checkedModules.put(member.getId(), new Boolean(result));
			return result;			
		} else {
			// Members other than modules are not cached.
			return member.isUseInDashboard();
		}
	}
}
