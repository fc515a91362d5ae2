package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Provides abstract base implementation for packet writers.<br>
 * Contains optional checksum/message digest implementation<br>
 * Each concrete implementation has to extend this abstract class and add implementation of the abstract methods.
 * 
 */
public abstract class PacketWriter implements Cloneable
{
	// ==------------------------------------------------------------==	
	// Constants

	public static final String PACKET_WRITER_TAG = "PacketWriter";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT="name";
	public static final String CHECKSUM_ALGORITHM_ATT="checkSum";
	public static final String CHECKSUM_FILE_LOCATION_INFO_TAG = "ChecksumFileLocationInfo";
	public static final String STATE_ATT = "state";
	public static final String TARGET_ID_ATT = "targetId";
	
	public static final String MD5_CHECK_SUM = "MD5";
	public static final String SHA1_CHECK_SUM = "SHA1";
	public static final String CHECK_SUM_ERROR_STRING = "CSError";
	
	// ==------------------------------------------------------------==	
	// Instances

	protected static final Logger log = Logger.getLogger(PacketWriter.class);
	
	protected String id;
	protected String name;
	
	// Status info
	protected StatusInfo statusInfo;
	
	// Checksum algorithm
	protected String checkSumAlgorithm = null; 
	// Location to store checksum files with all result metadata 
	protected FileLocationInfo checksumLocationInfo = null;
	
	// Message digest
	protected MessageDigest messageDigest;
	// Indicates if packet data should be written to message digest
	protected boolean writePacketDataToMessageDigest = true;
	
	// Writer state; 1 means active
	protected int state = 1;
	
	protected String targetId = null;
	
	protected boolean cancel = false;
	
	/**
	 * Returns packet writer type implemented by current instance  
	 * @return Current packet writer type 
	 */
	public abstract String getType();
	
	/**
	 * Writes single packet to target storage 
	 * @param packet Data packet to be written
	 * @return PacketWriterMetaData object containing metadata of the packet processing.
	 * @throws Exception
	 */
	public abstract PacketWriterMetaData writePacket(DataPacket packet) throws Exception;
	
	/**
	 * Updates all objects associated with this packet writer, based on the current reader info object  
	 * @param readerInfo Current reader info object
	 * @return PacketWriterMetaData object for processing of the provided reader info
	 * @throws PacketWriterException Packet writer exception can be thrown
	 */
	public abstract PacketWriterMetaData update(WriterInfo readerInfo) throws PacketWriterException;
	
	/**
	 * Return location info wrapper associated with this packet writer
	 * @return Associated location info wrapper object. Can be null
	 */
	public abstract LocationInfoWrapper getLocationInfoWrapper(); 

	/**
	 * Initializes packet writer based on writer info object
	 * @param info Writer info object 
	 * @return Result status object
	 */
	public abstract PacketWriterStatus init(WriterInfo info);
	
	/**
	 * Returns info key to identify this packet writer's info
	 * @return Info key uniquely identifying this packet writer's info
	 */
	public abstract String getWriterInfoKey();
	
	/**
	 * Initializes packet writer from the specified info key
	 * @param writerInfoKey Writer info key to initialize from
	 */
	public abstract void initFromInfoKey(String	writerInfoKey);
	
	/**
	 * Returns key uniquely identifying this packet writer.<br>
	 * Includes packet writer type. 
	 * @return Packet writer key uniquely identifying this object.
	 */
	public abstract String getWriterKey();
	
	/**
	 * Returns location info associated with this writer
	 * @return Currently associated with this packet writer location info
	 */
	public abstract LocationInfo getLocationInfo();
	
	/**
	 * Commits any changes to the target storage.
	 * @return True if successful.
	 * @throws Exception
	 */
	public abstract boolean commit() throws Exception;
	
	/**
	 * Closes packet writer and releases all potentially allocated resourses. 
	 */
	public abstract void close();
	
