package zalmerio.logic.ui.aggregators.admin;

public class RoutineAggregationConf {
}
