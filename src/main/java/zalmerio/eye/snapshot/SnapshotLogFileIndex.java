/*
 * Serializable record of one file path and the start and end times of its records, whose identity
 * rests on the path alone. The times take no part in equals or hashCode, so adding an entry with
 * new times to a hash set does not replace the old entry unless that entry is removed first.
 */
package zalmerio.eye.snapshot;

import java.io.Serializable;

/**
 * The time range of the records a snapshot file holds. Two entries are equal when they are about
 * the same file, so an index keeps one entry a file.
 */
public class SnapshotLogFileIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String filePath;
	/**
	 * -1 marks a time that has not been set yet.
	 */
	protected long startTime = -1;
	protected long endTime = -1;

	public SnapshotLogFileIndex() {
	}

	public SnapshotLogFileIndex(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SnapshotLogFileIndex))
			return false;
		String other = ((SnapshotLogFileIndex) obj).filePath;
		// Two null paths count as equal, which matches hashCode returning 0 for null.
		return filePath == null ? other == null : filePath.equals(other);
	}

	public int hashCode() {
		return filePath == null ? 0 : filePath.hashCode();
	}
}
