package zalmerio.logic.ui.log.data.transactions;

public class TransactionDataSource {
}
