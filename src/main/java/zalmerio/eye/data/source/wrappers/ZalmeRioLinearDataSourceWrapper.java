/*
 * Serves as the base for wrappers around a single LinearDataSource held in lds, with default
 * implementations of the abstract operations. Update, goto start, close, view mode and reference
 * lookup all delegate to lds behind null checks, and exceptions from the source are logged instead
 * of propagated. It can also pull records from an optional LinearRecordBuilder and wrap a
 * LogRecord in a LogRecordDataPacket. The factory in ZalmeRioDataSourceWrapper creates subclasses
 * through the no-argument constructor and then calls setLds and setLbmId, so lds is null until
 * that happens.
 */
package zalmerio.eye.data.source.wrappers;

import com.zalmerio.logcollection.data.DataPacket;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;

abstract public class ZalmeRioLinearDataSourceWrapper extends ZalmeRioDataSourceWrapper {
  /**
   * No value is assigned to this in this class.
   */
  public static HashMap collectionDataSourceClassKeys;

  protected String lbmId;
  protected LinearDataSource lds;
  protected FilterCollection fc;


  protected LinearRecordBuilder recBuilder;
  protected DataReference lastRef = null;

  protected final static Logger log = Logger.getLogger(ZalmeRioLinearDataSourceWrapper.class);


  public ZalmeRioLinearDataSourceWrapper(LinearDataSource lds) {
    this.lds = lds;
  }

  public ZalmeRioLinearDataSourceWrapper() {
  }

  /**
   * With checkIfUpdated true, this skips work after the first successful update because
   * needToUpdate then returns false; with false, it always calls lds.update(). If the update
   * throws, updated stays false, so the next checked call retries.
   */
  public void update(boolean checkIfUpdated) {
    if (checkIfUpdated && !needToUpdate()) return;
    if (lds != null) {
      try {
        lds.update();
        updated = true;
      } catch (Exception e) {
        log.error("Failed to update data source " + lds, e);
      }
    }
  }

  /**
   * Disposes the wrapped source, whereas dispose() on the wrapper itself does nothing.
   */
  public void close() {
    if (lds != null) {
      lds.dispose();
    }
  }

  public void gotoStart() {
    if (lds != null) {
      try {
        lds.goStart();
      } catch (Exception e) {
        log.error("Failed to goto start " + lds, e);
      }
    }
  }


  public void setDataViewMode(int dataViewMode) {
    if (getDataSource() != null) {
      getDataSource().setDataViewMode(dataViewMode);
    }
  }

  /**
   * Returns the length in characters of the value's string form, or -1 when the result or its
   * value is null.
   */
  public int getLength(DataSourceResult dsr) {
    if (dsr != null && dsr.getValue() != null) return dsr.getValue().toString().length();
    return -1;
  }


  protected Record getNextRecord() {
    if (getRecBuilder() != null) {
      return getRecBuilder().buildNextRecord();
    }
    return null;
  }

  /**
   * rec must be non-null. Unless a subclass overrides getPosition or getLength, the packet gets
   * position 0 and length -1, because both are called with a null result.
   */
  protected DataPacket createLogRecordDataPacket(LogRecord rec) {
    LogRecordDataPacket dp = new LogRecordDataPacket();
    dp.setData(rec);
    CollectionDataRef ref = new CollectionDataRef(rec.getDataReference());

    dp.setRef(ref);
    dp.setPosition(getPosition(getCurrentDataSource(), null));
    dp.setSource(getCurrentDataSource());
    dp.setLength(getLength(null));
    return dp;
  }

  public DataReference getRef() {
    return getRefFromDs();
  }

  /**
   * Reads from getCurrentDataSource(), so a subclass that switches sources reports the current
   * source's reference; returns null when there is no source or the lookup fails.
   */
  public DataReference getRefFromDs() {
    LinearDataSource ds = getCurrentDataSource();
    if (ds != null) {
      try {
        return ds.getRef();
      } catch (Exception e) {
        log.error("Failed to get data reference from ds " + ds, e);
      }
    }
    return null;
  }

  public DataReference getLastRefFromRecordBuilder() {
    return getRefFromRecordBuilder();
  }

  /**
   * Returns null when there is no builder or the builder throws; unlike getRefFromDs, the
   * exception is not logged.
   */
  public DataReference getRefFromRecordBuilder() {
    DataReference ref = null;
    if (recBuilder != null) {
      try {
        ref = recBuilder.getCurrentReference();
      } catch (Exception e) {
        return null;
      }
    }
    return ref;
  }


  public void init() {
  }

  public void dispose() {
  }

  public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
    return false;
  }

  public void setCompleteDataRefInfo() {
  }

  public boolean useFileNamesMapper() {
    return false;
  }

  public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
    return getDataSource();
  }

  public LinearDataSource getDataSourceByName(String dsName) {
	    return  null;
	  }


  /**
   * Reports 0 when no source is attached.
   */
  public long getTotalSize() {
    return lds == null ? 0 : lds.getSize();
  }

  /**
   * Together with the base getCurrentDataSource, this resolves to lds, so both accessors return
   * the same source unless overridden.
   */
  public LinearDataSource getDataSource() {
    return getLds();
  }

  public LinearDataSource getLds() {
    return lds;
  }

  public void setLds(LinearDataSource lds) {
    this.lds = lds;
  }

  public FilterCollection getFc() {
    return fc;
  }

  public void setFc(FilterCollection fc) {
    this.fc = fc;
  }

  public LinearRecordBuilder getRecBuilder() {
    return recBuilder;
  }

  public void setRecBuilder(LinearRecordBuilder recBuilder) {
    this.recBuilder = recBuilder;
  }

  public String getLbmId() {
    return lbmId;
  }

  public void setLbmId(String lbmId) {
    this.lbmId = lbmId;
  }
}
