/*
 * Works out which of a multi-verifier's internal verifiers apply to each log in a scope, then
 * groups logs that share the same set of verifiers. A module, metadata tag or host is resolved to
 * root modules, and the module tree below is walked recursively. Internal verifier ids set on a
 * nested module are inherited by every log beneath it and combined with ids set on the log itself.
 * Both are restricted to the requested ids. The per-log sorted lists are then turned into a map
 * from comma-joined log ids to separator-joined verifier ids, with requested ids that no log uses
 * stored under a caller-supplied key.
 */
package zalmerio.eye.site.statistics.computation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ComputationExecutionTaskHelper {

  protected static final Logger log = Logger.getLogger(ComputationExecutionTaskHelper.class);

  static Class helperClass;
  
  /**
   * Returns null when ver has no internal verifiers. Otherwise it delegates with the ids of its
   * enabled or external internal verifiers as the requested set.
   */
  public static HashMap updateLogsToInternalVerifiers(MultiComputationVerifier ver, String type, String id, HashMap logsToInternalVerifiers, String separator, String none) {
    
    if (!ver.hasInternalVerifiers()) {
      return null;
    }
    HashSet internalVerifierIdssSet = getInternalVerifierIdsSet(ver);
    return updateLogsToIgnore(type, id, internalVerifierIdssSet, separator, none);
  }

  
  /**
   * Only the exact strings "Module", "MetaData" and "Host" select a walk. Any other type, or a
   * scope in which no log received a verifier, returns null rather than an empty map.
   */
  public static HashMap updateLogsToIgnore(String type, String id, HashSet internalVerifierIdssSet, String separator, String none) {
    HashMap logsKeyToVerifiers = new HashMap();
    HashMap logIdToVerifiers = new HashMap();
    HashSet piggyBackInternalVerifiers = new HashSet();
    if (type.equals("Module")) {
      updateModuleLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers, false, null, null);
    } else if (type.equals("MetaData")) {
      updateMetaDataLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers);
    } else if (type.equals("Host")) {
      updateHostLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers);
    }
    
    if (logIdToVerifiers.size() > 0) {
      return handleLogIdToVerifiers(internalVerifierIdssSet, logIdToVerifiers, separator, none);
    }
    
    return null;
  }

  // Walks the module tree; verifiers of a sub-module are inherited by all logs below it.
  private static void updateModuleLogsToIgnore(String moduleId, HashSet internalVerifierIdssSet, HashMap logsKeyToVerifiers, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers, boolean checkSelf, HashSet modulesToInclude, HashSet logsToInclude) {
    try {
      ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
      MultiComputationVerifier ver = null;
      Module module = SiteManagment.getInstance().getModuleFromId(moduleId);
      // The root of a walk is called with checkSelf false, so the starting module's own verifier
      // adds nothing. Only nested modules contribute inherited ids, and only after their ids are
      // intersected with the requested set.
      if (checkSelf) {
        ver = computationConfiguration.getVerifierByKey("Module-" + moduleId, false);
        if (ver != null && ver.hasInternalVerifiers()) {
          HashSet selfInternalVerifiersSet = getInternalVerifierIdsSet(ver);
          selfInternalVerifiersSet.retainAll(internalVerifierIdssSet);
          if (selfInternalVerifiersSet.size() > 0) {
            piggyBackInternalVerifiers.addAll(selfInternalVerifiersSet);
          }
        }
      }
      // The snapshot is taken before the loop, and each child gets a fresh copy of it. Ids added
      // by one sub-module therefore never reach its siblings or the later logs of this module.
      HashSet piggyBackInternalVerifiersCopy = new HashSet();
      piggyBackInternalVerifiersCopy.addAll(piggyBackInternalVerifiers);
      List moduleMembers = module.getModuleMembers();
      for (int i = 0; i < moduleMembers.size(); ++i) {
        ModuleMember moduleMember = (ModuleMember)moduleMembers.get(i);
        if (moduleMember.getType().equals("Module")) {
          // A null filter includes every member, while an empty non-null set includes none.
          if (modulesToInclude == null || modulesToInclude.contains(moduleMember.getId())) {
            updateModuleLogsToIgnore(moduleMember.getId(), internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, new HashSet(piggyBackInternalVerifiersCopy), true, modulesToInclude, logsToInclude);
          }
        } else if (moduleMember.getType().equals("Log")) {
          if (logsToInclude == null || logsToInclude.contains(moduleMember.getId())) {
            ver = computationConfiguration.getVerifierByKey("Log-" + moduleMember.getId(), false);
            if ((ver != null && ver.hasInternalVerifiers()) || piggyBackInternalVerifiersCopy.size() > 0) {
              // The log's own ids are intersected with the requested set before inherited ids are
              // added, since inherited ids were already intersected at module level. Example:
              // requested {a,b}, log's own {a,x}, inherited {b} gives {a} and then {a,b}.
              HashSet moduleMemberInternalVerifiersSet = (ver != null && ver.hasInternalVerifiers()) ? getInternalVerifierIdsSet(ver) : new HashSet();
              moduleMemberInternalVerifiersSet.retainAll(internalVerifierIdssSet);
              moduleMemberInternalVerifiersSet.addAll(piggyBackInternalVerifiersCopy);
              if (moduleMemberInternalVerifiersSet.size() > 0) {
                List verifierIdsList = new ArrayList();
                Iterator it = moduleMemberInternalVerifiersSet.iterator();
                while (it.hasNext()) {
                  String moduleMemberInternalVerifierId = (String)it.next();
                  verifierIdsList.add(moduleMemberInternalVerifierId);
                }
                // Sorting makes equal sets produce identical joined keys, so those logs fall into
                // one group later. A log reached again through another path replaces its earlier
                // list.
                Collections.sort(verifierIdsList);
                logIdToVerifiers.put(moduleMember.getId(), verifierIdsList);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure, such as an unknown module id that leaves module null, ends this branch only.
      // Entries already put into the shared maps are kept.
      log.error("Failed to get module from id " + moduleId, e);
    }
  }
  

  private static void updateMetaDataLogsToIgnore(String metaDataId, HashSet internalVerifierIdssSet, HashMap logsToIgnore, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers) {
    // Modules tagged with the metadata, as expanded by ModuleMembersUtil, and the application's
    // log ids serve only as filters. The walk itself starts from the top parents of those logs.
    String[] modulesArr = SiteManagment.getInstance().getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaDataId, "Module");
    modulesArr = ModuleMembersUtil.updateModules(modulesArr, true);
    HashSet moduleIdsSet = new HashSet();
    for (int i = 0; i < modulesArr.length; ++i) {
      moduleIdsSet.add(modulesArr[i]);
    }
    List logIdsList = HealthViewModelHelper.getApplicationLogIds(null, metaDataId);
    HashSet logIdsSet = new HashSet();
    logIdsSet.addAll(logIdsList);
    HashSet modules = new HashSet();
    HashMap logsToModules = new HashMap();
    // Both the "rootModule" and "rootModule_STORAGE" trees are searched, and the HashSet drops a
    // root that is found in both.
    HealthViewModelHelper.updateLogsTopParents(logIdsList, "rootModule", logsToModules, null, null);
    modules.addAll(logsToModules.values());
    logsToModules = new HashMap();
    HealthViewModelHelper.updateLogsTopParents(logIdsList, "rootModule_STORAGE", logsToModules, null, null);
    modules.addAll(logsToModules.values());
    Iterator it = modules.iterator();
    while (it.hasNext()) {
      String moduleId = (String)it.next();
      updateModuleLogsToIgnore(moduleId, internalVerifierIdssSet, logsToIgnore, logIdToVerifiers, piggyBackInternalVerifiers, false, moduleIdsSet, logIdsSet);
    }
  }
  

  private static void updateHostLogsToIgnore(String host, HashSet internalVerifierIdssSet, HashMap logsToIgnore, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers) {
    Set logIds = HostsManager.getInstance().getHostLogs(host);
    // An unknown host adds no entries, so updateLogsToIgnore returns null.
    if (logIds == null) {
      return;
    }
    List logIdsList = new ArrayList();
    logIdsList.addAll(logIds);
    HashMap hosts = HostsManager.getInstance().getLogsByHosts((String[])logIdsList.toArray(new String[logIdsList.size()]));
    HostInfo hostInfo = (HostInfo)hosts.get(host);
    HashSet modulesSet = new HashSet();
    
    // A missing module or log list becomes an empty filter set, which excludes every member
    // instead of including all.
    List modulesList = hostInfo.getModuleIds();
    if (modulesList != null) {
      modulesSet.addAll(modulesList);
    }
    HashSet logsSet = new HashSet();
    List logsList = hostInfo.getLogIds();
    if (logsList != null) {
      logsSet.addAll(logsList);
    }
    HashSet modules = new HashSet();
    HashMap logsToModules = new HashMap();
    HealthViewModelHelper.updateLogsTopParents(logIdsList, "rootModule", logsToModules, null, null);
    modules.addAll(logsToModules.values());
    logsToModules = new HashMap();
    HealthViewModelHelper.updateLogsTopParents(logIdsList, "rootModule_STORAGE", logsToModules, null, null);
    modules.addAll(logsToModules.values());
    
    Iterator it = modules.iterator();
    while (it.hasNext()) {
      String moduleId = (String)it.next();
      updateModuleLogsToIgnore(moduleId, internalVerifierIdssSet, logsToIgnore, logIdToVerifiers, piggyBackInternalVerifiers, false, modulesSet, logsSet);
    }
  }
  

  /**
   * Returns an empty set rather than null when there are no internal verifiers, so callers can
   * call retainAll and addAll on the result directly.
   */
  private static HashSet getInternalVerifierIdsSet(MultiComputationVerifier verifier) {
    HashSet internalVerifierIdssSet = new HashSet();
    List internalVerifiers = verifier.getInternalVerifiers();
    ComputationVerifier internalVerifier = null;
    if (internalVerifiers != null && internalVerifiers.size() > 0) {
      for (int i = 0; i < internalVerifiers.size(); ++i) {
        internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
        if (internalVerifier.isEnabled() || internalVerifier.isExternal()) {
          internalVerifierIdssSet.add(internalVerifier.getId());
        }
      }
      
      return internalVerifierIdssSet;
    }
    return internalVerifierIdssSet;
  }
  

  // Groups logs sharing the same verifier combination; verifiers used by no log are keyed under "none".
  private static HashMap handleLogIdToVerifiers(HashSet internalVerifierIdssSet, HashMap logIdToVerifiers, String separator, String none) {
    HashMap logIdsToVerifiers = new HashMap();
    HashSet internalVerifierIdsSetCopy = new HashSet();
    internalVerifierIdsSetCopy.addAll(internalVerifierIdssSet);
    HashMap verifierIdsToLogIds = new HashMap();
    Iterator it = logIdToVerifiers.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String logId = (String)entry.getKey();
      List verifierIds = (List)entry.getValue();
      // Because every list arrives sorted, logs with equal verifier sets build identical keys.
      String verifierIdsKey = "";
      for (int i = 0; i < verifierIds.size(); i++) {
        if (i > 0) {
          verifierIdsKey = verifierIdsKey + separator;
        }
        String verifierId = (String)verifierIds.get(i);
        // Each id used by any log is struck from the copy, so what remains at the end is the
        // requested verifiers that apply to no log.
        if (internalVerifierIdsSetCopy.contains(verifierId)) {
          internalVerifierIdsSetCopy.remove(verifierId);
        }
        verifierIdsKey = verifierIdsKey + verifierId;
      }
      List logIdsList = (List)verifierIdsToLogIds.get(verifierIdsKey);
      if (logIdsList == null) {
        logIdsList = new ArrayList();
        verifierIdsToLogIds.put(verifierIdsKey, logIdsList);
      }
      logIdsList.add(logId);
    }
    // Example with separator "|": L1 and L2 both having [a,b] and L3 having [c] give
    // {"L1,L2":"a|b", "L3":"c"}. If d was also requested, it is left over for the none entry.
    it = verifierIdsToLogIds.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String verifierIdsKey = (String)entry.getKey();
      List logIdsList = (List)entry.getValue();
      // Log ids are always joined with a comma, whatever the separator. Their order follows
      // HashMap iteration over logIdToVerifiers.
      String logIdsKey = "";
      for (int i = 0; i < logIdsList.size(); i++) {
        if (i > 0) {
          logIdsKey = logIdsKey + ",";
        }
        logIdsKey = logIdsKey + (String)logIdsList.get(i);
      }
      logIdsToVerifiers.put(logIdsKey, verifierIdsKey);
    }
    // Leftover ids are joined in HashSet iteration order, not sorted, and stored under the none
    // key alongside the log groups.
    if (internalVerifierIdsSetCopy.size() > 0) {
      it = internalVerifierIdsSetCopy.iterator();
      int index = 0;
      String verifierIdsKey = "";
      while (it.hasNext()) {
        if (index++ > 0) {
          verifierIdsKey = verifierIdsKey + separator;
        }
        String verifierId = (String)it.next();
        verifierIdsKey = verifierIdsKey + verifierId;
      }
      if (verifierIdsKey.length() > 0) {
        logIdsToVerifiers.put(none, verifierIdsKey);
      }
      return logIdsToVerifiers;
    }
    return logIdsToVerifiers;
  }
  
}
