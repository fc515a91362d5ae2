package zalmerio.eye;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.security.UserSecurity;

/**
 * Holds for every user the list of logs he/she viewed lately. Also holds the
 * list for all the users.
 */

public class UserActivity {
	/**
	 * The single instance is created when the class loads. The activity map is static, so every
	 * caller shares it no matter which instance they hold.
	 */
	private static UserActivity curent = new UserActivity();
	public static final String AUDIT_ID = "audit";
	public static final int MAX_READ_RECORDS = 100;
	public static final int MAX_LOGS_VIEW = 10;

	// Column indexes
	public static final int USER_TEXT_FIELD = 1;
	public static final int LOG_ID_TEXT_FIELD = 5;
	public static final int DATE_TEXT_FIELD = 0;

	// key - user name (lower case, or "all"), value - LinkedList of up to
	// MAX_LOGS_VIEW UserActivityLogInfo entries, most recently viewed first
	protected static HashMap userLogsActivity = new HashMap();

	protected static FilterManager filterMgr = null;

	static Logger log = Logger.getLogger(UserActivity.class);

	public static synchronized UserActivity getInstance() {
		if (log.isDebugEnabled()) {
			log.debug("getting user activity instance");
		}
		return curent;
	}

	/**
	 * Base on the audit record load the user activity into the
	 * userLogsActivity hash map
	 * 
	 * @throws Exception
	 */
	public void loadActivity() throws Exception {

		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager auditLbm = null;
		try {
			try {

				auditLbm = mgmt.getLogBrowserManager(AUDIT_ID);
				if (auditLbm == null) {
					log.error("Can't load audit log.");
					if (auditLbm != null) {
						auditLbm.dispose();
					}
					return;
				}

				// filter by "view the log" and by date (last month)
				filterMgr = auditLbm.getFilterManager();
				// The filters must be added before the first getNextEntries call so that every
				// chunk read is already filtered.
				createFilterManager(auditLbm.getRecordMask());

				// Next chunk of filtered data
				RecordsMaskTableModel recordsModel = auditLbm
						.getNextEntries(MAX_READ_RECORDS);
				int rowIndx = 0;
				// Reads chunks of at most MAX_READ_RECORDS rows until a chunk is null or empty.
				while (recordsModel != null && recordsModel.getRowCount() > 0) {
					updateFromRecModel(recordsModel);
					rowIndx++;
					// Next chunk of filtered data
					recordsModel = auditLbm.getNextEntries(MAX_READ_RECORDS);
				}
			} catch (Exception e) {
				// Read errors are logged and swallowed. Entries added before the failure stay in
				// the map, and the manager is still disposed below.
				log.error("Can't load audit log.");
			}
		} catch (Throwable e) {
			// Only throwables that are not Exceptions reach here, because the inner catch takes
			// Exceptions. The manager is disposed before the throwable is rethrown.
			if (auditLbm != null) {
				auditLbm.dispose();
			}
			throw e;
		}
		if (auditLbm != null) {
			auditLbm.dispose();
		}
	}

	protected void updateFromRecModel(RecordsMaskTableModel model) {
		int rowNum = model.getRowCount();
		for (int i = 0; i < rowNum; i++) {
			Record recoed = model.getRecordAt(i);
			String user = (String) recoed.getFieldAt(USER_TEXT_FIELD);
			String logId = (String) recoed.getFieldAt(LOG_ID_TEXT_FIELD);
			Date time = (Date) recoed.getFieldAt(DATE_TEXT_FIELD);

			if (logId != null && logId.indexOf("[id:") >= 0) {
				// Break logId, name
				// Log Name: ABC[id:1403463214904]
				int beginIndx = logId.indexOf("[id:");
				int endIndx = logId.indexOf("]");
				String logName = logId.substring(0, beginIndx);
				// Get Only for instance: ABC
				logName = logName.replaceAll("view the log", "").trim();
				// Get only 1403463214904 (log id)
				logId = logId.substring(beginIndx + 4, endIndx);

				long viewTime = time.getTime();

				updateLogsActivityMap(user, logId, logName, viewTime);
			}
		}
	}

