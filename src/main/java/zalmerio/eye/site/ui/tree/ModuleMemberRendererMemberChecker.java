package zalmerio.eye.site.ui.tree;

import zalmerio.eye.ModuleMember;

/**
 * Decides which module members the ModuleMemberRenderer shows in its tree (for example only the
 * members of the selected host)
 */
public interface ModuleMemberRendererMemberChecker {

	/**
	 * Returns if the member is shown
	 * 
	 * @param member	the module member
	 * @param mdId		the id of the meta data the tree is rendered for, null for none
	 * @return
	 */
	public boolean checkModuleMember(ModuleMember member, String mdId);
}
