package zalmerio.logic.sources;

import java.util.Date;

import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;

/**
 * A wrapper class for data objects. it holds the meta data information
 */
public class DataObj {
	public static short NO_DATA_TYPE = 0;
	public static short MODEL_TYPE = 1;	
	public static short STRING_TYPE = 2;	
	public static short ELEMENT_TYPE = 3;	
	public static short BINARY_TYPE = 4;
	
	//use UNKNOWN_TYPE for obselete types like XML text 
	// if you need and old type make new representation than assign UNKNOWN_TYPE as an alias name
	public static short UNKNOWN_TYPE = 3;
	
	/**
	 * Exactly one type code applies at a time. A new or reset object is NO_DATA_TYPE.
	 */
	protected short dataType = NO_DATA_TYPE;
	
	protected StringBuffer strBuf;
	protected byte[] bytes;
	protected Element elem;
	protected RecordsMaskTableModel model;
	protected AtomicMetaDataModel meta = null;
	protected Date dataTimestamp;	
	
	/**
	 * Returns the object to the clean state for reuse. The payloads, meta data and timestamp are
	 * cleared too, not only the type.
	 */
	public void resetDataObj() {
		this.dataType = NO_DATA_TYPE;
		this.setBytes(null);
		this.setModel(null);
		this.setStrData(null);
		this.setElement(null);
		this.setMetaData(null);
		this.setDataTimestamp(null);
	}
	
	/**
	 * Only MODEL_TYPE objects are turned into atomic models by AtomicModelReactor.
	 */
	public boolean isModel() {
		if(getDataType() == MODEL_TYPE)
			return true;
		else
			return false;
	}
	
	/**
	 * The no-argument setters only change the type tag. The payload is set through its own setter,
	 * and payloads from an earlier type stay until resetDataObj.
	 */
	public void setModel() {
		setDataType(MODEL_TYPE);
	}
	
	public boolean isBinary() {
		if(getDataType() == BINARY_TYPE)
			return true;
		else
			return false;
	}
	
	public void setBinary() {
		setDataType(BINARY_TYPE);
	}
	
	public boolean isTextStr() {
		if(getDataType() == STRING_TYPE)
			return true;
		else
			return false;		
	}
	
	public void setTextStr() {
		setDataType(STRING_TYPE);
	}
	
	public boolean isXmlElement() {
		if(getDataType() == ELEMENT_TYPE)
			return true;
		else
			return false;				
	}
	
	/**
	 * @return the dataTimestamp
	 */
	public Date getDataTimestamp() {
		return dataTimestamp;
	}

	/**
	 * @param dataTimestamp the dataTimestamp to set
	 */
	public void setDataTimestamp(Date dataTimestamp) {
		this.dataTimestamp = dataTimestamp;
	}

	public void setXmlElement() {
		setDataType(ELEMENT_TYPE);
	}
	
	/**
	 * UNKNOWN_TYPE has the same value as ELEMENT_TYPE (3), so this answers the same as
	 * isXmlElement.
	 */
	public boolean isDataUnkown() {
		if(getDataType() == UNKNOWN_TYPE)
			return true;
		else
			return false;						
	}
	
	/**
	 * Checks only the type tag. Payload fields may still be set, for example after setBytes
	 * without a type setter.
	 */
	public boolean isObjectClean() {
		if(getDataType() == NO_DATA_TYPE)
			return true;
		else 
			return false;
	}

	/**
	 * @return Returns the bytes.
	 */
	public byte[] getBytes() {
		return bytes;
	}
	/**
	 * @param bytes The bytes to set.
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return Returns the dataType.
	 */
	protected short getDataType() {
		// Protected, so callers outside the class and package test the type through the is
		// methods.
		return dataType;
	}
	/**
	 * @param dataType The dataType to set.
	 */
	protected void setDataType(short dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return Returns the elem.
	 */
	public Element getElement() {
		return elem;
	}
	/**
	 * @param elem The elem to set.
	 */
	public void setElement(Element elem) {
		this.elem = elem;
	}

	/**
	 * @return Returns the meta.
	 */
	public AtomicMetaDataModel getMetaData() {
		return meta;
	}
	/**
	 * @param meta The meta to set.
	 */
	public void setMetaData(AtomicMetaDataModel meta) {
		this.meta = meta;
	}

	/**
	 * @return Returns the model.
	 */
	public RecordsMaskTableModel getModel() {
		return model;
	}
	/**
	 * @param model The model to set.
	 */
	public void setModel(RecordsMaskTableModel model) {
		this.model = model;
	}

	/**
	 * @return Returns the str.
	 */
	public String getStrData() {
		
		if(strBuf == null)
			return null;
		
		return strBuf.toString();
	}
	
	/**
	 * @param str The str to set.
	 */
	public void setStrData(String str) {
		// The text is copied into a new buffer. Null clears it, and getStrData then returns null.
		if(str == null)
			strBuf = null;
		else
			strBuf = new StringBuffer(str);
	}
}
