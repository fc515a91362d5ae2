package zalmerio.logic.ui;

public class TransactionTypeViewModelFactory {
}
