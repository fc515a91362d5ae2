package zalmerio.logic.filters;

public abstract class TransactionFilter {
}
