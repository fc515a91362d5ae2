/*
 * Mutable set of inputs for resolving a file location pattern. The caller fills it in, and the
 * pattern parts and writers read it. It checks none of its values itself.
 */
package com.zalmerio.logcollection.locations.files;

/**
 * The values a file location pattern is resolved with: the time (for date fields), the source
 * file name and directory, and the sequence number, plus the flags telling a writer whether to
 * move on to a new sequence, force a rotation or stop using the previous file.
 */
public class FileLocationInfoQuery {

	/**
	 * Defaults to the moment the query object is created, so a query built well before use still
	 * resolves to that earlier time unless setTime is called.
	 */
	protected long time = System.currentTimeMillis();
	protected String fileName;
	protected String dirPath;
	/**
	 * Starts at -1 until setSeq is called.
	 */
	protected int seq = -1;
	/**
	 * All three flags start false and change only through their setters.
	 */
	protected boolean increaseSeq = false;
	protected boolean forceRotation = false;
	protected boolean unusePreviousFile = false;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public boolean isIncreaseSeq() {
		return increaseSeq;
	}

	public void setIncreaseSeq(boolean increaseSeq) {
		this.increaseSeq = increaseSeq;
	}

	public boolean isForceRotation() {
		return forceRotation;
	}

	public void setForceRotation(boolean forceRotation) {
		this.forceRotation = forceRotation;
	}

	public boolean isUnusePreviousFile() {
		return unusePreviousFile;
	}

	public void setUnusePreviousFile(boolean unusePreviousFile) {
		this.unusePreviousFile = unusePreviousFile;
	}
}
