/*
 * Pairs a data source with the key under which MultiDataSourceManager indexes it, and forwards
 * calls to that source without failing when no source is set. Calls that exist only on
 * LinearDataSource are passed on when the source is one; otherwise they do nothing or return null.
 */
package zalmerio.eye.data.source;

import java.io.File;
import java.io.Serializable;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

/**
 * Wraps a data source together with its key.
 **/
public class DataSourceWrapper implements Serializable {
  private static final long serialVersionUID = -2485178331820279781L;
  protected DataSource ds;
  protected String key;

  /**
   * Source and key are set together; the manager copies the key into its map when the wrapper is
   * added, so changing it later leaves that map stale.
   */
  public void setDataSource(DataSource ds,String key){
    this.ds = ds;
    this.key = key;
  }

  public DataSource getDataSource() {
    return ds;
  }

  public String getKey() {
    return key;
  }

  public void dispose() {
    if (ds != null) {
      ds.dispose();
    }
  }

  public DataReferenceBuilder getDataReferenceBuilder() {
    if (ds != null && ds instanceof LinearDataSource) {
      return ((LinearDataSource)ds).getDataReferenceBuilder();
    }
    return null;
  }

  public long getSize() {
    if (ds != null) {
      return ds.getSize();
    } else {
      // A negative size marks a wrapper that has no data source.
      return -1;
    }
  }

  public void setDataViewMode(int dataViewMode) {
    DataSource ds = getDataSource();
    // instanceof is false for null, so a wrapper without a source is ignored here.
    if (ds instanceof LinearDataSource) {
      ((LinearDataSource)ds).setDataViewMode(dataViewMode);
    }
  }
  
  public void setTotalDataSource(int totalDataSource) {
    DataSource ds = getDataSource();
    if (ds instanceof LinearDataSource) {
      ((LinearDataSource)ds).setTotalDataSource(totalDataSource);
    }
  }

  public String getID() {
    if (ds != null) {
      return ds.getID();
    }
    return null;
  }
  
  public File[] getDataAsFiles() {
    if (ds instanceof LinearDataSource) {
      return ((LinearDataSource)ds).getDataAsFiles();
    }
    return null;
  }
  
  public boolean metaDataMatches(DataSourceMetaData dsMeta)
  {
	  if(ds != null)
	  {
		  return ds.metaDataMatches(dsMeta);
	  }
	  else
	  {
		  return false;
	  }
  }
  
  public DataSourceMetaData getMetaData()
  {
	  if( ds instanceof LinearDataSource)
	  {
		  return ((LinearDataSource)ds).getMetaData();
	  }
	  else
	  {
		  return null;
	  }
  }
}
