/*
 * Abstract base for data sources that adds an optional status object and a closed flag to the XML
 * configuration support inherited from Configurator; subclasses supply identity, size, disposal
 * and metadata matching.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.util.Configurator;

/**
 * Represents a dataSource.
 * This class will implement some common parameters.
 **/
abstract public class DataSource extends Configurator implements Serializable {
  static final long serialVersionUID = -8477681779640961160L;
  protected transient Logger log = Logger.getLogger(getClass());
  protected DataStatus status = null;
  protected boolean isClosed ;
  public static final String DATA_SOURCE_TAG = "DataSource";

  abstract public String getID();
  abstract public String getName();
  abstract public void dispose();
  abstract public long getSize();

  abstract public boolean metaDataMatches(DataSourceMetaData dsMeta);

  /**
   * Does nothing by default, so subclasses that can refresh their content override it.
   */
  public void update() throws Exception {
  }

  /**
   * DataSourceFactory looks for a child element with this tag to configure the sources it creates.
   */
  public String getTagName() {
    return DATA_SOURCE_TAG;
  }

  public void clearStatus() {
    status = null;
  }

  public DataStatus getStatus() {
    return status;
  }

  public void setStatus(DataStatus status) {
    this.status = status;
  }

  public boolean isClosed() {
    return false;
  }

  public void setClosed(boolean isClosed) {
    this.isClosed = isClosed;
  }
}
