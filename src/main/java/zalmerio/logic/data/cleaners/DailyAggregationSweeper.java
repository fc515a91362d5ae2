package zalmerio.logic.data.cleaners;

public class DailyAggregationSweeper extends zalmerio.logic.data.cleaners.Sweeper {
}
