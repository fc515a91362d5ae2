/*
 * Adds nothing to the brain's alerts handler but a constructor that binds it to a data session
 * runtime.
 */
package zalmerio.logic.ui.data;

import zalmerio.logic.brain.repository.db.AlertsDBHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The alerts of a data session as the views read them from the database.
 */
public class DbAlertsHandler extends AlertsDBHandler {

	public DbAlertsHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}
}