	/**
	 * Based on the provided WriterInfo object, stores the current checksum in this writer's metadata
	 * and sets the checksum location info on the writer info.
	 * @param info Intermediate info object to update this packet writer
	 * @return Result writer status 
	 */
	public PacketWriterStatus updateWritersMetaData(WriterInfo info)
	{
		// A null info gets status 0 (undefined), so isOk() and isError() both return false for it.
		if (info == null)
			return (new PacketWriterStatus(getWriterKey()));
		
		HashMap writersMetaData = info.getWritersMetaData();
		if (writersMetaData != null)
		{
			MessageDigest messageDigest = getMessageDigest(); 
			int infoState = info.getState();
			// The checksum is only taken when a digest exists and the info state is not 1. The
			// null check also keeps getChecksum() from being called without a digest.
			if (messageDigest != null && infoState != 1)
			{
				PacketWriterMetaData md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
				if (md != null)
				{
					// getChecksum() finishes and resets the digest, so it is read once here and
					// stored on the metadata. Reading it again would give the digest of whatever
					// was fed in since.
					String checkSum = getChecksum();
					md.setCheckSum(checkSum);
					FileLocationInfo csli = getChecksumLocationInfo();
					// When the writer has no checksum location of its own, the system default is
					// used. If both are null, the info's metadata location is left unchanged.
					if (csli == null)
					{
						LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
						csli = sysMgr.getDefaultChecksumLocationInfo();
					}
					if (csli != null)
						info.setMetaDataLocationInfo(csli);
				}
			}
		}
		
		// Status 1 is OK
		return (new PacketWriterStatus(getWriterKey(),1));
	}
	
	/**
	 * Returns hex string representation of the packet writer current checksum
	 * @return Current checksum
	 */
	protected String getChecksum()
	{
		MessageDigest messageDigest = getMessageDigest();
		// digest() completes the hash and resets the MessageDigest, so each call starts a new
		// checksum.
		byte[] checkSumBytes = messageDigest.digest();
		// Signum 1 makes the bytes read as a positive number, so the hex has no minus sign.
		BigInteger bigInt = new BigInteger(1,checkSumBytes);
		// Leading zero bytes are dropped, so the string can be shorter than twice the digest
		// length. For example, bytes 00 0A give "a", not "000a".
		return bigInt.toString(16);
	}

	/**
	 * Returns PacketWriterMetaData instance for the specified writer info object
	 * @param info Provided WriterInfo object 
	 * @return Instance of the packet writer metadata object
	 */
	protected PacketWriterMetaData getWriterMetaData(WriterInfo info)
	{
		if (info == null)
			return null;
		
		PacketWriterMetaData md = null;
		HashMap writersMetaData = info.getWritersMetaData();
		if (writersMetaData != null)
			md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());

