package zalmerio.eye.search.ui.model;

/**
 * Runs a UI model's update for a query: the model pulls the query's page of events from its data
 * model.
 */
public class SearchUIDataModelRunner {
	protected SearchUIDataModel model = null;
	protected SearchUIQuery query = null;
	
	public SearchUIDataModelRunner(SearchUIDataModel model, SearchUIQuery query) {
		this.model = model;
		this.query = query;
	}
	
	/**
	 * Runs the update on the caller's thread.
	 */
	public void run() {
		new SearchUIDataModelUpdater().run();
	}
	
	class SearchUIDataModelUpdater implements Runnable {
		public void run() {
			if (model != null) {
				model.update(query, false);
			}
		}
	}

}
