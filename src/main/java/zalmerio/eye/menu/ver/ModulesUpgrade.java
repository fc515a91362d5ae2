/*
 * Walks a module tree depth first and stamps each module and member with
 * ModuleMember.MENU_VERSION; only the objects change, nothing is written here.
 */
package zalmerio.eye.menu.ver;

import java.util.List;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;

/**
 * Brings a module tree read in an older menu version to the current one (ModuleMember.MENU_VERSION):
 * every member of the tree is marked with the current version, which is what they are written with
 * on their next save.
 */
public class ModulesUpgrade {

	/**
	 * Upgrades the given module and all its members, recursively
	 * 
	 * @param mod
	 */
	public void updateAll(Module mod) {
		if (mod == null) {
			return;
		}
		mod.version = ModuleMember.MENU_VERSION;
		List members = mod.getModuleMembers();
		if (members == null) {
			return;
		}
		for (int i = 0; i < members.size(); i++) {
			Object member = members.get(i);
			// Modules are tested first so a nested module has its own members walked, not just its
			// version set.
			if (member instanceof Module) {
				updateAll((Module)member);
			} else if (member instanceof ModuleMember) {
				((ModuleMember)member).version = ModuleMember.MENU_VERSION;
			}
		}
	}
}
