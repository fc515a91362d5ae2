/*
 * Rebuilds knowledge case results from two saved logs in a fixed order. The knowledge results are
 * read into knowledgeResultsMap first. Each time frame record is then matched to its result by key
 * and to its case result by parent id. The caller supplies the case results through
 * setAggAllKnowledgeResultsMap and the frame to use through setDefaultFrameKey before loading, and
 * dispose releases both logs.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.util.Configurator;

/**
 * Loads the saved results of knowledge cases back from their files: aggKnowledgeResults.log (the
 * knowledge results, read through resultsLbm) and aggKnowledgeTimeFrames.log (the totals per time
 * frame, read through lbm). The counterpart of AggSimilarityResultBuilder for knowledge cases.
 */
public class AggKnowledgeResultBuilder
{
	/**
	 * Number of records fetched per page while reading.
	 */
	protected static final int leapSize = 100;
	protected LogBrowsingManager lbm;
	protected LogBrowsingManager resultsLbm;
	/* knowledge result key - KnowledgeResult */
	protected HashMap knowledgeResultsMap = null;
	/* case id - AggKnowledgeResult to fill */
	protected HashMap aggAllKnowledgeResultsMap = new HashMap();
	/* key_startTime - AggTimeKnowledgeResult */
	protected HashMap aggTimeKnowledgeResultsMap = new HashMap();
	protected boolean isCancel = false;
	protected String defaultFrameKey;

	/**
	 * Reads every knowledge result of the results file, keyed by its key.
	 */
	public HashMap getKnowledgeResultsFromLbm()
	{
		if (resultsLbm == null)
			return null;
		// A fresh map is made on each call, so reading again drops the results loaded before.
		knowledgeResultsMap = new HashMap();
		readRecords(resultsLbm, false);
		return knowledgeResultsMap;
	}

	/**
	 * Reads every record of the log from its start, page by page, as knowledge results or (time)
	 * as time frames of them.
	 */
	protected void readRecords(LogBrowsingManager source, boolean time)
	{
		try
		{
			// The source is refreshed and rewound before paging, so every call reads from the
			// first record.
			source.getLinearDataBuilder().getLinearDataSource().update();
			source.getLinearDataBuilder().getLinearDataSource().goStart();
			source.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = source.getNextEntries(leapSize);
			while (!isCancel && model != null && model.getRowCount() > 0)
			{
				for (int i = 0; !isCancel && i < model.getRowCount(); i++)
				{
					if (time)
						getTimeKnowledgeResultFromRecord((LogRecord)model.getRecordAt(i));
					else
						getKnowledgeResultFromRecord((LogRecord)model.getRecordAt(i));
				}
				// Reading stops at the first empty or null page.
				model = source.getNextEntries(leapSize);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the read, and whatever was read before it stays in the maps.
			e.printStackTrace();
		}
	}

	/**
	 * The first field holds, split by "*;*": class, key, type, name, repository, risk, confidence,
	 * description, messages, filters and subjects (lists split by "@;@"), as
	 * AggKnowledgeResult.writeKnowledgeResult writes them.
	 */
	protected KnowledgeResult getKnowledgeResultFromRecord(Record rec)
	{
		Object[] fields = rec.getAllFields();
		String fieldStr = (String)fields[0];
		if (fieldStr == null)
			return null;
		String[] args = fieldStr.trim().split("\\*;\\*");
		// Fewer than 8 parts, meaning the record does not reach the description, makes the record
		// unusable. Messages, filters and subjects are optional.
		if (args.length < 8)
			return null;
		int i = 0;
		String cls = args[i++].trim();
		// The name default, in any letter case, gives a plain KnowledgeResult. Any other name is
		// instantiated through Configurator, and a null instance skips the record.
		KnowledgeResult result = cls.equalsIgnoreCase("default") ? new KnowledgeResult() : (KnowledgeResult)Configurator.createInstance(cls);
		if (result == null)
			return null;
		result.setKey(args[i++].trim());
		result.setType(args[i++].trim());
		result.setName(args[i++].trim());
		result.setRepositoryId(args[i++].trim());
		// A risk or confidence that is not a number is read as 0.
		result.setRiskLevel(parseInt(args[i++]));
		result.setConfidenceLevel(parseInt(args[i++]));
		result.setDescription(args[i++].trim());
		if (i < args.length && args[i].trim().length() > 0)
		{
			String[] messages = args[i].trim().split("@;@");
			for (int j = 0; j < messages.length; j++)
				result.addMessage(messages[j], true);
		}
		// The index moves past each optional part even when that part is empty. This keeps filters
		// at position 9 and subjects at position 10, counting from 0.
		i++;
		if (i < args.length && args[i].trim().length() > 0)
		{
			String[] filters = args[i].trim().split("@;@");
			List list = new ArrayList();
			for (int j = 0; j < filters.length; j++)
			{
				// Filters that cannot be created are dropped.
				KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filters[j]);
				if (filter != null)
					list.add(filter);
			}
			result.setFilters(list);
		}
		i++;
		if (i < args.length && args[i].trim().length() > 0)
			result.setSubjects(args[i].trim().split("@;@"));
		// A later record with the same key replaces the earlier result.
		knowledgeResultsMap.put(result.getKey(), result);
		return result;
	}

