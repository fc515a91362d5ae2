package zalmerio.logic.exe;

public class ExecutionManager {
}
