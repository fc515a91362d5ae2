package zalmerio.eye.data;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;

/**
 * <P> RecordMask a serializable mask class
 * </P>
 * record mask determine the column needed to be shown in each LogBrowser
 * record mask contain the below information :</br>
 * 		<li> each column index extractor </li>
 * 		<li> each column name  </li>
 * 		<li> the date index  </li>
 * 		
 */
public class RecordMask implements Indexing , Serializable , Cloneable{
	private static final long serialVersionUID = 1846981324012899319L;
	public static final String RECORD_MASK_TAG 		= "RecordMask";
	public static final String DATE_INDEX_ATT 		= "dateIndex";
	public static final String LAST_STATISTICS_COLUMN_UPDATE_ATT 		= "lastStatColUpdate";


	
	/** the mask column array */
	protected MaskColumn[] columns = null;
	/** the date index */
	protected int dateIndex  = -1;
	
	protected String logBrowserID;
	/**
	 * -1 means not yet counted. It is computed lazily by updateNumUseIndexCols.
	 */
	protected int numUseIndexCols  = -1;
	
	protected int[] indexCols;
	
	/** the last time of statistics columns updating and calculation */
	protected long lastStatisticsColumnUpdate = -1;
	
	
	public RecordMask() {
		//init empty mask
		this.columns = new MaskColumn[0];
	}
	
	/**
	 * @return date index
	 */
	public int getDateColumnIndex(){
		return dateIndex;
	}
	
	
	public void setDateColumnIndex(int dateIndex){
		this.dateIndex = dateIndex;
	}
	
	public void setLogBrowserID(String id){
		this.logBrowserID = id;
	}
	
	public String getLogBrowserID(){
		return logBrowserID;
	} 
	
	/**
	 * set the configuration element for this log
	 * @param elem the configuration element
	 */
	public void setConfiguration(Element elem){		
		// getElementsByTagName matches Column elements at any depth, in document order.
		NodeList list = elem.getElementsByTagName("Column");
		int num = list.getLength();
		columns = new MaskColumn[num];
		for (int i=0;i<num;i++){
			Element e = (Element)list.item(i);
			MaskColumn column = MaskColumn.createMaskColumn(e);
			columns[i] = column;
		}
		setDateColumnIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
		setLastStatisticsColumnUpdate(XMLUtil.getAttribute(elem, LAST_STATISTICS_COLUMN_UPDATE_ATT, -1l));
		
		//recompute the date index when the stored one does not point to a date column
		boolean updateDateIndex = false;
		// The stored index is kept only if it is in range and points to a DateMask. Otherwise the
		// first DateMask column is used, or -1 if there is none.
		if (dateIndex == -1 || dateIndex >= columns.length || !(columns[dateIndex] instanceof DateMask)){
			updateDateIndex = true;	
		}
		setColumns(columns,updateDateIndex);
	}
	
	/**
	 * @param doc  	document that will be used for creating element 
	 * @return return configuration element for this log
	 */
	public Element getConfiguration(Document doc){
		Element e = doc.createElement(RECORD_MASK_TAG);	
		
		for (int i = 0; i < columns.length; i++) {
			e.appendChild(columns[i].getConfiguration(doc));
		}
		e.setAttribute(RecordMask.DATE_INDEX_ATT, String.valueOf(getDateColumnIndex()));
		e.setAttribute(RecordMask.LAST_STATISTICS_COLUMN_UPDATE_ATT, String.valueOf(getLastStatisticsColumnUpdate()));
		return e;
	}
	
	/**
	 * update the date index
	 */
	protected void updateDateIndex(){
		dateIndex = -1;
		for (int i = 0; i < columns.length; i++) {
			MaskColumn column = columns[i];
			// Stops at the first DateMask, so only the leftmost date column can become the date
			// index.
			if (column instanceof DateMask && dateIndex == -1){
				dateIndex = i;
				return;				
			}
		}
	}
	
	
	public int getRecordIndex(Record rec, int virtualIndex) {
		// Virtual and record indexes are the same in this mask.
		return virtualIndex;
	}
	
	
	public void setColumns(MaskColumn[] newColumns) {
		setColumns(newColumns,true);
	}
	
	/**
	 * @param newColumns sets the new columns
	 * @param updateDateIndex whether to update date index columns
	 */
	public void setColumns(MaskColumn[] newColumns, boolean updateDateIndex) {
		this.columns = newColumns;
		if (updateDateIndex){
			updateDateIndex();
		}
	}
	
	/**
	 * @return the mask columns
	 */
	public MaskColumn[] getMaskColumns(){
		return columns;
	}
	
	
	/**
	 * index must be within the columns array, since it is not range-checked.
	 */
	public void setColumnName(int index,String name) {
		columns[index].setName(name);
	}
	
	public MaskColumn getMaskColumn(int index) {
		if (columns != null && index>=0 && index<columns.length)
		return columns[index];
		return null;
	}

