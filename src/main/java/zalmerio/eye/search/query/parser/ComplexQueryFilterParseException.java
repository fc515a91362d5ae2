/*
 * Reports a failed pipe-query parse, optionally with the query part that failed.
 */
package zalmerio.eye.search.query.parser;

/**
 * A complex (pipe) query that could not be parsed, with the part of the query at fault.
 */
public class ComplexQueryFilterParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the one-argument constructor was used.
	 */
	protected String errorQuery;

	public ComplexQueryFilterParseException(String message) {
		super(message);
	}

	public ComplexQueryFilterParseException(String message, String errorQuery) {
		super(message);
		this.errorQuery = errorQuery;
	}

	/**
	 * Keeps the underlying cause so the original error stays available through getCause.
	 */
	public ComplexQueryFilterParseException(String message, Throwable cause, String errorQuery) {
		super(message, cause);
		this.errorQuery = errorQuery;
	}

	public String getErrorQuery() {
		return errorQuery;
	}
}
