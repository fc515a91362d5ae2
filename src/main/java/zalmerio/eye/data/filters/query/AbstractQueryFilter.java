package zalmerio.eye.data.filters.query;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Base of a query filter tree. The defaults return null, meaning the feature is not supported, and
 * subclasses override what they handle.
 */
public abstract class AbstractQueryFilter implements Serializable,
		Cloneable {

	private static final long serialVersionUID = -6602250874875678552L;

	protected transient Logger log = Logger.getLogger(getClass());

	protected String query = ""; // query for this filter

	protected RecordMask mask = null; //mask to be used when getting search term for Record search
	protected int[] filterColumns = null; // available indexes in mask (column name)

	protected transient UserContext userContext = null;

	/**
	 * Read by subclasses: 1 is "=", 2 is "!=" (negate), 4 to 8 are comparisons, and any other
	 * value, including the default 0, means CONTAINS.
	 */
	protected int opType = 0;

	public AbstractQueryFilter() {
	}

	/**
	 * Update filter state with query attributes
	 * e.g. mask, columns
	 */
	public void update() {

	}

	/**
	 * Marks to be highlighted on Mark tab
	 */
	public List getMarkFilters() {
		return null;
	}

	/**
	 * Returns the search term for this filter, or null if not supported
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		return null;
	}

    /**
     * Query of this filter
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

	public abstract boolean isRecordAccepted(Record rec);

	public int[] getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(int[] filterColumns) {
		this.filterColumns = filterColumns;
	}

	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		return null;
	}

	/**
	 * Shallow copy; subclasses that hold child filters clone or share them on their own.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public int getOpType () {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

}
