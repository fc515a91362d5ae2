package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Contains information about packet writer processing of reader's batch<br>
 * Stores source and target location info, processing time, security status and,
 * in non-serialized fields, checksum data, writer status and previous writers metadata.
 *
 */
public class PacketWriterMetaData implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7654416563589319562L;
	// Key for the packet writer which generated this object
	protected String writerKey;
	// Source location
	protected LocationInfo source;
	// Destination location
	protected LocationInfo target;
	
	// Time of processing
	protected long time;  
	
	/**
	 * The transient fields below come back null after deserialization. Only the writer key,
	 * locations, time and security status survive.
	 */
	protected int securityStatus = 0;
	
	// Metadata are not serialized
	
	// Checksum
	protected transient String checkSum;
	// Checksum location info
	protected transient FileLocationInfo checksumLocationInfo;
	// Writer status object
	protected transient PacketWriterStatus status;
	// Reference to the previous metadata (if any)
	protected transient PacketWriterMetaData previousMetaData;
	// Map of previous packet writers metadata
	protected transient HashMap writersMetaData;
	
	/**
	 * The map is created on first use. An entry with the same file name replaces the earlier one.
	 */
	protected void addWriterMetaData(String oldFileName, PacketWriterMetaData md)
	{
		if (writersMetaData == null)
			writersMetaData = new HashMap();
		
		writersMetaData.put(oldFileName,md);
	}
	
	/**
	 * Returns flag showing if current metadata contain any writers metadata
	 * @return True if current object contain some writers metadata
	 */
	public boolean hasWritersMetaData()
	{
		// False for both a null map and an empty one.
		if (writersMetaData != null && writersMetaData.size() > 0)
			return true;
		else
			return false;
	}
	
	public String getWriterKey() {
		return writerKey;
	}

	public void setWriterKey(String writerKey) {
		this.writerKey = writerKey;
	}

	public LocationInfo getSource() {
		return source;
	}

	public void setSource(LocationInfo source) {
		this.source = source;
	}

	public LocationInfo getTarget() {
		return target;
	}

	public void setTarget(LocationInfo target) {
		this.target = target;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public PacketWriterStatus getStatus() {
		return this.status;
	}

	public void setStatus(PacketWriterStatus status) {
		this.status = status;
	}

	public FileLocationInfo getChecksumLocationInfo() {
		return checksumLocationInfo;
	}

	public void setChecksumLocationInfo(FileLocationInfo checksumLocationInfo) {
		this.checksumLocationInfo = checksumLocationInfo;
	}

	public PacketWriterMetaData getPreviousMetaData() {
		return previousMetaData;
	}

	public void setPreviousMetaData(PacketWriterMetaData previousMetaData) {
		this.previousMetaData = previousMetaData;
	}

	public int getSecurityStatus() {
		return securityStatus;
	}

	public void setSecurityStatus(int securityStatus) {
		this.securityStatus = securityStatus;
	}

	public HashMap getWritersMetaData()
	{
		return writersMetaData;
	}

	public void setWritersMetaData(HashMap writersMetaData)
	{
		// The given map is stored as is, not copied, so later changes by the caller show through
		// here.
		this.writersMetaData = writersMetaData;
	}
}
