/*
 * Declares no members beyond SearchResult's and differs from it by type alone.
 */
package zalmerio.eye.data.index;

/**
 * The search result of one record, kept in a SearchRecordResultList.
 */
public class SearchRecordResult extends SearchResult {

	private static final long serialVersionUID = -3571265108337744263L;
}
