package zalmerio.logic.exe;

public class LogicExecutionPolicy {
}
