package zalmerio.eye.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.site.UserContext;

/**
 * Utility class for filtering and compacting sequences of mixed module and log
 * ids.
 * 
 * 
 */
public class ModuleMembersUtil {

	protected static Logger log = Logger.getLogger(ModuleMembersUtil.class);

	/**
	 * Updates array of modules and logs in format (Module-moduleId1,
	 * Log-logId2, ...). It removes modules from array which have they parent
	 * already in array. It also removes logs which parent is already in array.
	 * 
	 * @param members
	 *            Array of members in format (Module-moduleId1, Log-logId2, ...)
	 * @return Array with redundant modules/logs filtered out
	 */
	public static String[] updateModuleMembers(String[] members) {
		return updateModuleMembers(members, false);
	}

	/**
	 * Updates array of modules and logs in format (Module-moduleId1,
	 * Log-logId2, ...). It removes modules from array which have they parent
	 * already in array. It also removes logs which parent is already in array.
	 * 
	 * @param members
	 *          Array of mixed members in format (Module-moduleId1,
	 *          Log-logId2, ...)
	 * @param onlyIds
	 *          if true then only ids of filtered members are returned, otherwise
	 *          array with join of type id parts is returned
	 * @return Array with redundant modules/logs filtered out
	 */
	public static String[] updateModuleMembers(String[] members, boolean onlyIds) {
		// A null array gives null; a null element throws.
		if (members == null) {
			return null;
		}

		List modsList = new LinkedList();
		List logsList = new LinkedList();
		for (int i = 0; i < members.length; i++) {
			String s = members[i];
			// Splits at the first '-', so ids may contain further dashes. Entries with no dash,
			// ending in a dash, or of a type other than Module or Log are dropped.
			int ind = s.indexOf("-");
			if (ind == -1 || ind == (s.length() - 1)) {
				continue;
			}
			String type = s.substring(0, ind);
			String id = s.substring(ind + 1);
			if (id == null || type == null) {
				continue;
			}
			if (type.equals("Module")) {
				modsList.add(id);
			} else if (type.equals("Log")) {
				logsList.add(id);
			}
		}
		String[] mods = (String[]) modsList.toArray(new String[modsList.size()]);
		String[] logs = (String[]) logsList.toArray(new String[logsList.size()]);

		// Modules are reduced first and passed on to updateLogs; with onlyIds false they carry the
		// "Module-" prefix, which updateLogs strips again.
		mods = updateModules(mods, onlyIds);
		logs = updateLogs(mods, logs, onlyIds);

		// Modules come before logs; within each group the order comes from a HashSet, so input
		// order is lost and duplicates collapse.
		String[] result = new String[mods.length + logs.length];
		System.arraycopy(mods, 0, result, 0, mods.length);
		System.arraycopy(logs, 0, result, mods.length, logs.length);

		return result;
	}

	/**
	 * Removes redundant modules from array. it removes modules from array which
	 * have they parent already in array.
	 * 
	 * @param mods
	 *            Array of modules.
	 * @return Array without redundant modules. Redundant module must have parent
	 *         in array.
	 */
	public static String[] updateModules(String[] mods) {
		return updateModules(mods, false);
	}

