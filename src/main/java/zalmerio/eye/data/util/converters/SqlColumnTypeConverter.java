/*
 * Translates integer column type codes through a lookup table read from XML. setConfiguration
 * reads every ColumnType element beneath the given element and stores its from and to attributes
 * as integers. getColType then returns the mapped code, or the input unchanged when no entry
 * applies. Each call to setConfiguration adds to the same table, so a later entry for the same
 * from code replaces an earlier one.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;

public class SqlColumnTypeConverter implements XmlCofingFile {
    public static final String SQL_COLUMN_TYPE_CONVERTER_TAG = "SqlColumnTypeConverter";

    public static final String COLUMN_TYPE_TAG = "ColumnType";

    final String FROM_ATT = "from";

    final String TO_ATT = "to";

    protected static final Logger log = Logger.getLogger(SqlColumnTypeConverter.class);

    /**
     * Integer from-code to Integer to-code, filled only by setConfiguration.
     */
    private HashMap columnTypes = new HashMap();

    public int getColType(int fromType) {
        Integer from = new Integer(fromType);
        if (columnTypes.containsKey(from)) {
            Integer to = (Integer) columnTypes.get(from);
            if (to != null)
                return to.intValue();
            else
                return fromType;
        } else
            return fromType;
    }

    public void setConfiguration(Element elem) {
        if (elem == null)
            return;

        NodeList nl = elem.getElementsByTagName(COLUMN_TYPE_TAG);
        Element el = null;
        String from = null;
        String to = null;

        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            from = el.getAttribute(FROM_ATT);
            to = el.getAttribute(TO_ATT);
            // A non-numeric or missing attribute makes valueOf throw, so the entry is logged and
            // skipped while the loop goes on; for example, from="abc" adds nothing.
            try {
                Integer fromInt = Integer.valueOf(from);
                Integer toInt = Integer.valueOf(to);
                columnTypes.put(fromInt, toInt);
            } catch (Throwable e) {
                log.error("Failed to load column type converter (from: " + from + " to: " + to + ")", e);
            }
        }
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

}
