/*
 * Holds a status code, meant to be one of the static constants, together with a size still to
 * index; the no-argument constructor leaves the status at 0, NO_STATUS, and the size at 0.
 */
package zalmerio.eye.data.index;

public class IndexStatus {
	public static int NO_STATUS = 0;
	public static int INDEX_OK = 1;
	public static int NEED_TO_INDEX = 2;
	public static int AUTO_INDEX = 3;
	public static int INDEXING_NOT_ALLOWED = 4;
	private int status;
	private long sizeToIndex;
	
	public IndexStatus() {}
	public IndexStatus(int status,long sizeToIndex) {
	   this.status = status;
	   this.sizeToIndex = sizeToIndex;	
	}
	
	public long getSizeToIndex() {
		return sizeToIndex;
	}
	public void setSizeToIndex(long sizeToIndex) {
		this.sizeToIndex = sizeToIndex;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String toString() {
		return new StringBuilder("IndexStatus. status:").append(status).append("; sizeToIndex:").append(sizeToIndex).toString();
	}

}
