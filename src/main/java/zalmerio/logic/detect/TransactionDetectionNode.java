package zalmerio.logic.detect;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.source.DataReference;

/**
 * One detected value and where it was found. Only lbmId, lbmName, columnIndex and columnName are
 * written to XML. Value, detectionId, timestamp and dataReference exist only at runtime.
 */
public class TransactionDetectionNode implements XmlCofingFile
{
	public static final String TRANSACTION_DETECTION_NODE_TAG ="TransactionDetectionNode";
	
	public static final String LBM_ID_ATT ="lbmId";
	
	public static final String LBM_NAME_ATT ="lbmName";
	
	public static final String COLUMN_INDEX_ATT ="columnIndex";
	
	public static final String COLUMN_NAME_ATT ="columnName";
	
	private String lbmId;
	
	private String lbmName;
	
	/**
	 * -1 means no column index has been set.
	 */
	private int columnIndex = -1;
	
	private String columnName;	
	
	private String value;
	
	private String detectionId;
	
	/**
	 * -1 means no time is known; toString prints "N/A" for it.
	 */
	private long timestamp = -1;
	
	private DataReference dataReference;
	

	public TransactionDetectionNode() {
		
	}
	
	public TransactionDetectionNode(int columnIndex, String value, String detectionId)
	{
		this.columnIndex = columnIndex;
		this.value = value;
		this.detectionId = detectionId;
	}
	
	/**
	 * The key is the lbm id, so all nodes from the same lbm share a key.
	 */
	public String getKey(){
		return lbmId;
	}
	
	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	
	public String getLbmName() {
		return lbmName;
	}

	public void setLbmName(String lbmName) {
		this.lbmName = lbmName;
	}

	public int getColumnIndex(){
		return columnIndex;
	}
	
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getValue(){
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getDetectionId(){
		return detectionId;
	}
	
	public void setDetectionId(String detectionId) {
		this.detectionId = detectionId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public DataReference getDataReference() {
		return dataReference;
	}

	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}
	
	/**
	 * Format example: "lbmName-columnName: value, time: N/A" when no timestamp is set.
	 */
	public String toString(){
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(lbmName);
		buffer.append("-");
		buffer.append(columnName);
		buffer.append(": ");
		buffer.append(value);
		buffer.append(", time: ");
		
		if (timestamp == -1){			
			buffer.append("N/A");
		}
		else
		{
			buffer.append(new Date(timestamp));
		}
			
		return buffer.toString();
	}
	
	/**
	 * Returns the configuration of the TransactionDetectionNode in an xml Element
	 * 
	 * @param doc the Document to be used to create the xml Element
	 * @return the xml representation of this node
	 */
	public Element getConfiguration(Document doc){

		Element elem = null;
	      
		// The <TransactionDetectionNode> element for this TransactionDetectionNode.
		elem = doc.createElement(TRANSACTION_DETECTION_NODE_TAG);
      
		if (elem != null){	  
			// Set the attributes of this element
			elem.setAttribute(LBM_ID_ATT, lbmId);
			elem.setAttribute(LBM_NAME_ATT, lbmName);
			elem.setAttribute(COLUMN_INDEX_ATT, Integer.toString(columnIndex));
			elem.setAttribute(COLUMN_NAME_ATT, columnName);			
		}
		
		return elem;
	}

	/**
	 * Set the configuration of this TransactionDetectionNode to the xml configuration represented by the given <code>elem</code>.
	 * 
	 * @param elem      the <code>TransactionDetectionNode</code> xml element representing the configuration in which this TransactionDetectionNode will be configured.
	 */
	public void setConfiguration(Element elem){
	
		// DOM getAttribute returns "" for a missing attribute, so absent string fields are read
		// back as empty strings, not null.
		lbmId = elem.getAttribute(LBM_ID_ATT);
		lbmName = elem.getAttribute(LBM_NAME_ATT);
		// A missing or non-numeric columnIndex attribute throws NumberFormatException, and the
		// fields after it are not set.
		columnIndex = Integer.parseInt(elem.getAttribute(COLUMN_INDEX_ATT));
		columnName = elem.getAttribute(COLUMN_NAME_ATT);  
	}	
}
