/*
 * Defines the base for search engines over built indexes. A subclass is created by
 * SearchAdapterInfo and configured from a SearchAdapter XML element. It has an init step, answers
 * search(SearchQuery), converts search terms into its engine's form, and returns DataReference
 * bounds for an lbm between two dates. This class keeps only the group, the search engine settings
 * and a resource consumption record that callers set and read.
 */
package zalmerio.eye.data.index.adapters;

import java.util.Date;

import org.w3c.dom.Element;

import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResourceConsumptionInfo;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermsCollection;

public abstract class SearchAdapter {
	  protected int group;
	  protected SearchEngineConfiguration searchEngineConfig;
	  /**
	   * Null until setResourceConsumptionInfo is called; the accessors below store and return the
	   * same object reference.
	   */
	  protected LogSearchResourceConsumptionInfo resourceConsumptionInfo;
	  public abstract SearchResults search(SearchQuery searchQuery);
	  public abstract boolean isIndexed(IndexedObject indexedObject);
	  public abstract void cancel();
	  public abstract boolean init() ;
	  public abstract String updateAllWordsSearchTerm(String allWords);
	  public abstract SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection collection);
	  public abstract SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm);
	  public abstract DataReference[] getMinMaxRefsByTime(String lbm,Date startDate,Date endDate, boolean returnEmptyIfNotExists) throws Exception;
	  public abstract DataReference[] getMinMaxRefsByTime(String lbm,LinearDataSource ds,Date startDate,Date endDate, boolean returnEmptyIfNotExists)throws Exception;
	  public abstract boolean dateSearchSupported(String lbmId);
	  public abstract long getEndTime(String id);
	  public abstract DataReference[] getMaxDataRefFromFile(String fileName);
	  public abstract void setSearchQuery(SearchQuery searchQuery);

	  /**
	   * Empty by default; SearchAdapterInfo.createSearchAdapter passes the stored XML element
	   * here, so a subclass that needs settings from it must override this.
	   */
	  public void setConfiguration(Element elem) {
	  }
	  
	  public void setGroup(int group){
		  this.group = group ;
	  }
	  
	  public int getGroup(){
		  return group ;
	  } 
	  public void setSearchEngineConfiguration(SearchEngineConfiguration searchEngineConfig) {
		  this.searchEngineConfig = searchEngineConfig;
	  }
	public LogSearchResourceConsumptionInfo getResourceConsumptionInfo() {
		return resourceConsumptionInfo;
	}
	public void setResourceConsumptionInfo(
			LogSearchResourceConsumptionInfo resourceConsumptionInfo) {
		this.resourceConsumptionInfo = resourceConsumptionInfo;
	}
}
