package zalmerio.logic.brain.repository.db;

public class AlertsDBHandler extends zalmerio.logic.brain.repository.AlertsHandler {
}
