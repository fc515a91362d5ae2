/*
 * Defines how searchers are opened, closed, initialised and refreshed by key through
 * SearchManager.SearcherWrapper. It also defines how IndexInformation is read for a key, either in
 * full or limited by an IndexInformationQuery.
 */
package zalmerio.eye.data.index.adapters;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchManager;

public abstract class SearcherFactory {
	/**
	 * Read once when the class loads, defaulting to false, so a later change to the property does
	 * not affect it.
	 */
	protected static final boolean DISABLE_SEARCHER_INITIALIZATION = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("disableSearcherInitialization",false);

	public abstract Object createSearcher(String key) ;
	public abstract boolean closeSearcher(String key,Object reader) ;
	public abstract void initSearcher(SearchManager.SearcherWrapper searcberWrapper);
	public abstract void updateSearcher(SearchManager.SearcherWrapper searcberWrapper);
	public abstract IndexInformation getIndexInformation(String key) ;
	public abstract IndexInformation getIndexInformation(String key, IndexInformationQuery query) ;
}