	/**
	 * Drops ids that no longer resolve to a module, and every module with any ancestor also in the
	 * array. Example: A holds B, B holds C; input {A, C} returns {A}, since the walk from C passes
	 * B and reaches A.
	 */
	public static String[] updateModules(String[] mods, boolean onlyIds) {
		if (mods == null) {
			return null;
		}
		HashMap map = new HashMap();
		for (int i = 0; i < mods.length; i++) {
			try {
				Module mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
				if (mod != null) {
					map.put(mod.getId(), mod);
				}
			} catch (Exception e) { // do nothing - some modules could be deleted
									// in while
			}
		}

		HashSet modsToKeep = new HashSet();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Module temp = null;
			String modid = (String) it.next();

			boolean keepModule = true;
			// Walks up one parent per pass until none is left; continue moves on because temp now
			// holds the parent.
			while (true) {
				String id = (temp == null) ? modid : temp.getId();
				temp = getParentModule(id);
				if (temp == null) {
					break;
				} else if (!map.containsKey(temp.getId())) {
					continue;
				} else {
					keepModule = false;
					break;
				}
			}
			if (keepModule) {
				modsToKeep.add(modid);
			}
		}
		String[] result = (String[]) modsToKeep.toArray(new String[modsToKeep
				.size()]);
		if (!onlyIds) {
			for (int i = 0; i < result.length; i++) {
				result[i] = "Module" + "-" + result[i];
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Removes redundant logs from array. Log is redundant if any of his ancestors
	 * is in modules array. It means that log will be removed if coresponding
	 * module will also exists.
	 * 
	 * @param mods
	 *            Array of modules ids.
	 * @param logs
	 *            Array of log ids.
	 * @return Array without redundant logs. Redundant logs are logs which any
	 *         ancestors id exists in mods array
	 */
	public static String[] updateLogs(String[] mods, String[] logs) {
		return updateLogs(mods, logs, false);
	}

	/**
	 * Removes redundant logs from array. Log is redundant if any of his ancestors
	 * is in modules array. It means that log will be removed if coresponding
	 * module will also exists.
	 * 
	 * @param mods
	 *            Array of modules ids.
	 * @param logs
	 *            Array of log ids.
	 * @param onlyIds
	 *          if true then only ids of filtered members are returned, otherwise
	 *          array with join of type id parts is returned
	 * @return Array without redundant logs. Redundant logs are logs which any
	 *         ancestors id exists in mods array
	 */
	public static String[] updateLogs(String[] mods, String[] logs,
			boolean onlyIds) {
		// If either array is null, logs is returned as it is, without prefixes even when onlyIds
		// is false.
		if (mods == null || logs == null) {
			return logs;
		}
		HashMap map = new HashMap();
		for (int i = 0; i < mods.length; i++) {
			try {
				// Accepts both prefixed and bare module ids.
				String id = mods[i].startsWith("Module-") ? mods[i].substring((
						"Module").length() + 1) : mods[i];

				Module mod = SiteManagment.getInstance().getModuleFromId(id);
				if (mod != null) {
					map.put(mod.getId(), mod);
				}
			} catch (Exception e) { // do nothing - some modules could be deleted
									// in while
			}
		}

		HashSet logsToKeep = new HashSet();
		// Log ids are never resolved themselves; a log is kept unless the parent walk meets a
		// module from mods. Duplicate log ids collapse.
		for (int i = 0; i < logs.length;) {
			Module temp = null;
			String logid = logs[i];
			boolean keepLog = true;
			while (true) {
				String id = (temp == null) ? logid : temp.getId();
				temp = getParentModule(id);
				if (temp == null) {
					break;
				} else if (!map.containsKey(temp.getId())) {
					continue;
				} else {
					keepLog = false;
					break;
				}
			}

			if (keepLog) {
				logsToKeep.add(logid);
			}
			i++;
		}
		String[] result = (String[]) logsToKeep.toArray(new String[logsToKeep
				.size()]);
		if (!onlyIds) {
			for (int i = 0; i < result.length; i++) {
				result[i] = "Log" + "-" + result[i];
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Any lookup failure counts as having no parent, which ends the ancestor walk and keeps the
	 * member.
	 */
	private static Module getParentModule(String id) {
		try {
			return SiteManagment.getInstance().getParentModule(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get member name on the way to root
	 * 
	 * @param id
	 *            MembeR id
	 * @return Names from the topmost module down to the member, separated by " > "
	 */
	public static String getPathToRoot(String id) {
		SiteManagment mgmt = SiteManagment.getInstance();
		try {
			ModuleMember mm = mgmt.getModuleMember(id);
			if (mm == null) {
				return null;
			}
			Module parent = mgmt.getParentModule(id);
			String parentPath = (parent != null && !parent.getId().equals(
					"rootModule")) ? getPathToRoot(parent.getId()) : null;

			String path = ((parentPath != null) ? (parentPath + " > ") : "")
					+ mm.getName();

			return path;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Returns list of columns, shown by all logs against whick user can run
	 * queries
	 * 
	 * @param userContext
	 *            Current user context
	 * 
	 * @param filterMembers
	 *            Members ids to filter
	 * @param useIndexingOnly
	 *            <B>true</B> - return columns for indexed log only, <B>false</B> -
	 *            return columns for all logs
	 * @return Set of columns available for the moment for any log
	 */
	public static Set getSourcesColumns(UserContext userContext,
			Set filterMembers, boolean useIndexingOnly) {
		// Column names are lowercased, so the result is a case-insensitive union over all readable
		// logs.
		HashSet columnsSet = new HashSet();
		SiteManagment mgt = SiteManagment.getInstance();

		ModuleMember[] members = null;
		try {
			// With a non-empty filter only its ids that resolve are used; otherwise every log
			// browser for the user.
			if( filterMembers != null && !filterMembers.isEmpty() ) {
				ArrayList list = new ArrayList();
				for (Iterator iterator = filterMembers.iterator(); iterator.hasNext();) {
					String memberId = (String) iterator.next();
					ModuleMember member = mgt.getModuleMember(memberId);
					if( member != null ) {
						list.add(member);
					}
				}
				members = (ModuleMember[]) list.toArray(new ModuleMember[list.size()]);
			} else {
				members = mgt.getAllLogBrowsersIds(userContext, false);
			}
		} catch (Exception e) {
			// On failure members stays null and an empty set is returned.
			log.error("Failed to get all log ids", e);
		}

		if (members != null) {
			for (int i = 0; i < members.length; i++) {
				// Non-indexed logs are skipped when useIndexingOnly is set, and "MergeLog" members
				// always.
				if( useIndexingOnly && !members[i].isUseIndexing() )
					continue;
				
				if( members[i].getLogType() != null && members[i].getLogType().equals("MergeLog"))	
					continue;
				
				ModuleMember member = members[i];
				String id = member.getId();
				
				if( filterMembers != null && filterMembers.size() > 0 && !filterMembers.contains(id) )
					continue;
				
				LogBrowsingManager lbm = null;
				RecordMask mask = null;
				try {	
					lbm = mgt.getLogBrowserManager(id, false, true, true);
					
					if( lbm != null ) {
						mask = lbm.getRecordMask();
					}
				} catch (Exception e) {
					// can't access this log.
				} finally {
					// The manager is disposed on every path; logs that cannot be opened or have no
					// mask are skipped.
					if( lbm != null )
						lbm.dispose();
				}

			
				if( lbm == null || mask == null ) 
					continue;
					

				MaskColumn[] columns = mask.getMaskColumns();
				for (int j = 0; j < columns.length; j++) {
					String colName = columns[j].getName().toLowerCase();
					columnsSet.add(colName);
				}
			} // for each used ids
		}

		return columnsSet;
	}
}
