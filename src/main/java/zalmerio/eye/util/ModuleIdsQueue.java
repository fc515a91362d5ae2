package zalmerio.eye.util;

import java.util.Collections;
import java.util.List;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.NodeIdsQueue;

/**
 * This queue doesn't allow to insert duplicated elements.
 * Max members limit is applied also for the whole groups of modules. If inserting group of modules size
 * exceeds max members, elements from queue are removed until its size equal max members.
 * If adding member is log or module with subtree which size is greater then max members, then it is correctly added to the queue:
 * - modules which aren't ancestor of adding element are removed from queue
 * - log are placed in queue 
 *
 */
public class ModuleIdsQueue extends NodeIdsQueue {

	/**
	 * Creates a queue with the limit chosen by the superclass.
	 */
	public ModuleIdsQueue() {
		super();
	}

	/**
	 * maxMembers caps the summed child counts of the queued modules, not the number of ids.
	 */
	public ModuleIdsQueue(int maxMembers) {
		super(maxMembers);
	}

	/**
	 * Inserts group of modules with its subtrees
	 */
	public void push(String id) {
		if (id == null || id.length() == 0) {
			return;
		}
		if (contains(id)) {
			return;
		}
		try {
			// The same child count is subtracted again in removeNodeId, so both calls must pass
			// the same flag or the running total drifts.
			int childrenCount = Module.getChildrenCount(id, false);
			
			// if size limit is reached then remove elements untill fits
			int len = this.list.size() - 1;
			while (this.totalNumberOfMembers + childrenCount > this.maxMembers) {
				boolean removed = false;
				// iterate from end of queue and look for module outside current node subtree
				for (int i = len; i >= 0; i--) {
					String modId = (String) this.list.get(i);
					Module mod = SiteManagment.getInstance().getModuleFromId(modId);
					if (mod != null && !mod.isDescendant(id)) {
						this.removeNodeId(modId);
						len = Math.min(i - 1, this.list.size() - 1);
						removed = true;
						break;
					}
				}
				// nothing more can be removed, add the element anyway
				if (!removed) {
					break;
				}
			}
			// New ids go to the front, so the tail holds the first candidates for removal.
			this.list.addFirst(id);
			this.totalNumberOfMembers += childrenCount;
		} catch (Exception e) {
		}
	}

	public void removeNodeId(String id) {
		try {
			Module mod = SiteManagment.getInstance().getModuleFromId(id);
			List members = mod != null ? mod.getModuleMembers() : Collections.EMPTY_LIST;
			for (int i = 0; i < members.size(); i++) {
				ModuleMember member = (ModuleMember) members.get(i);
				this.removeNodeId(member.getId());
			}
			// Member ids are removed first, recursively; the count is subtracted only when id was
			// actually queued.
			if (this.list.remove(id)) {
				this.totalNumberOfMembers -= Module.getChildrenCount(id, false);
			}
		} catch (Exception e) {
		}
	}

	public static void main(String[] args) {
		ModuleIdsQueue q = new ModuleIdsQueue(5);
		q.push("1046194314357");

		q.push("1143625703859");
		q.push("1143623809265");
		q.push("1143623809421");
		q.push("1143623811250");

	}

}
