/*
 * Pairs a DataSourceMetaData with a reference key and, optionally, the name of its metadata file,
 * along with a needToUpdate flag that callers set and read; it does no file I/O itself.
 */
package zalmerio.eye.data.source.meta;

import zalmerio.eye.data.log.files.FileDataSourceMetaData;

public class MetaDataWrapper {

  DataSourceMetaData dsMeta;
  String refkey;

  boolean needToUpdate = false;

  protected String metaDataFileName;

  /**
   * With this constructor, metaDataFileName stays null.
   */
  public MetaDataWrapper(DataSourceMetaData dsMeta, String refkey) {
    this.dsMeta = dsMeta;
    this.refkey = refkey;
  }

  public MetaDataWrapper(DataSourceMetaData dsMeta, String refkey, String metaDataFileName) {
    this.dsMeta = dsMeta;
    this.refkey = refkey;
    this.metaDataFileName = metaDataFileName;
  }


  public DataSourceMetaData getDsMeta() {
    return dsMeta;
  }

  /**
   * Narrower than the getter: only a FileDataSourceMetaData can be set here, and the assignment
   * shows it is a DataSourceMetaData subtype.
   */
  public void setFdsMeta(FileDataSourceMetaData dsMeta) {
    this.dsMeta = dsMeta;
  }

  public String getRefkey() {
    return refkey;
  }

  public void setRefkey(String refkey) {
    this.refkey = refkey;
  }

  public boolean isNeedToUpdate() {
    return needToUpdate;  
  }

  public void setNeedToUpdate(boolean needToUpdate) {
    this.needToUpdate = needToUpdate;
  }

  public String getMetaDataFileName() {
    return metaDataFileName;
  }

  public void setMetaDataFileName(String metaDataFileName) {
    this.metaDataFileName = metaDataFileName;
  }
}
