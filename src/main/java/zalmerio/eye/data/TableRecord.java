package zalmerio.eye.data;

/**
 * Base class for table record. Holds the list of table field values.<p>
 */
public class TableRecord extends Record implements Cloneable{
	
	private static final long serialVersionUID = 379121822434374539L;
	/**
	 * Key to use when no key  to return
	 */
	public static final String NO_KEY="Record_NO_KEY";
	
	public static final String EMPTY_LINE_NUMBER="NA";
	
	public final static String  delim="*;*";
	/**
	 * Constructor to use for empty initialization
	 */
	public TableRecord(){
		super();
	}

	
	/**
	 * Constructor creates instance of TableRecord for fields and no similar records 
	 * @param _fields
	 */
	public TableRecord(Object[] _fields){	
		super(_fields);
	}
	
	/**
	 * 
	 * 	Returns key for this record, default impl returns empty string
	 * @return key string
	 */
	public String getKey(){
		return "";
	}
	/**
	 * 	Return string representation of this record
	 * @return string with record fields
	 */
	public String toString(){
		StringBuffer buf=new StringBuffer();
		String sep=System.getProperty("line.separator");
		buf.append("--- Record start"+sep);
		// When fields are null this returns "Null fields" without the start marker. Null entries
		// are skipped, and each non-null field goes on its own line.
		if(fields==null) return "Null fields";
		for(int i=0;i<fields.length;i++){
			if(fields[i]!=null)
				buf.append(""+fields[i].toString()+sep);
		}
		buf.append("--- Record sof"+sep);
		return buf.toString();
	}
	
	/**
	 * Helper method to create records representing messages(warnings)  in log table 
	 * e.g. (more records are available). This records are not real data records.
	 * @param message - message string to set
	 * @return record with special type set to message record type
	 */
	public static Record createRecordMessage(String message){
		// The message text is the only field of the record.
		Object[]messageFields={message};
		TableRecord recMessage=new TableRecord(messageFields);
		// Special type 4 marks the record as a message row rather than a data row.
		recMessage.setSpecialType(4);
		return recMessage;
	}
	
	public Object clone() throws CloneNotSupportedException{
		TableRecord rec=(TableRecord)super.clone();
		return rec;
	}

}
