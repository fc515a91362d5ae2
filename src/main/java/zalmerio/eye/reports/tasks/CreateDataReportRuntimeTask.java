/*
 * Builds one DataReportRuntime per data report of the current sub-report and stores the resulting
 * array on the sub-report runtime. For each report it creates a log browsing manager from the
 * sub-report's conf/ directory and saves it into the runtime's logs/ directory. A verifier, when
 * one is configured, then sets the runtime status, and the manager is paged through to count
 * records. The manager in use sits in the lbm field under this object's lock, so stop() can cancel
 * its current operation, and isCanceled is checked between steps.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.reports.DataReport;
import zalmerio.eye.reports.DataReportRuntime;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.verifiers.LogVerifier;

public class CreateDataReportRuntimeTask extends ReportTask {
    Logger log = Logger.getLogger(CreateDataReportRuntimeTask.class);
    
    public static final String CREATE_DATA_REPORT_RUNTIME_TASK_TAG = "CreateDataReportRuntimeTask";
    protected DataReportRuntime[] dataReportRuntime = null;
    protected DataReport[] dataReport = null;
    protected LogBrowsingManager lbm = null;
    
    public CreateDataReportRuntimeTask() {
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if (elem == null) {
            return null;
        }
        
        return elem;
    }
    
    @Override
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        
    }
    
    @Override
    public void run(JobStatus jobStatus) {
        File logsDir = new File(getSubReportRuntime().getBaseFile(), "logs/");
        logsDir.mkdirs();
        
        DataReport[] dataReport = getGenerator().getSubReport().getDataReport();
        if (dataReport != null) {
            ArrayList list = new ArrayList();
            // A null runtime is left out, so the array can be shorter than dataReport; a cancel
            // ends the loop and keeps the runtimes built so far. With no data reports, the
            // dataReportRuntime field is passed on unchanged.
            for (int i = 0; !isCanceled && i < dataReport.length; i++) {
                DataReportRuntime runtime = createDataReport(dataReport[i]);
                if (runtime != null) {
                    list.add(runtime);
                }
            }
            
            dataReportRuntime = (DataReportRuntime[]) list.toArray(new DataReportRuntime[list.size()]);
        }
        
        this.subReportRuntime.setDataReportRuntime(dataReportRuntime);
        // Cleared under the lock so a later stop() does not cancel a manager this task no longer
        // uses.
        synchronized (this) {
            lbm = null;
        }
    }
    
    /**
     * Returns null when the report has no log id, when the saved copy fails, when the manager is
     * null, or on cancel at a checkpoint. An exception after the manager exists is logged and the
     * partly filled runtime is still returned.
     */
    protected DataReportRuntime createDataReport(DataReport dataReport) {
        this.lbm = null;
        DataReportRuntime runtime = new DataReportRuntime();
        runtime.setSubReportRuntime(this.getSubReportRuntime());
        runtime.setDataReport(dataReport);
        
        String lbmId = dataReport.getLogId();
        String verId = dataReport.getVerifierId();
        
        LogVerifier ver = null;
        int status = -1;
        File logFile = null;
        File verFile = null;
        
        if (lbmId != null) {
            // The saved copy keeps this file's name, so a log id "web" is saved as logs/web.xml
            // under the runtime's base directory.
            logFile = new File(getGenerator().getSubReport().getReport().getBaseFile(), "conf/" + lbmId + ".xml");
            SiteManagment mgr = SiteManagment.getInstance();
            
            try {
                runtime.setRelativePath("logs/");
                
                synchronized (this) {
                    // Assigned under the lock stop() takes, so stop() sees either null or the
                    // manager just created.
                    this.lbm = ReportHelper.createLbm(dataReport, new File(getGenerator().getSubReport().getBaseFile(), "conf/"));
                }
                
                if (logFile != null) {
                    try {
                        SiteManagment.getAdminInstance().saveLogBrowser(
                                lbm,
                                getSubReportRuntime().getBaseFile().getAbsolutePath() + "/" + runtime.getRelativePath()
                                        + logFile.getName());
                    } catch (Exception e) {
                        log.error("Failed to save the log file", e);
                        return null;
                    }
                }
                
                ReportHelper.updateLogBrowsingManagerRoot(lbm, getSubReportRuntime().getBaseFile());
                
                if (isCanceled) {
                    return null;
                }
                
                runtime.setLbm(lbm);
                
                if (lbm == null) {
                    return null;
                }
                
                if (verId != null && verId.length() > 0) {
                    verFile = new File(getGenerator().getSubReport().getReport().getBaseFile(), "conf/" + verId + ".xml");
                    ver = (LogVerifier) mgr.getVerifierManager().getVerifierFromFile(verFile);
                }
                
                if (ver != null) {
                    ver.setLogBrowsingManager(lbm);
                    status = ver.execute(null).getStatus();
                }
                
                if (isCanceled) {
                    return null;
                }
                
                // map the verifier status to the runtime status
                switch (status) {
                    case 0:
                        runtime.setStatus(1);
                        break;
                    case 1:
                        runtime.setStatus(2);
                        break;
                }
                
                updateDataRuntimeNumberOfRecords(lbm, runtime);
                
            } catch (Exception e) {
                log.error("Failed to create Data Report Runtime", e);
                if (lbm == null) {
                    return null;
                }
            }
            
            return runtime;
        } else {
            return null;
        }
    }
    
    /**
     * Counts records by paging 25 at a time until a page is null or empty or the task is canceled.
     * Example: 60 records give pages of 25, 25 and 10, so the count is 60. A cancel stores the
     * partial count; an exception stores nothing.
     */
    protected void updateDataRuntimeNumberOfRecords(LogBrowsingManager lbm, DataReportRuntime runtime) {
        RecordsMaskTableModel model;
        int leap = 25;
        int count = 0;
        
        try {
            lbm.setUsingProxy(false);
            for (model = lbm.getFirstEntries(leap); !isCanceled && model != null && model.getRowCount() > 0; model = lbm
                    .getNextEntries(leap)) {
                count += model.getRowCount();
            }
            runtime.setNumberOfRecords(count);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Failed to update number of records for " + lbm.getId(), e);
        }
    }
    
    @Override
    public void stop() {
        super.stop();
        synchronized (this) {
            if (lbm != null) {
                lbm.cancelOperation();
            }
        }
    }
    
}
