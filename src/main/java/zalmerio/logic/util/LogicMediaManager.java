package zalmerio.logic.util;

public class LogicMediaManager {
}
