package zalmerio.logic.reports.agg.admin;

public class TranAggCaseBuilder {
}