	public int getCulomnsNumber() {
		if (columns == null)
			return 0;
		return columns.length;
	}

	public Comparator getComparatorForCulomn(int index, boolean ascend,
			RecordsMaskTableModel model) {
		if (columns != null && index>=0 && index<columns.length)
			return new GlobalComparator(index,columns[index].getComparator(ascend),model);
		return null;
	}
	
	/**
	 * @return clone of this RecordMask
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		// The copy has its own columns array holding the same MaskColumn objects. setColumns
		// recomputes dateIndex to the first DateMask, so an index that was set explicitly is not
		// kept. numUseIndexCols and indexCols are copied as they are.
		RecordMask mask = (RecordMask)super.clone();
		MaskColumn[] cols  = new MaskColumn[columns.length];
		System.arraycopy(columns, 0, cols, 0, cols.length) ;
		mask.setColumns(cols);		
		return mask;
	}
	
	/**
	 * build the key for this mask
	 * @return the key that represent the given mask.
	 */
	public String buildKeyForMask(){
		StringBuffer buffer = new StringBuffer();
		// Column types joined by "_", e.g. types A, B and C give "A_B_C".
		for (int i = 0; i < columns.length; i++) {
			 buffer.append(columns[i].getType());
			 if (i != columns.length-1){
				 buffer.append("_");
			 }
		}
		return buffer.toString();
	}
	
	public class GlobalComparator implements Comparator{
		
		int index = -1;
		Comparator compare = null;
		RecordsMaskTableModel model = null;
		
		public GlobalComparator(int _index,Comparator _compare, RecordsMaskTableModel _model){
			compare = _compare;
			index = _index;
			model = _model;
		}
		
		/**
		 * Unparsed or message records, and objects that are not Records, compare with a null
		 * value, and null values are placed after non-null ones.
		 */
		public int compare(Object obj1, Object obj2) {
			Object value1 = null;
			Object value2 = null;
			if (obj1 != null && obj1 instanceof Record ){
				Record rec = (Record)obj1;
				if (rec.isSpecialType(Record.UNPARSER_SPECIAL_TYPE) || rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
					value1 = null;
				}else{
					value1 = model.extractDataForRecord(index,(Record)obj1);
				}
			}			
			if (obj2 != null && obj2 instanceof Record ){
				Record rec = (Record)obj2;
				
				if (rec.isSpecialType(Record.UNPARSER_SPECIAL_TYPE) || rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
					value2 = null;
				}else{
					value2 = model.extractDataForRecord(index,(Record)obj2);
				}
			}
			
			//if one of them is null we compare null > value
			if (value1 == null && value2 == null){
				return 0;
			}else if (value2 == null ){
				return -1;
			}else if (value1 == null ){
				return 1;
			}			
			return compare.compare(value1, value2);
		}
		
	}
	
	/**
	 * update the number of Use Index Columns
	 */
	protected void updateNumUseIndexCols(){
		numUseIndexCols = 0;
		for (int i=0;columns!=null && i<columns.length;i++){
			if (columns[i].isUseIndex()){
				numUseIndexCols++;
			}
		}
	}
	
	
	public boolean isUseIgnoreColIndex() {
		
		if (columns == null) return false;
		
		if (numUseIndexCols == -1){
			updateNumUseIndexCols();
		}
		
		// True when at least one column is not marked use-index.
		if (numUseIndexCols<columns.length){
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return columns that is marked as UseIndexColumns
	 * @see MaskColumn#isUseIndex() 
	 */
	public int[] getUseIndexColumns() {
		// Built on the first call and the same array returned on later calls.
		if (indexCols != null ){
			return indexCols;
		}
		
		if (numUseIndexCols == -1){
			updateNumUseIndexCols();
		}
		
		indexCols = new int[numUseIndexCols];
		int count = 0;
		for (int i=0;columns!=null && i<columns.length;i++){
			if (columns[i].isUseIndex()){
				indexCols[count++] = i;
			}
		}
		return indexCols;
	}
	
	
	public MaskColumn getColumnByColumn(MaskColumn mc) {
		if (mc == null )
			return null;
		for (int i = 0; i < columns.length; i++) {
			// Matches by type and name, whereas getColumnIndex uses equals.
			if (MaskColumn.compareByTypeAndName(columns[i],mc)){
				return columns[i];
			}
		}
		return null;
	}
	
	/**
	 * @param mc the of the column 
	 * @return the column existing in the mask
	 */
	public int getColumnIndex(MaskColumn mc) {
		if (mc == null )
			return -1;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(mc)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the lastStatisticsColumnUpdate
	 */
	public long getLastStatisticsColumnUpdate() {
		return lastStatisticsColumnUpdate;
	}

	/**
	 * @param lastStatisticsColumnUpdate the lastStatisticsColumnUpdate to set
	 */
	public void setLastStatisticsColumnUpdate(long lastStatisticsColumnUpdate) {
		this.lastStatisticsColumnUpdate = lastStatisticsColumnUpdate;
	}
}
