package zalmerio.eye.data.linear;

import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;

/**
 * A Linear record oriented data query. Contains additional parameters and
 * capabilitys that related only to linear data builders. Such as number of
 * records, data reference, indexing flags and more...
 */
public class LinearDataQuery extends DataQuery {
	private static final long serialVersionUID = -2930241707553275535L;

	protected int recordsNumber;
	protected DataReference ref;
	protected boolean doUpdate = true;
	/**
	 * Defaults to -1. It is printed as-is by appendParametersString and toString.
	 */
	protected int startInRecord = -1;
	protected boolean ignoreProxy = false;

	protected LinearQueryStatus queryStatus;
	protected boolean useIndexing = false;
	protected boolean textIndexed = false;
	protected boolean dateIndexed = false;
	protected boolean useFastDate = true;
	protected boolean consolidation = false;
	protected boolean ignoreSplitRecords = false;
	protected boolean useSearchEngineResultsOnly = false;
	protected boolean maskData = true;

	public LinearDataQuery(int type) {
		super(type);
		// queryStatus is non-null after construction, and clone() relies on that.
		this.queryStatus = new LinearQueryStatus();
	}

	public LinearDataQuery(int type, RecordFilter filter, Object obj, int recordsNumber) {
		super(type, filter, obj);
		setRecordsNumber(recordsNumber);
		this.queryStatus = new LinearQueryStatus();
	}

	public void setRecordsNumber(int recordsNumber) {
		this.recordsNumber = recordsNumber;
	}

	public int getRecordsNumber() {
		return recordsNumber;
	}

	public void setDoingUpdate(boolean doUpdate) {
		this.doUpdate = doUpdate;
	}

	public boolean isDoingUpdate() {
		return doUpdate;
	}

	@Override
	protected void appendParametersString(StringBuffer stbf) {
		super.appendParametersString(stbf);
		appendParameter(stbf, "recordsNumber", String.valueOf(getRecordsNumber()));
		appendParameter(stbf, "dataRef", getDataReference());
		appendParameter(stbf, "startInRecord", String.valueOf(getStartInRecord()));
		appendParameter(stbf, "ignoreProxy", String.valueOf(ignoreProxy()));
	}

	public void setDataReference(DataReference ref) {
		this.ref = ref;
	}

	public DataReference getDataReference() {
		return this.ref;
	}

	public void setDataReference(String stringDataRef) {
		// The string is turned into a reference through DataReference.createInstanceFromKey.
		setDataReference(DataReference.createInstanceFromKey(stringDataRef));
	}

	public void setStartInRecord(int startInRecord) {
		this.startInRecord = startInRecord;
	}

	public int getStartInRecord() {
		return this.startInRecord;
	}

	public void setIgnoreProxy(boolean ignore) {
		this.ignoreProxy = ignore;
	}

	public boolean ignoreProxy() {
		return this.ignoreProxy;
	}

	public LinearQueryStatus getQueryStatus() {
		return queryStatus;
	}

	public void setQueryStatus(LinearQueryStatus queryStatus) {
		this.queryStatus = queryStatus;
	}

	/**
	 * Get a flag indicating if indexing is used
	 *
	 * @return true if indexing is used
	 */
	public boolean isUseIndexing() {
		return useIndexing;
	}

	/**
	 * Set whether to use indexing while searching
	 *
	 * @param setUseIndexing
	 *          true if indexing should be used
	 */

	public void setUseIndexing(boolean setUseIndexing) {
		this.useIndexing = setUseIndexing;
	}

	public boolean isTextIndexed() {
		return textIndexed;
	}

	public void setTextIndexed(boolean textIndexed) {
		this.textIndexed = textIndexed;
	}

	public boolean isDateIndexed() {
		return dateIndexed;
	}

	public void setDateIndexed(boolean dateIndexed) {
		this.dateIndexed = dateIndexed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		LinearDataQuery result = (LinearDataQuery) super.clone();
		// The status is cloned on its own, so a copy's status changes do not reach the original.
		// This class copies ref only as a reference.
		result.queryStatus = (LinearQueryStatus) queryStatus.clone();
		return result;
	}

	@Override
	public void resetStatus() {
		super.resetStatus();
		// The status object is replaced rather than cleared. Anyone holding the old instance, such
		// as a cached entry, keeps its values.
		this.queryStatus = new LinearQueryStatus();
	}

	public boolean isUseFastDate() {
		return useFastDate;
	}

	public void setUseFastDate(boolean useFastDate) {
		this.useFastDate = useFastDate;
	}

	/**
	 * This lists fewer flags than the class holds. useIndexing, dateIndexed and maskData are not
	 * shown.
	 */
	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("LinearDataQuery Super" + super.toString());

		stbf.append("Params: useFastDate=" + this.useFastDate);
		stbf.append(" textIndexed=" + this.textIndexed);
		stbf.append(" ignoreProxy=" + this.ignoreProxy);
		stbf.append(" startInRecord=" + this.startInRecord);
		stbf.append(" doUpdate=" + this.doUpdate);
		stbf.append(" DataReference=" + this.ref);
		stbf.append(" consolidation=" + this.consolidation);
		stbf.append(" operationStatus=" + this.operationStatus);
		stbf.append(" RecordFilter=" + this.filter);
		stbf.append(" type=" + this.type);

		return stbf.toString();
	}

	public boolean isConsolidation() {
		return consolidation;
	}

	public void setConsolidation(boolean consolidation) {
		this.consolidation = consolidation;
	}

	/**
	 * Get the flag indicating Split Records are ignored within this query
	 * @return True if Split Records are ignored within this query
	 */
	public boolean isIgnoreSplitRecords() {
		return ignoreSplitRecords;
	}

	/**
	 * Set the flag indicating Split Records are ignored within this query
	 * @param ignoreSplitRecords True to ignore Split Records within this query
	 */
	public void setIgnoreSplitRecords(boolean ignoreSplitRecords) {
		this.ignoreSplitRecords = ignoreSplitRecords;
	}

	public boolean isUseSearchEngineResultsOnly() {
		return useSearchEngineResultsOnly;
	}

	public void setUseSearchEngineResultsOnly(boolean useSearchEngineResultsOnly) {
		this.useSearchEngineResultsOnly = useSearchEngineResultsOnly;
	}


	/**
	 *
	 * @return True if a filter is set and it is not a FilterManager, or if the
	 * 		active filter collection of the FilterManager exists and is using Indexing
	 */
	public boolean filterIsUsingIndexing() {
		// A null filter gives false and any filter that is not a FilterManager gives true. A
		// FilterManager with no collection for its active id gives false.
		if (this.filter != null) {

			if (!(this.filter instanceof FilterManager)) {
				return true;
			}

			FilterManager fman = (FilterManager)this.filter;

			FilterCollection col = fman.getFilterCollectionById(fman.getActiveFilterId());
			if(col != null){
				return col.isUseIndexing();
			}
		}
		return false;
	}

	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}
}
