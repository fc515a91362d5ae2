package zalmerio.logic.brain;

public class TransactionWrapper {
}
