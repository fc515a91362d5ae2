/*
 * Carries a query parse failure's message and, when the two-argument constructor is used, the part
 * of the query that failed.
 */
package zalmerio.eye.data.filters.query;

/**
 * A free-text query that could not be parsed, with the part of the query at fault.
 */
public class QueryFilterParseException extends Exception {
	private static final long serialVersionUID = -5016930227385436862L;

	/**
	 * Stays null when the message-only constructor is used, so getErrorQuery can return null.
	 */
	protected String errorQuery;

	public QueryFilterParseException(String message) {
		super(message);
	}

	public QueryFilterParseException(String message, String errorQuery) {
		super(message);
		this.errorQuery = errorQuery;
	}

	public String getErrorQuery() {
		return errorQuery;
	}
}
