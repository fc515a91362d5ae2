package zalmerio.logic.ui.data;

public class DbRoutineHandler extends zalmerio.logic.brain.repository.db.RoutineDBHandler {
}
