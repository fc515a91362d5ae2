/*
 * Carries a row of field values as a data packet and renders it as one delimited text line in
 * getBytes. The prefix, suffix, delimiter and charset fields shape that rendering and are read
 * only when getBytes runs, so they may be set before or after the values.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class ObjectArrDataPacket extends DataPacket {
    
    protected static final Logger log = Logger.getLogger(ObjectArrDataPacket.class);

    public static final String DEFAULT_DELIMITER = "*;*";
    public static final String NULL_VALUE = "NULL";

    protected Object[] fieldsValue;
    
    protected String charSet;
    protected String fieldPrefix = null;
    protected String fieldSuffix = null;
    
    protected String delimiter = DEFAULT_DELIMITER;
    
    @Override
    public Object getData() {
        return getFieldsValue();
    }
    
    @Override
    public void setData(Object data) {
        // Values of any other type are ignored, keeping the previous array.
        if (data == null || data instanceof Object[]) {
            setFieldsValue((Object[]) data);
        }
    }
    
    /**
     * Example with the defaults: values {"a", null} become "a*;*NULL"; with prefix "[" and suffix
     * "]" they become "[a]*;*[NULL]". The delimiter goes between fields only, and a null delimiter
     * joins the fields with nothing between them.
     */
    public byte[] getBytes() {
        if (fieldsValue == null)
            return null;
        try {

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fieldsValue.length; i++) {
                if (i > 0 && delimiter != null)
                    sb.append(delimiter);
                if (fieldPrefix != null)
                    sb.append(fieldPrefix);

                // Null elements are written as the NULL_VALUE text, so they cannot be told apart
                // from a field that holds that string.
                sb.append(fieldsValue[i] != null ? fieldsValue[i] : NULL_VALUE);

                if (fieldSuffix != null)
                    sb.append(fieldSuffix);
            }

            // An unknown charset name is logged and yields null instead of throwing; a null
            // charSet uses the platform default encoding.
            return (charSet != null ? sb.toString().getBytes(charSet) : sb.toString().getBytes());
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to get bytes from data packet", e);
            return null;
        }
    }
    
    public Object[] getFieldsValue() {
        return fieldsValue;
    }
    public void setFieldsValue(Object[] fieldsValue) {
        this.fieldsValue = fieldsValue;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
