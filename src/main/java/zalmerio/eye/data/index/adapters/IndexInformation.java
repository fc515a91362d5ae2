/*
 * Carries the index state of one item as plain fields: whether it is indexed, in progress,
 * interrupted or marked for deletion, when it was created and last indexed, and its index size. It
 * also records the start time, end time and size of the data behind the index. The class is
 * Serializable, and toString turns the flags into a short status label.
 */
package zalmerio.eye.data.index.adapters;

import java.io.Serializable;

import zalmerio.eye.util.DateUtil;

public class IndexInformation implements Serializable {
	private static final long serialVersionUID = 8159539037767793548L;
protected boolean isIndexed ;
   protected boolean inProgress ;
   protected boolean interrupted ;
   protected boolean markedForDeletion;
   protected long lastIndexed ;
   protected long createdIndexed;
   protected long indexSize ;
   protected long dsStartTime,dsEndTime;
   protected long dsSize ;
   
   

public boolean isIndexed() {
	return isIndexed;
}
public void setIndexed(boolean isIndexed) {
	this.isIndexed = isIndexed;
}
public long getLastIndexed() {
	return lastIndexed;
}

public void setLastIndexed(long lastIndexed) {
	this.lastIndexed = lastIndexed;
}
public boolean isInProgress() {
	return inProgress;
}
public void setInProgress(boolean inProgress) {
	this.inProgress = inProgress;
}

/**
 * In progress wins over indexed: with both flags set the result is "In Progress". Otherwise an
 * indexed item shows lastIndexed as month/day/year hour:minute:second, and anything else reads
 * "Not Indexed".
 */
public String toString(){
	if(isInProgress()){
		return "In Progress" ;
	}
	if(isIndexed){
		return "Indexed on "+DateUtil.formatDate(getLastIndexed(), "MM/dd/yyyy HH:mm:ss");
	}
	return "Not Indexed";
}
public boolean isInterrupted() {
	return interrupted;
}
public void setInterrupted(boolean interrupted) {
	this.interrupted = interrupted;
}
public boolean isMarkedForDeletion() {
	return markedForDeletion;
}
public void setMarkedForDeletion(boolean markedForDeletion) {
	this.markedForDeletion = markedForDeletion;
}
public long getIndexSize() {
	return indexSize;
}
public void setIndexSize(long indexSize) {
	this.indexSize = indexSize;
}
public long getDsStartTime() {
	return dsStartTime;
}
public void setDsStartTime(long dsStartTime) {
	this.dsStartTime = dsStartTime;
}
public long getDsEndTime() {
	return dsEndTime;
}
public void setDsEndTime(long dsEndTime) {
	this.dsEndTime = dsEndTime;
}
public long getDsSize() {
	return dsSize;
}
public void setDsSize(long dsSize) {
	this.dsSize = dsSize;
}
public long getCreatedIndexed() {
	return createdIndexed;
}
public void setCreatedIndexed(long createdIndexed) {
	this.createdIndexed = createdIndexed;
}

}
