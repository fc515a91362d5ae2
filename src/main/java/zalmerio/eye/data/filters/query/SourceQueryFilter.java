/*
 * Wraps an inner query filter and limits it to the log sources named in sourceNames. Each name can
 * carry a case-insensitive prefix: folder., host., server., app., application., or log. (the same
 * as no prefix). getSourcesQueries first resolves every name to module-member ids through
 * updateSources. It then keeps only the ids the request asks for and lets the inner filter build
 * the queries, adding the names that resolved to nothing (ignoreSources) and those that produced
 * no query (emptySources). Each kind of name is resolved by a create*Map method, which keys
 * objects by lowercased name, and a pair of add*Sources/add*Source methods, which match the name
 * and expand hits to log ids. Search terms, mark filters, update and record acceptance all pass
 * straight to the inner filter.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.search.SearchTerm;

public class SourceQueryFilter extends AbstractQueryFilter {

	private static final long serialVersionUID = 3513776130908129337L;

	/**
	 * Trimmed names as passed to setSourceNames, prefixes included; toString prints them back and
	 * updateSources resolves them.
	 */
	protected String[] sourceNames = null;

	/**
	 * Resolved log ids in the order the names were resolved. updateSources rebuilds it on each
	 * call when sourceNames is set; otherwise it keeps whatever setSources stored.
	 */
	protected ArrayList sources = null;

	/**
	 * Inner filter that does the real query and record work; with no inner filter,
	 * isRecordAccepted rejects every record.
	 */
	protected AbstractQueryFilter filter = null;
	
	/**
	 * Original names (prefix included) that added no new id. Only updateSources adds to this set
	 * and this class never removes entries, so names from earlier calls stay.
	 */
	protected HashSet ignoreSources = new HashSet();
	
	/**
	 * Names added when the inner filter's response held neither ignored sources nor per-source
	 * queries.
	 */
	protected HashSet emptySources = new HashSet();

	@Override
    public SearchTerm getFilterEntriesAsSearchTerm()  {
		SearchTerm result = null;
		if (filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();
		}

		return result;

	}

	@Override
    public List getMarkFilters() {
		if (filter != null) {
			return filter.getMarkFilters();
		}

		return null;
	}

	@Override
    public void update()  {
		if (filter != null) {
			filter.update();
		}
	}

	@Override
    public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		// Re-resolves the names on every call, so sources reflects the current logs, folders,
		// hosts and apps.
		updateSources(request.getMembers());

		HashSet set = new HashSet();

		if (sources != null) {
			set.addAll(sources);
		}

		// An empty member set means no restriction. For example, sources [a,b,c] with members
		// {b,d} leaves {b}, and with members {} leaves {a,b,c}.
		if (request.getMembers().size() > 0) {
			set.retainAll(request.getMembers());
		}
		
		// The narrowed member set goes onto the clone, not onto the request object the caller
		// passed in.
		request = (QueryFilterSourcesRequest) request.clone();
		request.setMembers(set);
		
		// No source left to query: the answer carries only the ignored names, even when there is
		// no inner filter.
		if (set.size() == 0) {
			QueryFilterSourcesResponse result = new QueryFilterSourcesResponse();
			result.addIgnoreSources(ignoreSources);
			return result;
		}

		if (filter != null) {
			QueryFilterSourcesResponse res = filter.getSourcesQueries(request);			
			if (res != null) {
				// Drops any query meant for all sources, so only per-source entries are returned.
				res.setAllQuery(null);
				// When the inner filter returned neither ignored sources nor queries, every
				// configured name counts as empty.
				if (res.getIgnoreSources().isEmpty() && res.getSourcesToQueries().isEmpty()) {
					if (this.sourceNames != null) {
						for (int i=0; i < sourceNames.length; i++) {
							this.emptySources.add(sourceNames[i]);
						}
					}
				}
				res.addIgnoreSources(this.ignoreSources);
				res.addEmptySources(this.emptySources);
			
				return res;
			}  else {
				QueryFilterSourcesResponse response = new QueryFilterSourcesResponse();		
				response.addIgnoreSources(this.ignoreSources);
				if (sources != null) {
					String query = filter.toString();
					for (int i = 0; i < sources.size(); i++) {
						String id = (String) sources.get(i);
						if (set.contains(id)) {
							response.addSource(id, query);
						}
					}	
				
					return response;
				}
				
				return response;
			}
		}

		// Reached only when no inner filter is set and at least one source survived the narrowing.
		return null;
	}

	/**
	 * The prefix test uses the lowercased name, but substring cuts the original, so the name's
	 * case is kept for bracketed patterns. For example, "Host.Web*" passes startsWith("host.") and
	 * becomes "Web*". Each map is built at most once per call and shared by all names of its kind.
	 */
	protected void updateSources(Set filterMembers) {
		if (sourceNames != null) {
			sources = new ArrayList();
			HashMap logsMap = null;
			HashMap foldersMap = null;
			HashMap hostsMap = null;
			HashMap appsMap = null;
			
			// Ids already taken by any earlier name in this call. A later name whose matches are
			// all already here adds nothing and lands in ignoreSources: with names ["log.a","a"],
			// the second is ignored.
			HashSet sourcesIds = new HashSet();
			
			
			for (int i = 0; i < sourceNames.length; i++) {
				String sourceName = sourceNames[i];
				String sourceNameLowerCase = sourceName.toLowerCase();
				ArrayList tmpSources = new ArrayList();
				
				if (sourceNameLowerCase.startsWith("folder.")) {
					sourceName = sourceName.substring(7);
					if (foldersMap == null) {
						foldersMap = createFoldersMap();
					}
					
					addFoldersSources(tmpSources, sourcesIds, foldersMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("host.")) {
					sourceName = sourceName.substring(5);
					if (hostsMap == null) {
						hostsMap = createHostsMap();
					}
					
					addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("server.")) {
					sourceName = sourceName.substring(7);
					if (hostsMap == null) {
						hostsMap = createHostsMap();
					}
					
					addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("app.")) {
					sourceName = sourceName.substring(4);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					
					addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("application.")) {
					sourceName = sourceName.substring(12);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					
					addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else {
					if (sourceNameLowerCase.startsWith("log.")) {
						sourceName = sourceName.substring(4);					
					}
					
					if (logsMap == null) {
						logsMap = createLogsMap();
					}
					
					addLogsSources(tmpSources, sourcesIds, logsMap, sourceName);
				}
				
				// tmpSources is never null here. Empty means the name matched nothing new, so the
				// untouched original name is recorded as ignored.
				if (tmpSources == null || tmpSources.isEmpty()) {					
					ignoreSources.add(sourceNames[i]);
				} else {
					sources.addAll(tmpSources);
				}
			}
		}
	}

	/**
	 * Maps each lowercased log name to its ModuleMember. A name shared by several logs (ignoring
	 * case) maps to an ArrayList of them instead. Logs without indexing and logs of type MergeLog
	 * are left out. An exception is logged, and the entries mapped so far are still returned.
	 */
	protected HashMap createLogsMap() {
		ModuleMember[] members = (ModuleMember[]) null;
		HashMap logsMap = new HashMap();
		try {
			members = SiteManagment.getInstance()
					.getAllLogBrowsersIds(this.userContext,false);

			int i;
			if (members != null) {
				for (i = 0; i < members.length; i++) {
					ModuleMember moduleMember = members[i];
					
					if (!moduleMember.isUseIndexing()) {
						continue;
					}

					if (moduleMember.getLogType() != null
							&& moduleMember.getLogType().equals("MergeLog")) {
						continue;
					}

					String name = moduleMember.getName().toLowerCase();

					// The first log under a name is stored on its own. The second turns the entry
					// into a list holding both, and later ones are appended to that list.
					Object obj = logsMap.get(name);
					if (obj == null) {
						logsMap.put(name, moduleMember);
					} else {
						ArrayList list = null;
						if (obj instanceof ModuleMember) {
							list = new ArrayList();
							list.add(obj);
							logsMap.put(name, list);
						} else {
							list = (ArrayList) obj;
						}

						list.add(moduleMember);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all folder ids", e);
		}

		return logsMap;
	}


	/**
	 * Accepts three forms. A name wrapped in brackets with something inside is compiled as a
	 * regex. A name with * or ? is lowercased and turned into a regex. Any other name is an exact,
	 * case-insensitive lookup.
	 */
	protected void addLogsSources(ArrayList sources, Set set,
				HashMap logsMap, String sourceName) {
		Pattern pat = null;

		if (sourceName.length() > 2 && sourceName.startsWith("[")
				&& sourceName.endsWith("]")) {
			// The bracket text is compiled as written, without lowercasing. Map keys are
			// lowercase, so uppercase letters in such a pattern never match a letter in a key.
			sourceName = sourceName.substring(1, sourceName.length() - 1);
			try {
				pat = Pattern.compile(sourceName); ;
			} catch (Exception e) {
				log.error(
						"Failed to compile pattern source name "
								+ sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0
					|| sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil
						.updateRegExpSpecialChars(sourceName);
				// Turns a backslash followed by * or ? into .* or .?, so an escaped web\* becomes
				// web.*. Note that ? then matches zero or one character.
				sourceName = sourceName
						.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error(
							"Failed to compile pattern source name "
									+ sourceName, e);
				}
			}

		}


		// matches() needs the whole key to match. If compiling failed, pat is null and the
		// transformed text is tried as an exact key instead.
		if (pat != null) {
			Iterator iterator = logsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();

				if (pat.matcher(name).matches()) {
					addLogSource(sources, set, logsMap, name);
				}
			}
		} else if (sourceName != null && logsMap.containsKey(sourceName)) {
			addLogSource(sources, set, logsMap, sourceName);
		}
	}

	/**
	 * Adds the id, or the id of each member when the value is a list, skipping ids already in set.
	 * The sources list and the set are updated together so both stay in step.
	 */
	protected void addLogSource(ArrayList sources, Set set,
				HashMap logsMap, String sourceName) {
			Object obj = logsMap.get(sourceName);
			if (obj instanceof ModuleMember) {
				String id = ((ModuleMember) obj).getId();
				if (!set.contains(id)) {
					sources.add(id);
					set.add(id);
				}
			} else if (obj instanceof List) {
				List list = (List) obj;
				for (int i = 0; i < list.size(); i++) {
					ModuleMember member = (ModuleMember) list.get(i);
					String id = member.getId();
					if (!set.contains(id)) {
						sources.add(id);
						set.add(id);
					}
				}
			}

		}



	/**
	 * Same shape as the log map but keyed by module name, with no indexing or MergeLog filter.
	 * addFolderSource applies that filter to each log inside the folder instead.
	 */
	protected HashMap createFoldersMap() {
			Module[] modules = (Module[]) null;

			HashMap foldersMap = new HashMap();

			try {
				modules = SiteManagment.getInstance().getAllModules();

				if (modules != null) {
					for (int j = 0; j < modules.length; j++) {
						Module mod = modules[j];

						String name = mod.getName().toLowerCase();

						Object obj = foldersMap.get(name);
						if (obj == null) {
							foldersMap.put(name, mod);
						} else {
							ArrayList list = null;
							if (obj instanceof Module) {
								list = new ArrayList();
								list.add(obj);

								foldersMap.put(name, list);
							} else {
								list = (ArrayList) obj;
							}

							list.add(mod);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to get all log ids", e);
			}

			return foldersMap;
	}



	/**
	 * Name forms and matching are the same as in addLogsSources, applied to folder names.
	 */
	protected void addFoldersSources(ArrayList sources, Set set, HashMap foldersMap,
			String sourceName) {
		Pattern pat = null;

		if (sourceName.length() > 2 && sourceName.startsWith("[")
				&& sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);
			try {
				pat = Pattern.compile(sourceName); ;
			} catch (Exception e) {
				log.error(
						"Failed to compile pattern source name "
								+ sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0
					|| sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil
						.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName
						.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error(
							"Failed to compile pattern source name "
									+ sourceName, e);
				}
			}

		}

		if (pat != null) {
			Iterator iterator = foldersMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();

				if (pat.matcher(name).matches()) {
					addFolderSource(sources, set, foldersMap, name);
				}
			}
		} else if (sourceName != null
				&& foldersMap.containsKey(sourceName)) {
			addFolderSource(sources, set, foldersMap, sourceName);
		}

	}

	/**
	 * Collects the children returned by getAllChildren(userContext, true) of every module under
	 * the name. Each new id is then loaded and kept only if indexing is on and its type is not
	 * MergeLog.
	 */
	protected void addFolderSource(ArrayList sources, Set set, HashMap folderMap,
		String sourceName) {
	Object obj = folderMap.get(sourceName);
	HashSet logsSet = new HashSet();
	if (obj instanceof Module) {
		Module mod = (Module) obj;
		HashSet tmpSet = mod.getAllChildren(this.userContext,true);
		if (tmpSet != null) {
			logsSet.addAll(tmpSet);
		}
	} else if (obj instanceof List) {
		List list = (List) obj;
		for (int i = 0; i < list.size(); i++) {
			Module mod = (Module) list.get(i);
			HashSet tmpSet = mod.getAllChildren(this.userContext,true);
			if (tmpSet != null) {
				logsSet.addAll(tmpSet);
			}

		}
	}


	SiteManagment mgt = SiteManagment.getInstance();
	// logsSet is a HashSet, so the order in which ids inside one folder are added is not fixed.
	Iterator iterator = logsSet.iterator();
	while (iterator.hasNext()) {
		String id = (String) iterator.next();
		if (!set.contains(id)) {
			try {
				ModuleMember moduleMember = mgt.getModuleMember(id);
				if (!moduleMember.isUseIndexing()) {
					continue;
				}	
				
				if (moduleMember.getLogType() != null
						&& moduleMember.getLogType().equals("MergeLog")) {
					continue;
				}
				
				sources.add(id);
				set.add(id);				
				
			} catch (Exception e) {
				log.error("Failed ot load log " + id + " for folder "
						+ sourceName, e);
			}
		}
	}
	}

	/**
	 * Keyed by lowercased host name. Two HostInfo entries whose names differ only in case share
	 * one list.
	 */
	protected HashMap createHostsMap() {
		HashMap hostsMap = new HashMap();
		HostInfo[] hosts = (HostInfo[])null;
		try {
			hosts = HostsManager.getInstance().getAllHostInfos();

			if (hosts != null) {
				for (int j = 0; j < hosts.length; j++) {
					HostInfo hostInfo = hosts[j];

					String name = hostInfo.getHost().toLowerCase();

					Object obj = hostsMap.get(name);
					if (obj == null) {
						hostsMap.put(name, hostInfo);
					} else {
						ArrayList list = null;
						if (obj instanceof HostInfo) {
							list = new ArrayList();
							list.add(obj);
							hostsMap.put(name, list);
						} else {
							list = (ArrayList) obj;
						}

						list.add(hostInfo);
					}
				}
			}

		} catch (Exception e) {
			log.error("Failed to get all hosts ids", e);
		}

		return hostsMap;
	}

	/**
	 * Name forms and matching are the same as in addLogsSources, applied to host names; the host.
	 * and server. prefixes both come here.
	 */
	protected void addHostsSources(ArrayList sources, Set set, HashMap hostsMap,
		String sourceName) {
		Pattern pat = null;

		if (sourceName.length() > 2 && sourceName.startsWith("[")
				&& sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);
			try {
				pat = Pattern.compile(sourceName); ;
			} catch (Exception e) {
				log.error(
						"Failed to compile pattern source name "
								+ sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0
					|| sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil
						.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName
						.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error(
							"Failed to compile pattern source name "
									+ sourceName, e);
				}

			}

		}

		if (pat != null) {
			Iterator iterator = hostsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();

				if (pat.matcher(name).matches()) {
					addHostSource(sources, set, hostsMap, name);
				}
			}
		} else if (sourceName != null
				&& hostsMap.containsKey(sourceName)) {
			addHostSource(sources, set, hostsMap, sourceName);
		}

	}

	/**
	 * Merges the log ids that HostsManager returns for each matched host, then filters each one by
	 * visibility, indexing and MergeLog type.
	 */
	protected void addHostSource(ArrayList sources, Set set, HashMap hostsMap,
		String sourceName) {
	Object obj = hostsMap.get(sourceName);
	HashSet logsSet = new HashSet();
	if (obj instanceof HostInfo) {
		HostInfo hostInfo = (HostInfo) obj;
		Set tmpSet = HostsManager.getInstance().getHostLogs(
				hostInfo.getHost());
		if (tmpSet != null) {
			logsSet.addAll(tmpSet);
		}
	} else if (obj instanceof List) {
		List list = (List) obj;
		for (int i = 0; i < list.size(); i++) {
			HostInfo hostInfo = (HostInfo) list
					.get(i);
			Set tmpSet = HostsManager.getInstance().getHostLogs(
					hostInfo.getHost());
			if (tmpSet != null) {
				logsSet.addAll(tmpSet);
			}
		}
	}

	SiteManagment mgt = SiteManagment.getInstance();
	Iterator iterator = logsSet.iterator();
	while (iterator.hasNext()) {
		String id = (String) iterator.next();
		if (!set.contains(id)) {
			try {
				// With no user context, every log is treated as visible.
				if (this.userContext == null || this.userContext.isModuleMemberVisible(id)) {
					ModuleMember moduleMember = mgt.getModuleMember(id);
					if (!moduleMember.isUseIndexing()) {
						continue;
					}	
					
					if (moduleMember.getLogType() != null
							&& moduleMember.getLogType().equals("MergeLog")) {
						continue;
					}
					
					sources.add(id);
					set.add(id);				
				}
			} catch (Exception e) {
				log.error("Failed ot load log " + id + " for host "
						+ sourceName, e);
			}
		}
	}

	}

	/**
	 * Lists the system metadata visible to the user context and keys it by lowercased name,
	 * putting duplicates in a list as the other maps do.
	 */
	protected HashMap createAppsMap() {
		HashMap appsMap = new HashMap();
		MetaData[] metaDatas = (MetaData[])null;
		try {
			metaDatas = SiteManagment.getInstance().getMetaDataMgr().getAllSystemMetaDatas(this.userContext);

			if (metaDatas != null) {
				for (int j = 0; j < metaDatas.length; j++) {
					MetaData meta = metaDatas[j];

					String name = meta.getName().toLowerCase();

					Object obj = appsMap.get(name);
					if (obj == null) {
						appsMap.put(name, meta);
					} else {
						ArrayList list = null;
						if (obj instanceof MetaData) {
							list = new ArrayList();
							list.add(obj);
							appsMap.put(name, list);
						} else {
							list = (ArrayList) obj;
						}

						list.add(meta);
					}
				}
			}

		} catch (Exception e) {
			log.error("Failed to get all hosts ids", e);
		}

		return appsMap;
	}

	/**
	 * Name forms and matching are the same as in addLogsSources, applied to app names.
	 */
	protected void addAppsSources(ArrayList sources, Set set, HashMap appsMap,
			String sourceName) {
		Pattern pat = null;		

		if (sourceName.length() > 2 && sourceName.startsWith("[")
				&& sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);
			try {
				pat = Pattern.compile(sourceName); ;
			} catch (Exception e) {
				log.error(
						"Failed to compile pattern source name "
								+ sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0
					|| sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil
						.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName
						.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error(
							"Failed to compile pattern source name "
									+ sourceName, e);
				}

			}

		}

		if (pat != null) {
			Iterator iterator = appsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();

				if (pat.matcher(name).matches()) {
					addAppSource(sources, set, appsMap, name);
				}
			}
		} else if (sourceName != null
				&& appsMap.containsKey(sourceName)) {
			addAppSource(sources, set, appsMap, sourceName);
		}
	}
	/**
	 * For each matched app, takes the ids it links as type "Log", plus every child of each module
	 * it links as type "Module". Children are read with a null context, so visibility is only
	 * checked later in the final loop.
	 */
	protected void addAppSource(ArrayList sources, Set set, HashMap appsMap,
			String sourceName) {
		Object obj = appsMap.get(sourceName);
		HashSet logsSet = new HashSet();		
		MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
		if (obj instanceof MetaData) {
			MetaData meta = (MetaData) obj;
			String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");			
			for (int i=0; tmpArr != null && i < tmpArr.length; i++) {
				String id = tmpArr[i];
				logsSet.add(id);
			}
			
			tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
			for (int i=0; tmpArr != null && i < tmpArr.length; i++) {
				try {
					Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[i]);
					HashSet tmpSet = mod.getAllChildren(null,true);
					if (tmpSet != null) {
						logsSet.addAll(tmpSet);
					}
				} catch (Exception e) {
					log.error("Failed to get load folder for " + tmpArr[i] + " with app " +sourceName, e);
				}
				
			}
		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				MetaData meta = (MetaData) list
						.get(i);
				
				String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");			
				for (int j=0; tmpArr != null && j < tmpArr.length; j++) {
					String id = tmpArr[j];
					logsSet.add(id);
				}
				
				tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
				for (int j=0; tmpArr != null && j < tmpArr.length; j++) {
					try {
						Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[j]);
						HashSet tmpSet = mod.getAllChildren(null,true);
						if (tmpSet != null) {
							logsSet.addAll(tmpSet);
						}
					} catch (Exception e) {
						log.error("Failed to get load folder for " + tmpArr[j] + " with app " +sourceName, e);
					}
					
				}				
			}
		}

		SiteManagment mgt = SiteManagment.getInstance();
		Iterator iterator = logsSet.iterator();
		while (iterator.hasNext()) {
			String id = (String) iterator.next();
			if (!set.contains(id)) {
				try {
					// Skips logs the user cannot see; with no user context nothing is skipped.
					if (this.userContext != null && !this.userContext.isModuleMemberVisible(id)) {
						continue;
					}
					
					ModuleMember moduleMember = mgt.getModuleMember(id);
					if (!moduleMember.isUseIndexing()) {
						continue;
					}	
					
					if (moduleMember.getLogType() != null
							&& moduleMember.getLogType().equals("MergeLog")) {
						continue;
					}
					
					sources.add(id);
					set.add(id);	
					
				} catch (Exception e) {
					log.error("Failed ot load log " + id + " for host "
							+ sourceName, e);
				}
			}
		}
		}

	/**
	 * With an inner filter printing "x" and names ["a","b"], this gives "(x IN a,b)". With no
	 * inner filter it gives "( IN a,b)".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("(");

		if (filter != null) {
			buffer.append(filter.toString());
		}

		buffer.append(" IN ");
		if (sourceNames != null) {
			for (int i = 0; i < sourceNames.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}

				buffer.append(sourceNames[i]);
			}
		}

		buffer.append(")");

		return buffer.toString();
	}

	@Override
    public boolean isRecordAccepted(Record rec) {
		return filter == null ? false : filter.isRecordAccepted(rec);
	}

	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public String[] getSourceNames() {
		return sourceNames;
	}

	/**
	 * The stored array is the caller's own, and its elements are replaced by their trimmed values
	 * in place; a null element throws NullPointerException.
	 */
	public void setSourceNames(String[] sourceNames) {
		this.sourceNames = sourceNames;
		
		if (sourceNames == null) {
			return;
		}
		
		for (int i=0; i<sourceNames.length; i++) {
			sourceNames[i] = sourceNames[i].trim();
		}
	}

	public ArrayList getSources() {
		return sources;
	}

	public void setSources(ArrayList sources) {
		this.sources = sources;
	}

	/**
	 * Only the inner filter and the sources list are replaced with copies here; ArrayList.clone
	 * copies the list but not its elements. Every other field keeps what super.clone produced.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		SourceQueryFilter filter = (SourceQueryFilter) super.clone();
		if (this.filter != null) {
			filter.filter = (AbstractQueryFilter) this.filter.clone();
		}
		if (this.sources != null) {
			filter.sources = (ArrayList) this.sources.clone();
		}
		
		return filter;
	}

}
