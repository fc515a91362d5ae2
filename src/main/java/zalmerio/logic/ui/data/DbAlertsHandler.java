package zalmerio.logic.ui.data;

public class DbAlertsHandler extends zalmerio.logic.brain.repository.db.AlertsDBHandler {
}
