/*
 * Extends the SQL log pumper with a list of queries, each written to its own target path. The
 * queries and paths are held in the parallel arrays sqls and targets and saved as PumpingData
 * elements, each with a CDATA Query child and a TargetPath attribute. It keeps its own snapshot of
 * log managers for the overridden getLbmsCount and getLbm; updateLbms fills it from the superclass
 * and clearLbms empties it. runSqls runs every query in order, writing each result under the
 * target location.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.util.XMLUtil;

public class SQLReportsPumperManager extends SQLogPumperManager {
    Logger log = Logger.getLogger(SQLReportsPumperManager.class);
    
    public static final String SQL_PUMPER_ELE = "PumpingData";
    public static final String TARGET_ELE = "TargetPath";
    
    /**
     * Null until updateLbms or setLogs is called, and getLbmsCount and getLbm read it directly, so
     * one of those must come first.
     */
    protected LogBrowsingManager[] lbms = null;
    protected String[] sqls = null;
    protected String[] targets = null;
    
    public SQLReportsPumperManager() {
        super();
        status = new JobStatus();
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        
        // sqls and targets must be non-null, with targets at least as long as sqls; index i pairs
        // a query with its target path.
        for (int i = 0; i < sqls.length; i++) {
            Element pumpingDataElem = doc.createElement(SQL_PUMPER_ELE);
            Element queryElem = doc.createElement("Query");
            queryElem.appendChild(doc.createCDATASection(sqls[i]));
            pumpingDataElem.appendChild(queryElem);
            pumpingDataElem.setAttribute(TARGET_ELE, targets[i]);
            e.appendChild(pumpingDataElem);
        }
        
        return e;
    }
    
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        
        List list = XMLUtil.getChildsElementsByTagName(elem, SQL_PUMPER_ELE);
        sqls = new String[list.size()];
        targets = new String[list.size()];
        
        for (int i = 0; i < sqls.length; i++) {
            Element e = (Element) list.get(i);
            sqls[i] = XMLUtil.getElementData(XMLUtil.getFirstElementByTagName(e, "Query"));
            // Per DOM, getAttribute yields an empty string when TargetPath is absent.
            targets[i] = e.getAttribute(TARGET_ELE);
        }
    }
    
    public void updateLbms() {
        // Calls the superclass methods explicitly, because this class's overrides read the array
        // being built here.
        this.lbms = new LogBrowsingManager[super.getLbmsCount()];
        for (int i = 0; i < this.lbms.length; i++) {
            this.lbms[i] = super.getLbm(i);
        }
    }
    
    public void clearLbms() {
        this.lbms = new LogBrowsingManager[0];
    }
    
    public LogBrowsingManager[] getLogs() {
        return lbms;
    }
    
    public void setLogs(LogBrowsingManager[] lbms) {
        this.lbms = lbms;
    }
    
    public String[] getSqlQueries() {
        return sqls;
    }
    
    public void setSqlQueries(String[] sqls) {
        this.sqls = sqls;
    }
    
    public String[] getTargetPaths() {
        return targets;
    }
    
    public void setTargetPaths(String[] targets) {
        this.targets = targets;
    }
    
    @Override
    public int getLbmsCount() {
        return lbms.length;
    }
    
    @Override
    public LogBrowsingManager getLbm(int index) {
        return lbms[index];
    }
    
    @Override
    protected void runSqls(DBManager[] dbManagers) throws Exception {
        for (int i = 0; i < sqls.length; i++) {
            String sql = updateSql(sqls[i], dbManagers);
            
            if (log.isDebugEnabled()) {
                log.debug("running sql query = " + sql);
            }
            
            status.addStatus("Excecuting query - (" + sqls[i] + ")");
            File targetFile = new File(getTargetLocation(), targets[i]);
            
            // lastQueryResultCount is overwritten on each pass, so it ends holding the last
            // query's count. A failed query marks the status failed, but the loop goes on with the
            // rest.
            lastQueryResultCount = db.putQueryResultAtLocation(sql, targets[i], targetFile, filterCol);
            if (!db.verifyQuery()) {
                log.error("Failed to run sqls " + sql);
                status.addStatus("Query Failed");
                status.setFailed(true);
            }
        }
        
        // The finish message is skipped if any query failed, or if the status was already failed
        // on entry.
        if (!status.isFailed()) {
            status.addStatus("Finish running query");
        }
    }
}
