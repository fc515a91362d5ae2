package zalmerio.logic.ui.data;

public class DbTransactionHandler extends zalmerio.logic.brain.repository.db.TransactionDBHandler {
}
