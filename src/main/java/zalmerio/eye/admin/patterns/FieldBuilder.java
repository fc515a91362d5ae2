/*
 * Holds the editable settings of one field in a parsing pattern and moves them between three
 * sources: a DOM element (setConfiguration and getConfiguration), a converter (update) and a map
 * whose values are String arrays (updatePatternFromMap). Both update and updatePatternFromMap
 * rebuild generalAttributes from charsLength, trimChars, delimiterChars and masker, so those four
 * must be set before generalAttributes is read. zalmerioPattern is left to subclasses, which call
 * updatePattern after these steps. validateFormat returns an empty string when the field is
 * acceptable and a message otherwise.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Base for one field of a parsing pattern; each subclass sets its own type and builds
 * zalmerioPattern in updatePattern.
 */
public abstract class FieldBuilder implements Cloneable {

	static Logger log = Logger.getLogger(FieldBuilder.class);
	public static final String FIELD_BUILDER_TAG = "FieldBuilder";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_PATTERN = "pattern";
	public static final String ATT_TYPE = "type";
	public static final String ATT_COLUMN_COLOR = "columnColor";
	public static final String ATT_URL = "url";
	public static final String ATT_CONVERTER_KEY = "converterKey";

	protected String id;
	protected String type;
	protected String name;
	protected String generalAttributes;
	protected String pattern;
	protected String zalmerioPattern;
	protected String columnColor;
	/**
	 * -1 means no column has been assigned; update copies the converter's index into it.
	 */
	protected int colIndex = -1;
	protected String url;
	protected String converterKey;

	/**
	 * These four default to empty strings rather than null, because the code that builds
	 * generalAttributes calls length() on them.
	 */
	protected String charsLength = "";
	protected String trimChars = "";
	protected String delimiterChars = "";
	/**
	 * Taken by reference from the converter in update; clone copies only the reference, so a clone
	 * shares this object.
	 */
	protected Properties prop;
	
	protected boolean isOptional = false;

	protected String masker = "";

	protected String txtToParse = "";

    /**
     * The type is not read here; each subclass sets its own after this call. DOM getAttribute
     * gives an empty string for an absent attribute, so missing attributes become empty values,
     * not null.
     */
    public void setConfiguration(Element elem ) {
        if ( elem == null ) {
            return;
        }
        setId( elem.getAttribute( ATT_ID ) );
        setName( elem.getAttribute( ATT_NAME ) );
        setColumnColor( elem.getAttribute( ATT_COLUMN_COLOR ) );
        setUrl( elem.getAttribute( ATT_URL  ) );
        setConverterKey( elem.getAttribute( ATT_CONVERTER_KEY  ) );
        setPattern( elem.getAttribute( ATT_PATTERN  ) );

    }

    /**
     * Writes only the shared attributes; subclasses add the type and their class keys to the
     * returned element.
     */
    public Element getConfiguration( Document doc )  {
        Element elem =  doc.createElement( FIELD_BUILDER_TAG );
        elem.setAttribute( ATT_ID, getId() );
        elem.setAttribute( ATT_NAME, getName()  )    ;
        elem.setAttribute( ATT_COLUMN_COLOR, getColumnColor()  )    ;
        elem.setAttribute( ATT_URL, getUrl()  )    ;
		elem.setAttribute( ATT_CONVERTER_KEY, getConverterKey()  )    ;
		elem.setAttribute( ATT_PATTERN, getPattern()  )    ;

        return elem;
    }


