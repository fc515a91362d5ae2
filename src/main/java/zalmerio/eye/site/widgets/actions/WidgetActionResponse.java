/*
 * The result of a widget action: a status code, error or message text, a redirect page, a free
 * data object, and records. Setting an error also marks the status as failed, while isError
 * depends only on the error text.
 */
package zalmerio.eye.site.widgets.actions;

import java.util.List;

/**
 * The response of a widget action: its status (0 - not set, 1 - ok, 2 - fail/cancelled, as in
 * WidgetFlowResult), its error or message, the page to redirect to and its data (an output file,
 * the records).
 */
public class WidgetActionResponse {

	public static final int NO_STATUS = 0;
	public static final int OK_STATUS = 1;
	public static final int FAIL_STATUS = 2;

	/**
	 * Starts at NO_STATUS (0); OK_STATUS is 1 and FAIL_STATUS is 2.
	 */
	protected int actionStatus = NO_STATUS;
	protected String error = null;
	protected String message = null;
	protected String redirectPage = null;
	protected Object data = null;
	protected List records = null;

	public int getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(int actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getError() {
		return error;
	}

	/**
	 * Sets the error, which fails the response
	 */
	public void setError(String error) {
		this.error = error;
		// Marks failure even when the error passed in is null; in that case isError stays false
		// while the status is FAIL_STATUS.
		setActionStatus(FAIL_STATUS);
	}

	public boolean isError() {
		return error != null;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRedirectPage() {
		return redirectPage;
	}

	public void setRedirectPage(String redirectPage) {
		this.redirectPage = redirectPage;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		this.records = records;
	}
}