		return md;
	}
	
	// ==------------------------------------------------------------==
	// Configuration methods
	
	/**
	 * Sets current packet writer configuration based on the provided XML element
	 * @param xEle Current packet writer XML configuration element
	 */
	public void setConfiguration(Element xEle)
	{
		setId(XMLUtil.getAttribute(xEle, ID_ATT,null));
		setName(XMLUtil.getAttribute(xEle, NAME_ATT,null));
		setCheckSumAlgorithm(XMLUtil.getAttribute(xEle, CHECKSUM_ALGORITHM_ATT,null));
		// A missing state attribute defaults to 1, so a configured writer is active unless the
		// state says otherwise.
		setState(XMLUtil.getAttribute(xEle,STATE_ATT,1));
		setTargetId(XMLUtil.getAttribute(xEle,TARGET_ID_ATT,null));
		Element e = XMLUtil.getFirstElementByTagName(xEle,CHECKSUM_FILE_LOCATION_INFO_TAG);
		if (e != null){
			Element locationInfoElem = XMLUtil.getFirstElementByTagName(e,"LocationInfo");
			if (locationInfoElem != null){
				LocationInfo info = (LocationInfo)Configurator.createInstance(locationInfoElem);
				if (info != null)
					info.setConfiguration(locationInfoElem);
				// Only a FileLocationInfo is kept as the checksum location. Any other LocationInfo
				// type under this tag is ignored.
				if (info instanceof FileLocationInfo)
					setChecksumLocationInfo((FileLocationInfo)info);
			}
		}
	}

	/**
	 * Returns XML element describing current packet writer configuration
	 * @param doc The XML document that will contain XML packet writer element
	 * @return XML element describing current packet writer
	 */
	public Element getConfiguration(Document doc)							
	{
		Element elem = doc.createElement(PACKET_WRITER_TAG);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		// The concrete class name is written so the element records which subclass produced it.
		elem.setAttribute("classKey", this.getClass().getName());
		// The checksum location is written only when an algorithm is set. A location configured
		// without an algorithm is not written back.
		if (checkSumAlgorithm != null){
			elem.setAttribute(CHECKSUM_ALGORITHM_ATT, checkSumAlgorithm);
			LocationInfo info = getChecksumLocationInfo();
			if (info != null){
				Element checksumLocationInfoElem = doc.createElement(CHECKSUM_FILE_LOCATION_INFO_TAG);
				Element locationInfoElem = info.getConfiguration(doc);
				if (locationInfoElem != null){
					checksumLocationInfoElem.appendChild(locationInfoElem);
					elem.appendChild(checksumLocationInfoElem);
				}
			}
		}
		// State is always written, unlike the optional attributes, so the round trip keeps an
		// inactive state.
		elem.setAttribute(STATE_ATT, String.valueOf(state));
		if (targetId != null)
			elem.setAttribute(TARGET_ID_ATT, targetId);
		return (elem);
	}

	// ==------------------------------------------------------------==
	// Get & Set methods
	
	/**
	 * Returns clone of the current packet writer (required by clonable interface)
	 * @return Clone packet writer or null if failed
	 */
	@Override
	public Object clone()
	{
		PacketWriter pw = null;
		try
		{
			// Object.clone() copies fields shallowly. The clone shares the message digest, status
			// info and checksum location with this writer.
			pw = (PacketWriter) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone packet writer " + (id != null? id : ""), e);
		}
		
		// Returns null if cloning fails, so callers must check the result.
		return (pw);
	}
	
	public boolean isActive()
	{
		// Only state 1 counts as active. Every other value, including 0 and negatives, is
		// inactive.
		if (getState() == 1)
			return (true);
		else
			return (false);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	public String getCheckSumAlgorithm() {
		return this.checkSumAlgorithm;
	}

	public void setCheckSumAlgorithm(String algorhitm){
		this.checkSumAlgorithm = algorhitm;
	}
	
	public MessageDigest getMessageDigest(){
		return this.messageDigest;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	/**
	 * Returns true if cancel method has been called for this packet writer.
	 * Otherwise returns false 
	 * @return Cancel flag for current packet writer
	 */
	public boolean isCancel()
	{
		return cancel;
	}

	/**
	 * Sets the cancel flag of current packet writer.
	 */
	public void cancel()
	{
		// This only sets the flag. Subclasses and callers must check isCancel() to stop work, and
		// nothing here clears it.
		cancel = true;
	}

	public FileLocationInfo getChecksumLocationInfo() {
		return checksumLocationInfo;
	}

	public void setChecksumLocationInfo(FileLocationInfo checksumLocationInfo) {
		this.checksumLocationInfo = checksumLocationInfo;
	}

	/**
	 * Returns flag indicating if packet data should be written to message digest
	 * @return True if packet data should be written to message digest. 
	 */
	public boolean isWritePacketDataToMessageDigest()
	{
		return writePacketDataToMessageDigest;
	}
	
	/**
	 * Sets flag indicating if packet data should be written to message digest
	 * @param writePacketDataToMessageDigest True if packet data should be written to message digest
	 */
	public void setWritePacketDataToMessageDigest(boolean writePacketDataToMessageDigest)
	{
		// Defaults to true, so packet data goes into the digest unless this is turned off.
		this.writePacketDataToMessageDigest = writePacketDataToMessageDigest;
	}
}
