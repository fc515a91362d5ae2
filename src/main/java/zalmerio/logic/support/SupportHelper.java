package zalmerio.logic.support;

public class SupportHelper {
}
