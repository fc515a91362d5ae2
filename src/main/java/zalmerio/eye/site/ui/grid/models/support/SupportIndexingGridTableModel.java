/*
 * Builds a status grid of indexed logs: it defines ten columns and their client filters, runs an
 * index status query through the support manager, and loads the returned LogIndexInfo entries into
 * an array sorted by usage, indexed state and name. init calls the steps in a fixed order, because
 * each later step reads the columns, logs and logsIndexInfoMap set by earlier ones. A configured
 * threshold picks the layout. Below it, the grid has one flat row per log. Above it, the grid is a
 * tree built recursively from rootModule's members, where each log row looks up its status in the
 * shared map.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.index.IndexStatusResultData;
import zalmerio.support.index.LogIndexInfo;

public class SupportIndexingGridTableModel extends GridTableModel{

  /**
   * Root of the tree view. It is read only when the log count exceeds the flat-view threshold, so
   * it must be set before init in that case or getModuleMembers fails on null.
   */
  protected Module rootModule;
  /**
   * When false, updateRootMembersList drops the top-level member whose id is "syslogsModule".
   * Nested children are not filtered.
   */
  protected boolean showSyslogsRootFolder = false;
  /**
   * Query result shared by both layouts; the tree view looks up rows in it by member id. It stays
   * null when no handler or result is available, which makes initData do nothing.
   */
  protected  HashMap logsIndexInfoMap = null;

  /**
   * Orders logs that use an index first, then indexed ones, then by case-insensitive name.
   * Example: an indexed log that is not using its index sorts after any log that is using one,
   * whatever their names.
   */
  public static final Comparator logsComparator = new Comparator(){
    public int compare(Object o1, Object o2) {
      LogIndexInfo info1 = (LogIndexInfo)o1;
      LogIndexInfo info2 = (LogIndexInfo)o2;
      if(info1.isUsingIndex()!= info2.isUsingIndex())
        return info1.isUsingIndex()?-1:+1;
      if(info1.isIndexed()!= info2.isIndexed())
        return info1.isIndexed()?-1:+1;
      //otherwise sort by name
      String name1 = info1.getLogName();
      String name2 = info2.getLogName();
      return name1.toLowerCase().compareTo(name2.toLowerCase());
      
    }
  };

  /**
   * Formats the three time columns using the configured input date pattern, falling back to
   * month/day/year with a 24-hour time.
   */
  protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
  /**
   * Filled once by initLogs; a non-null value makes later initLogs calls return at once.
   */
  protected  LogIndexInfo [] logs = null;
  public SupportIndexingGridTableModel() {
    super();

  }

  /**
   * Filters need the columns created first, and initData needs logs and the map loaded by
   * initLogs.
   */
  public void init() {
    initColumns();
    initFilters();
    initLogs();
    initData();
  }

  /**
   * Cells 7 to 9 hold timestamps wrapped in a span, so those three columns are flagged as HTML
   * below.
   */
  protected void initColumns() {
    ArrayList list = new ArrayList();
    list.add(GridTableHelper.createGridColumn(1,"Name (ID)", 150));
    list.add(GridTableHelper.createGridColumn(1,"Host", 100));
    list.add(GridTableHelper.createGridColumn(1,"Applications", 120));
    list.add(GridTableHelper.createGridColumn(1,"Parent Folder", 100));

    list.add(GridTableHelper.createGridColumn(1,"Status", 100));
    list.add(GridTableHelper.createGridColumn(1,"Index Size", 70));
    list.add(GridTableHelper.createGridColumn(1,"Data Size (~)", 80));

    list.add(GridTableHelper.createGridColumn(1,"Last Index Time", 150));
    list.add(GridTableHelper.createGridColumn(1,"First Date in Index", 150));
    list.add(GridTableHelper.createGridColumn(1,"Last Date in Index", 150));
    setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
    //these columns contain html content
    columns[7].setHTML(true);
    columns[8].setHTML(true);
    columns[9].setHTML(true);
  }
  /**
   * Columns 0 to 6 get client filters, with Status as a select list. The three time columns get
   * none.
   */
  protected void initFilters() {
    if (columns == null)
      return;
    columns[0].setClientColumnFilter("text");
    columns[1].setClientColumnFilter("text");
    columns[2].setClientColumnFilter("text");
    columns[3].setClientColumnFilter("text");
    columns[4].setClientColumnFilter("select");
    columns[5].setClientColumnFilter("text");
    columns[6].setClientColumnFilter("text");
  }

  protected void initLogs() {
    // Prevents a second query when init runs again on the same model.
    if (logs != null)
      return;//already loaded
    SiteManagment  smng = SiteManagment.getInstance();

    HashSet lbmsIds = new HashSet();
    HashMap queryData = new HashMap();
    queryData.put("lbmsToCheck", lbmsIds);
    IndexStatusResultData result = null;


    IndexStatusQuery query = new IndexStatusQuery();
    query.setReadInfoFromDocuments(true);
    SupportManager mgr = SupportManager.getInstance();
    // With no handler for this query, result stays null and the grid ends up with no rows.
    SupportQueryHandler handler = mgr.getSupportHandlerByQuery(query);
    if (handler != null) {
      handler.process(query);
      result = (IndexStatusResultData) handler.getQueryResult().getData();
    }

    logsIndexInfoMap = result != null ? result.getIndexInfoMap() : null;
    
    if (logsIndexInfoMap == null)
      return;

    LogIndexInfo logIndxInfo = null;
    
    Iterator it =logsIndexInfoMap.keySet().iterator();

    // Sized to the map so that every entry gets one slot, filled in key order before sorting.
    logs = new LogIndexInfo[logsIndexInfoMap.size()];
    int count = 0;
    while ((it != null) && (it.hasNext())) {
      String key = (String) it.next();
      logIndxInfo = (LogIndexInfo) logsIndexInfoMap.get(key);
      Module parentMod = null;
      // A failed parent lookup is ignored, and the log then shows "NA" as its parent folder.
      try{
        parentMod =  smng.getParentModule(logIndxInfo.getLogId());
      }catch(Exception e){
      }
      String parentName = parentMod!=null?parentMod.getName():"NA";
      logIndxInfo.setParentName(parentName);
      logs[count++] = logIndxInfo;
    }
    // Sorting is skipped for zero or one entry, where order cannot change.
    if (logs != null && logs.length > 1)
        Arrays.sort(logs, logsComparator);
    
  }

  protected void initData() {
    if (logs == null || logsIndexInfoMap == null)
      return;

    // A value of zero or less always selects the flat view. With the default of 500, 501 logs give
    // a tree and 500 give a flat list.
    int MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("support.index.maxNumberOfLogsForFlatView", 500);
    /*
     * Show tree view or flat view of the logs ?
     */
    if ( MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW > 0 && logs.length>MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW) {   //Tree view
      // The tree layout replaces the first column with a type-7 "Name" column, and the filter is
      // set again because the new column object has none.
      columns[0] = GridTableHelper.createGridColumn(7, "Name", 400);
      columns[0].setClientColumnFilter("text");
      HostsManager hostsMgr = HostsManager.getInstance();
      MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

      List list = rootModule.getModuleMembers(userContext);
      list = updateRootMembersList(list);
      GridValue[][] data = new GridValue[list.size()][columns.length];
      GridRow[] rows = new GridRow[data.length];
      initData(hostsMgr, metaDataMgr, list, data, rows, "rowmodel_");
      removeColumnsFiltersIfNeeded();
      setData(data);
      setRows(rows);
    }else{    //Flat view
      GridValue[][] data = new GridValue[logs.length][columns.length];
      GridRow [] rows = new GridRow[data.length];
      initData(logs, data, rows, "rowmodel_");
      removeColumnsFiltersIfNeeded(logs.length);
      setData(data);
      setRows(rows);
    }
    
  }
  /**
   * Returns a new list in every case; a null input gives an empty list.
   */
  protected List updateRootMembersList(List list) {
    LinkedList result = new LinkedList();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        ModuleMember member = (ModuleMember) list.get(i);
        if (showSyslogsRootFolder || !member.getId().equals("syslogsModule")) {
          result.add(member);
        }
      }
      return result;
    }
    return result;
  }

 
  /**
   * Fills data and rows for one tree level, and the caller sizes both arrays to the list size.
   * Module members get their children built by a recursive call into a nested TreeGridValue. Each
   * member, at any depth, is counted through increaseNumberOfElements.
   */
  protected void initData(HostsManager hostsMgr, MetaDataManager metaDataMgr, List list, GridValue[][] data, GridRow[] rows, String prefix) {
    UserContext userContext = getUserContext();
    for (int i = 0; i < data.length; i++) {
      ModuleMember member = (ModuleMember) list.get(i);
      rows[i] = new GridRow(member.getId());
      increaseNumberOfElements();
      boolean isModule = member.getType().equals("Module");
      //metadata for current member row
      HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(isModule ? "Module" : "Log", member.getId(), true);
      StringBuffer metaBuffer = new StringBuffer();
      try {
        if (set != null) {
          Iterator iter = set.iterator();
          while (iter.hasNext()) {
            MetaData meta = (MetaData) iter.next();
            if (metaBuffer.length() > 0) {
              metaBuffer.append(",");
            }
            String metaName = meta.getName();
            if (MetaDataManager.SHOW_ID_FIELD)
              metaName += " (ID: " + meta.getId() + ")";
            metaBuffer.append(metaName);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      //childs for current member row
      Module childModule = null;
      // getModuleFromId failing means the member is treated as a non-module with no children.
      try {
        childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
      } catch (Exception e) {
        //ignore if not a module
      }
      List childsList = (childModule == null) ? new ArrayList() : childModule.getModuleMembers(userContext);

      // Encodes the path to the row. Example: with the root prefix "rowmodel_", the third root
      // member gets "rowmodel_2_" and its first child gets "rowmodel_2_0_".
      String curPrefix = prefix + i + "_";

      // A module with no visible members is also shown as a leaf.
      boolean isLeaf = (childsList.size() == 0);

      String type = (isModule) ? "module" : member.getLogType();

      // The default log icon is used unless the member is a module or a log of type "MergeLog".
      String image = "images/grid/logicon.gif";
      if (isModule) {
        image = "images/grid/moduleclosed.gif";
      } else {
        if (type != null && type.equals("MergeLog")) {
          image = "images/grid/mergelogicon.gif";
        }
      }

      TreeGridValue treeValue = null;

       treeValue = GridTableHelper.createTreeGridValue(getDisplayLogName(member.getName(), member.getId()), isLeaf, type, image);

      if (treeValue != null) {
        treeValue.setPrefix(curPrefix);
        data[i][0] = treeValue;
        // Module rows disable actions and carry only the name and metadata. Children are built
        // only when the module lookup succeeded.
        if (isModule) {
          Properties prop = new Properties();
          prop.setProperty("id", member.getId());
          prop.setProperty("enableActions", "false");
          rows[i].setUserData(prop);
          data[i][2]=new GridValue(metaBuffer.toString());
          if (childModule != null) {
            GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
            GridRow[] childsRow = new GridRow[childsData.length];
            initData(hostsMgr, metaDataMgr, childsList, childsData, childsRow, curPrefix);
            treeValue.setData(childsData);
            treeValue.setRows(childsRow);
          }
        } else {
          Properties prop = new Properties();
          prop.setProperty("id", member.getId());
          prop.setProperty("enableActions", "true");
          rows[i].setUserData(prop);

          // If the map has no entry for this log id, only the name cell is set and the other cells
          // of the row stay null.
          LogIndexInfo log = (LogIndexInfo) logsIndexInfoMap.get(member.getId());
          if(log != null){
            String id = log.getLogId();
            String lastIndex = "";
            long indexLastUpdate = log.getLastIndexed();
            // A zero or negative timestamp leaves the cell empty instead of formatting the epoch.
            if(indexLastUpdate>0){
              lastIndex = dateFormat.format(new Date(indexLastUpdate));
              lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +lastIndex+"</span>";
            }
            String startTime = "";
            long indexStartTime = log.getDsStartTime();
            if(indexStartTime>0){
              startTime = dateFormat.format(new Date(indexStartTime));
              startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +startTime+"</span>";
            }
            String endTime = "";
            long indexEndTime = log.getDsEndTime();
            if(indexEndTime>0){
              endTime = dateFormat.format(new Date(indexEndTime));
              endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +endTime+"</span>";
            }
            data[i][1] = new GridValue(getHostForLog(hostsMgr, id));
            data[i][2] = new GridValue(getApplicationsForLog(metaDataMgr, id));
            data[i][3] = new GridValue(log.getParentName()==null?"":log.getParentName());            
            data[i][4] = new GridValue(log.getStatus());
            data[i][5] = new GridValue(SupportHelper.convertSize(log.getIndexSize()));
            data[i][6] = new GridValue(SupportHelper.convertSize(log.getDsSize()));
            data[i][7] = new GridValue(lastIndex);
            data[i][8] = new GridValue(startTime);
            data[i][9] = new GridValue(endTime);
          }
        }
      }
    }
  }
  /**
   * Builds one flat row per sorted log, with the same ten cells and HTML time spans as log rows in
   * the tree, and actions always enabled. It uses its own MetaDataManager instance for the
   * applications lookup.
   */
  protected void initData(LogIndexInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix){
    HostsManager hostsMgr = HostsManager.getInstance();
    MetaDataManager metaMgr = new MetaDataManager();
    for(int i=0;i<logs.length;i++){
      LogIndexInfo log = logs[i];
      String id = log.getLogId();
      String name = log.getLogName();
      String lastIndex = "";
      long indexLastUpdate = log.getLastIndexed();
      if(indexLastUpdate>0){
        lastIndex = dateFormat.format(new Date(indexLastUpdate));
        lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +lastIndex+"</span>";
      }
      String startTime = "";
      long indexStartTime = log.getDsStartTime();
      if(indexStartTime>0){
        startTime = dateFormat.format(new Date(indexStartTime));
        startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +startTime+"</span>";
      }
      String endTime = "";
      long indexEndTime = log.getDsEndTime();
      if(indexEndTime>0){
        endTime = dateFormat.format(new Date(indexEndTime));
        endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" +endTime+"</span>";
      }
      // The row id is the log id, which is also stored in the row's user data.
      rows[i] = new GridRow(id);
      Properties prop = new Properties();
      prop.setProperty("id", id);
      prop.setProperty("enableActions", "true");
      rows[i].setUserData(prop);

      data[i][0] = new GridValue(getDisplayLogName(name, id));
      data[i][1] = new GridValue(getHostForLog(hostsMgr, id));
      data[i][2] = new GridValue(getApplicationsForLog(metaMgr, id));
      data[i][3] = new GridValue(log.getParentName()==null?"":log.getParentName());
      data[i][4] = new GridValue(log.getStatus());
      data[i][5] = new GridValue(SupportHelper.convertSize(log.getIndexSize()));
      data[i][6] = new GridValue(SupportHelper.convertSize(log.getDsSize()));
      data[i][7] = new GridValue(lastIndex);
      data[i][8] = new GridValue(startTime);
      data[i][9] = new GridValue(endTime);
    }
  }

  public Module getRootModule() {
    return rootModule;
  }

  /**
   * Must be called before init whenever the log count can exceed the flat-view threshold.
   */
  public void setRootModule(Module rootModule) {
    this.rootModule = rootModule;
  }

}
