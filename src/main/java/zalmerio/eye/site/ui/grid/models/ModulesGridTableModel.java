/*
 * Builds a tree grid of the module members under rootModule that the current user context can see.
 * The columns are a name tree, the names of attached metadata, and a Folder/Log type. init checks
 * the editModule permission first, then builds columns, filters and data. Rows are built
 * recursively: each member that resolves to a module gets its own child rows nested inside its
 * tree value, with row prefixes that encode the path. The member with id syslogsModule is dropped
 * from the top level unless showSyslogsRootFolder is set.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ModulesGridTableModel extends GridTableModel {
    protected Module rootModule;
    /**
     * Starts true, but initSecurity overwrites it on each init.
     */
    protected boolean  isEdit = true;
    protected boolean showSyslogsRootFolder = false;

    public void init()
    {
        initSecurity();
        initColumns();
        initFilters();
        initData();
    }

    protected void initSecurity()
    {
        WebSecurityManager securityManager = WebSecurityManager.getInstance();
        setEdit(securityManager.isHavePermission(userContext,"editModule"));
    }
    protected void initColumns()
    {
        ArrayList list = new ArrayList();

        list.add(GridTableHelper.createGridColumn(7,"Name",-1));
        list.add(GridTableHelper.createGridColumn(1,"Applications",200));
        list.add(GridTableHelper.createGridColumn(1,"Type",70));

        setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters()
    {
        if(columns != null ) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("select");
        }
    }
    protected void initData()
    {
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        // rootModule must be set before init, or this throws.
        List list = rootModule.getModuleMembers(userContext);
        // Only the top level passes through this filter; nested levels are built from the child
        // lists as returned.
        list = updateRootMembersList(list);
        GridValue[][] data= new GridValue[list.size()][columns.length];
        GridRow[] rows = new GridRow[data.length];

        initData(metaDataMgr,list,data,rows,"rowmodel_");
        removeColumnsFiltersIfNeeded();
        setData(data);
        setRows(rows);
    }

    protected List updateRootMembersList(List list)
    {
        // Always returns a new list in the input order, empty when the input is null.
        LinkedList result = new LinkedList();
        
        if(list != null) {
            for(int i=0;i<list.size();i++)
            {
                ModuleMember member = (ModuleMember) list.get(i);
                if(showSyslogsRootFolder) {
                    result.add(member);
                    continue;
                }
                if(member.getId().equals("syslogsModule")) {
                    continue;
                }
                result.add(member);
            }
            return result;
        }

        return result;
    }

    protected void initData(MetaDataManager metaDataMgr,List list,GridValue[][] data,GridRow[] rows,String prefix)
    {
        UserContext userContext = getUserContext();

        for(int i=0;i<data.length;i++)
        {
            ModuleMember member = (ModuleMember) list.get(i);
            rows[i] = new GridRow(member.getId());
            // Counted once per member at every depth, because the recursion calls this same
            // method.
            increaseNumberOfElements();
            boolean isModule = member.getType().equals("Module");

            HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(isModule ? "Module" : "Log",member.getId(),true);
            // Metadata names are joined with commas, with the id appended when SHOW_ID_FIELD is
            // on. For example, names A and B give "A (ID: 1),B (ID: 2)"; the order follows the
            // set's iteration.
            StringBuffer metaBuffer = new StringBuffer();
            try{ 
                if(set != null) {
                    Iterator iter = set.iterator();
                    while(iter.hasNext()) {
                        MetaData meta = (MetaData) iter.next();
                        if(metaBuffer.length() > 0)
                            metaBuffer.append(",");
                        String metaName = meta.getName();
                        if(MetaDataManager.SHOW_ID_FIELD)
                            metaName += " (ID: "+meta.getId()+")";
                        metaBuffer.append(metaName);
                    }
                }
            }catch(Exception e) { e.printStackTrace(); };
            
            Module childModule = null ;
            // A failed lookup is ignored and leaves childModule null, which makes the member a
            // leaf with no nested rows.
            try{ childModule = SiteManagment.getInstance().getModuleFromId(member.getId()); }catch(Exception e) { };
            List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);

            // Prefixes grow with the path: under rowmodel_, member 2 gets rowmodel_2_ and its
            // first child gets rowmodel_2_0_.
            String curPrefix = prefix + i+"_";

            // A module whose visible member list is empty is drawn as a leaf.
            boolean isLeaf = childsList.size() == 0;
            String type = isModule ? "module" :member.getLogType();
            // Folders use the closed-module icon, merge logs use their own icon, and every other
            // log uses the default log icon.
            String image = "images/grid/logicon.gif";
            if(isModule)
                image = "images/grid/moduleclosed.gif";
            else {
                if(type != null && type.equals("MergeLog")) {
                    image = "images/grid/mergelogicon.gif";
                }
            }
            TreeGridValue treeValue = null;
            treeValue = GridTableHelper.createTreeGridValue(member.getName(),isLeaf,type,image);
            // If no tree value is created, the row keeps its GridRow but gets no cells, user data
            // or children.
            if(treeValue != null) {
                treeValue.setPrefix(curPrefix);

                data[i][0] = treeValue;
                data[i][1] = new GridValue(metaBuffer.toString());
                data[i][2] = new GridValue(isModule ? "Folder" : "Log");

                Properties prop = new Properties();
                prop.setProperty("name",member.getName());
                // With no user context every member counts as editable.
                boolean editable = userContext == null ? true : userContext.isModuleMemberEditable(member.getId());
                prop.setProperty("editable",editable ? "true" : "false");

                rows[i].setUserData(prop);

                //add sub tree
                if(isModule && treeValue != null && childModule != null) {
                    // Children are sized from the child list fetched above and filled by this same
                    // method, so nesting continues as deep as the module structure goes.
                    GridValue[][] childsData= new GridValue[childsList.size()][columns.length];
                    GridRow[] childsRow = new GridRow[childsData.length];

                    initData(metaDataMgr,childsList,childsData,childsRow,curPrefix);
                    treeValue.setData(childsData);
                    treeValue.setRows(childsRow);
                }
            }
        }
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public Module getRootModule() {
        return rootModule;
    }

    public void setRootModule(Module rootModule) {
        this.rootModule = rootModule;
    }
}
