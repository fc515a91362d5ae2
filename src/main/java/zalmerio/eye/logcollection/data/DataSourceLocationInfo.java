/*
 * Location of a data source collection adapter, kept as configuration XML. getConfiguration adds
 * the type attribute and the data source's own element to the base element. setConfiguration reads
 * the type back and rebuilds the data source from the first child element that names a class. The
 * key and description come from the data source, and accept always refuses.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Location of a data source collection adapter: a product data source (for example the files of
 * a MultiFilesDataSource) and its type ("file" or "ssh"), which picks the admin builder. The data
 * source is kept inside the LocationInfo element as its own configuration element.
 */
public class DataSourceLocationInfo extends LocationInfo {

	private static final long serialVersionUID = 1L;

	public static final String DATA_SOURCE_LOCATION_TYPE = "DataSource";
	public static final String DS_TYPE_ATT = "dsType";

	protected String dsType;
	/**
	 * Transient, so Java serialization drops it; it is rebuilt only through setConfiguration.
	 */
	protected transient LinearDataSource lds;

	public DataSourceLocationInfo() {
	}

	public DataSourceLocationInfo(String dsType, LinearDataSource lds) {
		this.dsType = dsType;
		this.lds = lds;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setDsType(XMLUtil.getAttribute(elem, DS_TYPE_ATT, null));
		Element dsElem = null;
		java.util.List children = XMLUtil.getChildsElements(elem);
		for (int i = 0; children != null && i < children.size(); i++) {
			Element e = (Element) children.get(i);
			// Account and LocationInfoConstraints children also carry a class key, so they are
			// skipped when looking for the data source element.
			if (e.hasAttribute(Configurator.CLASS_KEY_ATT) && !e.getTagName().equals("Account")
					&& !e.getTagName().equals("LocationInfoConstraints")) {
				dsElem = e;
				break;
			}
		}
		if (dsElem != null) {
			// data sources save their class key (e.g. LogMultiFileDataSource), or a class name
			Object o = Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE",
					dsElem.getAttribute(Configurator.CLASS_KEY_ATT));
			// An object that is not a LinearDataSource leaves lds as it was.
			if (o instanceof LinearDataSource) {
				lds = (LinearDataSource) o;
				lds.setConfiguration(dsElem);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (dsType != null) {
			elem.setAttribute(DS_TYPE_ATT, dsType);
		}
		if (lds != null) {
			Element dsElem = lds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}
		return elem;
	}

	public String getType() {
		return DATA_SOURCE_LOCATION_TYPE;
	}

	public void close() {
		if (lds != null) {
			lds.dispose();
		}
	}

	public String getKey() {
		// The key is the data source's ID; null without a data source.
		return lds != null ? lds.getID() : null;
	}

	public String getLocationDescription() {
		// Empty without a data source, so callers never get null here.
		return lds != null ? lds.getName() : "";
	}

	public void init() {
	}

	public boolean accept(Object location) {
		return false;
	}

	public LinearDataSource getLds() {
		return lds;
	}

	public void setLds(LinearDataSource lds) {
		this.lds = lds;
	}

	public String getDsType() {
		return dsType;
	}

	public void setDsType(String dsType) {
		this.dsType = dsType;
	}
}
