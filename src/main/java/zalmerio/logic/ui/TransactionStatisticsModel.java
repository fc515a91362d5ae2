package zalmerio.logic.ui;

public class TransactionStatisticsModel {
}
