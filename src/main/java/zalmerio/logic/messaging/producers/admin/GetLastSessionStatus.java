package zalmerio.logic.messaging.producers.admin;

public class GetLastSessionStatus {
}
