package zalmerio.eye.data.aggregate;

/**
 * Receives the aggregated data of the time slots an aggregation data query asked for (e.g. a
 * dashboard), while a log is aggregated.
 */
public interface AggregationDataConsumer {

	/**
	 * @param response the time slots whose data is complete
	 */
	public void consume(AggregationDataResponse response);
}
