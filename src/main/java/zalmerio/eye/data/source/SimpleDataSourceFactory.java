/*
 * Factory that creates its data source by looking up a configured name in the class resource
 * manager under the DATA_SOURCE category, and stores that name in a dataSourceName attribute of
 * its XML element.
 */
package zalmerio.eye.data.source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

/**
 * DataSourceFactory that create a single basic DataSource
 * by its name.
 **/
public class SimpleDataSourceFactory extends DataSourceFactory {
  private static final long serialVersionUID = -3297791458150664268L;
  protected static final String DATA_SOURCE_NAME_ATT = "dataSourceName";
  protected String dataSourceName ;

  public SimpleDataSourceFactory() {

  }

  public SimpleDataSourceFactory(String dataSourceName) {
    setDataSourceName(dataSourceName);
  }
  
  public void setConfiguration(Element elem) {
    setDataSourceName(elem.getAttribute(DATA_SOURCE_NAME_ATT));
    super.setConfiguration(elem);
  }

  public Element getConfiguration(Document doc) {
    // The superclass builds the element by creating a data source, which needs the name to be set
    // already.
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(DATA_SOURCE_NAME_ATT,dataSourceName);
    return elem;
  }

  public void setDataSourceName(String name) {
    dataSourceName = name;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public DataSource createBasicDataSource() {
    // Whatever the resource manager returns is cast to DataSource, so a lookup that yields another
    // type fails here with ClassCastException.
    return (DataSource)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE",getDataSourceName());
  }
}
