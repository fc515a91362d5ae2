package zalmerio.logic.detect;

public class TransactionDetectionResultQuery {
}
