/*
 * Pushes a new time window into an over-time search: updateResultsTime acts only when the meta is
 * a SearchDataModelOverTimeMeta and otherwise does nothing.
 */
package zalmerio.eye.search.ui.model.result;

import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;

public class UISearchOverTimeDataResult extends UISearchDataResult {

	private static final long serialVersionUID = 1066353510771893290L;

	public void updateResultsTime(long startTime, long endTime, long step) {
		if(searchDataModelMeta instanceof SearchDataModelOverTimeMeta)
		{
			SearchDataModelOverTimeMeta overTimeMeta = (SearchDataModelOverTimeMeta)searchDataModelMeta;
			
			overTimeMeta.setStartTime(startTime);
			
			overTimeMeta.setEndTime(endTime);
			
			// A step of zero or less keeps the meta's current step, while start and end are always
			// replaced.
			if(step>0)
			{
				overTimeMeta.setStep(step);
			}
			
		}
		
	}
	
	
}
