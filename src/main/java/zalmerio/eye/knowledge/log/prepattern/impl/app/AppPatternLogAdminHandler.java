/*
 * Handler class that adds nothing to SimplePatternLogAdminHandler. Its no-argument constructor
 * only calls the parent constructor.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import zalmerio.eye.knowledge.log.prepattern.impl.SimplePatternLogAdminHandler;

/**
 * Base of the handlers that build a pattern from an application's own output (its signatures
 * and replace statements come from SimplePatternLogAdminHandler).
 */
public class AppPatternLogAdminHandler extends SimplePatternLogAdminHandler {

	public AppPatternLogAdminHandler() {
		super();
	}
}
