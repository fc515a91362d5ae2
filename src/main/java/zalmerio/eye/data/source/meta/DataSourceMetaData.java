/*
 * Holds the serializable description of one data source: its type, name, start and end reference
 * keys, and size. MetaDataWriter stores it and MetaDataReader reads it back, using files that end
 * in META_DATA_EXTENSION.
 */
package zalmerio.eye.data.source.meta;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class DataSourceMetaData implements Serializable, Comparable {
  /**
   * Fixed so that .meta files written earlier still deserialize; changing it makes those files
   * unreadable.
   */
  private static final long serialVersionUID = 2205339856714923491L;
  public static final String META_DATA_EXTENSION = ".meta";
  protected static Logger log = Logger.getLogger(DataSourceMetaData.class);

  protected String type;
  protected String dsName;

  protected String startRefKey;
  protected String endRefKey;

  protected long size;


  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getStartRefKey() {
    return startRefKey;
  }

  public void setStartRefKey(String startRefKey) {
    this.startRefKey = startRefKey;
  }

  public String getEndRefKey() {
    return endRefKey;
  }

  public void setEndRefKey(String endRefKey) {
    this.endRefKey = endRefKey;
  }

  public String getDsName() {
    return dsName;
  }

  public void setDsName(String dsName) {
    this.dsName = dsName;
  }

  /**
   * Every pair compares as equal, so a stable sort such as Collections.sort leaves the order
   * unchanged.
   */
  public int compareTo(Object o) {
    return 0;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }


  /**
   * The base class reports every instance as valid.
   */
  public boolean isValid() {
    return true;
  }


}
