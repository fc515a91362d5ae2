package zalmerio.eye.data;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.util.search.SearchTerm;

/**
 * <p>A filter of records, given to a data query.</p>
 * Implemented by the filter manager of a log and by every single filter.
 */
public interface RecordFilter extends Serializable, Cloneable {

	/**
	 * @param rec the record to check
	 * @return whether the record passes this filter
	 */
	public boolean isRecordAccepted(Record rec);

	/**
	 * @param list records to check
	 * @return the records that pass this filter (the list itself when it is kept as it is)
	 */
	public List filter(List list);

	/**
	 * @return the free-text entries of this filter (for the search engine), or an empty string
	 */
	public String getFilterEntries();

	/**
	 * @return the entries of this filter as a search term, or null when it has none
	 */
	public SearchTerm getFilterEntriesAsSearchTerm();

	/**
	 * @return whether only the search engine results must be used for this filter
	 */
	public boolean isSearchEngineResultsOnly();

	/**
	 * @return a copy of this filter
	 */
	public Object clone();
}
