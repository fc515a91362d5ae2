/*
 * Growable array of syntax handlers for one key.
 */
package zalmerio.eye.knowledge.syntax;

/**
 * The handlers registered under one inventory key, in registration order.
 */
public class SyntaxInventoryField {

	protected SyntaxHandler[] handlers = new SyntaxHandler[0];

	public void addSyntaxHandler(SyntaxHandler handler) {
		if (handler == null)
			return;
		// Each add copies the handlers into an array one slot longer. Null is ignored, duplicates
		// are kept, and getHandlers returns the live array.
		SyntaxHandler[] tmp = new SyntaxHandler[handlers.length + 1];
		System.arraycopy(handlers, 0, tmp, 0, handlers.length);
		tmp[handlers.length] = handler;
		handlers = tmp;
	}

	public SyntaxHandler[] getHandlers() {
		return handlers;
	}
}
