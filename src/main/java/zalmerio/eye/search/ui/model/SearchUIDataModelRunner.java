package zalmerio.eye.search.ui.model;

/**
 * Holds a model and query; the inner updater's run does nothing.
 */
public class SearchUIDataModelRunner {
	protected SearchUIDataModel model = null;
	protected SearchUIQuery query = null;
	
	class SearchUIDataModelUpdater implements Runnable {
		public void run() {
		}
	}

}
