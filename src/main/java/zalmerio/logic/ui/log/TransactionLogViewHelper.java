/*
 * Reads the ids of several event logs from an XML file, looks up a LogBrowsingManager for each one
 * and merges their records into one table model. readLogIds runs in every constructor and must
 * come before setLbms, which turns lbmIds into managers and fills four maps keyed by each log's
 * id: mask, customization, filter manager and background colour. mergeRecordResults queries every
 * manager, narrowed to one transaction id when one was given, and stamps each record with its log
 * id. createTableModel hands the merged records and the four maps to MultiRecordsMaskTableModel,
 * with the general event log's settings as defaults when that log was found.
 */
package zalmerio.logic.ui.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionLogViewHelper {
	/**
	 * Parallel to lbmIds after setLbms. Until then both are empty arrays, so mergeRecordResults
	 * returns an empty result.
	 */
	protected LogBrowsingManager lbms[] = new LogBrowsingManager[0];
	protected String[] lbmIds = new String[0];
	protected String transLogId;
	protected String genEventLogId;
	/**
	 * Colours are handed out by log position modulo six, so the seventh log (i = 6) reuses
	 * colours[0].
	 */
	protected String[] colors = new String[] { "#FFFFCC", "#F2E099", "#A5D5E7", "#D6E2A9", "#C8DFE6", "#ffe1aa" };
	protected LogBrowsingManager generalEventLog;
	/**
	 * All four maps use lbm.getId() as key, the same value updateRecordsSourceId writes into each
	 * record.
	 */
	protected HashMap<String, RecordMask> maskers = new HashMap<String, RecordMask>();
	protected HashMap<String, CustomizationManager> customMgrs = new HashMap<String, CustomizationManager>();
	protected HashMap<String, FilterManager> filterMgrs = new HashMap<String, FilterManager>();
	protected HashMap<String, String> backgroundColors = new HashMap<String, String>();
	private String transId;
	/**
	 * Column that createFilter compares with transId.
	 */
	public static int TRANS_ID_COLUMN_INDEX = 0;
	/**
	 * Column that setTransTypeFilter compares with the requested type.
	 */
	public static int TRANS_TYPE_COLUMN_INDEX = 2;
	static Logger log = Logger.getLogger(TransactionLogViewHelper.class);

	/**
	 * Reads the ids only. No manager is looked up here, so lbms stays empty and generalEventLog
	 * stays null.
	 */
	public TransactionLogViewHelper(DataSessionRuntime dataSession) {
		readLogIds();
	}

	public TransactionLogViewHelper(DataSessionRuntime dataSession, String transId) {
		this(dataSession);
		this.transId = transId;
		// Needs lbmIds, which this(dataSession) has already filled through readLogIds.
		setLbms();
		generalEventLog = getGeneralEventLog();
	}

	public TransactionLogViewHelper(DataSessionRuntime dataSession, LogBrowsingManager lbm) {
		this(dataSession);
		setLbms();
		generalEventLog = getGeneralEventLog();
	}

	/**
	 * Any exception during the lookup gives null, which sends createTableModel to its path without
	 * defaults.
	 */
	private LogBrowsingManager getGeneralEventLog() {
		try {
			return SiteManagment.getInstance().getLogBrowserManager(genEventLogId);
		} catch (Exception e) {
			log.error("Error fetching general retalix event log");
			return null;
		}
	}

	/**
	 * The array is sized from lbmIds before the loop. If a lookup throws, the loop stops and the
	 * exception is dropped, so later slots stay null and have no map entries.
	 */
	private void setLbms() {
		SiteManagment mgmt = SiteManagment.getInstance();

		try {
			lbms = new LogBrowsingManager[lbmIds.length];
			for (int i = 0; i < lbms.length; i++) {
				lbms[i] = mgmt.getLogBrowserManager(lbmIds[i]);
				updateMaps(lbms[i], i);
			}
		} catch (Exception e) {

		}

	}

	public RecordsResult mergeRecordResults() {
		RecordsResult records = new RecordsResult();
		for (int i = 0; i < lbms.length; i++) {
			LogBrowsingManager lbm = lbms[i];
			LinearDataQuery query = lbm.createQuery(100, 2);
			// The transaction-id filter goes into the log's own FilterManager, which the query
			// then uses, and is taken out again once the records are read.
			setFilter(lbm);
			query.setFilter(lbm.getFilterManager());
			RecordsResult recs = lbm.getRecordsResult(query);
			lbm.getFilterManager().removeFilterCollection("transIdFilter");
			// Records are stamped before appending so that, once merged, each one still names the
			// log it came from.
			updateRecordsSourceId(lbm.getId(), recs);
			records.append(recs);
		}
		records.getRecords();
		return records;
	}

	/**
	 * Every element is cast to LogRecord. Any other type raises ClassCastException.
	 */
	private void updateRecordsSourceId(String sourceId, RecordsResult recs) {
		List list = recs.getRecords();
		for (Iterator it = list.iterator(); it.hasNext();) {
			LogRecord rec = (LogRecord) it.next();
			rec.setSourceID(sourceId);
		}

	}

	/**
	 * Exceptions are printed and swallowed, so the query goes on without the transaction filter.
	 */
	private void setFilter(LogBrowsingManager lbm) {
		try {
			FilterManager film = lbm.getFilterManager();
			FilterCollection fcol = createFilter(lbm);
			if (fcol != null)
				film.addFilterCollection(fcol);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private FilterCollection createFilter(LogBrowsingManager lbm) {
		// transId is only set by the transaction id constructor. Without it the records are not
		// filtered.
		if (transId == null)
			return null;
		FilterCollection fc = new FilterCollection();
		fc.setName("transIdFilter");
		// The id is fixed, so mergeRecordResults can remove this collection by that string.
		fc.setId("transIdFilter");

		StringFilter sf = new StringFilter();
		FilterField ff = null;
		// An equals test on column TRANS_ID_COLUMN_INDEX. For example, transId "1234" keeps the
		// records whose first column is "1234".
		sf.setOperation("equals");

		int[] cols = new int[] { TRANS_ID_COLUMN_INDEX };
		sf.setForColumns(cols);
		ff = new FilterField(String.valueOf(transId), false, false);

		// The column index is resolved against this log's own mask, since each log may lay out
		// columns differently.
		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		return fc;
	}

	/**
	 * The collection stays on the log's shared filter manager until removeTransTypeFilter removes
	 * it by the fixed id "transTypeFilter". Exceptions are not caught here.
	 */
	public void setTransTypeFilter(LogBrowsingManager lbm, String transType) {
		FilterManager film = lbm.getFilterManager();
		FilterCollection fc = new FilterCollection();
		fc.setName("transTypeFilter");
		fc.setId("transTypeFilter");

		StringFilter sf = new StringFilter();
		FilterField ff = null;
		sf.setOperation("equals");

		int[] cols = new int[] { TRANS_TYPE_COLUMN_INDEX };
		sf.setForColumns(cols);
		ff = new FilterField(transType, false, false);

		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		film.addFilterCollection(fc);
	}

	public void removeTransTypeFilter(LogBrowsingManager lbm) {
		FilterManager film = lbm.getFilterManager();
		film.removeFilterCollection("transTypeFilter");
	}

	public MultiRecordsMaskTableModel createTableModel() {
		RecordsResult records = mergeRecordResults();
		// generalEventLog supplies the default mask, customization and filter, and the event id
		// sort uses that mask. It is null after the one-argument constructor or a failed lookup,
		// and then the model has no defaults and keeps the merged order.
		if (generalEventLog == null)
			return new MultiRecordsMaskTableModel(records, maskers, customMgrs, filterMgrs, backgroundColors);
		RecordMask mask = generalEventLog.getRecordMask();
		CustomizationManager custMgr = generalEventLog.getCustomizationManager();
		FilterManager filtMgr = generalEventLog.getFilterManager();
		MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(records, maskers, customMgrs, filterMgrs,
				mask, custMgr, filtMgr, backgroundColors);
		// Orders the rows by the event id column, using the general event log's mask.
		result.sortGreatLast(MultiRecordsMaskTableModel.EVENT_ID_COLUMN_INDEX);
		return result;
	}

	/**
	 * i is the log's position in lbms and picks its colour.
	 */
	private void updateMaps(LogBrowsingManager lbm, int i) {
		String sourceId = lbm.getId();
		maskers.put(sourceId, lbm.getRecordMask());
		customMgrs.put(sourceId, lbm.getCustomizationManager());
		filterMgrs.put(sourceId, lbm.getFilterManager());
		backgroundColors.put(sourceId, colors[i % colors.length]);
	}

	/**
	 * When parsing returns null, every field keeps its previous value. Otherwise each EventLog id
	 * is read in document order, then only the first GenEventLog and TransLog elements. item(0) is
	 * used directly, so each of those tags must appear at least once.
	 */
	public void readLogIds() {
		Document doc = XMLUtil.parseXML("applications/sampleclient/conf/RetalixEventLogIds.xml");
		if (doc != null) {
			List logIdList = new LinkedList();
			Element e = (Element) doc.getFirstChild();
			NodeList list = e.getElementsByTagName("EventLog");
			for (int i = 0; i < list.getLength(); i++) {
				Element elem = (Element) list.item(i);
				String id = elem.getAttribute("id");
				logIdList.add(id);
			}
			this.lbmIds = (String[]) logIdList.toArray(new String[logIdList.size()]);

			list = e.getElementsByTagName("GenEventLog");
			genEventLogId = ((Element) list.item(0)).getAttribute("id");

			list = e.getElementsByTagName("TransLog");
			transLogId = ((Element) list.item(0)).getAttribute("id");
		}
	}

	/**
	 * Each line becomes an array of its comma-separated tokens. StringTokenizer skips empty
	 * tokens, so "a,,b" yields {"a","b"}. Any exception, including a missing file, returns null,
	 * and the reader is closed in finally.
	 */
	public static ArrayList readSummary() {
		BufferedReader br = null;
		try {
			File f = new File("applications/sampleclient/db/transSummary.txt");
			br = new BufferedReader(new FileReader(f));

			String line = "";
			ArrayList lines = new ArrayList();
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, ",");
				int len = st.countTokens();
				String[] vals = new String[len];
				for (int i = 0; i < len; i++)
					vals[i] = st.nextToken();
				lines.add(vals);
			}

			return lines;
		} catch (Exception e) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String[] getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(String[] lbmIds) {
		this.lbmIds = lbmIds;
	}

	public LogBrowsingManager[] getLbms() {
		return lbms;
	}

	/**
	 * Replaces the managers without touching the four maps, which keep the entries made by
	 * setLbms().
	 */
	public void setLbms(LogBrowsingManager[] lbms) {
		this.lbms = lbms;
	}

	public String getTransLogId() {
		return transLogId;
	}

	public void setTransLogId(String transLogId) {
		this.transLogId = transLogId;
	}

	public String getGenEventLogId() {
		return genEventLogId;
	}

	public void setGenEventLogId(String genEventLogId) {
		this.genEventLogId = genEventLogId;
	}

}
