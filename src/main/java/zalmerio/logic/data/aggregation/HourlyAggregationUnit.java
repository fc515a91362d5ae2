package zalmerio.logic.data.aggregation;

public class HourlyAggregationUnit extends zalmerio.logic.data.aggregation.AggregationUnit {
}
