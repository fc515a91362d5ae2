/*
 * Decides which logs the search engine covers and which logs and modules appear in its tree,
 * combining the user's visibility test with a per-log indexing flag. isLogIndexed reads a log's
 * saved configuration element through LogAdminHelper and checks its indexing attribute.
 * getAllIndexedLogBrowsingManagers and checkLogIndex build on it. checkModuleIndex walks the
 * module tree recursively, going into members typed "Module" and testing the rest as logs, and
 * stops at the first log it would show. No state is kept between calls, so every check reads the
 * configuration again.
 */
package zalmerio.eye.admin.helpers;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

/**
 * Which logs the search engine covers: the logs whose configuration has indexing turned on
 * ("useIndexing"), as far as the user may see them.
 */
public class SearchEngineAdminHelper {

	private static Logger log = Logger.getLogger(SearchEngineAdminHelper.class);

	/**
	 * Whether the log's saved configuration turns indexing on.
	 */
	public static boolean isLogIndexed(String lbmId) {
		Element elem = LogAdminHelper.getBrowserElem(lbmId);
		if (elem == null) {
			return false;
		}
		// Only the exact lowercase "true" counts; a missing attribute or any other value, such as
		// "TRUE", gives false.
		return "true".equals(elem.getAttribute(LinearBrowsingManager.USE_INDEXING_ATT));
	}

	/**
	 * The ids of the indexed logs the user may see (all of them without a user).
	 */
	public static String[] getAllIndexedLogBrowsingManagers(UserContext userContext) {
		ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
		List result = new LinkedList();
		// A null array from the site manager gives an empty result instead of an exception.
		for (int i = 0; logs != null && i < logs.length; i++) {
			String id = logs[i].getId();
			// Visibility is tested first, so a hidden log never costs a configuration read; a null
			// context skips the test and every log is considered.
			if (userContext != null && !userContext.isModuleMemberVisible(id)) {
				continue;
			}
			if (isLogIndexed(id)) {
				result.add(id);
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Whether a log is shown in the search engine's tree: it must be visible to the user and,
	 * when only indexed logs (or text-indexed logs) are wanted, indexed.
	 */
	public static boolean checkLogIndex(ModuleMember member, UserContext userContext, boolean usingIndex, boolean textIndexed) {
		if (member == null) {
			return false;
		}
		if (userContext != null && !userContext.isModuleMemberVisible(member.getId())) {
			return false;
		}
		// Either flag alone requires indexing; with both false every visible log is shown, for
		// example (false, false) on a visible unindexed log returns true.
		if (usingIndex || textIndexed) {
			return isLogIndexed(member.getId());
		}
		return true;
	}

	/**
	 * Whether a module is shown: it must hold, at any depth, a log that is shown.
	 */
	public static boolean checkModuleIndex(Module mod, UserContext userContext, boolean usingIndex, boolean textIndexed) {
		if (mod == null) {
			return false;
		}
		List members = mod.getModuleMembers();
		for (int i = 0; members != null && i < members.size(); i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			// A member typed "Module" is resolved by id and checked recursively; if loading it
			// fails, the error is logged and the loop moves to the next member, so one broken
			// sub-module does not hide its parent.
			if ("Module".equals(member.getType())) {
				try {
					if (checkModuleIndex(SiteManagment.getInstance().getModuleFromId(member.getId()), userContext, usingIndex, textIndexed)) {
						return true;
					}
				} catch (Exception e) {
					log.error("Failed to get module " + member.getId(), e);
				}
			} else if (checkLogIndex(member, userContext, usingIndex, textIndexed)) {
				return true;
			}
		}
		return false;
	}
}
