/*
 * A checked exception thrown from LogBrowserBuilder.updateBuilder, carrying a message and
 * optionally the underlying cause.
 */
package zalmerio.eye.admin.builders;

/**
 * A log definition could not be built from the builder's settings (for example a pattern that
 * does not parse).
 */
public class ZalmerioBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZalmerioBuilderException(String message) {
		super(message);
	}

	public ZalmerioBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
