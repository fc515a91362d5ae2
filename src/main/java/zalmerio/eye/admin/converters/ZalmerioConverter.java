/*
 * Base class for converters that are linked into a doubly linked chain, where each converter
 * handles one column of a record. Linking with setNext gives the successor this converter's column
 * index plus one, and setColumnIndex carries that renumbering on down the chain. Each converter
 * keeps its settings in a Properties object filled from "prop=value" strings. These settings drive
 * the pattern text, the masker transformer, the fixed-width or delimited format, the multi-line
 * flag and the reference index. The *ToEnd methods walk from this converter to the end of the
 * chain, joining patterns or collecting mask columns, while subclasses supply the type, the
 * pattern, the mask column and the parsing of their own data.
 */
package zalmerio.eye.admin.converters;

import java.util.List;
import java.util.Properties;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.FixCharsZalmerioFormat;
import zalmerio.eye.data.util.formats.TrimZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * defines the zalmerio converters methods.
 * Converters are chained through next/prev; each one parses a single column
 * and is described by a pattern of the form <code>{type[:columnName][,properties]}</code>.
 */
public abstract class ZalmerioConverter implements Cloneable{
 	public static final String DATA_SEPARATOR=";";
    public static final String MASKER_PROPERTY = "masker";
    public static final String REF_INDEX_KEY = "refIndex";
 	public static final String REF_NAME_KEY = "refName";
 	
    protected ZalmerioConverter next;
    protected ZalmerioConverter prev;
    protected int column_index;
    protected String dataPattern;
    protected Properties prop = new Properties();
    protected String columnName;
    /**
     * Stays -1 until updateRefIndex resolves a reference, and any non-negative value is treated as
     * final.
     */
    protected int refIndex=-1;
    
     
    /**
     * A converter is column 0 until a predecessor links to it.
     */
    public ZalmerioConverter(){
        column_index=0;
    }
    
    public void setNext(ZalmerioConverter next){
        setNext(next,true);
    }    
    
    /**
     * The back pointer is always set, but renumbering happens only when changeColumnIndex is true.
     * For example, if this converter is column 2, next becomes 3 and its own successor becomes 4.
     */
    public void setNext(ZalmerioConverter next,boolean changeColumnIndex){
        this.next=next;
        if (next!=null)
            next.prev=this;
        if (next!=null && changeColumnIndex){
            setNextColumnIndex();
        }
    }
    
    protected void setNextColumnIndex(){
        next.setColumnIndex(column_index+1);
    }
    
    /**
     * Renumbers every converter after this one, one higher per step, so reordering a chain needs
     * only a call on its head.
     */
    public void setColumnIndex(int index){
        column_index=index;
        if (next!=null){
            setNextColumnIndex();
        }
    }
    
    public int getColumnIndex(){
        return column_index;
    }
    
    
    public ZalmerioConverter getNext(){
        return next;
    }    
    
    public String getDataPattern(){
        return dataPattern;
    }
    
    /**
     * Returns an empty string when there are no properties; otherwise it serializes them through
     * ZalmerioUtil.
     */
    protected String createDataPattern(){
        String result="";
        
        if (prop.size()>0){
            result = ZalmerioUtil.getStringFromProperties(prop);
        }
        return result;
    }
 
    public void setDataPattern(String dataPattern){
        this.dataPattern=dataPattern;
    }    
    
    
    /**
     * Builds {type[:name][,data]}. A non-blank explicit data pattern wins over the properties, and
     * the comma is added only when some data exists. A converter of type T named "id" with neither
     * data nor properties yields "{T:id}".
     */
    public String getZalmerioPattern(){
        String data=getDataPattern(),type=getType();
                
        if (getColumnName()!=null)
            type+=":"+getColumnName();
        
        if (data == null ||data.trim().length()==0){
            data = createDataPattern();
            if (data!=null && data.trim().length()>0 )
                data=","+data;
        }else{
            data = ","+data;
        }
        
        return "{"+type+data+"}";
    }    
    
    /**
     * Patterns are concatenated with no separator, in order from this converter to the end of the
     * chain.
     */
    public String getZalmerioPatternToEnd(){
        String result  = getZalmerioPattern();
        if (next!=null){
            result+=next.getZalmerioPatternToEnd();    
        }
        return result;
    }
        
    
    public String getPatternToEnd() {
        String result  = getPattern();
        if (next!=null){
            result+=next.getPatternToEnd();    
        }
        return result;
    }
  
