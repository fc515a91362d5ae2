package zalmerio.logic.brain;

public class CleanerManager {
}
