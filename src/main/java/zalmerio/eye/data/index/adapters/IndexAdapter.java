/*
 * Defines the base for index builders: a subclass receives an IndexingRequest, runs index(), and
 * answers per-object questions about index state, removal and status. This class holds the state
 * the subclasses share: the request, group, directory, job status and search engine settings.
 * getConfiguration writes an IndexAdapter element with the runtime class name under classKey, the
 * same tag and attribute that IndexAdapterInfo reads to recreate the adapter by reflection.
 */
package zalmerio.eye.data.index.adapters;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemProcess;

public abstract class IndexAdapter implements XmlCofingFile, ZalmeRioSystemProcess{
	  public static final String INDEX_ADAPTER_ELE = "IndexAdapter";
	  /**
	   * Read by isIndexCompleted and left false here, so only a subclass can report completion.
	   */
	  protected boolean isIndexedCompleted = false;
	  protected IndexingRequest request ;
	  protected JobStatus status = new JobStatus();
	  protected int group;
	  protected String directory ;
	  protected SearchEngineConfiguration searchEngineConfig;
	  public abstract void index();
	  public abstract boolean isIndexed(IndexedObject indexedObject);
	  public abstract boolean isIndexedAllowed(IndexedObject indexedObject);
	  public abstract boolean removeIndex(IndexedObject indexedObject);
	  public abstract IndexInformation getIndexInformation(IndexedObject indexRecord);
	  public abstract boolean setIndexingRequest(IndexingRequest request);
	  public abstract IndexStatus getIndexStatus(IndexedObject indexedObject);
	  public abstract void cancel();
	  public abstract boolean isIndexRecords();
	  public abstract void addProcessInfo(UserContext userContext);
	  public abstract void removeProcessInfo();
	  public abstract String transformToDateString(long time);
	  public abstract long transformStringToTime(String timestamp) ;
	  public abstract void optimize() throws IOException ;
	  public boolean isIndexCompleted(){
		  return isIndexedCompleted ;
	  }
	  
	  public IndexingRequest getIndexingRequest(){
		  return request ;
	  }
	  
	  public IndexAdapter(){}
	  
	  public IndexAdapter(IndexingRequest request){
		  this.request = request ;
	  }
	  /**
	   * Drops only the request and directory, so getIndexingRequest returns null afterwards while
	   * group, status and search settings stay.
	   */
	  public void clear(){
		  request = null ;
		  directory = null ;
	  }
	  
	  public void setGroup(int group){
		  this.group = group ;
	  }
	  
	  public int getGroup(){
		  return group ;
	  }
	  /**
	   * Empty by default; IndexAdapterInfo.createIndexAdapter passes its stored element here, so a
	   * subclass that needs settings from it must override this.
	   */
	  @Override
	  public void setConfiguration(Element elem) {
	  }
	  
	  public Element getConfiguration(Document document){
		  Element elem = document.createElement(INDEX_ADAPTER_ELE);
		  // Only classKey is written, so reading this element back through IndexAdapterInfo leaves
		  // id, name and description without values and, with no group attribute, sets the group
		  // to -1.
		  elem.setAttribute("classKey", this.getClass().getName());
		  
		  return elem ;
	  }
	  
	  public JobStatus getStatus() {
		  return status;
	  }
	  
	  public void setSearchEngineConfiguration(SearchEngineConfiguration searchEngineConfig) {
		  this.searchEngineConfig = searchEngineConfig;
	  }

	  public String updateToTermSupported(String key){
		  return key ;
	  }
}
