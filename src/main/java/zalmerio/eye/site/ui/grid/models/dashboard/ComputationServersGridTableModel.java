/*
 * Builds the servers view of the dashboard grid: one top-level row per host that has logs, sorted
 * by name, each expanding into the folders and logs assigned to that host. initData(list, ...)
 * resolves each host's module and log ids into members, and initMembersData recurses through
 * folders, keeping only the children that the host also lists. Rows the user may not edit, and
 * folders left with no children, are set to null and compacted away bottom-up by
 * updateTreeGridValue, so each folder's data-generation roll-up counts only the rows that survive.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ComputationServersGridTableModel extends ComputationLogsGridTableModel {
	@Override
	protected void initColumns() {
		java.util.List list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 70));
		list.add(GridTableHelper.createGridColumn(1, "Data Generation Enabled", 170));
		list.add(GridTableHelper.createGridColumn(1, "Metrics Enabled", 120));
		list.add(GridTableHelper.createGridColumn(1, "Send Alerts", 100));
		
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	@Override	
	protected void initData() {
		Set hosts = HostsManager.getInstance().getHostsByLogs(true);
		
		Iterator it = hosts.iterator();
		HostInfo host = null;
		java.util.List list = new ArrayList();
		
		while (it.hasNext()) {
			host = (HostInfo) it.next();
			
			list.add(host);
		}
		
		if (list.size() > 1) {
			// Sorts case-insensitively by display name, e.g. "alpha" before "Beta".
			Collections.sort(list, new Comparator() {
				public int compare(Object obj0, Object obj1) {
					HostInfo host0 = (HostInfo) obj0;
					HostInfo host1 = (HostInfo) obj1;
					
					return host0.getName().toLowerCase().compareTo(host1.getName().toLowerCase());
				}
			});
		}
		
		GridValue data[][] = new GridValue[list.size()][columns.length];
		GridRow rows[] = new GridRow[data.length];
		
		initData(list, data, rows, "rowmodel_");
		
		// The top-level rows are wrapped in a temporary tree node only so that updateTreeGridValue
		// can compact them.
		TreeGridValue treeValue = new TreeGridValue();
		
		treeValue.setData(data);
		treeValue.setRows(rows);
		treeValue.setLeaf(rows.length == 0);
		
		list = updateTreeGridValue(treeValue, list); 
		
		setData(treeValue.getData());
		setRows(treeValue.getRows());
	}

	/**
	 * Fills one top-level row per host in list order; data, rows and list must have the same
	 * length.
	 */
	protected void initData(List list, GridValue data[][], GridRow rows[], String prefix) {
		HostsManager hostsManager = HostsManager.getInstance();
		
		HostInfo host = null;
		
		for (int i = 0; i < data.length; i++) {
			host = (HostInfo) list.get(i);
			
			rows[i] = new GridRow(host.getHost());
			
			java.util.List memebrsList = new ArrayList();;
			java.util.List moduleIdsList = host.getModuleIds();
			String modules[] = null;
			
			if (moduleIdsList != null) {
				modules = (String[]) moduleIdsList.toArray(new String[moduleIdsList.size()]) ;
				// Ids are normalized by ModuleMembersUtil before lookup, and the normalized module
				// ids also feed updateLogs below. A member that fails to resolve is logged and
				// skipped.
				modules = ModuleMembersUtil.updateModules(modules, true);
				
				for (int j = 0; (modules != null) && (j < modules.length); j++) {
					try {
						ModuleMember member = SiteManagment.getInstance().getModuleMember(modules[j]);
						memebrsList.add(member);
					}
					catch (Exception e) {
						log.error("Failed to get module member (module) " + modules[j], e);
					}
				}
			}
			
			java.util.List logIdsList = host.getLogIds();
			String logs[] = null;
			
			if (logIdsList != null) {
				logs = (String[]) logIdsList.toArray(new String[logIdsList.size()]) ;
				logs = ModuleMembersUtil.updateLogs(modules, logs, true);
				
				for (int j = 0; (logs != null) && (j < logs.length); j++) {
					try {
						ModuleMember member = SiteManagment.getInstance().getModuleMember(logs[j]);
						memebrsList.add(member);
					}
					catch (Exception e) {
						log.error("Failed to get module member (log) " + logs[j], e);
					}
				}
			}
			
			// Dropping nulls and non-dashboard members here makes isLeaf reflect only what can be
			// shown.
			memebrsList = getModuleMemberWrappers(memebrsList);
			
			// E.g. host 3 under "rowmodel_" gets the prefix "rowmodel_3_", and its children extend
			// it further.
			String curPrefix = prefix + i + "_"; 
			
			boolean isLeaf = ((memebrsList == null) ? true : (memebrsList.size() == 0));
			String image = "images/grid/moduleclosed.gif";
			TreeGridValue treeValue = null;
			
			treeValue = GridTableHelper.createTreeGridValue(host.getName(), isLeaf, "Host", image);
			
			if (treeValue == null) {
				continue;
			}
	
			treeValue.setPrefix(curPrefix);
		
			data[i][0] = treeValue;
			data[i][1] = new GridValue("Server");
			data[i][2] = new GridValue("");

			Properties prop = new Properties();
			
			prop.setProperty("objectType", "Host");			
			prop.setProperty("host", host.getHost());
			prop.setProperty("displayName", host.getName());			
			// isEmpty is taken before children are pruned for editability, so a host whose
			// children are all removed still reports false.
			prop.setProperty("isEmpty", String.valueOf(memebrsList.isEmpty()));
			
			rows[i].setUserData(prop);
			
			if ((treeValue != null) && (memebrsList != null) && (memebrsList.size() > 0)) {
				GridValue childsData[][] = new GridValue[memebrsList.size()][columns.length];
				GridRow childsRow[] = new GridRow[childsData.length];
	
				initMembersData(host, memebrsList, childsData, childsRow, curPrefix);
				
				treeValue.setData(childsData);
				treeValue.setRows(childsRow);
				
				// After compaction only visible children remain, and initMembersData has already
				// set their flags for the roll-up below.
				memebrsList = updateTreeGridValue(treeValue, memebrsList); 
			}
			
			String dataGenerationEnabled = getDataGenerationEnabledText(memebrsList);
			
			data[i][2] = new GridValue(dataGenerationEnabled);
			
			String metricsEnabledText = "";			
			boolean isUseIndashbaord = hostsManager.isUseInDashboard(host);
			
			metricsEnabledText = isUseIndashbaord ? "Yes" : "No";						
			data[i][3] = new GridValue(metricsEnabledText);
			
			// Host verifiers are looked up under the key Host-<host id>.
			data[i][4] = new GridValue(getSendAlertsText("Host", host.getHost()));
			
			if (treeValue.isLeaf()) {
			}			
		}
	}
	
	/**
	 * Recursively fills the rows under a host for the given wrappers, with the same length
	 * contract as initData. It stores each row's data-generation text on its wrapper so the
	 * caller's roll-up can read it.
	 */
	protected void initMembersData(HostInfo hostInfo, List list, GridValue data[][], GridRow rows[], String prefix) {
		ModuleMember member = null;
		
		for (int i = 0; i < data.length; i++) {
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper) list.get(i);
			member = wrapper.getModuleMember();
			
			rows[i] = new GridRow(getRowId("Host", hostInfo.getHost(), member.getId()));
	
			boolean isModule = member.getType().equals("Module");
			Module childModule = null;
			
			try {
				// A failure to load the module is ignored, and the member is then treated as
				// having no children.
				childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
			}
			catch (Exception e) {}
				
			java.util.List childsList = (childModule == null) ? new ArrayList() : childModule.getModuleMembers(userContext);
			
			if (childModule != null) {
				// Keeps only the members the host also lists, so a folder shows just the parts of
				// it that belong to this server.
				childsList = getServerMembers(hostInfo, childModule, childsList);
			}
			
			childsList = getModuleMemberWrappers(childsList);
			
			String curPrefix = prefix + i + "_"; 
			
			boolean isLeaf = (childsList.size() == 0);
			String type = isModule ? "module" : member.getLogType();
			String image = "images/grid/logicon.gif";
			
			if (isModule)
				image = "images/grid/moduleclosed.gif";
			else {
				if ((type != null) && type.equals("MergeLog"))
					image = "images/grid/mergelogicon.gif";
				else
					image = "images/grid/logicon.gif";
			}
			
			String name = member.getName();
			// Storage members get a suffix so they can be told apart from members with the same
			// name.
			if(member.getId().endsWith("_STORAGE")) {
				name += " (Storage)";
			}
			
			TreeGridValue treeValue = null;
			
			treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, image);
			
			if (treeValue == null) {
				continue;
			}
	
			treeValue.setPrefix(curPrefix);
		
			data[i][0] = treeValue;
			data[i][1] = new GridValue(isModule ? "Folder" : "Log");

			Properties prop = new Properties();
			
			prop.setProperty("objectType", isModule ? "Module" : "Log");			
			rows[i].setUserData(prop);
			
			// The recursion and compaction must finish before the folder's flag is read below, so
			// the roll-up covers only the children that survived pruning.
			if (isModule && (treeValue != null) && (childModule != null)) {
				GridValue childsData[][] = new GridValue[childsList.size()][columns.length];
				GridRow childsRow[] = new GridRow[childsData.length];
	
				initMembersData(hostInfo, childsList, childsData, childsRow, curPrefix);
				
				treeValue.setData(childsData);
				treeValue.setRows(childsRow);
				
				childsList = updateTreeGridValue(treeValue, childsList); 
				
				String dataGenerationEnabled = getDataGenerationEnabledText(childsList);				
				
				wrapper.setDataGenerationEnabled(dataGenerationEnabled);
			}
			
			String dataGenerationEnabled = "";
			
			if (isModule) {
				dataGenerationEnabled = wrapper.getDataGenerationEnabled();
			}
			else {
				// A log's flag comes straight from its member and is stored on the wrapper for the
				// parent folder's roll-up.
				dataGenerationEnabled = member.isUseInDashboard() ? DATA_GENERATION_ENABLED : DATA_GENERATION_DISABLED;
				wrapper.setDataGenerationEnabled(dataGenerationEnabled);
			}
			
			data[i][2] = new GridValue(dataGenerationEnabled);
			
			if (isModule) {
				data[i][3] = new GridValue("");
			}			
			else {
				data[i][3] = new GridValue("");
			}			
			
			data[i][4] = new GridValue(getSendAlertsText(member.getType(), member.getId()));
			
			// Logs the current user may not edit get a null row, and so do folders that had no
			// children or lost them all to pruning; the caller's updateTreeGridValue then removes
			// them.
			if (!isModule && (userContext != null) && !userContext.isModuleMemberEditable(member.getId())) {
				rows[i] = null;				
			}
			else {
				if (isModule) {
					if (isLeaf || treeValue.isLeaf()) {
						rows[i] = null;						
					}				
				}					
			}			
		}
	}
	
	/**
	 * Returns, in their original order, the members that the module itself contains and whose ids
	 * the host lists among its module ids (Module) or log ids (Log). Other types are dropped, and
	 * null members gives an empty list. The loop walks backwards and the final reverse restores
	 * order, e.g. [A, B, C] with A and C on the host yields [A, C].
	 */
	protected List getServerMembers(HostInfo hostInfo, Module module, List members) {
		List serverMembers = new ArrayList();
		
		if (members != null) {
			ModuleMember member = null;
			
			List moduleIds = hostInfo.getModuleIds();
			List logIds = hostInfo.getLogIds();			
			
			for (int i = members.size() - 1; i >= 0; i--) {
				member = (ModuleMember) members.get(i);
				
				if (module.getMember(member.getId()) != null) {
					if (member.getType().equals("Module")) {
						if ((moduleIds != null) && moduleIds.contains(member.getId())) {
							serverMembers.add(member);
						}
					}
					else if (member.getType().equals("Log")) {
						if ((logIds != null) && logIds.contains(member.getId())) {
							serverMembers.add(member);
						}
					}
				}
			}
		}
		
		Collections.reverse(serverMembers);
		
		return serverMembers;
	}
}
