/*
 * Runs one SQL query through the database media and writes its result as the file an interval log
 * reads. pumpData connects, optionally copies each configured log into its own table through a
 * DBManager, and rewrites the query's [logId] references to those tables. It then writes the
 * result into the first target location, moves it to the name expression's directory and always
 * drops the tables. The dbManagers array is the state these steps share: createDataTables fills it
 * and dropTables empties it. Runs are synchronized, and the volatile canceled flag lets
 * stopPumpingData end a run between logs or before the query.
 */
package zalmerio.eye.data.log.db;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.log.external.PumpingHelper;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Pumps the result of an SQL query into the file an interval log reads. With logs given (SQL on
 * logs), the records of each log (through its filter) are first copied into a temporary table
 * of the database, and the query refers to a log as [logId], which is replaced by the name of
 * its table.
 */
public class SQLogPumperManager extends TimedPumperManager {
	/**
	 * Names of the child element and attributes that setConfiguration reads and getConfiguration
	 * writes back.
	 */
	public static final String QUERY_TAG = "Query";
	public static final String LBM_IDS_ATT = "lbmIds";
	public static final String FILTER_IDS_ATT = "filterIds";
	public static final String MAX_LOG_RECORD_ATT = "maxLogRecord";
	public static final String USE_DATA_ATT = "useData";

	protected String query;
	protected String[] lbmIds = new String[0];
	protected String[] filterIds = new String[0];
	/**
	 * Handed as is to the media with the query; when copying logs, zero or less means up to
	 * Integer.MAX_VALUE records.
	 */
	protected int maxLogRecord = -1;
	/**
	 * Logs are copied into tables before the query only when this is true and logs are given.
	 */
	protected boolean useData = false;
	/**
	 * Row count of the last query result, -1 until a query has run; reported in dataStatus.
	 */
	protected int lastQueryResultCount = -1;

	/**
	 * The media cast by setMedia, null for media of another kind, which makes pumpData fail at its
	 * first check.
	 */
	protected DBMedia db;
	/**
	 * One manager per entry of lbmIds at the same index, null for a log not found or not reached
	 * after a cancel.
	 */
	protected DBManager[] dbManagers = new DBManager[0];

	/**
	 * Volatile because stopPumpingData and isRunning run on other threads than pumpData.
	 */
	protected volatile boolean running = false;
	protected volatile boolean canceled = false;

	public SQLogPumperManager() {
		super();
		setInterval(-1);
	}

	public void setConfiguration(Element elem) {
		// The attribute is written before super.setConfiguration reads it, so an element without
		// an interval keeps -1 like the constructor.
		if (elem.getAttribute(INTERVAL_ATT).length() == 0)
			elem.setAttribute(INTERVAL_ATT, "-1");
		super.setConfiguration(elem);
		Element e = XMLUtil.getFirstElementByTagName(elem, QUERY_TAG);
		setQuery(e == null ? null : XMLUtil.getElementData(e));
		// Logs and filters are comma lists; the filter at index i applies to the log at index i.
		setLbmIds(split(XMLUtil.getAttribute(elem, LBM_IDS_ATT, "")));
		setFilterIds(split(XMLUtil.getAttribute(elem, FILTER_IDS_ATT, "")));
		setMaxLogRecord(XMLUtil.getAttribute(elem, MAX_LOG_RECORD_ATT, -1));
		setUseData(XMLUtil.getAttribute(elem, USE_DATA_ATT, false));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (query != null) {
			Element e = doc.createElement(QUERY_TAG);
			// A CDATA section lets SQL characters such as < and & be stored without escaping.
			e.appendChild(doc.createCDATASection(query));
			elem.appendChild(e);
		}
		elem.setAttribute(LBM_IDS_ATT, join(lbmIds));
		elem.setAttribute(FILTER_IDS_ATT, join(filterIds));
		elem.setAttribute(MAX_LOG_RECORD_ATT, String.valueOf(maxLogRecord));
		elem.setAttribute(USE_DATA_ATT, String.valueOf(useData));
		return elem;
	}

	protected static String[] split(String str) {
		if (str == null || str.trim().length() == 0)
			return new String[0];
		// Whitespace around commas is dropped, so "a, b ,c" gives {"a","b","c"}; a blank string
		// gives an empty array rather than {""}.
		return str.split("\\s*,\\s*");
	}