    public void update( ZalmerioConverter converter ) {
        if ( converter == null) {
            return;
        }
        // The name is replaced only when the converter has a column name, so a null keeps the
        // earlier name.
        if ( converter.getColumnName() != null ) {
	    	this.name=converter.getColumnName();
        } 
        
        this.colIndex = converter.getColumnIndex();
        
        // When prop is null or empty the four attribute fields keep their previous values; a
        // missing key becomes an empty string so the length checks below can't hit null.
        this.prop = converter.getProp();
        if ( prop != null && ! prop.isEmpty() ) {
			charsLength =  prop.getProperty( "charsLength" );
			charsLength = charsLength == null ? "" : charsLength;
        	trimChars =  prop.getProperty( "trimChars" );
        	trimChars = trimChars  == null ? "" : trimChars;
        	delimiterChars =  prop.getProperty( "delimiterChars" );
        	delimiterChars = delimiterChars == null ? "" : delimiterChars;
        	masker =  prop.getProperty( "masker" );
        	masker = masker == null ? "" : masker;
        }
        
        // Rebuilt from scratch. The first attribute that is set gets a leading comma, and the
        // separator before each later one is ';' only when the attribute directly before it is
        // set. For example, charsLength 5 and trimChars ':' give ",charsLength=5;trimChars=:".
        generalAttributes = "";
        
		if ( charsLength.length() > 0 ) {
        	generalAttributes += ( ",charsLength=" +  charsLength);
        }
        
		if ( trimChars.length() > 0 ) {
			if ( charsLength.length() > 0 ) {
				generalAttributes += ( ";");
			} else {
				generalAttributes += ( ",");
			}
			generalAttributes += ( "trimChars=" +  trimChars);
        }

        if ( delimiterChars.length() > 0 ) {
			if ( trimChars.length() > 0 ) {
				generalAttributes += ( ";");
			} else {
				generalAttributes += ( ",");
			}
        	generalAttributes += ( "delimiterChars=" +  delimiterChars);
        }
        
		if ( masker.length() > 0 ) {
			if ( delimiterChars.length() > 0 ) {
				generalAttributes += ( ";");
			} else {
				generalAttributes += ( ",");
			}
			generalAttributes += ( "masker=" +  masker);
        }
    }



	/**
	 * Subclasses rebuild zalmerioPattern from the current fields.
	 */
	public abstract void updatePattern();


    public String getColumnColor() {
        return columnColor;
    }

