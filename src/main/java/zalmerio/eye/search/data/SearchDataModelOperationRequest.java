/*
 * Parameters for one move through a result model. numberOfEvents defaults to 1, the count
 * SearchResultDataModel uses for single-step navigation.
 */
package zalmerio.eye.search.data;

public class SearchDataModelOperationRequest {
	protected int numberOfEvents = 1;
	public int getNumberOfEvents() {
		return numberOfEvents;
	}
	public void setNumberOfEvents(int numberOfEvents) {
		this.numberOfEvents = numberOfEvents;
	}	
}