	protected static String join(String[] values) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				result.append(",");
			result.append(values[i]);
		}
		return result.toString();
	}

	public void setMedia(Media media) {
		super.setMedia(media);
		db = media instanceof DBMedia ? (DBMedia) media : null;
	}

	public void startPumpingData() {
		updateLastAccess();
		// During administration, or when not working on background, the run happens on the
		// caller's thread; otherwise it gets a new thread kept in taskThread so stopPumpingData
		// can interrupt it.
		if (isDuringAdministration() || !isWorkOnBackground()) {
			pumpData();
		} else {
			synchronized (taskLock) {
				taskThread = new Thread(new Runnable() {
					public void run() {
						pumpData();
					}
				});
				taskThread.start();
			}
		}
	}

	public void init() {
		updateLastAccess();
	}

	/**
	 * copies the logs into tables, runs the query into the target file and drops the tables
	 */
	public synchronized void pumpData() {
		// Flags and the failed status are reset each run, so a cancel or failure of the last run
		// does not carry over.
		running = true;
		canceled = false;
		status.setFailed(false);
		try {
			if (db == null)
				throw new IllegalStateException("No database media to run the query on");
			if (!db.isConnected() && !db.connect(account))
				throw new IllegalStateException("Failed to connect: " + db.getLastErrorMessage());
			// Without useData the dbManagers array stays empty, so the query runs with its [logId]
			// text unchanged.
			if (useData && lbmIds.length > 0)
				createDataTables(db);
			// runSqls rewrites the query itself from dbManagers, which is why the string
			// createDataTables returns is not used here.
			if (!canceled)
				runSqls(dbManagers);
			// A failed verifyQuery in runSqls marks the status failed without throwing; that case
			// is reported here with code 2.
			dataStatus = status.isFailed() ? new DataStatus(2, "Query failed: " + db.getLastErrorMessage())
					: new DataStatus(1, "Query result count " + lastQueryResultCount);
		} catch (Exception e) {
			log.error("Failed to pump sql data", e);
			status.addStatus("Query Failed");
			status.setFailed(true);
			dataStatus = new DataStatus(2, "Failed to pump sql data: " + e.getMessage());
		} finally {
			try {
				// Tables are dropped after success, failure and cancel alike; a drop error is only
				// logged so it cannot replace the run's own result.
				dropTables();
			} catch (Exception e) {
				log.error("Failed to drop tables", e);
			}
			running = false;
		}
	}

	/**
	 * Copies the records of each log (through its filter) into a temporary table.
	 * 
	 * @return the query, its log references replaced by the tables
	 */
	public String createDataTables(Media media) throws Exception {
		DBMedia dbMedia = (DBMedia) media;
		int count = getLbmsCount();
		dbManagers = new DBManager[count];
		for (int i = 0; i < count && !canceled; i++) {
			LogBrowsingManager lbm = getLbm(i);
			if (lbm == null)
				continue;
			// This sets the active filter on the shared log object, so the log keeps that filter
			// after the run.
			if (filterIds != null && i < filterIds.length && filterIds[i] != null && filterIds[i].length() > 0)
				lbm.getFilterManager().setActiveFilterId(filterIds[i]);
			status.addStatus("Copying log " + lbm.getName() + " into the database");
			DBManager manager = new DBManager();
			manager.setMedia(dbMedia);
			manager.setLogBrowsingManager(lbm);
			manager.setTrans(new SQLTransformer());
			manager.setUseOrigLbm(true);
			manager.setTableName(getTableName(i), true);
			manager.updateTransformer();
			manager.updateDefaultStatements();
			manager.updateTransformer();
			manager.executeCreateTable();
			// A maxLogRecord of zero or less copies up to Integer.MAX_VALUE records.
			manager.executeInsertStatement(maxLogRecord > 0 ? maxLogRecord : Integer.MAX_VALUE);
			dbManagers[i] = manager;
		}
		return updateSql(query, dbManagers);
	}

	protected String getTableName(int index) {
		String id = lbmIds[index] == null ? String.valueOf(index) : lbmIds[index];
		// Characters other than letters, digits and underscore become underscores: id "web-1.a"
		// gives "ZLOG_web_1_a"; a null id uses its index instead.
		return "ZLOG_" + id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	public void dropTables() throws Exception {
		for (int i = 0; dbManagers != null && i < dbManagers.length; i++) {
			// Only tables the manager reports as created are dropped, so a log that failed earlier
			// is skipped.
			if (dbManagers[i] != null && dbManagers[i].isTableCreated())
				dbManagers[i].executeDropTable();
		}
		// Reset to empty so a later run without useData rewrites nothing in the query.
		dbManagers = new DBManager[0];
	}

	/**
	 * @return the query with each log reference [logId] replaced by the table of the log
	 */
	protected String updateSql(String sql, DBManager[] dbManagers) {
		if (sql == null)
			return null;
		String result = sql;
		// A log without a manager keeps its [logId] text in the query.
		for (int i = 0; dbManagers != null && i < dbManagers.length && i < lbmIds.length; i++) {
			if (dbManagers[i] != null)
				result = ZalmerioUtil.replaceAll(result, "[" + lbmIds[i] + "]", dbManagers[i].getTableName());
		}
		return result;
	}

	/**
	 * runs the query into the file of the log
	 */
	protected void runSqls(DBManager[] dbManagers) throws Exception {
		String sql = updateSql(query, dbManagers);
		if (sql == null || sql.trim().length() == 0)
			throw new IllegalStateException("No query to run");
		status.addStatus("Excecuting query - (" + query + ")");
		// The result goes to the first target location, or to the root location when none is
		// listed.
		String targetDir = getTargetLocationList().size() > 0 ? (String) getTargetLocationList().get(0) : getTargetLocation();
		NameExpression nexpr = getNameExprList().size() > 0 ? (NameExpression) getNameExprList().get(0) : null;
		String fileName = getFileName(nexpr);
		File target = PumpingHelper.buildTargetFile(fileName, targetDir);
		if (target == null)
			throw new IllegalStateException("Failed to create the target file in " + targetDir);
		lastQueryResultCount = db.putQueryResultAtLocation(sql, fileName, target, filterCol, maxLogRecord);
		// On failure the partial file is deleted and the run is marked failed without throwing, so
		// pumpData still drops the tables.
		if (!db.verifyQuery()) {
			log.error("Failed to run sql " + sql);
			status.addStatus("Query Failed");
			status.setFailed(true);
			target.delete();
			return;
		}
		File dest = new File(nexpr != null && nexpr.getDirectory() != null && nexpr.getDirectory().length() > 0
				? nexpr.getDirectory() : targetDir, fileName);
		// The existing destination is deleted first because File.renameTo may fail onto an
		// existing file.
		if (!dest.getAbsoluteFile().equals(target.getAbsoluteFile())) {
			dest.getParentFile().mkdirs();
			dest.delete();
			target.renameTo(dest);
		}
		status.addStatus("Finish running query");
	}

	protected String getFileName(NameExpression nexpr) {
		if (nexpr != null) {
			List list = nexpr.getZalmerioPatternList();
			// Only the Zalmerio pattern list is read; without one the file is named data.tbl.
			if (list != null && !list.isEmpty())
				return String.valueOf(list.get(0));
		}
		return "data.tbl";
	}

	public void stopPumpingData() {
		// The flag is set before interrupting, so the checks in createDataTables and pumpData see
		// it even if the interrupt goes unnoticed.
		canceled = true;
		synchronized (taskLock) {
			if (taskThread != null) {
				taskThread.interrupt();
				taskThread = null;
			}
		}
		cleanPumper();
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isFailed() {
		return status.isFailed();
	}

	public int getLbmsCount() {
		return lbmIds == null ? 0 : lbmIds.length;
	}

	public LogBrowsingManager getLbm(int index) {
		// Lookup errors become null, which createDataTables skips.
		try {
			return SiteManagment.getInstance().getLogBrowserManager(lbmIds[index]);
		} catch (Exception e) {
			log.error("Failed to get log " + lbmIds[index], e);
			return null;
		}
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String[] getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(String[] lbmIds) {
		// A null becomes an empty array, so loops over lbmIds need no null check.
		this.lbmIds = lbmIds == null ? new String[0] : lbmIds;
	}

	public String[] getFilterIds() {
		return filterIds;
	}

	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds == null ? new String[0] : filterIds;
	}

	public int getMaxLogRecord() {
		return maxLogRecord;
	}

	public void setMaxLogRecord(int maxLogRecord) {
		this.maxLogRecord = maxLogRecord;
	}

	public boolean isUseData() {
		return useData;
	}

	public void setUseData(boolean useData) {
		this.useData = useData;
	}

	public int getLastQueryResultCount() {
		return lastQueryResultCount;
	}
}