	protected void createFilterManager(RecordMask mask) {
		FilterCollection fcman = new FilterCollection();

		StringFilter filter1 = new StringFilter(mask);
		FilterField filterField1 = new FilterField();
		filterField1.setEntry("view the log");
		filterField1.setCaseSensitive(false);
		filterField1.setRegExp(false);
		filterField1.setMatchWholeWords(false);
		filter1.setField(filterField1);
		filter1.setOperation("contain");
		filter1.setForColumns(new int[] { LOG_ID_TEXT_FIELD });

		StringFilter filter2 = new StringFilter(mask);
		FilterField filterField2 = new FilterField();
		filterField2.setEntry(AUDIT_ID);
		filterField2.setCaseSensitive(false);
		filterField2.setRegExp(false);
		filterField2.setMatchWholeWords(false);
		filter2.setField(filterField2);
		filter2.setOperation("not contain");
		filter2.setForColumns(new int[] { USER_TEXT_FIELD });

		StringFilter srrFArr[] = new StringFilter[] { filter1, filter2 };
		for (int i = 0; i < srrFArr.length; i++) {
			fcman.addFilter(srrFArr[i]);
		}

		DateFilter datefilter = new DateFilter(mask, mask.getDateColumnIndex());
		datefilter.setTimeGap(1L);
		datefilter.setTimeTypeMonths();
		datefilter.setTimeOpType(1);
		fcman.addFilter(datefilter);

		// filterMgr must already be assigned by loadActivity, or this call fails.
		filterMgr.addFilterCollection(fcman);

	}

	/**
	 * Update Structure <key, Value> here = <USER , list of viewed logs (id,
	 * name, view time)>
	 */
	public void updateLogsActivityMap(String user, String logId, String logName,
			long viewTime) {
		// Views without a known user are kept under "all"
		user = ((user != null) && !(user.length() == 0) && !user.equals("--") && !user
				.equals("-")) ? user.toLowerCase() : "all";
		LinkedList logsList = (LinkedList) userLogsActivity.get(user);
		if (logsList == null) {
			logsList = new LinkedList();
		}
		UserActivityLogInfo logInfo = new UserActivityLogInfo(logId, logName,
				viewTime);

		// A repeat view of the same log id removes the older entry, so each id appears once and
		// the newest view is first.
		int foundIndx = containLog(logsList, logId);
		if (foundIndx > -1) {
			logsList.remove(foundIndx);
		}
		// After addFirst the size is at most MAX_LOGS_VIEW + 1, so removing the single oldest
		// entry restores the limit.
		logsList.addFirst(logInfo);

		// Remove element # 11
		if (logsList.size() > MAX_LOGS_VIEW) {
			logsList.remove(MAX_LOGS_VIEW);
		}
		userLogsActivity.put(user, logsList);

	}

	public List lastViewedLogs(String user, UserSecurity userSecurity) {
		List list = new LinkedList();
		// Lowercasing matches the keys written by updateLogsActivityMap. Only null is mapped to
		// "all" here.
		user = ((user == null) ? "all" : user.toLowerCase());

		if (userLogsActivity.containsKey(user)) {
			LinkedList logsInfoList = (LinkedList) userLogsActivity.get(user);
			// keep only the logs visible to the user
			for (int i = 0; (logsInfoList != null) && (i < logsInfoList.size()); i++) {
				UserActivityLogInfo logInfo = (UserActivityLogInfo) logsInfoList
						.get(i);
				// A null userSecurity returns every stored entry unfiltered.
				if ((userSecurity == null)
						|| (userSecurity.isModuleMemberVisible(logInfo.getId()))) {
					list.add(logInfo);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the index of the first entry whose id equals id, or -1 for a null list, an empty
	 * list or no match.
	 */
	private int containLog(List list, String id) {
		int indx = -1;
		if ((list == null) || list.isEmpty()) {
			return indx;
		}
		boolean found = false;
		for (int i = 0; !found && i < list.size(); i++) {

			UserActivityLogInfo info;
			info = (UserActivityLogInfo) list.get(i);
			found = ((info != null) && (info.getId().equals(id)));
			if (found) {
				indx = i;
			}
		}
		return indx;
	}

}
