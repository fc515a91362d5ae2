package zalmerio.logic.ui;

public class TransactionsResult {
}
