/*
 * Fills a list of report id and name pairs. With selectedIds set, init looks up each id through
 * ReportsManager in the given order and skips ids that find no report; without them it lists every
 * basic report of reportType.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.List;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.ui.grid.ListTableModel;

public class ReportsListModel extends ListTableModel {

        protected String[] selectedIds = null;
        
        protected String reportType = "log";

        public String[] getSelectedIds() {
            return selectedIds;
        }

        public void setSelectedIds(String[] selectedIds) {
            this.selectedIds = selectedIds;
        }

        public void init() {
            initData();
        }
        
        
        
        protected void initData() {
            ReportsManager mgr = ReportsManager.getInstance();
            // An empty array gives an empty list rather than all reports; only null falls back to
            // the full list.
            if(selectedIds != null) {
                for(int i = 0; i < selectedIds.length;i ++) {
                    Report rep = mgr.getReportById(selectedIds[i], true);
                    if(rep != null) {
                        addValue(rep.getId(),rep.getReportName());
                    }
                }
            } else {
                List list = mgr.getAllBasicReports(getReportType());
                if(list != null && list.size() > 0) {
                    for(int i =0; i < list.size();i ++) {
                        Report rep =  (Report)list.get(i);
                        addValue(rep.getId(),rep.getReportName());
                    }
                }
            }
        }
        
        public String getReportType() {
            return reportType;
        }
        public void setReportType(String reportType) {
            this.reportType = reportType;
        }
}
