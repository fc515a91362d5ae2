package zalmerio.logic.util;

public class LogicDBUtil {
}
