/*
 * Serves one page of a log's records to a client. messageArrived finds the log manager kept for
 * the message's session, getRecords turns the message properties into a single paging call on it,
 * and updateResponse writes the page into the shared response message. Any exception while paging
 * or formatting becomes an error reply that names the log's id, and no data is set.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;

/**
 * Returns a page of a log's records. The message properties say which log (logId), which page
 * (action: first, next, prev, last, new or current; next by default), how many records
 * (numOfRecords, 100 by default), and optionally what to search (searchStr, regExp). The log stays
 * open in the session, so "next" goes on from the last page.
 */
public class LogDataConsumerHandler extends LogMessageConsumerHandler
{
	public static final String ACTION_PROP = "action";
	public static final String NUM_OF_RECORDS_PROP = "numOfRecords";
	public static final String SEARCH_STR_PROP = "searchStr";
	public static final String REG_EXP_PROP = "regExp";

	public void messageArrived(ZalmeRioMessage message)
	{
		// A null manager ends the handling here with nothing written to the response by this
		// method.
		LogBrowsingManager lbm = getLBM(message, true);
		if (lbm == null)
			return;
		try
		{
			RecordsMaskTableModel model = getRecords(message, lbm);
			updateResponse(message, lbm, model);
		}
		catch (Exception e)
		{
			log.error("Failed to get records of log " + lbm.getId(), e);
			responseMessage.setError("Failed to get records of log " + lbm.getId(), e);
		}
	}

	protected RecordsMaskTableModel getRecords(ZalmeRioMessage message, LogBrowsingManager lbm)
	{
		String action = message.getPropertyStr(ACTION_PROP, "next");
		int number = 100;
		try
		{
			// A missing or non-numeric value keeps 100: "25" gives 25, while "abc" throws, is
			// caught and leaves 100. Zero and negative values are passed on unchanged.
			number = Integer.parseInt(message.getPropertyStr(NUM_OF_RECORDS_PROP, "100"));
		}
		catch (NumberFormatException e)
		{
		}
		String searchStr = message.getPropertyStr(SEARCH_STR_PROP, null);
		// Only the text true, in any case, turns on regular expressions; a missing or different
		// value searches plain text.
		boolean regExp = "true".equalsIgnoreCase(message.getPropertyStr(REG_EXP_PROP, "false"));
		// Actions are compared ignoring case, so FIRST and first match. An unknown action falls
		// through to the final next call, the same as a missing one.
		if (action.equalsIgnoreCase("first"))
			return searchStr == null ? lbm.getFirstEntries(number) : lbm.getFirstEntries(number, searchStr, regExp);
		if (action.equalsIgnoreCase("prev"))
			return searchStr == null ? lbm.getPrevEntries(number) : lbm.getPrevEntries(number, searchStr, regExp);
		if (action.equalsIgnoreCase("last"))
			return searchStr == null ? lbm.getLastEntries(number) : lbm.getLastEntries(number, searchStr, regExp);
		// The new action ignores any search string and always pages without one.
		if (action.equalsIgnoreCase("new"))
			return lbm.getNewEntries(number);
		if (action.equalsIgnoreCase("current"))
			return searchStr == null ? lbm.getCurrentEntries(number) : lbm.getCurrentEntries(number, searchStr, regExp);
		return searchStr == null ? lbm.getNextEntries(number) : lbm.getNextEntries(number, searchStr, regExp);
	}

	/**
	 * Puts the page into the reply: its records as text, one a line.
	 */
	protected void updateResponse(ZalmeRioMessage message, LogBrowsingManager lbm, RecordsMaskTableModel model)
	{
		// A null page leaves the response untouched.
		if (model == null)
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Object rec = model.getRecordAt(i);
			// Null records are skipped. An empty model gives empty text, not null data.
			if (rec != null)
				sb.append(rec.toString()).append('\n');
		}
		responseMessage.setData(sb.toString());
	}
}
