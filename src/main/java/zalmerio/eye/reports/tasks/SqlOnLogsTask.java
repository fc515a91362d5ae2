/*
 * Runs the configured SQL queries over the report's logs and writes the results into the runtime's
 * data directory. Before pumping, each log gets the report's filter collection converted by the
 * FilterConverterCollection stored under that log's id. The converted filters are applied to the
 * log's data source and appended to its active filter collection. Pumping runs in the foreground,
 * then the logs are disposed and the pumper's log list emptied, while stop() stops the pumper
 * under the lock that guards the start decision in run.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.reports.util.FilterConverterCollection;
import zalmerio.eye.util.XMLUtil;

/**
 * This task run sql queries over the logs during the execution of the report
 * This task result is used by other tasks for charts creations etc
 */

public class SqlOnLogsTask extends ReportTask {
    public static final String SQL_ON_LOGS_TASK_TAG = "SqlOnLogsTask";
    
    /**
     * Null until set by the constructor or setConfiguration; while null, run only creates the data
     * directory and stop only calls super.stop.
     */
    SQLReportsPumperManager pumperMgr = null;
    /**
     * Maps a log id to its FilterConverterCollection; a duplicate id in the configuration keeps
     * the later entry.
     */
    HashMap map = new HashMap();
    
    public SqlOnLogsTask() {
    }
    
    public SqlOnLogsTask(SQLReportsPumperManager pumperMgr) {
        this.pumperMgr = pumperMgr;
    }
    
    @Override
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        
        Element e = XMLUtil.getFirstElementByTagName(elem, "PumperManager");
        
        // The PumperManager child, not the task element itself, goes to both ReportTask and the
        // new pumper, so both read their settings from it.
        super.setConfiguration(e);
        
        pumperMgr = new SQLReportsPumperManager();
        pumperMgr.setConfiguration(e);
        
        List list = XMLUtil.getChildsElementsByTagName(elem, "FilterConverterCollection");
        
        for (int i = 0; i < list.size(); i++) {
            e = (Element) list.get(i);
            FilterConverterCollection filterCol = new FilterConverterCollection();
            filterCol.setConfiguration(e);
            map.put(filterCol.getLbmId(), filterCol);
        }
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        
        if (pumperMgr != null) {
            e.appendChild(pumperMgr.getConfiguration(doc));
        }
        
        // HashMap order is unspecified, so converters may be written in a different order than
        // they were read.
        Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            FilterConverterCollection filterConv = (FilterConverterCollection) iter.next();
            Element elem = filterConv.getConfiguration(doc);
            if (elem != null) {
                e.appendChild(elem);
            }
        }
        
        return e;
    }
    
    @Override
    public void run(JobStatus jobStatus) {
        File dataDir = new File(this.subReportRuntime.getBaseFile(), "data");
        dataDir.mkdirs();
        
        if (pumperMgr != null) {
            // Takes a fresh snapshot of the superclass's logs, which the loops below index into.
            pumperMgr.updateLbms();
            
            for (int i = 0; !isCanceled && i < pumperMgr.getLbmsCount(); i++) {
                LogBrowsingManager lbm = pumperMgr.getLbm(i);
                
                FilterCollection fc = getGenerator().getSubReport().getReport().getFiltersCollection();
                // A log is left unfiltered when the report has no filter collection, when no
                // converter matches its id, or when the converter returns null.
                if (lbm != null && fc != null) {
                    fc = (FilterCollection) fc.clone();
                    
                    FilterConverterCollection filterCol = (FilterConverterCollection) map.get(lbm.getId());
                    
                    if (filterCol != null) {
                        FilterCollection newFc = filterCol.updateFilter(fc);
                        
                        if (newFc != null) {
                            lbm.getDefaultLinearDataBuilder().getLinearDataSource().filterDataSource(newFc);
                            try {
                                lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
                                // An empty data source after filtering sets the runtime message
                                // "missingResource"; an update failure is printed and the log is
                                // still processed.
                                if (lbm.getDefaultLinearDataBuilder().getLinearDataSource().getSize() == 0) {
                                    getSubReportRuntime().setMessage("missingResource");
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            lbm.setUseFastDate(false);
                            
                            FilterManager fman = lbm.getFilterManager();
                            FilterCollection col = fman.getFilterCollectionById(fman.getActiveFilterId());
                            // If no collection has the active id, a new one is created and added;
                            // the converted filters are appended to it either way.
                            if (col == null) {
                                col = new FilterCollection();
                                fman.addFilterCollection(col);
                            }
                            
                            List list = newFc.getFilters();
                            for (int j = 0; j < list.size(); j++) {
                                col.addFilter((Filter) list.get(j));
                            }
                            
                            col = fman.getFilterCollectionById(fman.getActiveFilterId());
                        }
                    }
                }
            }
            
            // The cancel check shares the lock that stop() takes before stopping the pumper. The
            // pump itself runs outside the lock so that stop() can reach it.
            boolean startPump;
            synchronized (this) {
                startPump = !isCanceled;
                if (startPump) {
                    pumperMgr.setWorkOnBackground(false);
                    pumperMgr.setTargetLocation(dataDir.getAbsolutePath());
                }
            }
            if (startPump) {
                pumperMgr.startPumpingData();
            }
            
            // Disposal also stops at cancellation, and clearLbms drops the references either way.
            for (int i = 0; !isCanceled && i < pumperMgr.getLbmsCount(); i++) {
                LogBrowsingManager lbm = pumperMgr.getLbm(i);
                if (lbm != null) {
                    lbm.dispose();
                }
            }
            
            pumperMgr.clearLbms();
        }
    }
    
    @Override
    public void stop() {
        super.stop();
        synchronized (this) {
            if (pumperMgr != null) {
                pumperMgr.stopPumpingData();
            }
        }
    }
}
