/*
 * Builds the applications tree for the dashboard. Top-level rows are system meta-data entries
 * without parents, and each expands into the modules and logs tied to it. Modules expand
 * recursively into those of their own members that belong to the same application. Each level is
 * built into fresh data and row arrays, wrapped in a TreeGridValue and passed to the inherited
 * updateTreeGridValue before being attached to its parent, so a parent's data-generation cell is
 * computed from children already processed. Row prefixes grow by one index at each depth, giving
 * nested rows distinct prefixes.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ModuleMembersUtil;

public class ComputationApplicationsGridTableModel extends ComputationLogsGridTableModel {

	protected void initData(){
		 
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
		List list = new ArrayList();
		for( int i = 0; i < metaDatas.length; i++ ) {
			// Only meta-data with no parents become top-level rows here.
			HashSet parents = metaDataMgr.getMetaDataParents(metaDatas[i].getId(), true, false, userContext);
			if( parents == null || parents.isEmpty() )
				list.add(metaDatas[i]);
		}
		GridValue[][] data = new GridValue[list.size()][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(metaDataMgr, list, data, rows, "rowmodel_");
		TreeGridValue treeValue = new TreeGridValue();
		treeValue.setData(data);
		treeValue.setRows(rows);
		// An empty application list makes the root a leaf.
		treeValue.setLeaf(rows.length == 0);
	
		// The returned list replaces the one passed in. The model's data and rows are read back
		// from treeValue afterwards, so whatever updateTreeGridValue left there is what the grid
		// gets.
		list = updateTreeGridValue(treeValue, list);
		
		setData(treeValue.getData());
		setRows(treeValue.getRows());
		
	}
	
	protected void initData(MetaDataManager metaDataMgr, List list, GridValue[][] data, GridRow[] rows, String prefix){
		for( int i = 0; i < data.length; i++ ){
			MetaData metaData = (MetaData)list.get(i);
			rows[i] = new GridRow(metaData.getId());
			List memebrsList = new ArrayList();
			
			// Module ids tied to this application pass through ModuleMembersUtil.updateModules.
			// The log ids below are adjusted using these module ids too, so modules must be
			// resolved first.
			String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(),"Module");
			modules = ModuleMembersUtil.updateModules(modules, true);
			for( int j = 0; modules != null && j < modules.length; j++ ){
				try {
					// A member that cannot be loaded is logged and left out, so the application
					// still gets a row with the remaining members.
					ModuleMember member = SiteManagment.getInstance().getModuleMember(modules[j]);
					memebrsList.add(member);
				} catch (Exception e){
					log.error("Failed to get module member (module) " + modules[j], e);	
				}
			}
			
			String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(),"Log");
			logs = ModuleMembersUtil.updateLogs(modules, logs, true);
			for( int j = 0; logs != null && j < logs.length; j++ ){
				try {
					ModuleMember member = SiteManagment.getInstance().getModuleMember(logs[j]);
					memebrsList.add(member);
				} catch (Exception e){
					log.error("Failed to get module member (log) " + logs[j], e);
				}
			}
			memebrsList = getModuleMemberWrappers(memebrsList);
			// Each level appends its index. For example, the third application gets rowmodel_2_
			// and its first member gets rowmodel_2_0_.
			String curPrefix = prefix + i + "_";
			boolean isLeaf = memebrsList == null ? true : (memebrsList.size() == 0);
			String image = "images/grid/moduleclosed.gif";
			TreeGridValue treeValue = null;
			treeValue = GridTableHelper.createTreeGridValue(metaData.getName(), isLeaf, "MetaData", image);
			// If no tree value is created, the row keeps its GridRow but its cells stay null.
			if( treeValue != null ){
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				data[i][1] = new GridValue("Application");
				Properties prop = new Properties();
				prop.setProperty("objectType", "MetaData");
				rows[i].setUserData(prop);
				
				// Children are built before column 2 is filled, so each member wrapper already
				// holds its own value when getDataGenerationEnabledText reads the list returned by
				// updateTreeGridValue.
				if( treeValue != null && (memebrsList != null && memebrsList.size() > 0 )){
					GridValue[][] childsData = new GridValue[memebrsList.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					initMembersData(metaDataMgr,metaData, memebrsList, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
					memebrsList = updateTreeGridValue(treeValue, memebrsList);
				}
				
				String dataGenerationEnabled = getDataGenerationEnabledText(memebrsList);
				data[i][2] = new GridValue(dataGenerationEnabled);
				data[i][3] = new GridValue(getSendAlertsText("MetaData", metaData.getId()));
				treeValue.isLeaf();
			}
		}
	}
	protected void initMembersData(MetaDataManager metaDataMgr,MetaData metaData, List list, GridValue[][] data, GridRow[] rows, String prefix){
		
		ModuleMember member = null;
		for( int i = 0; i < data.length; i++ ){
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)list.get(i);
			member = wrapper.getModuleMember();
			// Row ids come from getRowId with both the application id and the member id, unlike
			// top-level rows, which use the bare meta-data id.
			rows[i] = new GridRow(getRowId("MetaData", metaData.getId(), member.getId()));
			
			boolean isModule = member.getType().equals("Module");

			Module childModule = null;
			// Every member is tried as a module. Any exception is ignored and leaves childModule
			// null, which gives an empty child list.
			try { childModule = SiteManagment.getInstance().getModuleFromId(member.getId()); } catch (Exception e){}
			List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);
			if( childModule != null )
				childsList = getApplicationMembers(metaDataMgr, metaData.getId(), childsList);
			childsList = getModuleMemberWrappers(childsList);
			String curPrefix = prefix + i + "_";
			boolean isLeaf = childsList.size() == 0;
			String type = isModule ? "module" : member.getLogType();
			String image = "images/grid/logicon.gif";
			if( isModule )
				image = "images/grid/moduleclosed.gif";
			else if( type != null && type.equals("MergeLog") )
				image = "images/grid/mergelogicon.gif";
			String name = member.getName();
			if( member.getId().endsWith("_STORAGE") )
				name += " (Storage)";
			TreeGridValue treeValue = null;
			treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, image);
			if(treeValue != null){
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				data[i][1] = new GridValue(isModule ? "Folder" : "Log");
				Properties prop = new Properties();
				prop.setProperty("objectType", isModule ? "Module" : "Log");
				rows[i].setUserData(prop);
				
				// The recursion passes the same application, so every nested level filters against
				// it. After the children are built, the module's wrapper takes its value from the
				// processed child list.
				if( isModule && (treeValue != null && childModule != null ) ) {
					GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					initMembersData(metaDataMgr, metaData, childsList, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
					childsList = updateTreeGridValue(treeValue, childsList);
					String dataGenerationEnabled = getDataGenerationEnabledText(childsList);
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}
				
				String dataGenerationEnabled = "";
				if( isModule ){
					dataGenerationEnabled = wrapper.getDataGenerationEnabled();
				} else {
					// A log stores its own Yes/No on its wrapper, the object its parent holds in
					// the list it later passes to getDataGenerationEnabledText.
					dataGenerationEnabled = member.isUseInDashboard() ? "Yes" : "No";
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}
				data[i][2] = new GridValue(dataGenerationEnabled);
				data[i][3] = new GridValue(getSendAlertsText(member.getType(), member.getId()));
				// The row is cleared to null for logs the user context cannot edit, and for
				// modules with no children or whose tree value ended up a leaf. Their cells are
				// still filled.
				if( !isModule && ( userContext != null && !userContext.isModuleMemberEditable(member.getId()))){
					rows[i] = null;
				} else if( isModule && (isLeaf || treeValue.isLeaf()) ){
					rows[i] = null;
				}
			}
		}
	}
	
	// Keeps only the members that belong to the given application, in their original order
	protected List getApplicationMembers(MetaDataManager metaDataMgr,String metaDataId, List members){
		List applicationMembers = new ArrayList();
		if( members != null ){
			ModuleMember member = null;
			// Walks backwards and reverses at the end, which restores input order. For [A, B, C]
			// with B not tied to the application, C and then A are collected, and the reverse
			// yields [A, C].
			for( int i = members.size() - 1; i >= 0; i-- ) {
				member = (ModuleMember)members.get(i);
				HashSet metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType(member.getType(), member.getId(),true);
				if (metaDatas != null && metaDatas.size() > 0 ) {
					Iterator it = metaDatas.iterator();
					while (it.hasNext()){
						MetaData metaData = (MetaData)it.next();
						// Stops at the first matching meta-data, so a member is added at most
						// once.
						if (metaData.getId().equals(metaDataId)) {
							applicationMembers.add(member);
							break;
						}
					}
				}
			}
		}
		Collections.reverse(applicationMembers);
		return applicationMembers;
	}
	
}
