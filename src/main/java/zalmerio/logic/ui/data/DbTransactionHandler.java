/*
 * Builds every read on one helper, query, which fetches the statement by key, binds the parameters
 * in order, hands each row to a RowReader callback, and always closes the statement and
 * connection. queryInt and queryTransactions wrap it for single values and transaction lists, and
 * countForParadigms repeats a count once per paradigm with the paradigm id and session id as the
 * first two parameters. Most statements are scoped to the current session runtime id through
 * getSessionId. Failed queries are logged, never thrown, so callers see 0, empty arrays or
 * untouched maps; only a non-numeric id, parsed before querying, throws.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * Session-bound reads of transactions, their statuses and counts for the views, reports and
 * dashboards. Transaction rows have the columns of the brain's handler (1 id, 2 paradigm id, 3
 * created, 4 last modified, 5 system state, 6 application name); status rows are 1 transaction
 * id, 2 status dimension, 3 status value.
 */
public class DbTransactionHandler extends TransactionDBHandler {

	protected static final String APPLICATION_TRANSACTION_SQL_MODULE = "applicationTransaction";

	public DbTransactionHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	/**
	 * The single point where statements are resolved; subclasses override it to pick another
	 * database's statements.
	 */
	protected String getSql(DBMedia db, String key) {
		return SQLManager.getInstance().getSql(db, APPLICATION_TRANSACTION_SQL_MODULE, key);
	}

	protected String getSessionId() {
		// Without a session runtime the id is "0", the same id getCountForOnlineTransaction passes
		// for the online session.
		return getDataSessionRuntime() == null ? "0" : getDataSessionRuntime().getId();
	}

