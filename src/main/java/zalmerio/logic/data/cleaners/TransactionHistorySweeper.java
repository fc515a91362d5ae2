package zalmerio.logic.data.cleaners;

public class TransactionHistorySweeper extends zalmerio.logic.data.cleaners.Sweeper {
}