	protected static int parseInt(String str)
	{
		try
		{
			// Null input throws inside the try, so it also gives 0.
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public KnowledgeResult getKnowledgeResultByKey(String key)
	{
		return (knowledgeResultsMap == null || key == null) ? null : (KnowledgeResult)knowledgeResultsMap.get(key);
	}

	/**
	 * Reads the time frames file and adds each frame to its case result (by parent id); the totals
	 * of the frames in use are summed into the case's knowledge data.
	 */
	public void loadTimeKnowledgeResultsFromLbm()
	{
		if (lbm == null)
			return;
		// Results are loaded first only if no map exists yet, since each frame looks up its result
		// by key.
		if (knowledgeResultsMap == null)
			getKnowledgeResultsFromLbm();
		readRecords(lbm, true);
	}

	/**
	 * Fields: class key, parent id, start, end, frame key, total, write time, knowledge, result key
	 * ("-" for none), as AggTimeKnowledgeResult.write writes them.
	 */
	protected AggTimeKnowledgeResult getTimeKnowledgeResultFromRecord(Record rec)
	{
		Object[] fields = rec.getAllFields();
		int i = 0;
		String clsKey = (String)fields[i++];
		if (clsKey == null)
			return null;
		String parentId = (String)fields[i++];
		Date startTime = (Date)fields[i++];
		Date endTime = (Date)fields[i++];
		String timeFrameKey = (String)fields[i++];
		// A total that is not a number throws, which ends the whole read in readRecords.
		long total = Long.parseLong(((String)fields[i++]).trim());
		i++;
		String knowledge = (String)fields[i++];
		String key = (String)fields[i++];
		if (key != null && key.trim().equals("-"))
			key = null;
		AggKnowledgeResult parent = (AggKnowledgeResult)aggAllKnowledgeResultsMap.get(parentId);
		long startTimeLong = (startTime == null) ? 0 : startTime.getTime();
		// Frames are keyed by result key, start and frame key, for example k1_3600000_F, with -
		// standing for no key. Repeated records for one frame therefore meet in the same object.
		String id = ((key == null) ? "-" : key) + "_" + startTimeLong + "_" + timeFrameKey;
		AggTimeKnowledgeResult timeResult = (AggTimeKnowledgeResult)aggTimeKnowledgeResultsMap.get(id);
		boolean inUse = isTimeFrameInUsed(timeFrameKey);
		if (timeResult == null)
		{
			timeResult = new AggTimeKnowledgeResult((knowledge == null || knowledge.equals("-")) ? null : knowledge);
			timeResult.setStartTime(startTimeLong);
			timeResult.setEndTime((endTime == null) ? 0 : endTime.getTime());
			timeResult.setFrameKey(timeFrameKey);
			aggTimeKnowledgeResultsMap.put(id, timeResult);
			// A frame is attached to its case only when it is first created and in use. A parent
			// id with no case result leaves the frame unattached.
			if (parent != null && inUse)
				parent.addFrameCaseResult(timeFrameKey, timeResult);
		}
		KnowledgeResult kr = getKnowledgeResultByKey(key);
		// Without a known result, the record's total replaces the frame's total instead of adding
		// to it.
		if (kr == null)
		{
			timeResult.setTotal(total);
			return timeResult;
		}
		timeResult.addKnowledgeResult(new AggKnowledgeData(kr, total));
		// For example, two records for k1 in one frame with totals 3 and 4 give the frame a total
		// of 7. When the frame is in use, the case's k1 data also totals 7.
		timeResult.setTotal(timeResult.getTotal() + total);
		if (parent != null && inUse)
		{
			AggKnowledgeData data = parent.getKnowledgeResultByKey(key);
			if (data == null)
			{
				// The case's data for a key starts at 0 and only sums frames that are in use.
				data = new AggKnowledgeData(kr, 0);
				parent.addKnowledgeResult(data);
			}
			data.setTotal(data.getTotal() + total);
		}
		return timeResult;
	}

	/**
	 * With no default frame key every frame is in use; otherwise only that one.
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey)
	{
		if (defaultFrameKey != null && defaultFrameKey.length() > 0)
			return defaultFrameKey.equals(timeFrameKey);
		return true;
	}

	public void setLbm(LogBrowsingManager lbm)
	{
		this.lbm = lbm;
	}

	public void setResultsLbm(LogBrowsingManager resultsLbm)
	{
		this.resultsLbm = resultsLbm;
	}

	public void setAggAllKnowledgeResultsMap(HashMap aggAllKnowledgeResultsMap)
	{
		this.aggAllKnowledgeResultsMap = aggAllKnowledgeResultsMap;
	}

	public AggKnowledgeResult getAggKnowledgeResultById(String id)
	{
		return (AggKnowledgeResult)aggAllKnowledgeResultsMap.get(id);
	}

	public void setDefaultFrameKey(String defaultFrameKey)
	{
		this.defaultFrameKey = defaultFrameKey;
	}

	/**
	 * Disposes the log managers still set and drops the loaded maps.
	 */
	public void dispose()
	{
		if (lbm != null)
			lbm.dispose();
		if (resultsLbm != null)
			resultsLbm.dispose();
		// The case results map is left alone, since the caller supplied it. After this,
		// getKnowledgeResultByKey returns null.
		knowledgeResultsMap = null;
		aggTimeKnowledgeResultsMap = null;
	}
}
