/*
 * Bundles an lbmId with one on/off flag for each group of IndexInformation fields, and serves as
 * the extra argument of SearcherFactory.getIndexInformation(key, query). Every flag starts true,
 * so a fresh query has all of them set. A caller that wants only a few calls disableAll and then
 * sets just those flags back to true.
 */
package zalmerio.eye.data.index.adapters;

public class IndexInformationQuery {
  protected String lbmId;
  protected boolean includeStatus = true ;
  protected boolean includeMarkedForDeletion = true ;
  protected boolean includeLastIndexed = true ;
  protected boolean includeCreatedIndexed = true ;
  protected boolean includeIndexSize = true ;
  protected boolean includeDsStartTime = true ;
  protected boolean includeDsEndTime = true ;
  protected boolean includeDsSize = true ;
  
 
  /**
   * Leaves lbmId null; all flags keep their initial true values.
   */
  public IndexInformationQuery(){
  }
  /**
   * Clears all eight flags before the wanted ones are turned back on. For example, disableAll
   * followed by setIncludeIndexSize(true) leaves only includeIndexSize true.
   */
  public void disableAll(){
	  includeStatus = false ;
	  includeMarkedForDeletion = false ;
	  includeLastIndexed = false ;
	  includeCreatedIndexed = false ;
	  includeIndexSize = false ;
	  includeDsStartTime = false ;
	  includeDsEndTime = false ;
	  includeDsSize = false ;
  }
  /**
   * Restores the default state, in which every flag is true.
   */
  public void enableAll(){
	  includeStatus = true ;
	  includeMarkedForDeletion = true ;
	  includeLastIndexed = true ;
	  includeCreatedIndexed = true ;
	  includeIndexSize = true ;
	  includeDsStartTime = true ;
	  includeDsEndTime = true ;
	  includeDsSize = true ;
}
  /**
   * Sets only lbmId; the flags stay true from their initializers.
   */
  public IndexInformationQuery(String lbmId){
    this.lbmId = lbmId ;		  
  }
  
  
public String getLbmId() {
	return lbmId;
}


public void setLbmId(String lbmId) {
	this.lbmId = lbmId;
}


public boolean isIncludeStatus() {
	return includeStatus;
}


public void setIncludeStatus(boolean includeStatus) {
	this.includeStatus = includeStatus;
}


public boolean isIncludeMarkedForDeletion() {
	return includeMarkedForDeletion;
}


public void setIncludeMarkedForDeletion(boolean includeMarkedForDeletion) {
	this.includeMarkedForDeletion = includeMarkedForDeletion;
}


public boolean isIncludeLastIndexed() {
	return includeLastIndexed;
}


public void setIncludeLastIndexed(boolean includeLastIndexed) {
	this.includeLastIndexed = includeLastIndexed;
}


public boolean isIncludeCreatedIndexed() {
	return includeCreatedIndexed;
}


public void setIncludeCreatedIndexed(boolean includeCreatedIndexed) {
	this.includeCreatedIndexed = includeCreatedIndexed;
}


public boolean isIncludeIndexSize() {
	return includeIndexSize;
}


public void setIncludeIndexSize(boolean includeIndexSize) {
	this.includeIndexSize = includeIndexSize;
}


public boolean isIncludeDsStartTime() {
	return includeDsStartTime;
}


public void setIncludeDsStartTime(boolean includeDsStartTime) {
	this.includeDsStartTime = includeDsStartTime;
}


public boolean isIncludeDsEndTime() {
	return includeDsEndTime;
}


public void setIncludeDsEndTime(boolean includeDsEndTime) {
	this.includeDsEndTime = includeDsEndTime;
}


public boolean isIncludeDsSize() {
	return includeDsSize;
}


public void setIncludeDsSize(boolean includeDsSize) {
	this.includeDsSize = includeDsSize;
}

}
