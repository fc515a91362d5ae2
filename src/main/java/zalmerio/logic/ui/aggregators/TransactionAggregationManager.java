package zalmerio.logic.ui.aggregators;

public class TransactionAggregationManager {
}
