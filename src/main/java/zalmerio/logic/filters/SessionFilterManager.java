package zalmerio.logic.filters;

public class SessionFilterManager {
}
