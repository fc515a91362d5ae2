package zalmerio.logic.util;

public class LogicUserContext {
}
