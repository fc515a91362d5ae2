/*
 * A checked exception that carries a message and optionally a cause, and is declared by the run
 * method of flow tasks.
 */
package zalmerio.eye.site.widgets.actions.tasks;

/**
 * Thrown by a widget flow task that fails; it stops the flow
 */
public class WidgetFlowException extends Exception {

	private static final long serialVersionUID = 2848462131063911750L;

	public WidgetFlowException(String message) {
		super(message);
	}

	public WidgetFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
