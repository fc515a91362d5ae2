/*
 * Static helpers that let the web layer add, replace and delete syslog rules, and find syslog data
 * for collection units. Each request handler first resolves the Syslog through
 * getSyslogFromRequest, using the optional "suffix" parameter to choose which set of form fields
 * to read. It then branches on the syslog type: "windowsSyslog" is handled by KiwiHelper or
 * KiwiConfiguration, and any other type edits the SyslogConfiguration entry list, saves it and
 * restarts the daemon through SyslogdHelper. The extKey checks recognise the three-part keys built
 * by SyslogsManager.createRuleKey.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ServiceAdapter;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdRule;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;

public class SyslogHelper {
	
	/**
	 * Added as its own entry just before each new syslogd rule. Deletion relies on this pairing
	 * and also drops this entry when it stands in front of a removed rule.
	 */
	public final static String ZALMERIO_COMMENT = "# Rule created by ZalmeRio";
	
	/**
	 * Returns null unless the unit's first adapter is a ServiceAdapter whose configuration is a
	 * SyslogConfiguration; adapters after index 0 are never examined.
	 */
	public static SyslogConfData getSyslogConfData(CollectionUnit cu) {
		SyslogConfData confData = null;
		if (cu != null) {
			CollectionHandler colHandler = cu.getCollectionHandler();
			CollectionAdapter[] adapters = colHandler.getAdapters();
			if (adapters != null && adapters.length >0) {
				CollectionAdapter mainAdapter = adapters[0];
				if (mainAdapter instanceof ServiceAdapter) {
					ServiceAdapter service = (ServiceAdapter) mainAdapter;
					ServiceConfiguration conf = service.getServiceConfiguration();
					if (conf instanceof SyslogConfiguration) {
						SyslogConfiguration syslogConf = (SyslogConfiguration) conf;
						confData = (SyslogConfData) syslogConf.getConfData();
					}
				}
			}
			
			
		}
		return confData;
	}
	
	/**
	 * The suffix lets one form carry several syslogs: with suffix "2" the id is read from
	 * "syslogId2", and without it from "syslogId". An unknown id yields null unless it equals
	 * DEFAULT_SYSLOG_ID, in which case a new default Syslog is built, which is still null when no
	 * daemon is installed.
	 */
	public static Syslog getSyslogFromRequest(HttpServletRequest request, ErrorModel errModel) {
		String suffix = request.getParameter("suffix");
		if (suffix == null) {
			suffix = "";
		}
		String syslogId = request.getParameter("syslogId"+ suffix);
		if (syslogId == null) {
			return null;
		}
		SyslogsManager syslogsMgr = SyslogsManager.getInstance();
		Syslog syslog = syslogsMgr.getSyslog(syslogId);
		if (syslog != null) {
			return syslog;
		} else if (syslogId.equals(SyslogsManager.DEFAULT_SYSLOG_ID)){
			syslog = syslogsMgr.createDefaultSyslog();
		}
		return syslog;
	}
	
	public static SyslogConfEntry createSyslogConfEntry(HttpServletRequest request, ErrorModel errModel) {
		Syslog syslog = SyslogHelper.getSyslogFromRequest(request, errModel);
		if (syslog == null) {
			return null;
		}
		// The rule is saved only when it was built and errModel holds no errors, but it is
		// returned in every case.
		if (syslog.getType().equals("windowsSyslog")) {
			KiwiRule rule = KiwiHelper.createRule(syslog, request, errModel);
			if (rule!= null && errModel.getErrorCount() == 0) {
				KiwiHelper.saveRule(rule, request, errModel);
			}
			return rule;
		} else {
			// When the Syslog has no attached configuration, only the default id resolves one; for
			// any other id syslogConf stays null, nothing is written, and the built rule is still
			// returned.
			SyslogConfiguration syslogConf = syslog.getConf();
			if (syslogConf == null) {
				syslogConf = SyslogsManager.getInstance().getSyslogConfiguration(syslog.getId());
			}
			SyslogdRule rule = SyslogdHelper.createRule(syslog, request, errModel);
			String suffix = request.getParameter("suffix");
			if (suffix == null) {
				suffix = "";
			}
			String previousKey = request.getParameter("confEntryKey"+ suffix);
			if (rule != null && syslogConf != null) {
				// A confEntryKey parameter marks an edit: a rule whose key differs from it
				// replaces the entry stored under the old key, while an unchanged or null rule key
				// goes to addSyslogConfEntry with true.
				if (previousKey != null) {
					if (rule.getKey() != null && !rule.getKey().equals(previousKey)) {
						syslogConf.replaceSyslogConfEntry(rule, previousKey);
					} else {
						syslogConf.addSyslogConfEntry(rule, true);
					}
				
				}
				else {
					// new rule: preceded by a comment line marking it as created by ZalmeRio
					SyslogConfEntry comment = new SyslogConfEntry(2);
					comment.setComment(ZALMERIO_COMMENT);
					syslogConf.addSyslogConfEntry(comment);
					syslogConf.addSyslogConfEntry(rule);
				}
				// Saving comes before the restart so the restarted daemon reads the updated file.
				syslogConf.save();
				SyslogdHelper.restartSyslogd(syslogConf);
			}
			return rule;
		}
	}
	
	/**
	 * Reads the same suffix-qualified confEntryKey that createSyslogConfEntry uses; for the
	 * syslogd branch a missing key leaves the configuration untouched.
	 */
	public static void deleteSyslogConfEntry(HttpServletRequest request, ErrorModel errModel) {
		Syslog syslog = SyslogHelper.getSyslogFromRequest(request, errModel);
		if (syslog == null) {
			return;
		}
		SyslogConfiguration syslogConf = syslog.getConf();
		if (syslogConf == null) {
			syslogConf = SyslogsManager.getInstance().getSyslogConfiguration(syslog.getId());
		}
		if (syslogConf == null) {
			return;
		}
		String suffix = request.getParameter("suffix");
		if (suffix == null) {
			suffix = "";
		}
		String key = request.getParameter("confEntryKey"+ suffix);
		if (syslog.getType().equals("windowsSyslog")) {
			KiwiConfiguration kiwiConf = (KiwiConfiguration) syslogConf;
			kiwiConf.removeRule(key);
		} else {
			if (key != null) {
				int index = syslogConf.removeSyslogConfEntry(key);
				// The returned index is treated as the removed rule's position, so index - 1 now
				// holds the entry that stood just before it. For example, with the marker comment
				// at 4 and the rule at 5, removing the rule gives 5 and the comment at 4 is
				// removed too; the index > 0 guard avoids looking before the first entry.
				SyslogConfEntry previous = index > 0 ? syslogConf.getSyslogConfData().getEntryAt(index -1) : null;
				if (previous != null && ZALMERIO_COMMENT.equals(previous.getComment())) {
					// also remove the entry preceding the rule (its comment line)
					syslogConf.removeSyslogConfEntry(index -1);
				}
				syslogConf.save();
				SyslogdHelper.restartSyslogd(syslogConf);
			}
		}
		
	}
	
	public void saveRule(SyslogRule rule, HttpServletRequest request, ErrorModel errModel) {
		
	}
	
	/**
	 * True only when extKey splits on "@" into exactly three parts whose first is
	 * SYSLOG_TYPE_EXT_KEY, as in "Syslog@defaultSyslogDaemon@r1"; since split drops trailing empty
	 * strings, "Syslog@id@" gives two parts and returns false.
	 */
	public static boolean isSyslogCollectionUnit(CollectionUnit cu) {
		String extKey = cu.getExtKey();
		if (extKey != null) {
			String[] keys = extKey.split("@");
			if (keys != null && keys.length == 3) {
				String prefix = keys[0];
				if (prefix.equals(SyslogsManager.SYSLOG_TYPE_EXT_KEY)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same test as isSyslogCollectionUnit but returns the parts {prefix, syslog id, rule
	 * key}, or null.
	 */
	public static String[] getSyslogKeysFromCollectionUnit(CollectionUnit cu) {
		String extKey = cu.getExtKey();
		if (extKey != null) {
			String[] keys = extKey.split("@");
			if (keys != null && keys.length == 3) {
				String prefix = keys[0];
				if (prefix.equals(SyslogsManager.SYSLOG_TYPE_EXT_KEY)) {
					return keys;
				}
			}
		}
		return null;
	}
	
}
