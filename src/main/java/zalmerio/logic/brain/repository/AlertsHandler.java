package zalmerio.logic.brain.repository;

public abstract class AlertsHandler extends zalmerio.logic.brain.repository.RepositoryHandler {
}
