package zalmerio.eye.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>Basic Record</p>
 * 
 */
public class Record implements Serializable, Cloneable {		
	private static final long serialVersionUID = -6983947033331608761L;
	public static final int NO_SPECIAL_TYPE = 0;
	public static final int SELCTED_SPECIAL_TYPE = 1;
	/**
	 * Bit flags combined in specialType: SELCTED 1, UNPARSER 2, MESSAGE 4, MARKED 8.
	 */
	public static final int UNPARSER_SPECIAL_TYPE = 1 << 1;
	public static final int MESSAGE_SPECIAL_TYPE =  1 << 2;
	public static final int MARKED_SPECIAL_TYPE =  1 << 3;
		
	/** a mask contains special types*/
	protected int specialType = NO_SPECIAL_TYPE;
	
	/** all records fields \ properties */
	protected Object[] fields = null;
	/** Source of this record */
	protected String sourceId;
	/** the original data value of the this record */
	protected Object origData;
	protected List similarRecords = null;
	protected Properties metaDataProp = null;
	
	
	public final static String EMPTY_STR  = "";
		
	/**
	 * creates a record with no fields
	 */
	public Record() {
		// Starts with an empty fields array, so getSize returns 0.
		this(new Object[0]);
	}
	
	/**
	 * @param _fields  fields \ properties contained in this record
	 */
	public Record(Object[] _fields) {
		setAllFields(_fields);
	}
	
	/**
	 * @return return all the fields \ properties contained in this record
	 */
	public Object[] getAllFields(){
		return fields;
	}
	
	public void setSourceID(String id){
		this.sourceId = id;
	}
	
	public String getSourceID(){
		return sourceId;
	}
	
	
	/**
	 * @param _fields set all the fields \ properties contained in this record
	 */
	public void setAllFields(Object[] _fields){
		// Stores the caller's array itself, so later changes to that array show in this record.
		fields = _fields;
	}
	
	
	/**
	 * @return the number of fields \ properties in this record
	 */
	public int getSize(){
		return fields.length;
	}
	
	/**
	 * @return the field for the given <code>index </code> index
	 */
	public Object getFieldAt(int index){
		if (fields == null)
			return null;
		// Out-of-range indexes return null, which cannot be told apart from a stored null field.
		if (index< 0 || index > fields.length-1)
			return null;
		return fields[index];
	}
	
	public int getSpecialTypeMask(){
		return specialType;
	}
	
	public void setSpecialTypeMask(int type){
		specialType = type;
	}
	
	public void setSpecialType(int type){
		// Only adds bits. Use setSpecialTypeMask to clear them.
		setSpecialTypeMask(getSpecialTypeMask()|type);
	}
	
	public boolean isSpecialType(int type){
		// True if any bit of type is set, e.g. isSpecialType(UNPARSER|MESSAGE) is true when only
		// MESSAGE is set.
		if ((getSpecialTypeMask() & type)>0){
			return true;
		}
		return false;
	}
	
	/**
	 * @return the original data
	 */
	public Object getOriginalData(){
		return origData;
	}
	
	/**
	 * @param origData
	 */
	public void setOriginalData(Object origData){
		this.origData = origData;
	}
		
	/**
	 * make a copy with its own fields array
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Only the fields array is new. Field values, similarRecords, metaDataProp and origData
		// are shared with the original.
		Record rec = (Record)super.clone();
		Object[] newFields = new Object[fields.length];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		rec.fields = newFields;
		return rec;
	}
	
	public void addSimilarRecord(Record rec){
		if (rec == null )
			return;
		if (similarRecords == null)
			similarRecords = new ArrayList();
		similarRecords.add(rec);
		
	}
	
	public void clearSimilarRecords(){
		// After clearing, getSimilarRecords returns null rather than an empty list.
		similarRecords = null;
	}
	
	public List getSimilarRecords(){
		return similarRecords;
	}
	
	public Object[] getAllSimilarFields(int columnIndex){
		// Slot 0 holds this record's value, followed by the similar records in order, e.g. 2
		// similar records give 3 slots.
		Object[] result = new Object[getSimilarSize() + 1];
		result[0] = getFieldAt(columnIndex);
		for (int i = 0 ; similarRecords != null && i < similarRecords.size() ; i++ ){
			Record rec = (Record)similarRecords.get(i);
			result[i+1] = rec.getFieldAt(columnIndex);
		}
		return result;
	}
	
	public int getSimilarSize(){
		return similarRecords==null?0:similarRecords.size();
	}
	
	public final static String RECORD_TYPE ="Record"; 
	
	public String getType(){
		return RECORD_TYPE;
	}

	
	public Properties getMetaDataProp() {
		return metaDataProp;
	}

	public void setMetaDataProp(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
}