    /**
     * Appends to the caller's list in chain order, starting with this converter's own columns.
     */
    public void getMaskColumnToEnd(List list){
        MaskColumn[] columns = getMaskColumns();
        if (columns!=null){
            for (int i=0;i<columns.length;i++)
                list.add(columns[i]);    
        }
        if (next!=null){
            next.getMaskColumnToEnd(list);
        }
    }
    
    
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }  
    
    /**
     * A non-empty masker property gives a transformer that is passed this column index for both of
     * its index arguments; otherwise it returns null.
     */
    public DataPatternTransformer getDataTransformer(){
    	String property = prop.getProperty(MASKER_PROPERTY); 
    	if (property!=null && property.length()>0){
    		return new MaskerDataTransformer(property,getColumnIndex(),getColumnIndex());
    	}
    	return null;
    }
    
    /**
     * Without an explicit column name, the column keeps its own name plus its 1-based index. For
     * example, a column named "Column" at index 2 becomes "Column 3".
     */
    protected void updateColumnName(MaskColumn column){
    	if (columnName!=null && columnName.length()>0){
            column.setName(columnName);
        }else{
            column.setName(column.getName()+" "+(getColumnIndex()+1));
        }
    }
    
    
    /**
     * charsLength takes priority over delimiterChars, and surrounding double quotes are stripped
     * from each value. For example, "\"5\"" becomes 5 and gives a fixed width of 5 characters,
     * while a non-numeric value is passed to the format as text. The method returns null when
     * neither setting gives a value.
     */
    public ZalmerioFormat getZalmerioFormat(){
    	String property;
        int length=-1;
        
        
        property=prop.getProperty("charsLength");
        if (property!=null && property.length()>0){
        	if (property.startsWith("\"") && property.endsWith("\"")){
        		property=property.substring(1,property.length()-1);
        	}
            // A parse failure leaves length at -1, which means the property is used as a string
            // below.
            try{
                length=Integer.parseInt(property);
            }catch(Exception e){}
            
            if (length>0 || property.length()>0){
                FixCharsZalmerioFormat fixChars = length==-1?new FixCharsZalmerioFormat(getColumnIndex(),property):new FixCharsZalmerioFormat(getColumnIndex(),length);
                
                // trimChars only takes effect together with a fixed-width format.
                property=prop.getProperty("trimChars");
                if (property!=null){
                	if (property.startsWith("\"") && property.endsWith("\"")){
                		property=property.substring(1,property.length()-1);
                	}
                    if (property.length()>0)
                        fixChars.setTrimChars(property);
                }
                
                return fixChars;
            }
        }
        
        // Reached when charsLength is absent or empty after its quotes are stripped.
        property=prop.getProperty("delimiterChars");
        if (property!=null){
        	if (property.startsWith("\"") && property.endsWith("\"")){
        		property=property.substring(1,property.length()-1);
        	}
            if (property.length()>0){
                return new TrimZalmerioFormat(getColumnIndex(),property);
            }
        }
        
        return null;
    }
    
    public boolean isMultiLine(){
         
        return isMultiLineProperty();
    }

    /**
     * Only a case-insensitive "true" enables multi-line; a missing or any other value means false.
     */
    protected boolean isMultiLineProperty(){
        String property = prop.getProperty("multiLine");
        return property!=null && property.equalsIgnoreCase("true");
    }    
    
    /**
     * Updates the current properties from the string (combination of prop=value separated by ,)
     * @param propData
     */
    public void updatePropertiesFromString(String propData){
        ZalmerioUtil.addPropertiesFromString(propData,prop);
    }    

    
    /**
     * Updates the basic data of the column and returns the left column data.
     * The basic data string should be property=value and semicolon/comma/eof terminated.
     * @param data - column data
     * @return the left string starting after , if there are properties in the begining
     */
    protected String updateBasicData(String data){
        // Properties are read only when '=' appears after the first character. The segment ends at
        // the comma of the first ";,", or else at the first comma, or else at the end of the
        // string. For example, "a=1;,rest" reads "a=1;" and returns "rest", "a=1,b" reads "a=1"
        // and returns "b", and "a=1" returns "".
        int index=data.indexOf("=");
        if (index>0){
            int index1 = data.indexOf(";,")+1;
            if (index1<1)
                index1=data.indexOf(",");
            if (index1<0)
                index1=data.length();
            String propData=data.substring(0,index1);
            updatePropertiesFromString(propData);
            
            if (index1<data.length())
                data = data.substring(index1+1);
            else
                data="";
        }
        
        return data;
    }
    
    /**
     * returns an array of the mask columns created for that converter.
     */
    public MaskColumn[] getMaskColumns(){
        // Never returns null; when there is no column, it returns an empty array.
        MaskColumn column=getMaskColumn();
        if (column!=null){
            return new MaskColumn[]{column};
        }
        return new MaskColumn[]{};
    }

    
    
    public abstract void setData(String data);
    
    public abstract MaskColumn getMaskColumn();

    public abstract String getPattern(); 
    
    public abstract String getType();    

    
    public String getColumnName() {
        return columnName;
    }
    
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    
    /**
     * Searches the successors first and then the predecessors, comparing names case-insensitively,
     * and returns the first match. This converter itself is never compared.
     */
    protected ZalmerioConverter findConverterByName(String name){
    	ZalmerioConverter result = next;
    	while(result!=null){
    		if (result.getColumnName()!=null && result.getColumnName().equalsIgnoreCase(name))
    			return result;
    		result=result.next;
    	}
    	result = prev;
    	while(result!=null){
    		if (result.getColumnName()!=null && result.getColumnName().equalsIgnoreCase(name))
    			return result;
    		result=result.prev;
    	}
    	return null;
    }

    public boolean isPatternColumn(){
    	return true;
    }
    
    public Properties getProp() {
        return prop;
    }
    
    public String[] getConveterExtNames(){
    	return null;
    }
    
    /**
     * Checks refIndex first and then refName, where refName is resolved to the matching
     * converter's column index. Because of that, it gives correct indexes only after the chain is
     * linked. If neither key resolves, refIndex stays -1 and the next call tries again.
     */
    protected void updateRefIndex(){
    	if (refIndex>=0)
    		return;
    	String value = prop.getProperty(REF_INDEX_KEY);
    	if (value!=null && value.length()>0) 
    		refIndex = Integer.parseInt(value);
    	if (refIndex<0){
    		value = prop.getProperty(REF_NAME_KEY);
    		if (value!=null && value.length()>0){
    			ZalmerioConverter conv = findConverterByName(value);
    			if (conv!=null)
    				refIndex=conv.getColumnIndex();
    		}
    	}
    }
    
	public int getRefIndex() {
		return refIndex;
	}
	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}
    
    
    
    
}
