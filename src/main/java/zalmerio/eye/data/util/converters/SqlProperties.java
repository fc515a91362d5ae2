/*
 * Collects key/value pairs from Property elements into one Properties object, which callers read
 * directly or through getDbRowIdName.
 */
package zalmerio.eye.data.util.converters;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class SqlProperties implements XmlCofingFile {
    public static final String PROPERTIES_TAG = "Properties";

    public static final String PROPERTY_TAG = "Property";

    public static final String KEY_ATT = "key";

    public static final String VALUE_ATT = "value";

    protected Properties prop = new Properties();

    public void setConfiguration(Element elem) {
        // Each call adds to the pairs already held, and a repeated key keeps the last value set. A
        // missing attribute comes back from getAttribute as an empty string, so it is stored as
        // such.
        List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_TAG);
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            prop.setProperty(e.getAttribute(KEY_ATT), e.getAttribute(VALUE_ATT));
        }
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * @return Returns the prop.
     */
    public Properties getProp() {
        return prop;
    }

    /**
     * @param prop
     *            The prop to set.
     */
    public void setProp(Properties prop) {
        this.prop = prop;
    }

    public String getDbRowIdName() {
        // Null when no rowIdName property was configured.
        return prop.getProperty("rowIdName", null);
    }
}
