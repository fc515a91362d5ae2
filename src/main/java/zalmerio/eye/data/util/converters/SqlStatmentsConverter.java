/*
 * Holds named SQL statement templates and a temporary-table name pattern read from XML, and hands
 * out statements built from them. setConfiguration fills statmentsMap with one StatmentConverter
 * per StatmentsConverter child, keyed by its key attribute. The getters look a key up, work on a
 * clone of the stored entry, and either return its text whole or split it on the entry's
 * separator. getSqlStatments(key, value) replaces the [DATA] marker and convertTempTable replaces
 * [TABLE_NAME]. A later setConfiguration call replaces entries with the same key and leaves the
 * others in place.
 */
package zalmerio.eye.data.util.converters;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SqlStatmentsConverter implements XmlCofingFile {
    public static final String STATEMENT_CONVERTER_TAG = "StatmentsConverter";

    public static final String SQL_STATEMENT_CONVERTER_TAG = "SqlStatmentsConverter";

    public static final String SQL_TEMP_TABLE_NAME_CONVERTER_TAG = "SqlTempTableNameConverter";

    public static final String GENERAL_INFO_TAG = "GeneralInfo";

    public final String SQL_SEPARATOR_ATT = "sqlSeparator";

    public static final String KEY_ATT = "key";

    public static final String USE_SCHEMA_IN_TABLE_NAME_TAG = "useSchemaInTableName";

    public static final String CREATE_TABLE_KEY = "createTable";

    public static final String CREATE_TEMP_TABLE_KEY = "createTempTable";

    public static final String DROP_TABLE_KEY = "dropTable";

    public static final String DROP_TEMP_TABLE_KEY = "dropTempTable";

    public static final String GET_USER_TABLES_KEY = "getUserTables";

    public static final String GENERAL_SELECT_KEY = "generalSelect";

    public static final String TABLE_ROWS_COUNT_KEY = "tableRowsCount";

    public static final String TOPN_KEY = "topN";

    public static final String TABLE_NAME_PARAMETER = "[TABLE_NAME]";

    public static final String DATA_PARAMETER = "[DATA]";

    /**
     * Key string to StatmentConverter template; callers only ever receive clones of these entries.
     */
    protected HashMap statmentsMap = new HashMap();

    /**
     * Pattern containing [TABLE_NAME]; while it is null, table names pass through convertTempTable
     * unchanged.
     */
    protected String tempTableName = null;

    protected transient Logger log = Logger.getLogger(this.getClass());

    /**
     * Stays true unless a GeneralInfo element sets useSchemaInTableName.
     */
    protected boolean useSchemaInTableName = true;

    public void setConfiguration(Element elem) {
        List list = XMLUtil.getChildsElementsByTagName(elem, STATEMENT_CONVERTER_TAG);
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            String key = e.getAttribute(KEY_ATT);
            // The separator is a semicolon when the attribute is absent.
            String sqlSeparator = XMLUtil.getAttribute(e, SQL_SEPARATOR_ATT, ";");
            // Trimmed so that whitespace around the element text does not end up in the first or
            // last statement.
            String value = XMLUtil.getElementData(e).trim();
            statmentsMap.put(key, new StatmentConverter(key, value, sqlSeparator));
        }
        Element e = XMLUtil.getFirstElementByTagName(elem, SQL_TEMP_TABLE_NAME_CONVERTER_TAG);
        if (e != null) {
            String value = XMLUtil.getElementData(e).trim();
            // An empty or whitespace-only element leaves any earlier pattern in place.
            if (value.length() > 0)
                tempTableName = value;
        }

        Element generalInfoElement = XMLUtil.getElementByTagName(elem, GENERAL_INFO_TAG);
        if (generalInfoElement != null) {
            setUseSchemaInTableName(XMLUtil.getAttribute(generalInfoElement, USE_SCHEMA_IN_TABLE_NAME_TAG, true));
        }
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    public StatmentConverter getStatmentConverter(String key) {
        try {
            StatmentConverter stmtConv = (StatmentConverter) statmentsMap.get(key);
            if (stmtConv == null)
                return null;
            // Returning a clone lets callers such as getSqlStatments(key, value) rewrite value
            // without altering the stored template for later calls.
            return (StatmentConverter) stmtConv.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to get statment converter " + key, e);
            return null;
        }
    }

    public String getSqlStatment(String key) {
        StatmentConverter conv = getStatmentConverter(key);
        if (conv == null)
            return null;
        return conv.value;
    }

    public String[] getSqlStatments(String key) {
        StatmentConverter conv = getStatmentConverter(key);
        if (conv == null)
            return new String[0];
        // Example: value "DELETE FROM a;DELETE FROM b" with separator ";" gives two statements. An
        // unknown key gives an empty array rather than null.
        return ZalmerioUtil.split(conv.value, conv.sqlSeparator);
    }

    public String[] getSqlStatments(String key, String value) {
        StatmentConverter conv = getStatmentConverter(key);
        if (conv != null) {
            // The data is inserted before splitting, so any separator inside value also splits the
            // result. With a null value the [DATA] marker stays in the text.
            if (value != null)
                conv.value = ZalmerioUtil.replaceAll(conv.value, DATA_PARAMETER, value);
            return conv.getStametnts();
        }

        return new String[0];
    }

    public StatmentConverter createStatmentConverter(String value) {
        // Builds an entry with no key and a semicolon separator; it is not stored in statmentsMap.
        return new StatmentConverter(value);
    }

    public String convertTempTable(String tableName) {
        if (tempTableName == null || tableName == null) {
            return tableName;
        } else {
            // Example: pattern "tmp_[TABLE_NAME]" with tableName "orders" gives "tmp_orders".
            return ZalmerioUtil.replaceAll(tempTableName, TABLE_NAME_PARAMETER, tableName);
        }
    }

    /**
     * An inner, non-static class, so each instance belongs to its enclosing converter. Its fields
     * are public and mutable, which is why the outer class clones an entry before handing it out.
     */
    public class StatmentConverter implements Cloneable {
        public String key;

        public String value;

        public String sqlSeparator;

        public StatmentConverter(String key, String value, String sqlSeparator) {
            this.key = key;
            this.value = value;
            this.sqlSeparator = sqlSeparator;
        }

        public StatmentConverter(String value) {
            this(null, value, ";");
        }

        public String[] getStametnts() {
            return ZalmerioUtil.split(value, sqlSeparator);
        }

        public Object clone() throws CloneNotSupportedException {
            // Object.clone copies the three references. Since they are Strings, reassigning value
            // on the copy leaves the original entry alone.
            return super.clone();
        }
    }

    /**
     * @return the useSchemaInTableName
     */
    public boolean isUseSchemaInTableName() {
        return useSchemaInTableName;
    }

    /**
     * @param useSchemaInTableName
     *            the useSchemaInTableName to set
     */
    public void setUseSchemaInTableName(boolean useSchemaInTableName) {
        this.useSchemaInTableName = useSchemaInTableName;
    }

}
