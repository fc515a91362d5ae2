/*
 * Builds and holds the SQL conversion helpers used for one database type. The constructor creates
 * empty helpers, then loadSqlConverterFactory parses the XML file and passes the matching section
 * to setConfiguration. That method feeds each kind of element to its helper: mask type converters
 * and filter converters are created from their elements and stored by name, while the statement,
 * column name, column type and property helpers are configured in place. The getters then hand out
 * these shared helper objects.
 */
package zalmerio.eye.data.util.converters;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Reads zalmerioSqlConverters.xml: the "default" section first, then the section for dbType. Named
 * entries from the later section replace those from the earlier one.
 */
public class ZalmerioSqlConverterFactory implements XmlCofingFile {
    protected transient Logger log = Logger.getLogger(this.getClass());

    /**
     * Name attribute to MaskSqlTypeConverter; an entry named string serves as the fallback in
     * getConverterByType.
     */
    private HashMap converters;

    private SqlColumnNameConverter colNameConv;

    protected SqlStatmentsConverter statConv;

    protected SqlColumnTypeConverter colTypeConv;

    public final String ZALMERIO_SQL_CONVERTER_FACTORY_TAG = "ZalmerioSqlConverterFactory";

    /**
     * Relative to ZALMERIO_ROOT_PATH. If the result is a relative path, getAbsolutePath resolves
     * it against the working directory.
     */
    public final String ZALMERIO_SQL_CONVERTER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/zalmerioSqlConverters.xml";

    public final String DEFAULT_CONVERTERS_TAG = "default";

    private HashMap filterConverters;

    protected SqlProperties sqlProperties = null;

    public ZalmerioSqlConverterFactory() {
        this(null);
    }

    public ZalmerioSqlConverterFactory(String dbType) {
        // The helpers must exist before loading, because setConfiguration configures them in place
        // rather than creating them.
        converters = new HashMap();
        filterConverters = new HashMap();
        colNameConv = new SqlColumnNameConverter();
        statConv = new SqlStatmentsConverter();
        colTypeConv = new SqlColumnTypeConverter();
        sqlProperties = new SqlProperties();
        loadSqlConverterFactory(DEFAULT_CONVERTERS_TAG);
        if (dbType != null)
            loadSqlConverterFactory(dbType);
    }

    public void loadSqlConverterFactory(String db) {
        try {
            // The file is parsed again on each call.
            Document doc = XMLUtil.parseXML(new File(ZALMERIO_SQL_CONVERTER_FILE).getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(ZALMERIO_SQL_CONVERTER_FACTORY_TAG);
            // Only the first ZalmerioSqlConverterFactory element is used, and if there is none,
            // the resulting NullPointerException is caught and logged below. A missing section for
            // db gives a null element, which setConfiguration ignores.
            Element el = ((Element) nl.item(0));
            nl = el.getElementsByTagName(db);
            setConfiguration((Element) nl.item(0));
        } catch (Exception e) {
            log.error("Failed to load sql converter factory " + db, e);
        }
    }

    public void setConfiguration(Element elem) {
        if (elem == null)
            return;
        NodeList nl = elem.getElementsByTagName("MaskSqlTypeConverter");
        Element el = null;
        Object obj = null;
        MaskSqlTypeConverter converter = null;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elName = el.getAttribute("name");
            // A null result from Configurator.createInstance skips the entry.
            obj = Configurator.createInstance(el);
            if (obj != null) {
                converter = (MaskSqlTypeConverter) obj;
                converter.setConfiguration(el);
                converters.put(elName, converter);
            }
        }
        nl = elem.getElementsByTagName("SqlColumnNameConverter");
        // Only the first SqlColumnNameConverter element is applied.
        el = (Element) nl.item(0);
        if (el != null)
            colNameConv.setConfiguration(el);
        el = XMLUtil.getElementByTagName(elem, SqlStatmentsConverter.SQL_STATEMENT_CONVERTER_TAG);
        if (el != null)
            statConv.setConfiguration(el);
        // colTypeConverter
        el = XMLUtil.getElementByTagName(elem, SqlColumnTypeConverter.SQL_COLUMN_TYPE_CONVERTER_TAG);
        if (el != null)
            colTypeConv.setConfiguration(el);

        nl = elem.getElementsByTagName("FilterConverter");
        FilterConverter filterConverter = null;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elName = el.getAttribute("name");
            obj = Configurator.createInstance(el);
            if (obj != null) {
                filterConverter = (FilterConverter) obj;
                filterConverter.setConfiguration(el);
                filterConverters.put(elName, filterConverter);
            }
        }

        // Every Properties element is merged into the same SqlProperties object, so keys from
        // later elements overwrite earlier ones.
        nl = elem.getElementsByTagName(SqlProperties.PROPERTIES_TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            sqlProperties.setConfiguration(el);
        }
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    public MaskSqlTypeConverter getConverterByType(String type) {
        if (type == null)
            return null;
        MaskSqlTypeConverter converter = (MaskSqlTypeConverter) converters.get(type);
        // An unknown type falls back to the string converter. Null comes back only when type is
        // null or there is no string entry.
        if (converter == null)
            converter = (MaskSqlTypeConverter) converters.get("string");
        return converter;
    }

    /**
     * @return Returns the colNameConv.
     */
    public SqlColumnNameConverter getColNameConv() {
        return colNameConv;
    }

    public SqlStatmentsConverter getSqlStatmentsConverter() {
        return statConv;
    }

    public FilterConverter getFilterConverterByType(String type) {
        if (type == null)
            return null;
        // There is no fallback here: an unknown type returns null.
        return (FilterConverter) filterConverters.get(type);
    }

    public SqlProperties getSqlProperties() {
        return sqlProperties;
    }

    public void setSqlProperties(SqlProperties sqlProperties) {
        this.sqlProperties = sqlProperties;
    }

    /**
     * @return Returns the colTypeConv.
     */
    public SqlColumnTypeConverter getColTypeConv() {
        return colTypeConv;
    }

    /**
     * @param colTypeConv
     *            The colTypeConv to set.
     */
    public void setColTypeConv(SqlColumnTypeConverter colTypeConv) {
        this.colTypeConv = colTypeConv;
    }
}
