package zalmerio.eye.data.index;

import zalmerio.eye.site.UserContext;

/**
 * Parameters of one indexing run: the object to index, whether to create the index, and CPU and
 * optimization settings.
 */
public class IndexingRequest {
 protected Object indexedObject;
 protected boolean create;
 protected boolean synchedRequest = false;
 protected double cpuLimit = -1.0;
 protected boolean doOptimization=true;
 
 //if >=0 then min number of documents after which optimization should be performed 
 protected int minDocsToForceOptimization = -1;
 
 protected UserContext userContext;
 /* user id or some other identifier */
 protected String initiator;
 
 //indicates if we want that thread that requested indexing to wait if some other indexing is 
 //still in progress, or we can just exit request if some other indexing is in progress
 protected boolean waitIfIndexing = true;
 
 //if true everything is reindexed
 protected boolean reIndex = false;
 
 public IndexingRequest() {}
 
 /**
  * path is not stored, so this equals (o, true): create and synched.
  */
 public IndexingRequest(Object o, String path) {
	 this(o,true);
 }
 
 /**
  * Requests built this way are synched.
  */
 public IndexingRequest(Object o, boolean create) {
	 this(o,create,true);
 }
 
 /**
  * Other fields keep their defaults: optimization on, waiting for running indexing on, no full
  * reindex.
  */
 public IndexingRequest(Object o, boolean create,boolean synched) {
	 indexedObject = o; this.create=create;synchedRequest = synched;
 }
 
public Object getIndexedObject() {
	return indexedObject;
}
public void setIndexedObject(Object indexedObject) {
	this.indexedObject = indexedObject;
}
public boolean isCreate() {
	return create;
}
public void setCreate(boolean create) {
	this.create = create;
}
public boolean isSynchedRequest() {
	return synchedRequest;
}
public void setSynchedRequest(boolean synchedRequest) {
	this.synchedRequest = synchedRequest;
}
public double getCpuLimit() {
	return cpuLimit;
}
public void setCpuLimit(double cpuLimit) {
	this.cpuLimit = cpuLimit;
}
public boolean isDoOptimization() {
	return doOptimization;
}
public void setDoOptimization(boolean doOptimization) {
	this.doOptimization = doOptimization;
}
public UserContext getUserContext() {
	return userContext;
}
public void setUserContext(UserContext userContext) {
	this.userContext = userContext;
}
public String getInitiator() {
	return initiator;
}
public void setInitiator(String initiator) {
	this.initiator = initiator;
}
public boolean isWaitIfIndexing() {
	return waitIfIndexing;
}
public void setWaitIfIndexing(boolean waitIfIndexing) {
	this.waitIfIndexing = waitIfIndexing;
}
public boolean isReIndex() {
	return reIndex;
}
public void setReIndex(boolean reIndex) {
	this.reIndex = reIndex;
}
public int getMinDocsToForceOptimization() {
	return minDocsToForceOptimization;
}
public void setMinDocsToForceOptimization(int minDocsToForceOptimization) {
	this.minDocsToForceOptimization = minDocsToForceOptimization;
}
 
 
}
