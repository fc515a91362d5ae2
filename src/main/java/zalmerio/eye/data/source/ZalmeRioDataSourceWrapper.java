/*
 * Defines the abstract base for data-source wrappers and a static factory that chooses a concrete
 * wrapper class by looking up the source's exact runtime class name in a fixed table. The factory
 * builds the wrapper by name through Configurator, turns off background use on the source, and
 * then attaches the source and the lbmId. Subclasses supply lifecycle, navigation and metadata
 * operations. The base supplies defaults: getNextDataSource hands out the source once, guarded by
 * dataSourceUsed; needToUpdate is driven by the updated flag; and a position is read from a
 * LogDataSourceResult when one is given.
 */
package zalmerio.eye.data.source;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.wrappers.ZalmeRioLinearDataSourceWrapper;
import zalmerio.eye.util.Configurator;

abstract public class ZalmeRioDataSourceWrapper {
  /**
   * Keys are fully qualified source class names and values are fully qualified wrapper class
   * names, both stored as Strings; the map is filled once by the static block below.
   */
  protected final static HashMap dataSourceClassKeys = new HashMap();
  protected final static Logger log = Logger.getLogger(ZalmeRioDataSourceWrapper.class);
  /**
   * Subclasses set this after a successful update, and needToUpdate returns its negation, so
   * checked updates stop after the first success.
   */
  protected boolean updated = false;
  /**
   * Once true, getNextDataSource returns null; nothing in this class resets it.
   */
  protected boolean dataSourceUsed = false;

  /**
   * Starts at -1 and changes only through setLastModified or a subclass.
   */
  protected long lastModified = -1;
  protected long count = 0;

  // maps data source class names to the wrapper class that handles them
  static {
    dataSourceClassKeys.put("default", "zalmerio.eye.data.source.wrappers.ZalmeRioMultiFilesDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.files.MultiFilesDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioMultiFilesDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.db.OnlineDBDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioDBOnlineDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.xml.XMLElementDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioXMLDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.winevent.WinEventDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioWinEventDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.remote.ProxyLinearDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioRemoteDataSourceWrapper");

  }


  /**
   * Returns null for a null source or an unmapped class. Matching is on the exact class name, so a
   * subclass of a mapped source gets no wrapper. The mapped class must extend
   * ZalmeRioLinearDataSourceWrapper or the cast fails.
   */
  public static ZalmeRioLinearDataSourceWrapper createInstanceByDataSource(LinearDataSource lds, String lbmId) {
    if (lds == null) return null;
    String className = (String) dataSourceClassKeys.get(lds.getClass().getName());
    if (className == null || className.length() == 0) return null;
    // The wrapper is built from its class name with no source attached, so the source and id are
    // set on it immediately afterwards.
    ZalmeRioLinearDataSourceWrapper cds = (ZalmeRioLinearDataSourceWrapper) Configurator.createInstance(className);
    lds.setAllowUseInBackground(false);
    cds.setLds(lds);
    cds.setLbmId(lbmId);
    return cds;
  }

  public abstract void init();

  public abstract void dispose();

  public abstract void update(boolean checkIfUpdated);

  public abstract void gotoStart();

  public abstract DataReference getRef();

  public abstract void setDataViewMode(int dataViewMode);

  public abstract void setCompleteDataRefInfo();

  public abstract boolean useFileNamesMapper();

  public abstract boolean setFileDataSourceCacheMetadata(boolean cacheMetadata);

  public abstract void close();

  public abstract long getTotalSize();

  public abstract LinearDataSource getDataSource();

  public abstract DataSourceMetaData getMetaData();

  public abstract String getDataSourceName();

  public abstract DataReference getLastDataReference();

  public abstract void updateLastModified();

  public boolean useMetaData() {
    return true;
  }

  public boolean needToUpdate() {
    return !updated;
  }

  public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
    return getDataSource();
  }

  /**
   * The first call returns getDataSource() and every later call returns null, which makes a
   * wrapper yield exactly one source when iterated.
   */
  public LinearDataSource getNextDataSource() {
    if (dataSourceUsed) return null;
    dataSourceUsed = true;
    return getDataSource();
  }

  public LinearDataSource getCurrentDataSource() {
    return getDataSource();
  }

  public LinearDataSource getDataSourceByName(String dsName) {
	    return  null;
	  }

  /**
   * Only a LogDataSourceResult carries a position; for null or any other result type this returns
   * 0, and the ds argument is not consulted.
   */
  public long getPosition(DataSource ds, DataSourceResult dsr) {
    if (dsr != null && dsr instanceof LogDataSourceResult) {
      return ((LogDataSourceResult) dsr).getTotalPosition();
    }
    return 0;
  }

  public boolean dsChanged() {
    return false;
  }

  public boolean isChanged() {
    return false;
  }

  public void updateDs() {
    return;
  }

  /**
   * Default treats the source as valid and, below, any two metadata objects as equal without
   * inspecting them.
   */
  public boolean validateDs() {
    return true;
  }

  public boolean metaDatasEqual(DataSourceMetaData md1, DataSourceMetaData md2) {
    return true;
  }


  /**
   * Requires getDataSource() to return a non-null source, since the comparator is read from it
   * directly.
   */
  public Comparator getDataRefComparator() {
    return getDataSource().getDataRefComparator();
  }


  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }


}
