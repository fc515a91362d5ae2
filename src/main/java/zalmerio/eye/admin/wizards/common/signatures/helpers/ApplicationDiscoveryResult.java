/*
 * A mutable holder that a discovery step fills in and callers read back. It has no logic beyond
 * its defaults.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.util.ArrayList;

/**
 * Outcome of looking for an application on a host: whether it was found, the installations
 * found, and a message (for example why it was not found or cannot be used).
 */
public class ApplicationDiscoveryResult {

	/**
	 * False until a discovery step sets it, so a result that is never filled in reads as not
	 * found.
	 */
	protected boolean discovered = false;
	/**
	 * Starts empty rather than null, but the setter may replace it with null. Its elements are
	 * untyped.
	 */
	protected ArrayList applicationSignatures = new ArrayList();
	protected String message;
	/**
	 * True by default; the result counts as usable unless something clears the flag.
	 */
	protected boolean canBeExecuted = true;

	public boolean isDiscovered() {
		return discovered;
	}

	public void setDiscovered(boolean discovered) {
		this.discovered = discovered;
	}

	public ArrayList getApplicationSignatures() {
		// Returns the live list, so adding to it changes this result.
		return applicationSignatures;
	}

	public void setApplicationSignatures(ArrayList applicationSignatures) {
		this.applicationSignatures = applicationSignatures;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isCanBeExecuted() {
		return canBeExecuted;
	}

	public void setCanBeExecuted(boolean canBeExecuted) {
		this.canBeExecuted = canBeExecuted;
	}
}
