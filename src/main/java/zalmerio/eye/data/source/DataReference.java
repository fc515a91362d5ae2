/*
 * Identifies a position inside a data source and converts it to and from a flat string key. getKey
 * writes the instance name followed by the subclass's key parameters. createInstanceFromKey reads
 * the first token back as a class name, instantiates the matching subclass and passes the
 * remaining tokens to its initFromKey. Equality compares keys, so the key must encode everything
 * that tells two references apart.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.files.FileDataReference;

/**
 * Represents a reference to a location inside data source. 
 **/
public class DataReference implements Serializable {
  private static final long serialVersionUID = 3497640009130660594L;
  private static final Logger staticLog = Logger.getLogger(DataReference.class);
  protected static Logger log = Logger.getLogger(DataReference.class);
  /**
   * StringTokenizer treats each character here as a separate delimiter, so keys split on every '*'
   * or ';' and empty tokens between delimiters are dropped; key parameters must not contain either
   * character.
   */
  protected static final String SEPERATED_PARAMETERS = "*;*";
  /**
   * This flag is not part of the key, so equals and a round trip through a key ignore it.
   */
  protected boolean isStartOfRecord = false;

  /** @return unique key so this reference can be reconstructed */
  public String getKey() {
    StringBuffer result = new StringBuffer();
    result.append(getInstanceName());
    // For example, class name a.B with parameters x gives a.B*;*x, while empty parameters leave
    // the class name alone.
    addParameterToKey(result,getKeyParameters());
    return result.toString();
  }

  /** Create the instance from key */
  public void initFromKey(String key) {
    initFromKey(new StringTokenizer(key,SEPERATED_PARAMETERS));
  }

  public void initFromKey(StringTokenizer tokens) {

  }

  public static DataReference createInstanceFromKey(String key) {
    try {
      StringTokenizer tokens = new StringTokenizer(key,SEPERATED_PARAMETERS);
      return createInstanceFromKey(tokens);
    } catch (Exception e) {
      // Any failure while parsing or instantiating, such as an empty key with no first token, is
      // logged and returned as null.
      staticLog.error("Failed when createInstanceFromKey for key "+key ,e);
      return null;
    }
  }

  public static DataReference createInstanceFromKey(StringTokenizer tokens) {
    String className = tokens.nextToken();
    // A blank first token yields null; MultiDataReference writes a single space for a missing
    // child, so null entries survive a round trip this way.
    if (className.trim().length() == 0) {
      return null;
    }
    DataReference ref = null;
    if (className.equals("LogFileDataRef")) {
      ref = new FileDataReference();
    } else {
      ref = (DataReference)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_REFERENCE",className);
    }
    if (ref != null) {
      ref.initFromKey(tokens);
    }
    return ref;
  }

  protected String getInstanceName() {
    return getClass().getName();
  }

  /** @return a string builds from parameters. Parameters must be serialized,
  unique format */
  protected String getKeyParameters() {
    return "";
  }

  protected String getSeperator() {
    return SEPERATED_PARAMETERS;
  }

  protected void addParameterToKey(StringBuffer key,String param) {
    if (param != null && param.length() > 0) {
      if (key.length() > 0){
        key.append(getSeperator());
      }
      key.append(param);
    }
  }

  @Override
  public String toString() {
    return getKey();
  }

  /** 
   * implement equals so 2 references won't be equal if one extends the other
   * and have the same key
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof DataReference) {
      String key = getKey();
      String key1 = ((DataReference)obj).getKey();
      if (key != null && key1 != null) {
        return key.equals(key1);
      }
    }
    return false ;
  }

  public boolean isStartOfRecordDataReference() {
    return isStartOfRecord;
  }

  public void setStartOfRecordDataReference(boolean isStartOfRecord) {
    this.isStartOfRecord = isStartOfRecord;
  }
}
