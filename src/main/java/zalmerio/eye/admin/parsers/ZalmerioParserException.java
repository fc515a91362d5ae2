/*
 * Checked exception for pattern parsing failures, with or without the underlying cause.
 */
package zalmerio.eye.admin.parsers;

public class ZalmerioParserException extends Exception {

		
	private static final long serialVersionUID = -4703323357859437507L;

	public ZalmerioParserException (String message) {
		super(message);
	}
	
	public ZalmerioParserException (String message, Throwable t) {
		super(message,t);
	}
	
}
