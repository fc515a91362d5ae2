/*
 * Holds one item returned by a data source: an id, the reference where the item was found, its
 * value, extra information, an error flag and optional metadata properties.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;
import java.util.Properties;

/**
 * Represents everything that dataSource should return.
 **/
public class DataSourceResult implements Cloneable, Serializable {
  private static final long serialVersionUID = 2978807789614156141L;
  protected String id;
  protected DataReference dataRef;
  /**
   * Typed as Object, so readers must cast it to whatever the producing source stored.
   */
  protected Object value; 
  protected Object externalInfo;
  protected boolean isError = false;
  /**
   * Stays null until setMetaDataProp is called.
   */
  protected Properties metaDataProp = null;

  public DataSourceResult() {

  }

  public DataSourceResult(String id,DataReference dataRef,Object value,Object externalInfo) {
    // Delegates to init so the same values can also be reassigned later on an existing instance.
    init(id,dataRef,value,externalInfo);
  }

  /**
   * Goes through the setters, so a subclass that overrides one of them also sees these values.
   */
  public void init(String id,DataReference dataRef,Object value,Object externalInfo) {
    setID(id);
    setDataReference(dataRef);
    setValue(value);
    setExternalInfo(externalInfo);
  }

  public void setID(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }

  public void setDataReference(DataReference dataRef) {
    this.dataRef = dataRef;
  }

  public DataReference getDataReference() {
    return dataRef;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setExternalInfo(Object externalInfo) {
    this.externalInfo = externalInfo;
  }

  public Object getExternalInfo() {
    return externalInfo;
  }

  public boolean isError() {
    return isError;
  }

  public void setError(boolean isError) {
    this.isError = isError;
  }

  public Properties getMetaDataProp() {
    return metaDataProp;
  }

  public void setMetaDataProp(Properties metaDataProp) {
    this.metaDataProp = metaDataProp;
  }
}
