/*
 * Gives addToSimilarityResults the record mask indirectly, through the log browsing manager,
 * together with the column sets passed to checkColumn.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;

/**
 * What log records are compared with when they are added one at a time: the log (its record
 * mask) and the columns included and excluded.
 */
public class LogRecordsSimilarityQueryInfo extends SimilarityQueryInfo {
	/**
	 * When this is null, addToSimilarityResults adds nothing and returns null.
	 */
	protected LogBrowsingManager lbm;
	/**
	 * Column indexes as Integer objects; an empty or null set includes every text column.
	 */
	protected Set includeColumns;
	protected Set excludeColumns;

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public Set getIncludeColumns() {
		return includeColumns;
	}

	public void setIncludeColumns(Set includeColumns) {
		this.includeColumns = includeColumns;
	}

	public Set getExcludeColumns() {
		return excludeColumns;
	}

	public void setExcludeColumns(Set excludeColumns) {
		this.excludeColumns = excludeColumns;
	}
}
