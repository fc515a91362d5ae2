/*
 * Rebuilds an AnomalyUIResult tree by paging through the records of the LogBrowsingManager given
 * to setLbm, leapSize records at a time. One readRecords pass serves both stages. With timeUnits
 * false it keeps only the first record without a parent as root. With true it turns every record
 * into an AnomalyTimeUnitResult attached to root. root is state shared by the two stages, so
 * getAnomalyUIResultFromLbm has to run before loadTimeUnitResultsFromLbm, or the time units end up
 * under an empty AnomalyUIResult.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.util.Configurator;

/**
 * Loads a saved AnomalyUIResult back from its files through a log: first the result itself (the
 * record without a parent, as AnomalyUIResult.write writes it), then its time unit results (as
 * AnomalyTimeUnitResult.write writes them).
 */
public class AnomalyUIResultsBuilder
{
	protected static final Logger log = Logger.getLogger(AnomalyUIResultsBuilder.class);
	/**
	 * Number of records requested per getNextEntries call. Paging stops at the first page that is
	 * null or has no rows.
	 */
	protected static final int leapSize = 100;

	protected LogBrowsingManager lbm;
	protected AnomalyUIResult root;

	public void setLbm(LogBrowsingManager lbm)
	{
		this.lbm = lbm;
	}

	public AnomalyUIResult getRootComputationResults()
	{
		return root;
	}

	/**
	 * Reads the result records; the first one without a parent becomes the root.
	 */
	public AnomalyUIResult getAnomalyUIResultFromLbm()
	{
		readRecords(false);
		return root;
	}

	/**
	 * Reads the time unit records and adds them to the root (made empty when none was read).
	 */
	public void loadTimeUnitResultsFromLbm()
	{
		if (root == null)
			root = new AnomalyUIResult();
		readRecords(true);
	}

	protected void readRecords(boolean timeUnits)
	{
		if (lbm == null)
			return;
		try
		{
			// update and goStart run before every pass, so each stage pages from the source's
			// start rather than from where the previous pass stopped.
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
			while (model != null && model.getRowCount() > 0)
			{
				for (int i = 0; i < model.getRowCount(); i++)
				{
					Record rec = model.getRecordAt(i);
					// In root mode every later record is still read after root is set. root stays
					// the first match because createRootResult is only called while root is null.
					if (timeUnits)
						addTimeUnitResult(rec.getAllFields());
					else if (root == null)
						root = createRootResult(rec.getAllFields());
				}
				model = lbm.getNextEntries(leapSize);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the pass with a log entry instead of propagating. Records added
			// before the failure stay in root, so a partial tree can be returned.
			log.error("Failed to read anomaly results from " + lbm.getId(), e);
		}
	}

	/**
	 * Fields: class, type, id, name, parent type, parent id, steps, start, end, total, percent,
	 * delta, dim, context, ... Records with a parent are skipped.
	 */
	protected AnomalyUIResult createRootResult(Object[] fields)
	{
		// fields[5] is the parent id. A record that has one, or that has fewer than 14 fields,
		// yields null, which leaves root unset so the next record is tried.
		if (fields == null || fields.length < 14 || !isEmpty(fields[5]))
			return null;
		Object o = Configurator.createInstance(str(fields[0]));
		// When createInstance returns anything other than an AnomalyUIResult, null included, a
		// plain AnomalyUIResult is used so the fields are still loaded.
		AnomalyUIResult result = (o instanceof AnomalyUIResult) ? (AnomalyUIResult)o : new AnomalyUIResult();
		result.setType(str(fields[1]));
		result.setId(str(fields[2]));
		result.setName(str(fields[3]));
		result.setSteps(toLong(fields[6]));
		result.setStartTime(toLong(fields[7]));
		result.setEndTime(toLong(fields[8]));
		result.setTotal(toDouble(fields[9]));
		result.setPercent(toDouble(fields[10]));
		result.setDelta(toDouble(fields[11]));
		result.setDim(isEmpty(fields[12]) ? null : str(fields[12]));
		result.setContext(isEmpty(fields[13]) ? null : str(fields[13]));
		return result;
	}

	/**
	 * Fields: class key, type, id, name, parent type, parent id, 0, start, end, total, percent,
	 * delta, dim, context, ...
	 */
	protected void addTimeUnitResult(Object[] fields)
	{
		if (fields == null || fields.length < 14)
			return;
		// fields[0] holds a class key rather than a class name, so it is mapped through
		// getClassStringFromKey. A null mapping skips createInstance and falls back to a plain
		// AnomalyTimeUnitResult.
		String cls = AnomalyTimeUnitResult.getClassStringFromKey(str(fields[0]));
		Object o = (cls != null) ? Configurator.createInstance(cls) : null;
		AnomalyTimeUnitResult result = (o instanceof AnomalyTimeUnitResult) ? (AnomalyTimeUnitResult)o : new AnomalyTimeUnitResult();
		result.setType(str(fields[1]));
		result.setId(str(fields[2]));
		result.setName(str(fields[3]));
		result.setStartTime(toLong(fields[7]));
		result.setEndTime(toLong(fields[8]));
		result.setTotal(toDouble(fields[9]));
		result.setPercent(toDouble(fields[10]));
		result.setDelta(toDouble(fields[11]));
		// over is not read from the record, so every loaded time unit counts as over.
		result.setOver(true);
		result.setDim(isEmpty(fields[12]) ? null : str(fields[12]));
		result.setContext(isEmpty(fields[13]) ? null : str(fields[13]));
		root.addTimeUnitResult(result);
	}

	protected static String str(Object o)
	{
		return (o == null) ? null : o.toString().trim();
	}

	protected static boolean isEmpty(Object o)
	{
		String s = str(o);
		// "-" and "null" count as empty, like blank text. A cell showing "null" therefore gives a
		// null dim or context rather than the literal string.
		return s == null || s.length() == 0 || s.equals("-") || s.equals("null");
	}

	protected static long toLong(Object o)
	{
		// Date cells give their epoch milliseconds, which is how the start and end columns become
		// longs.
		if (o instanceof Date)
			return ((Date)o).getTime();
		if (o instanceof Number)
			return ((Number)o).longValue();
		try
		{
			// Text is parsed as a double and then truncated, so "1500.9" gives 1500. Null or
			// unparsable text gives 0.
			return (long)Double.parseDouble(str(o));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	protected static double toDouble(Object o)
	{
		if (o instanceof Number)
			return ((Number)o).doubleValue();
		try
		{
			// Double.parseDouble throws on null as well as on bad text, so a missing total,
			// percent or delta reads as 0.
			return Double.parseDouble(str(o));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
