package zalmerio.logic.brain.workflow.tasks;

public abstract class CortexWorkTask {
}
