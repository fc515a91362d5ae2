package zalmerio.logic.exe;

public class ExecutionHandler {
}
