/*
 * Builds the reports grid. init reads the user's edit and execute permissions, defines five
 * columns whose third shows a log or transaction source depending on reportType, loads the reports
 * or takes ones already set, and turns each report into a row. Reports listed inside a group are
 * left off the top level and appear as child rows in the group's tree cell, found by id through
 * reportsMap. Each row carries Properties user data with URLs and editable, executable, isGroup
 * and activeType flags. deleteAction removes the report through ReportsManager, writing an audit
 * entry, then drops the grid row and its array entry.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class ReportsGridTableModel extends GridTableModel {
        
        /**
         * Top-level reports, one per grid row and in the same order; null until setReports or
         * initReports fills it.
         */
        protected Report[] reports;
        
        protected HashMap reportsToMeta = new HashMap();
        
        /**
         * Every loaded or supplied report by id, group members included, so initData can resolve a
         * group's child ids.
         */
        protected HashMap reportsMap = new HashMap();

        /**
         * Default true; initSecurity replaces it with the user's editReports permission.
         */
        protected boolean isEdit = true;

        /**
         * Default true; initSecurity replaces it with the user's executeReports permission.
         */
        protected boolean isExecute = true;
        
        /**
         * Selects the report kind passed to ReportsManager and the source column; only
         * "transaction" switches to transaction sources, and any other value, null included, gives
         * the log layout.
         */
        protected String reportType = "log";
        
        public Report[] getReports() {
            return reports;
        }
       
        public void setReports(Report[] reports) {
            this.reports = reports;
        }

        /**
         * A null list becomes an empty array, so initReports treats it as supplied, loads nothing
         * and the grid is empty.
         */
        public void setReports(List reports) {
            setReports(reports == null ? new Report[0] :  (Report[]) reports.toArray(new Report[reports.size()]));
        }
        
        /**
         * Order matters: columns must exist before initFilters and initData size against them, and
         * reports must be resolved before initData allocates one row per report. userContext and
         * reportType must be set beforehand, since they are read here.
         */
        public void init() {
            initSecurity();
            initColumns();
            initFilters();
            initReports();
            initData();
        }
        
        protected void initSecurity() {
            WebSecurityManager securityManager = WebSecurityManager.getInstance();
            
            setEdit(securityManager.isHavePermission(userContext, "editReports"));
            setExecute(securityManager.isHavePermission(userContext, "executeReports"));
        }

        /**
         * Null-safe check that decides both the third column's title and how initData resolves a
         * source name.
         */
        protected boolean isTxExpo() {
            if(this.reportType != null && this.reportType.equals("transaction")) {
                return true;
            }
            return false;
        }
        
        /**
         * Defines the five columns initData fills by index: 0 name tree, 1 applications from meta
         * data, 2 source, 3 mode, 4 description.
         */
        protected void initColumns() {
           
           ArrayList array = new ArrayList();
           array.add(GridTableHelper.createGridColumn(7, "Name",  -1));
           array.add(GridTableHelper.createGridColumn(1,"Applications",  200));
           if(isTxExpo()) {
               array.add(GridTableHelper.createGridColumn(1,"Transaction", 150));
           } else {
               array.add(GridTableHelper.createGridColumn(1,"Log", 150));
           }
           
           array.add( GridTableHelper.createGridColumn(6, "Mode",  50));
           array.add(GridTableHelper.createGridColumn(1, "Description",  -1));
          
           setColumns((GridColumn[])  array.toArray(new GridColumn[array.size()]));
            
          // The source cell holds either an escaped name or a raw span marking it Not Available,
          // so this column is rendered as HTML.
          columns[2].setHTML(true);
        }
        
        /**
         * Attaches client-side filters to the first three columns only; if no columns are set it
         * does nothing.
         */
        protected void initFilters() {
            if(columns != null) {
                columns[0].setClientColumnFilter("text");
                columns[1].setClientColumnFilter("select");
                columns[2].setClientColumnFilter("text");
            }
        }
        
        /**
         * Loads reports only when none were supplied through setReports. Supplied reports only
         * fill reportsMap, so a group finds its members among them.
         */
        protected void initReports()  {
            if(reports == null) {
                
                ReportsManager reportMgr = ReportsManager.getInstance();
                
                List reportsList = reportMgr.getAllBasicReports(userContext, false, getReportType());
                
                // reports that belong to a group are shown only under that group
                HashSet topLevelNodes = new HashSet();
                HashSet childs = new HashSet();
                // A member seen before its group is added to topLevelNodes and removed when the
                // group is reached; a member seen after its group is already in childs and is
                // never added.
                for(int i =0; i < reportsList.size();i ++) {
                    Report rep =  (Report) reportsList.get(i);
                    reportsMap.put(rep.getId(), rep);
                    if(!childs.contains(rep.getId())) {
                        topLevelNodes.add(rep.getId());
                    }
                    if(rep instanceof ReportGroup) {
                        ReportGroup group = (ReportGroup)rep;
                        List l = group.getReportIds();
                        for(int j = 0 ; j < l.size();j++) {
                            String id = (String)l.get(j);
                            topLevelNodes.remove(id);
                            childs.add(id);
                        }
                    }
                }
                
                // Second pass keeps the manager's order for the reports that stay top level.
                // Example: A, then group G holding A and B, then B leaves only G at the top level,
                // with A and B nested under it.
                List list = new ArrayList();
                for(int i =0; i < reportsList.size();i ++) {
                    Report rep =  (Report)reportsList.get(i);
                    if(topLevelNodes.contains(rep.getId())) {
                        list.add(rep);
                    }
                }
                
                setReports(list);
            } else {
                // Supplied reports become rows as they are; no group filtering is applied to them.
                for(int i = 0; i < reports.length; i++) {
                    reportsMap.put(reports[i].getId(), reports[i]);
                }
            }
        }
        
        /**
         * One row per top-level report; group members are not counted here because they go into
         * their group's tree cell.
         */
        protected void initData() {
            MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
            
            GridValue[][] data = new GridValue[reports.length][columns.length];
            GridRow[] rows = new GridRow[data.length];
            
            
            // "rowmodel_" is the root prefix; nested rows extend it with their index path.
            initData(reports, metaDataMgr, data, rows, "rowmodel_");
            setData(data);
            setRows(rows);
        }
        
        /**
         * Fills rows and data for the given reports and recurses into groups, so it serves both
         * the top level and each group's child rows. data and rows need one slot per report, and
         * each data row must be as wide as columns.
         */
        protected void initData(Report[] reports, MetaDataManager metaDataMgr, GridValue[][] data, GridRow[] rows, String prefix) {
            
            UserContext userContext = getUserContext();
            
            for(int i = 0; i < reports.length; i ++) {
                Report report = reports[i];
                String id = report.getId();
                rows[i] = new GridRow(id);
                Properties prop = new Properties();
                String viewUrl = report.getViewUrl();

                
                if (viewUrl != null) {                
                    // Only the view and edit URLs get the report id substituted; the compare URL
                    // is stored as the report returns it.
                    viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", id);
                    prop.setProperty("viewurl", viewUrl);
                }                
                String compareUrl = report.getResultUrl();
                if (compareUrl != null) {                
                    prop.setProperty("compareurl", compareUrl);
                }
                String editUrl = report.getEditUrl();
                if (editUrl != null) {                
                    editUrl = editUrl.replaceAll("\\[REPORT_ID\\]", id);
                    prop.setProperty("editurl", editUrl);
                }
                
                // With no user context every report counts as editable.
                boolean editable = (userContext == null) ? true : userContext.isReportEditable(id);
                prop.setProperty("editable", editable ? "true" : "false");                
                rows[i].setUserData(prop);
                // Meta data names attached to this report are joined by commas for the
                // Applications column; with SHOW_ID_FIELD each name gets its id, such as "Billing
                // (ID: 7)". A failure while reading them is printed and keeps whatever was joined
                // so far.
                HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Report", id, true);
                StringBuffer metaBuffer = new StringBuffer();
                
                try {
                    if(set != null) {
                        Iterator iter = set.iterator();
                        while(iter.hasNext()) {
                            MetaData meta = (MetaData) iter.next();
                            if(metaBuffer.length() > 0) {
                                metaBuffer.append(",");
                            }
                            String metaName = meta.getName();
                            if (MetaDataManager.SHOW_ID_FIELD) {
                                metaName += " (ID: "+meta.getId()+")";
                            }
                            metaBuffer.append(metaName);
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                
               
                // activeType is 1 when a schedule exists and is active, 2 when it exists but is
                // inactive, and 0 when there is none; only type 1 shows anything in the Mode
                // column.
                XpoScheduledOperation schedOp = report.getSchedOp();
                boolean schedActive = schedOp != null && schedOp.isActive();
                String activeImg = "";
                String activeStr ="";
                int activeType = 0;
                if(schedActive) {
                    activeImg = baseDirectory+"images/grid/schedClockEnable.gif";
                    activeStr = "Scheduled";
                    activeType = 1;
                } else {
                    if(schedOp != null) {
                        activeImg = baseDirectory+"images/grid/schedClockDisable.gif";
                        activeStr = "Suspended";
                        activeType = 2;
                    } else {
                        activeImg = "";
                        activeStr = "Undefined";
                    }
                }
                // sourceName stays null when the source cannot be resolved or any lookup throws,
                // which later marks a non-group report as not executable.
                String sourceName = null;
                try {
                    if(isTxExpo()) {
                        String sourceId = report.getSourceByElement();
                        if(sourceId != null) {
                            // A transaction source has the form prefix@id, and the part after the
                            // first @ is the paradigm id: "x@T1" gives "T1". No @, or an @ at
                            // position 0, leaves the name unresolved.
                            int index = sourceId.indexOf("@");
                            if(index > 0) {
                                    String tranId = sourceId.substring(index+1);
                                    TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId);
                                    if(paradigm != null) {
                                        sourceName = paradigm.getName();
                                    }
                            }
                        }
                    } else {
                        // Otherwise the source id names a module member, whose name is shown.
                        String sourceId = report.getSourceByElement();
                        if(sourceId != null) {
                            ModuleMember member = SiteManagment.getInstance().getModuleMember(sourceId);
                            if(member!= null) {
                                sourceName = member.getName(); 
                            }
                        }
                    }
                    
                } catch(Exception e) {
                    
                }
                    
                
                
                // Prefix for this row's tree value and its children: top row 0 gets "rowmodel_0_",
                // and that row's second child gets "rowmodel_0_1_".
                String curPrefix = prefix+i+"_";
                boolean isLeaf = true;
                ReportGroup repGroup = null;
                if(report instanceof ReportGroup) {
                    repGroup = (ReportGroup)report;
                    List l = repGroup.getReportIds();
                    // A group with no member ids is drawn as a leaf.
                    isLeaf = l.size() == 0;
                }
                prop.setProperty("isGroup",String.valueOf(report.isGroup()));
                
                TreeGridValue treeValue = GridTableHelper.createTreeGridValue(report.getReportName(), isLeaf, report.getReportName(), "images/grid/verifier.gif");
                // If the helper returns null, the row keeps its GridRow and user data but gets no
                // cells.
                if(treeValue != null) {
                    treeValue.setPrefix(curPrefix);
                    data[i][0] = treeValue;
                    data[i][1]  = new GridValue(metaBuffer.toString());
                    if(sourceName != null) {
                        // Escaped because this column renders HTML.
                        data[i][2] = new GridValue(escapeHtml(sourceName));
                        prop.setProperty("executable", "true");
                    } else {
                        // Groups count as executable even without a source of their own.
                        if(report.isGroup()) {
                            data[i][2] = new GridValue();
                            prop.setProperty("executable", "true");
                        } else {
                            data[i][2] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
                            prop.setProperty("executable", "false");
                        }
                    }
                    
                    prop.setProperty("activeType", String.valueOf(activeType));
                    if(activeType == 1) {
                        // Image path and label share one cell value, joined by ^.
                        data[i][3] = new GridValue(activeImg+"^"+activeStr);
                    } else {
                        data[i][3] = new GridValue("");
                    }
                    data[i][4] = new GridValue(report.getDescription());
                    
                    // Child reports are looked up in reportsMap and ids missing from it are
                    // skipped, so the child array may be shorter than the id list.
                    if(!isLeaf) {
                        if(repGroup != null && treeValue != null) {
                            List l = repGroup.getReportIds();
                          
                            List list = new ArrayList();

                            for(int j=0; j < l.size();j++) {
                                String repId = (String)l.get(j);
                                
                                Report rep = (Report) reportsMap.get(repId);
                                if(rep != null) {
                                   list.add(rep); 
                                }
                            }
                            
                            Report[] reps = (Report[])list.toArray(new Report[list.size()]);
                            
                            GridValue[][] childsData = new GridValue[list.size()][columns.length];
                            GridRow[] childsRow = new GridRow[childsData.length];
                            
                            // Recursion builds nested groups at any depth, each level passing its
                            // own prefix.
                            initData(reps, metaDataMgr, childsData, childsRow, curPrefix);
                            treeValue.setData(childsData);
                            treeValue.setRows(childsRow);
                        }
                    }
                }
            }
        }
        
        /**
         * Removes the report from the manager first; if that throws, the error is printed and
         * rethrown as IllegalArgumentException, and the grid row is kept. The entry leaves reports
         * only when super.deleteAction reports success, which keeps the array aligned with the
         * rows.
         */
        @Override
        public boolean deleteAction(int row) throws Exception {
            if(reports == null) {
                throw new IllegalArgumentException("No data for report");
            }
            boolean result = false;
            Report report = null;
            
            try {
                report = reports[row];
                result = removeReport(report);
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
                throw new IllegalArgumentException("Failed to delete report "+(report == null ? "N/A" : report.getReportName()+" , "));
            }
            result = super.deleteAction(row);
            if(result) {
                // Example: with three reports and row 1, index 0 is copied, then index 2 goes into
                // slot 1, giving a two-element array.
                Report[] remaining = new Report[reports.length - 1];
                System.arraycopy(reports, 0, remaining, 0, row);
                System.arraycopy(reports, row + 1, remaining, row, reports.length - row - 1);
                reports = remaining;
            }
            return result;
        }

        /**
         * A null report counts as removed and writes no audit entry. The audit record is written
         * before the manager call, so it exists even if the removal then throws.
         */
        protected boolean removeReport(Report report) throws Exception {
            if (report == null) {
                return true;
            }            
            
            ReportsManager reportMgr = ReportsManager.getInstance();
            if (reportMgr == null) {
                throw new Exception("No reports mnager");
            }
            
            String name = "";
            if (report != null) name = report.getReportName();
            
            AuditManager.getInstance().write(
                10, userContext, 
                "CHANGE", 
                "remove report", 
                "REPORTS", 
                "remove report "+name);
            
            reportMgr.removeReport(report.getId(), userContext);
            return true;
        }

        /**
         * Replaces the five HTML-special characters with entities, so "A&B<" becomes
         * "A&amp;B&lt;"; s must not be null.
         */
        private static String escapeHtml(String s) {
            StringBuffer sb = new StringBuffer(s.length());
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        public boolean isEdit() {
            return isEdit;
        }

        public void setEdit(boolean isEdit) {
            this.isEdit = isEdit;
        }

        public boolean isExecute() {
            return isExecute;
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        public String getReportType() {
            return reportType;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }
}