    public void setColumnColor(String columnColor) {
        this.columnColor = columnColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConverterKey() {
        return converterKey;
    }

    public void setConverterKey(String converterKey) {
        this.converterKey = converterKey;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

	/**
	 * Shallow copy through Object.clone: the strings and the prop object are shared with the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getTxtToParse() {
		return txtToParse;
	}

	public void setTxtToParse(String txtToParse) {
		this.txtToParse = txtToParse;
	}
	
	

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String pattInfo) {
		this.zalmerioPattern = pattInfo;
	}

	/**
	 * Only the first element of each String array is used. An absent key leaves the field
	 * unchanged, while a present key with a null or empty array sets it to empty.
	 * generalAttributes is then rebuilt with the same separator rule as update.
	 */
	public void updatePatternFromMap(Map pattInfoMap) {
		if(pattInfoMap==null||pattInfoMap.isEmpty()){
			return;
		}
		
		if(pattInfoMap.containsKey("PattName")){
			String[] values = (String[])pattInfoMap.get("PattName");
			name = (values==null||values.length==0) ? "" : values[0];
		}
		
		generalAttributes = "";
		
		if(pattInfoMap.containsKey("isOptional")){
			String[] values = (String[])pattInfoMap.get("isOptional");
			String isOPtionalStr = (values==null||values.length==0) ? "" : values[0];
			// Only the exact lowercase text true sets the flag; anything else clears it.
			isOptional = (isOPtionalStr!=null&&isOPtionalStr.equals("true"));
		}
		
		if(pattInfoMap.containsKey("charsLength")){
			String[] values = (String[])pattInfoMap.get("charsLength");
			charsLength = (values==null||values.length==0) ? "" : values[0];
		}
		
		if(pattInfoMap.containsKey("trimChars")){
			String[] values = (String[])pattInfoMap.get("trimChars");
			trimChars = (values==null||values.length==0) ? "" : values[0];
		}
		
		if(pattInfoMap.containsKey("delimiterChars")){
			String[] values = (String[])pattInfoMap.get("delimiterChars");
			delimiterChars = (values==null||values.length==0) ? "" : values[0];
		}
		
		if(pattInfoMap.containsKey("masker")){
			String[] values = (String[])pattInfoMap.get("masker");
			masker = (values==null||values.length==0) ? "" : values[0];
			// The masker choice is turned into a regular expression. maskAll becomes (.+), which
			// matches a whole non-empty value. maskRegExp takes the first maskerRegExp value, or
			// stays maskRegExp when that key is absent or empty. Any other choice clears it.
			if(masker!=null){
				if( masker.equals("maskAll")){
					masker = "(.+)";
				}
				else if( masker.equals("maskRegExp")){
					if(pattInfoMap.containsKey("maskerRegExp")){
						String[] maskerRegExpValues = (String[])pattInfoMap.get("maskerRegExp");
						if(maskerRegExpValues!=null&&maskerRegExpValues.length!=0){
							masker = maskerRegExpValues[0];
						}
					}
				}
				else{
					masker = "";
				}
			}
		}

		if(charsLength.length()>0 ){	
			generalAttributes+=( ",charsLength="+  charsLength);
		}
		if(trimChars.length()>0 ){
			if(charsLength.length()>0){
				generalAttributes+=( ";");
			}
			else{
				generalAttributes+=( ",");
			}
			generalAttributes+=( "trimChars="+  trimChars);
		}
		if(delimiterChars.length()>0 ){
			if(trimChars.length()>0){
				generalAttributes+=( ";");
			}
			else{
				generalAttributes+=( ",");
			}
			generalAttributes+=( "delimiterChars="+  delimiterChars);
		}
		if(masker.length()>0 ){
			if(delimiterChars.length()>0){
				generalAttributes+=( ";");
			}
			else{
				generalAttributes+=( ",");
			}		
			generalAttributes+=( "masker="+  masker);
		}


		return;
	}
	
	
	/**
	 * charsLength passes if it parses as an int or compiles as a regular expression: 12 passes the
	 * first test, [a-z]+ passes the second, and [a- fails both.
	 */
	public String validateFormat() {
		String ok = "";
		// The check ignores case, so DUMMY is rejected too.
		if(name != null && name.equalsIgnoreCase("dummy"))
			return "'Dummy' it's not a valid name. Please insert a different name.";
		if(charsLength.length() > 0){
			
			try{//first try to parse the parameter to a number
				Integer.parseInt(charsLength);
			}
			catch(Exception numberError){//let check if it's a regular expression
				try{
					Pattern.compile(charsLength);
				}			
				catch(Exception patternError){
					return "Chars length input value is illegal";
				}
			}

		}
		return ok;
	}

	public String getCharsLength() {
		return charsLength;
	}

	public void setCharsLength(String charsLength) {
		this.charsLength = charsLength;
	}

	


	public String getDelimiterChars() {
		return delimiterChars;
	}

	public void setDelimiterChars(String delimiterChars) {
		this.delimiterChars = delimiterChars;
	}

	public String getTrimChars() {
		return trimChars;
	}

	public void setTrimChars(String trimChars) {
		this.trimChars = trimChars;
	}
	
	public String getMasker() {
		return masker;
	}

	public void setMasker(String masker) {
		this.masker = masker;
	}
    
	protected void updatePropertiesFromString(String propData) {
		ZalmerioUtil.addPropertiesFromString(propData, prop);
	}

	public String getGeneralAttributes() {
		return generalAttributes;
	}
	
	
	public void setGeneralAttributes(String generalAttributes) {
		this.generalAttributes = generalAttributes;
	}

	/**
	 * Two fields match when their types are equal and, if this field has a charsLength, the
	 * charsLength values are equal as well; a null argument never matches.
	 */
	public boolean isSameField(FieldBuilder fieldToCompare) {
		if ( fieldToCompare == null ) {
			return false;
		}
		boolean isSame = true;
		// This field's type must be non-null here, since equals is called on it.
		isSame = type.equals( fieldToCompare.getType() );

		if ( ! isSame ) {
			return false;
		}

		if (charsLength != null && fieldToCompare != null ) {
			return charsLength.equals( fieldToCompare.charsLength );
		}
		return isSame;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	} 
	


}
