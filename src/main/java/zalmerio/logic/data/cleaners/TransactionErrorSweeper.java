package zalmerio.logic.data.cleaners;

public class TransactionErrorSweeper extends zalmerio.logic.data.cleaners.Sweeper {
}
