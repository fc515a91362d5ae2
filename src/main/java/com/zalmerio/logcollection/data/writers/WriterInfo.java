package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.util.HashMap;

/**
 * Per-call input to writers: the metadata map looked up by writer key, plus the ids that name temp
 * files and remote directories.
 */
public class WriterInfo {
	public static final int DEFAULT_STATE = 0;
	public static final int DURING_PACKAGE_FETCH_STATE = 1;
	
	protected HashMap writersMetaData;
	protected String caId;
	protected String chId;
	/**
	 * True by default; update reuses the stored target only while this is set.
	 */
	protected boolean readMetaData = true;
	/**
	 * Holds DEFAULT_STATE (0) or DURING_PACKAGE_FETCH_STATE (1).
	 */
	protected int state;

	protected FileLocationInfo metaDataLocationInfo = null;
	/**
	 * @return the writersMetaData
	 */
	public HashMap getWritersMetaData() {
		return writersMetaData;
	}
	
	public WriterInfo() {
		
	}
	/**
	 * @param writersMetaData
	 */
	public WriterInfo(HashMap writersMetaData) {
		this.writersMetaData = writersMetaData;
	}
	
	/**
	 * @param writersMetaData the writersMetaData to set
	 */
	public void setWritersMetaData(HashMap writersMetaData) {
		this.writersMetaData = writersMetaData;
	}
	/**
	 * @return the caId
	 */
	public String getCaId() {
		return caId;
	}
	/**
	 * @param caId the caId to set
	 */
	public void setCaId(String caId) {
		this.caId = caId;
	}
	/**
	 * @return the chId
	 */
	public String getChId() {
		return chId;
	}
	/**
	 * @param chId the chId to set
	 */
	public void setChId(String chId) {
		this.chId = chId;
	}
	/**
	 * @return the readMetaData
	 */
	public boolean isReadMetaData() {
		return readMetaData;
	}
	/**
	 * @param readMetaData the readMetaData to set
	 */
	public void setReadMetaData(boolean readMetaData) {
		this.readMetaData = readMetaData;
	}
	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	public FileLocationInfo getMetaDataLocationInfo() {
		return metaDataLocationInfo;
	}
	public void setMetaDataLocationInfo(FileLocationInfo metaDataLocationInfo) {
		this.metaDataLocationInfo = metaDataLocationInfo;
	}
}
