/*
 * Builds the folders-and-logs tree for the dashboard from the module hierarchy, one row per module
 * or log, recursing into each module's members. initData first decides the top level: when the
 * storage root has children and there is not exactly one root module, each root becomes a
 * top-level row; otherwise the first root's own members form the top level. The top-level list is
 * filtered, wrapped and built row by row, then passed through the inherited updateTreeGridValue,
 * and the resulting data and rows are set on the model.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ComputationFoldersAndLogsGridTableModel extends ComputationLogsGridTableModel {

	protected void initData(){
		List list = null;
		Module storageRootModule = null;
		boolean showStorage = false;
		try{
			// Storage counts as present only when its root module exists and has at least one
			// child. A lookup failure is logged and treated as no storage.
			storageRootModule = SiteManagment.getInstance().getModuleFromId("rootModule_STORAGE");
			if( storageRootModule != null ) {
				Set children = storageRootModule.getAllChildren();
				if( children != null && children.size() > 0 )
					showStorage = true;
			}
		} catch(Exception e){
			log.error("Failed to get storage root module", e);
		}
		
		Module[] rootModules = SiteManagment.getInstance().getRoots();
		
		// For example, two roots with a non-empty storage root list both roots as rows. A single
		// root, or an empty storage root, lists the members of rootModules[0] instead.
		if( rootModules.length != 1 && showStorage  ) {
			list = new ArrayList();
			for( int i = 0; i < rootModules.length; i++ ){
				try {
					ModuleMember member = SiteManagment.getInstance().getModuleMember(rootModules[i].getId());
					list.add(member);
				} catch (IOException e){
					log.error("Failed to get module member of root module " + rootModules[i].getId(), e);	
				}
			}
		} else {
			list = rootModules[0].getModuleMembers(userContext);
		}
		if( list != null ){
			list = updateRootMembersList(list);
			list = getModuleMemberWrappers(list);
			GridValue[][] data = new GridValue[list.size()][columns.length];
			GridRow[] rows = new GridRow[data.length];
			initData(list, data, rows, "rowmodel_");
			
			TreeGridValue treeValue = new TreeGridValue();
			treeValue.setData(data);
			treeValue.setRows(rows);
			treeValue.setLeaf(rows.length == 0);
		
			list = updateTreeGridValue(treeValue, list);
			
			setData(treeValue.getData());
			setRows(treeValue.getRows());
		}
	}
	
	protected List updateRootMembersList(List list){
		LinkedList result = new LinkedList();
		if( list != null ){
			for( int i = 0; i < list.size(); i++ ) {
				ModuleMember member = (ModuleMember)list.get(i);
				// The syslogsModule folder is left out unless showSyslogsRootFolder is set.
				// Otherwise order is kept, and null input gives an empty list.
				if( !showSyslogsRootFolder && member.getId().equals("syslogsModule"))
					continue;
				result.add(member);
			}
			return result;
		}
		return result;	
	}
	
	protected void initData(List list, GridValue[][] data, GridRow[] rows, String prefix){
		for( int i = 0; i < data.length; i++ ){
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)list.get(i);
			ModuleMember member = wrapper.getModuleMember();
			// Rows in this tree are keyed by the bare member id at every depth.
			rows[i] = new GridRow(member.getId());	
			boolean isModule = member.getType().equals("Module");

			Module childModule = null;
			if( isModule ){
				try { 
					childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
				} catch (Exception e){
					log.error("Failed to get module from id " + member.getId(), e);	
					continue;
				}
			} 
			// Unlike the applications tree, every member of a child module is listed, with no
			// filtering by application.
			List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);
			childsList = getModuleMemberWrappers(childsList);
			String curPrefix = prefix + i + "_";
			boolean isLeaf = childsList.size() == 0;
			String type = isModule ? "module" : member.getLogType();
			String image = "images/grid/logicon.gif";
			if( isModule )
				image = "images/grid/moduleclosed.gif";
			else if( type != null && type.equals("MergeLog") )
				image = "images/grid/mergelogicon.gif";
			
			TreeGridValue treeValue = null;
			
			String name = member.getName();
			// The main root gets this label only when it appears as a row itself, which happens in
			// the multi-root case.
			if( member.getId().equals("rootModule") )
				name = "Folders and Logs";
			
			treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, image);
			if(treeValue != null){
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				data[i][1] = new GridValue(isModule ? "Folder" : "Log");
				Properties prop = new Properties();
				prop.setProperty("objectType", isModule ? "Module" : "Log");
				rows[i].setUserData(prop);
				
				// Children are built and updated before this row's column 2 is filled, so the
				// module's value comes from its processed child list.
				if( isModule && (treeValue != null && childModule != null ) ) {
					GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					initData(childsList, childsData, childsRow, curPrefix);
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
					dataGenerationEnabled = member.isUseInDashboard() ? "Yes" : "No";
					wrapper.setDataGenerationEnabled(dataGenerationEnabled);
				}
				data[i][2] = new GridValue(dataGenerationEnabled);
				data[i][3] = new GridValue(getSendAlertsText(member.getType(), member.getId()));
				// The row is cleared to null for logs the user context cannot edit, and for
				// modules that are leaves. Their cells are still filled.
				if( !isModule && ( userContext != null && !userContext.isModuleMemberEditable(member.getId()))){
					rows[i] = null;
				} else if( isModule && (isLeaf || treeValue.isLeaf()) ){
					rows[i] = null;
				}
			}
		}
	}
	
	
}
