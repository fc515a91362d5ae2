/*
 * Holds aggregation data for each filter or expression id in a map, plus a start and end time that
 * stay zero until set.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

public class FilterAggregationResult extends AggregationResult
{
	private static final long serialVersionUID = 8992267043202357026L;
	protected  HashMap resultData = new HashMap();     
        protected long startTime = 0;
        protected long endTime = 0;
	
	public FilterAggregationResult() 
        {
            super();
        }
        
        public FilterAggregationResult(String type) 
        {
            super(type);
        }

	public AggregationResultData getResultData(String filterId)
	{
		return (AggregationResultData)resultData.get(filterId);
	}

	public void removeResultData(String filterId)
	{
		resultData.remove(filterId);
	}	
	/**
	 * With createEmpty true, a missing id yields a new empty AggregationResultData, but it is not
	 * stored in the map; callers must put it themselves to keep it.
	 */
	public AggregationResultData getResultData(String filterId, boolean createEmpty)
	{
            AggregationResultData result = (AggregationResultData)resultData.get(filterId);
            if(createEmpty && result == null)
                result = new AggregationResultData();
            return result;
	}

	/**
	 * Returns a snapshot array of the ids present; later puts or removes do not change an array
	 * already returned.
	 */
	public String[] getResultDataKeys()
	{
	    return (String[])resultData.keySet().toArray(new String[resultData.size()]);
	}

	
	/**
	 * Stores the result data of the given filter id
	 * in the encapsulated filter-result map.
	 * @param filterId
	 * @param _resultData
	 */
	public void put(String filterId, AggregationResultData _resultData)
	{
		resultData.put(filterId, _resultData);
		
	}
        /**
         * @return the endTime
         */
        public long getEndTime() {
            return endTime;
        }

        /**
         * @param endTime the endTime to set
         */
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        /**
         * @return the startTime
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * @param startTime the startTime to set
         */
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
	
}
