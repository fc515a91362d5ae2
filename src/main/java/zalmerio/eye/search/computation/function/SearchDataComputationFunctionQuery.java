/*
 * Carries one event to processEvent, together with either a map of names to values or the result
 * model the event came from. The column function uses the map when present; otherwise it reads the
 * event by meta query and checks the model name.
 */
package zalmerio.eye.search.computation.function;

import java.util.HashMap;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataComputationFunctionQuery {

	protected SearchDataModelEvent event  = null;
	
	protected SearchResultDataModel model = null;
	
	protected HashMap namesToValues = null;

	public SearchDataModelEvent getEvent() {
		return event;
	}

	public void setEvent(SearchDataModelEvent event) {
		this.event = event;
	}

	public SearchResultDataModel getModel() {
		return model;
	}

	public void setModel(SearchResultDataModel model) {
		this.model = model;
	}

	public HashMap getNamesToValues() {
		return namesToValues;
	}

	public void setNamesToValues(HashMap namesToValues) {
		this.namesToValues = namesToValues;
	}
	
	
}
