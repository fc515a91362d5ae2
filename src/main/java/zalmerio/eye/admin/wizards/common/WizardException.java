/*
 * Checked exception a wizard throws when it cannot finish its work; the constructors pass a
 * message, a cause, or both, to Exception.
 */
package zalmerio.eye.admin.wizards.common;

/**
 * A wizard could not do its work (for example a configuration it could not read).
 */
public class WizardException extends Exception {

	private static final long serialVersionUID = 1L;

	public WizardException(String message) {
		super(message);
	}

	public WizardException(String message, Throwable cause) {
		super(message, cause);
	}

	public WizardException(Throwable cause) {
		super(cause);
	}
}
