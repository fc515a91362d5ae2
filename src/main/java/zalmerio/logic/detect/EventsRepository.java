package zalmerio.logic.detect;

public class EventsRepository {
}
