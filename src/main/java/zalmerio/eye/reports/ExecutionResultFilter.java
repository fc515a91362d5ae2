/*
 * Holds the selection criteria that ExecutionResult.accept reads: the id, dirty mode, time window,
 * data window, step, execution-time range and minimum span. Most criteria are switched off by zero
 * or negative values, which are also their defaults.
 */
package zalmerio.eye.reports;

import org.apache.log4j.Logger;

public class ExecutionResultFilter implements Cloneable
{
	/**
	 * setDataType accepts any int; a value other than 1 or 2 behaves like ALL_DATA_TYPE in every
	 * query method.
	 */
	public static final int ALL_DATA_TYPE = 0;
	public static final int NON_DIRTY_ONLY_TYPE = 1;
	public static final int DIRTY_ONLY_TYPE = 2;
	
	/**
	 * The default start of 0 admits any non-negative run start, and an end of 0 means the window
	 * has no end.
	 */
	protected long startTime;
	protected long endTime;
	
	/**
	 * These -1 defaults mean that, in accept, the data start test always passes and the data end
	 * test is skipped.
	 */
	protected long dataStartTime = -1;
	protected long dataEndTime = -1;
	
	/**
	 * Each bound is inclusive and disabled while 0.
	 */
	protected long fromExecutionTime;
	protected long toExecutionTime;
	
	protected String id;
	/**
	 * A step of 0 disables step-alignment checking.
	 */
	protected long step;
	/**
	 * The default of -1 disables the minimum-span check.
	 */
	protected long minData = -1;
	protected int dataType = ALL_DATA_TYPE;
	
	protected static final Logger log = Logger.getLogger(ExecutionResultFilter.class);

	public ExecutionResultFilter()
	{
		
	}
	
	public ExecutionResultFilter(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}
	 
	/**
	 * The fields are primitives and a String, so the shallow copy can be changed without affecting
	 * the original; the method returns null if cloning throws.
	 */
	public Object clone() 
	{
		Object result = null;
		try {
			result = super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ExecutionResultFilter", e);
		}
		return result;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDataStartTime() {
		return dataStartTime;
	}

	public void setDataStartTime(long dataStartTime) {
		this.dataStartTime = dataStartTime;
	}

	public long getDataEndTime() {
		return dataEndTime;
	}

	public void setDataEndTime(long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getFromExecutionTime() {
		return fromExecutionTime;
	}

	public void setFromExecutionTime(long fromExecutionTime) {
		this.fromExecutionTime = fromExecutionTime;
	}

	public long getToExecutionTime() {
		return toExecutionTime;
	}

	public void setToExecutionTime(long toExecutionTime) {
		this.toExecutionTime = toExecutionTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public long getMinData() {
		return minData;
	}

	public void setMinData(long minData) {
		this.minData = minData;
	}

	/**
	 * Returns false only in non-dirty-only mode; all-data mode and dirty-only mode both return
	 * true.
	 */
	public boolean isAllowDirty() {
		if (dataType != NON_DIRTY_ONLY_TYPE) {
			return true;
		} else {
			return false;
		}
	}

	public void setAllData() {
		dataType = ALL_DATA_TYPE;
	}

	public boolean isNonDirtyOnly() {
		if (dataType == NON_DIRTY_ONLY_TYPE) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setNonDirtyOnly() {
		this.dataType = NON_DIRTY_ONLY_TYPE;
	}
	
	public boolean isDirtyOnly() {
		if (dataType == DIRTY_ONLY_TYPE) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setDirtyOnly() {
		this.dataType = DIRTY_ONLY_TYPE;
	}
	
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

}
