/*
 * Creates data sources and carries their XML configuration. setConfiguration keeps the factory's
 * first DataSource child element, createDataSource applies it to each new source, and
 * getConfiguration writes a freshly created source's configuration back as a child element.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class DataSourceFactory extends Configurator implements Serializable {
  public static final String DATA_SOURCE_FACTORY_TAG = "DataSourceFactory";
  protected Element dataSourceElem;

  abstract public DataSource createBasicDataSource();

  public DataSource createDataSource() {
    DataSource basic = createBasicDataSource();
    if (dataSourceElem != null) {
      basic.setConfiguration(dataSourceElem);
    }
    return basic;
  }

  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    dataSourceElem = XMLUtil.getFirstElementByTagName(elem,DataSource.DATA_SOURCE_TAG);
  }

  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    // Building the configuration instantiates a data source, so createBasicDataSource must work at
    // this point.
    DataSource ds = createDataSource();
    Element dsElem = ds.getConfiguration(doc);
    if (dsElem != null) {
      elem.appendChild(dsElem);
    }
    return elem;
  }

  public String getTagName() {
    return DATA_SOURCE_FACTORY_TAG;
  }
}
