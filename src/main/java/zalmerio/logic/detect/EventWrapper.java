package zalmerio.logic.detect;

public class EventWrapper {
}