	/**
	 * Runs a query whose parameters are the given values in order (String, Integer or Long) and
	 * hands each row to the reader. A failure is logged and ends the reading.
	 */
	protected void query(String sqlKey, Object[] params, RowReader reader) {
		// With no connection the reader is never called, so callers keep their defaults.
		DBMedia db = getMedia();
		if (db == null) {
			return;
		}
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db, getSql(db, sqlKey), false);
			for (int i = 0; params != null && i < params.length; i++) {
				// Integer and Long bind as such; anything else, including null, binds as a string
				// through toString.
				if (params[i] instanceof Integer) {
					stat.setInt(i + 1, ((Integer) params[i]).intValue());
				} else if (params[i] instanceof Long) {
					stat.setLong(i + 1, ((Long) params[i]).longValue());
				} else {
					stat.setString(i + 1, params[i] == null ? null : params[i].toString());
				}
			}
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				// An exception from the reader ends the loop at that row; rows read before it keep
				// their effect.
				reader.read(rs);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Failed to run " + APPLICATION_TRANSACTION_SQL_MODULE + "." + sqlKey, e);
		} finally {
			if (stat != null) try { stat.close(); } catch (Exception e) {}
			// Each query opens and closes its own connection, so methods that loop issue one
			// connection per query.
			db.close();
		}
	}

	protected interface RowReader {
		public void read(ResultSet rs) throws Exception;
	}

	/**
	 * @return the first column of the first row as an int, 0 when there is none
	 */
	protected int queryInt(String sqlKey, Object[] params) {
		// A one-element array lets the anonymous reader write the result; with several rows the
		// last row's value stays, and with none it stays 0.
		final int[] result = new int[1];
		query(sqlKey, params, new RowReader() {
			public void read(ResultSet rs) throws Exception {
				result[0] = rs.getInt(1);
			}
		});
		return result[0];
	}

	protected Transaction[] queryTransactions(String sqlKey, Object[] params) {
		final ArrayList list = new ArrayList();
		query(sqlKey, params, new RowReader() {
			public void read(ResultSet rs) throws Exception {
				list.add(getTransactionFromResulSet(rs));
			}
		});
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
	}

	/**
	 * @return paradigm id to the Integer the query gives for it (0 when it gives none)
	 */
	protected Map countForParadigms(String[] ids, String sqlKey, Object[] extraParams) {
		HashMap result = new HashMap();
		for (int i = 0; ids != null && i < ids.length; i++) {
			// Layout is paradigm id, session id, then the extras: with extras {start, end} the
			// array is [id, session, start, end].
			Object[] params = new Object[(extraParams == null ? 0 : extraParams.length) + 2];
			// A non-numeric paradigm id throws NumberFormatException here, before any query.
			params[0] = new Integer(Integer.parseInt(ids[i]));
			params[1] = getSessionId();
			for (int j = 2; j < params.length; j++) {
				params[j] = extraParams[j - 2];
			}
			// A failed or empty query puts 0 for that paradigm.
			result.put(ids[i], new Integer(queryInt(sqlKey, params)));
		}
		return result;
	}

	public Map getCountForTransaction(String[] paradigmIds) {
		return countForParadigms(paradigmIds, "getCountForTransaction", null);
	}

	public Map getCountForTransaction(String[] paradigmIds, long start, long end) {
		return countForParadigms(paradigmIds, "getCountForTransactionByTime", new Object[] { new Long(start), new Long(end) });
	}

	/**
	 * @return paradigm id to the number of its transactions in the given state created in [start, end]
	 */
	public Map getPeriodicTotalTrannsactionCountForState(String[] paradigmIds, long start, long end, int state) {
		return countForParadigms(paradigmIds, "getPeriodicTransactionCountForState",
				new Object[] { new Integer(state), new Long(start), new Long(end) });
	}

	/**
	 * @return paradigm id to the number of its transactions created in the hour before the time
	 */
	public Map getLastHourTotalTrannsactionCount(String[] paradigmIds, long time) {
		// 3,600,000 ms is one hour: for time 7,200,000 the range is [3,600,000, 7,200,000].
		return getCountForTransaction(paradigmIds, time - 3600000L, time);
	}

	/**
	 * @return the number of the session's transactions in the given state created in [start, end]
	 */
	public int getCountForTransactionInState(long start, long end, int state) {
		return queryInt("getCountForTransactionInState", new Object[] { getSessionId(), new Integer(state), new Long(start), new Long(end) });
	}

	/**
	 * @return the number of transactions of the online session
	 */
	public int getCountForOnlineTransaction() {
		// Passes "0" directly, not getSessionId, so the count is of session "0" whichever runtime
		// this handler is bound to.
		return queryInt("getCountForSessionTransactions", new Object[] { "0" });
	}

	/**
	 * @return paradigm id to the number of its transactions having the status value in the dimension
	 */
	public Map countTransactionStatusForParadigms(String[] paradigmIds, String statusDimId, int valueId) {
		return countForParadigms(paradigmIds, "countTransactionStatus",
				new Object[] { new Integer(Integer.parseInt(statusDimId)), new Integer(valueId) });
	}

	/**
	 * @return paradigm id to the number of its transactions created in [start, end] having, in one
	 *         of the dimensions, the status value given for it at the same index
	 */
	public Map countTransactionStatusForParadigms(String[] paradigmIds, String[] statusDimIds, int[] valueIds, long start,
			long end) {
		HashMap result = new HashMap();
		for (int i = 0; paradigmIds != null && i < paradigmIds.length; i++) {
			// A set of ids, so a transaction matching in several dimensions is counted once per
			// paradigm; valueIds must be at least as long as statusDimIds.
			final HashSet trans = new HashSet();
			for (int j = 0; statusDimIds != null && j < statusDimIds.length; j++) {
				query("getTransactionIdsByStatus", new Object[] { new Integer(Integer.parseInt(paradigmIds[i])), getSessionId(),
						new Integer(Integer.parseInt(statusDimIds[j])), new Integer(valueIds[j]), new Long(start), new Long(end) },
						new RowReader() {
							public void read(ResultSet rs) throws Exception {
								trans.add(new Long(rs.getLong(1)));
							}
						});
			}
			result.put(paradigmIds[i], new Integer(trans.size()));
		}
		return result;
	}

	/**
	 * Sets the statuses of the transactions from the database.
	 */
	public Transaction[] loadStatusForTransactions(Transaction[] transactions) {
		if (transactions == null || transactions.length == 0) {
			return transactions;
		}
		final HashMap map = new HashMap();
		// Status rows carry the transaction id, which this map leads back to the object; ids here
		// must be numeric strings for the lookup to match.
		for (int i = 0; i < transactions.length; i++) {
			map.put(transactions[i].getId(), transactions[i]);
		}
		for (int i = 0; i < transactions.length; i++) {
			// One query per transaction, each with its own connection.
			query("getTransactionStatuses", new Object[] { new Long(Long.parseLong(transactions[i].getId())) }, new RowReader() {
				public void read(ResultSet rs) throws Exception {
					Transaction tran = (Transaction) map.get(String.valueOf(rs.getLong(1)));
					if (tran != null) {
						// The dimension key is the string form of the int column, as in
						// loadStatusForTransaction.
						tran.setStatusForType(String.valueOf(rs.getInt(2)), new TransactionStatus(rs.getInt(3)));
					}
				}
			});
		}
		return transactions;
	}

	/**
	 * Fills the maps with transaction id to its status value (Integer) in the topology ("1"),
	 * flow ("4"), time ("2") and data ("5") dimensions, for the paradigm's transactions created
	 * from the given time (0 or less for all).
	 */
	public void loadStatusForTransaction(String paradigmId, long minTime, final Map topologyMap, final Map flowMap,
			final Map timeMap, final Map dataMap) {
		query("getStatusesForParadigm", new Object[] { new Integer(Integer.parseInt(paradigmId)), getSessionId(), new Long(minTime) },
				new RowReader() {
					public void read(ResultSet rs) throws Exception {
						String tranId = String.valueOf(rs.getLong(1));
						String dim = String.valueOf(rs.getInt(2));
						Integer value = new Integer(rs.getInt(3));
						// Dimensions other than 1, 2, 4 and 5 are ignored; a later row for the
						// same transaction and dimension replaces the earlier value.
						if (dim.equals("1")) {
							topologyMap.put(tranId, value);
						} else if (dim.equals("4")) {
							flowMap.put(tranId, value);
						} else if (dim.equals("2")) {
							timeMap.put(tranId, value);
						} else if (dim.equals("5")) {
							dataMap.put(tranId, value);
						}
					}
				});
	}

	/**
	 * The transactions of the query's paradigm in one of the system states, created from the given
	 * time (-1 for all).
	 */
	public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery, HashSet sysState, long timeCreated) {
		// Fetches all the paradigm's transactions of the session and filters state and time here.
		Transaction[] all = queryTransactions("getTransactionsByParadigm",
				new Object[] { new Integer(Integer.parseInt(tranQuery.getParadigmId())), getSessionId() });
		ArrayList list = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			// The set may hold either String or Integer states: state 3 matches "3" or 3. A null
			// set accepts every state.
			if ((sysState == null || sysState.contains(String.valueOf(all[i].getSystemState())) || sysState.contains(new Integer(all[i].getSystemState())))
					&& (timeCreated == -1 || all[i].getCreatedTimeStamp() >= timeCreated)) {
				list.add(all[i]);
			}
		}
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
	}

	/**
	 * @return the paradigm's transactions kept in the history tables
	 */
	public Transaction[] getOfflineTransactionFromDbByParadigmId(String paradigmId) {
		return queryTransactions("getHistoryTransactionsByParadigm", new Object[] { new Integer(Integer.parseInt(paradigmId)), getSessionId() });
	}

	/**
	 * @return the sub transactions of the transaction, also put into the map by id
	 */
	public Transaction[] getAllTransactionsFromDbForParentTransaction(Transaction tran, HashMap transactionsMap) {
		// Not scoped to the session; the parent id must be numeric.
		Transaction[] result = queryTransactions("getTransactionsForParentTransaction", new Object[] { new Long(Long.parseLong(tran.getId())) });
		for (int i = 0; i < result.length; i++) {
			if (transactionsMap != null) {
				transactionsMap.put(result[i].getId(), result[i]);
			}
		}
		return result;
	}

	/**
	 * @return the id of the newest transaction of the query's paradigm, null when there is none
	 */
	public String getLastTransactionId(TransactionQuery tranQuery) {
		final String[] result = new String[1];
		query("getLastTransactionId", new Object[] { new Integer(Integer.parseInt(tranQuery.getParadigmId())), getSessionId() },
				new RowReader() {
					public void read(ResultSet rs) throws Exception {
						// A SQL NULL in the first column leaves the result null, the same as no
						// row.
						if (rs.getObject(1) != null) {
							result[0] = String.valueOf(rs.getLong(1));
						}
					}
				});
		return result[0];
	}

	/**
	 * @return the number of the paradigm's transactions after the given one (all for none), the
	 *         history ones included when toEnd
	 */
	public int getTransactionsCountFromDbByParadigmId(String paradigmId, String transId, boolean toEnd) {
		// Without a transaction id, -1 is bound as the lower bound.
		long from = transId == null ? -1 : Long.parseLong(transId);
		int count = queryInt("getTransactionsCountByParadigm", new Object[] { new Integer(Integer.parseInt(paradigmId)), getSessionId(), new Long(from) });
		if (toEnd) {
			count += queryInt("getHistoryTransactionsCountByParadigm",
					new Object[] { new Integer(Integer.parseInt(paradigmId)), getSessionId(), new Long(from) });
		}
		return count;
	}

	public int getTransactionsCountFromDb(TransactionQuery tranQuery, boolean toEnd) {
		return getTransactionsCountFromDbByParadigmId(tranQuery.getParadigmId(), tranQuery.getTranId(), toEnd);
	}

	/**
	 * @return the status values (Integer) found in the dimension
	 */
	public HashSet getStatusValuesForDimension(int dimensionId) {
		final HashSet result = new HashSet();
		query("getStatusValuesForDimension", new Object[] { new Integer(dimensionId) }, new RowReader() {
			public void read(ResultSet rs) throws Exception {
				result.add(new Integer(rs.getInt(1)));
			}
		});
		return result;
	}

	/**
	 * A page of the query's transactions after (forward) or before its transaction id, having in
	 * the query's current status dimension one of the wanted values.
	 */
	public Transaction[] getNextPrevTransactionFromDb(TransactionQuery tranQuery, int offset, int numRows, boolean forward) {
		// Without a transaction id, forward starts from -1 and backward from Long.MAX_VALUE, so
		// paging starts at either end.
		long from = tranQuery.getTranId() == null ? (forward ? -1 : Long.MAX_VALUE) : Long.parseLong(tranQuery.getTranId());
		Transaction[] trans = queryTransactions(forward ? "getNextTransactions" : "getPrevTransactions",
				new Object[] { new Integer(Integer.parseInt(tranQuery.getParadigmId())), getSessionId(), new Long(from) });
		String dim = tranQuery.getCurrentStatusDimension();
		// The query's statuses map holds, per dimension, the wanted values as strings; no
		// dimension or no entry means no status filter.
		java.util.Collection values = dim == null ? null : (java.util.Collection) tranQuery.getStatuses().get(dim);
		if (values != null) {
			// Statuses are read only when there is a filter to apply, at one query per
			// transaction.
			loadStatusForTransactions(trans);
		}
		ArrayList list = new ArrayList();
		// Stops once numRows transactions pass; rows the filter drops do not count toward the
		// page.
		for (int i = 0; i < trans.length && list.size() < numRows; i++) {
			if (values != null) {
				TransactionStatus status = trans[i].getStatusByType(dim);
				// Transactions without a status in the dimension are dropped, and values are
				// compared as strings.
				if (status == null || !values.contains(String.valueOf(status.getStatus()))) {
					continue;
				}
			}
			list.add(trans[i]);
		}
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
	}
}
