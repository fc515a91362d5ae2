/*
 * Builds a grid of one report's stored runs, showing generation, start and end time for each run.
 * init reads the execute permission, defines three columns, then loads the runs from the report
 * and sorts them newest first unless runs were supplied, and creates the rows. When maxRows caps
 * the list, runs beyond the cap are nested under a "More Results" tree row. Building any row reads
 * report, so it must be set before init. deleteAction removes a run through ReportsManager with an
 * audit entry before dropping its row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ReportsRuntimeGridTableModel extends GridTableModel {

        public ReportsRuntimeGridTableModel() {
	}
        
	/**
	 * Runs shown in grid order; runs past maxRows follow in the same array and belong to the More
	 * Results node.
	 */
	protected ReportRuntime[] reportsRuntime;

        protected Report report;

        /**
         * Package-private; default true, replaced by the user's executeReports permission in
         * initSecurity.
         */
        boolean isExecute = true;

        /**
         * When set, rows are sized to these columns and initRowData fills no cells.
         */
        protected GridColumn[] outerColumns = null;

        /**
         * -1 means no cap; otherwise it limits the top-level rows, so 10 with 12 runs puts the
         * last 2 under More Results, and 0 nests every run there.
         */
        protected int maxRows = -1;

        /**
         * Read once per instance at construction from the htmlInputDateFormat property, with the
         * shown pattern as default; dateFormat is built from it right away, so changing format
         * later does not affect it.
         */
        protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
  
        protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        public ReportRuntime[] getReportsRuntime() {
            return reportsRuntime;
        }

        public void setReportsRuntime(ReportRuntime[] reportsRuntime) {
            this.reportsRuntime = reportsRuntime;
        }

        public void setReportsRuntime(List reportsRuntime) {
            setReportsRuntime(reportsRuntime == null ? new ReportRuntime[0] :  (ReportRuntime[]) reportsRuntime.toArray(new ReportRuntime[reportsRuntime.size()]));
        }

        public void setReport(Report report) {
            this.report = report;
        }

        public Report getReport() {
            return report;
        }

        /**
         * If the lookup yields null, initReportsRuntime shows no runs.
         */
        public void setReport(String id) {
            this.report = ReportsManager.getInstance().getReportById(id, true);
        }

        public void init() {
            initSecurity();
            initColumns();
            initFilters();
            initReportsRuntime();
            initData();
        }
        
        protected void initSecurity() {
            WebSecurityManager securityManager = WebSecurityManager.getInstance();
          
            setExecute(securityManager.isHavePermission(userContext, "executeReports"));
        }

        protected void initColumns() {

           ArrayList array = new ArrayList();
           array.add(GridTableHelper.createGridColumn(1, "Generation Time",  -1));
           array.add(GridTableHelper.createGridColumn(1, "Start Time",  -1));
           array.add(GridTableHelper.createGridColumn(1, "End Time",  -1));

           setColumns((GridColumn[])  array.toArray(new GridColumn[array.size()]));

        }

        protected void initFilters() {
            GridColumn[] columns = this.columns;
        }

        /**
         * Supplied runs keep their order; only runs taken from the report are sorted.
         */
        protected void initReportsRuntime() {

            if(reportsRuntime == null) {
                ReportRuntime[] reportRuntime = null;
                if(report != null) {
                    reportRuntime = report.getBasicRuntimeReports();
                } else {
                    reportRuntime = new ReportRuntime[0];
                    
                }
                // Sorts by running time, newest first; using only the sign of the long difference
                // avoids the overflow a cast to int could cause.
                Arrays.sort(reportRuntime, new Comparator() {

                        @Override
                        public int compare(Object o1, Object o2) {
                            //sort desc
                            long diff = ((ReportRuntime)o2).getRunningTime() - ((ReportRuntime)o1).getRunningTime();
                            return diff == 0 ? 0 :(diff < 0 ? -1 : 1);
                        }

                });
                setReportsRuntime(reportRuntime);
            } 
        }

        protected void initData() {
            int i = 0;
            // Example: 12 runs with maxRows 10 give limit 10, so data gets 11 rows: 10 runs, plus
            // the More Results node at index 10 holding runs 10 and 11.
            int limit = maxRows == -1 ? reportsRuntime.length : Math.min(maxRows, reportsRuntime.length);
            boolean hasMoreRuntimes = false;
            
            if(limit < reportsRuntime.length) {
                hasMoreRuntimes = true;
            }
            
            // Rows are as wide as outerColumns when it is set, otherwise as wide as the columns
            // from initColumns.
            GridValue[][] data = new GridValue[hasMoreRuntimes ? limit+1 : limit][outerColumns == null ? columns.length : outerColumns.length];
            GridRow[] rows = new GridRow[data.length];
            
           
            for(; i < limit;i ++) {
                initData(data, rows, i, reportsRuntime[i]);
            }
            
            // runtimes beyond the limit are grouped under a "More Results" node
            if(hasMoreRuntimes) {
                // The node's row id is the report id plus "_moreResults"; its user data has
                // isDummy and no isRuntime flag, unlike run rows.
                rows[limit] = new GridRow(report.getId()+"_moreResults");
                Properties prop = new Properties();
                prop.setProperty("reportId", getReport().getId());
                prop.setProperty("isDummy", "true");
                rows[limit].setUserData(prop);
                TreeGridValue treeValue = GridTableHelper.createTreeGridValue("More Results", false, "More Results", "images/grid/verifier.gif");
                if(treeValue != null) {
                    data[limit][0] = treeValue;
                    
                    // Child rows are filled from index 0 while reading runs from limit onward.
                    GridValue[][] childsData = new GridValue[reportsRuntime.length-limit][outerColumns == null ? columns.length : outerColumns.length];
                    GridRow[] childsRow = new GridRow[childsData.length];
                    int index = 0;
                    for(int j = limit;j < reportsRuntime.length;j++) {
                        initData(childsData, childsRow, index, reportsRuntime[j]);
                        index++;
                    }
                    
                    treeValue.setData(childsData);
                    treeValue.setRows(childsRow);
                }
                
            }
            
            setData(data);
            setRows(rows);
        }
       
       /**
        * Builds one run's row: the view URL gets both the report and run ids substituted, while
        * compareUrl keeps the unsubstituted result URL.
        */
       protected void initData(GridValue[][] data,  GridRow[] rows, int index, ReportRuntime reportRuntime) {
           String viewUrl = report.getResultUrl();
           String compareUrl = viewUrl;
           if (viewUrl != null) {                
                viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", report.getId());
                viewUrl = viewUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]", reportRuntime.getId());
           }
          
           
           rows[index] = new GridRow(reportRuntime.getId());
           Properties prop = new Properties();
           if(viewUrl != null) {
               prop.setProperty("viewurl", viewUrl);
           }
           if(compareUrl != null) {
               prop.setProperty("compareurl", compareUrl);
           }
           prop.setProperty("reportId", getReport().getId());
           prop.setProperty("isRuntime", "true");
           rows[index].setUserData(prop);
           initRowData(data, index, reportRuntime);
           
       }
       
        protected void initRowData(GridValue[][] data, int index, ReportRuntime runtime) {
            if(outerColumns == null) {
                // -1 marks a missing time: a missing generation time shows blank, and a missing
                // start or end shows N/A.
                String generationTime = runtime.getRunningTime() == -1 ? "" : dateFormat.format(new Date(runtime.getRunningTime()));
                String startTime = runtime.getStartTime() == -1 ? "N/A" : dateFormat.format(new Date(runtime.getStartTime()));
                String endTime = runtime.getEndTime() == -1 ? "N/A" : dateFormat.format(new Date(runtime.getEndTime()));
                
                data[index][0] = new GridValue(generationTime);
                data[index][1] = new GridValue(startTime);
                data[index][2] = new GridValue(endTime);
            }
        }
        
        /**
         * Removes the run from the manager first; a failure is printed and rethrown as
         * IllegalArgumentException, and the row stays. The run leaves reportsRuntime only when
         * super.deleteAction succeeds.
         */
        @Override
        public boolean deleteAction(int row) throws Exception {
            if(reportsRuntime == null) {
                throw new IllegalArgumentException("No data for reports runtime");
            }
            boolean result = false;
            ReportRuntime runtime = null;
            
            try {
                runtime = reportsRuntime[row];
                result = removeReportRuntime(runtime);
            } catch(Exception e) {
                e.printStackTrace();
                result = false;
                throw new IllegalArgumentException("Failed to delete report runtime "+(report == null ? "N/A" : report.getReportName()+" , "+runtime.getId()));
            }
            result = super.deleteAction(row);
            if(result) {
                ReportRuntime[] remaining = new ReportRuntime[reportsRuntime.length - 1];
                System.arraycopy(reportsRuntime, 0, remaining, 0, row);
                System.arraycopy(reportsRuntime, row + 1, remaining, row, reportsRuntime.length - row - 1);
                reportsRuntime = remaining;
            }
            return result;
        }

        /**
         * Without a report or a run there is nothing to remove, so it reports success with no
         * audit entry. Otherwise the audit record is written before the manager call.
         */
        protected boolean removeReportRuntime(ReportRuntime runtime) throws Exception {
            if (report == null) {
                return true;
            }    
            if(runtime == null) {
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
                "remove report runtime", 
                "REPORTS", 
                "remove report runtime from report "+name+" with id "+runtime.getId());
            
            reportMgr.removeReportRuntime(report.getId(), runtime.getId());
            
            return true;
        }

       
        public boolean isExecute() {
            return isExecute;
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        public GridColumn[] getOuterColumns() {
            return outerColumns;
        }

        public void setOuterColumns(GridColumn[] outerColumns) {
            this.outerColumns = outerColumns;
        }

        public int getMaxRows() {
            return maxRows;
        }

        public void setMaxRows(int maxRows) {
            this.maxRows = maxRows;
        }
}
