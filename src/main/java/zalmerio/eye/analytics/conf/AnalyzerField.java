/*
 * Holds the settings of one analyzed field read from an XML element: its key, whether it is
 * required, an optional regular expression with matcher groups, a match mode, a separator and a
 * computation logic id. It also holds the log columns, the named statistics and the nested
 * dimension fields. setConfiguration fills an instance from the element and recurses into each
 * Dimensions child, so dimensions form a tree of the same type. Dimensions and statistics are kept
 * in maps keyed by their own keys, while columns keep insertion order. clone deep-copies columns
 * and dimensions, and the shared comparator orders ratio fields after the others.
 */
package zalmerio.eye.analytics.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * class <code>AnalyzerField </code> represents <code> AnalyzerField </code>
 * configuration parsed from <code> Configuration </code> file.
 * <p>
 * The element may contain <code>Columns</code>, <code>Statistics</code> and
 * <code>Dimensions</code> child elements; dimensions are nested
 * <code>AnalyzerField</code> elements, optionally with a <code>classKey</code>
 * attribute selecting a custom class.
 * 
 * @see AnalyzerLogField
 * @see Column
 */
public class AnalyzerField implements XmlCofingFile, Cloneable {
    protected static final Logger log = Logger.getLogger(AnalyzerField.class);

    /**
     * Element and attribute names read by setConfiguration; KEY_ATT and FIELD_STATISTICS_KEY_ATT
     * share the value key but are read from different elements.
     */
    public static final String ANALYZER_FIELD_TAG = "AnalyzerField";

    public static final String KEY_ATT = "key";

    public static final String REQUIRED_ATT = "required";

    public static final String COLUMNS_TAG = "Columns";

    public static final String COLUMN_TAG = "Column";

    public static final String REG_EXP_ATT = "regExp";

    public static final String MATCHER_GROUPS_ATT = "matcherGroups";

    public static final String DO_MATCH_ATT = "doMatch";

    public static final String SEP_ATT = "sep";

    public static final String COMPUTATION_LOGIC_ID_ATT = "computationLogicId";

    public static final String FIELD_DIMENSIONS_TAG = "Dimensions";

    public static final String STATISTICS_TAG = "Statistics";

    public static final String FIELD_STATISTICS_TAG = "FieldStatistics";

    public static final String FIELD_STATISTICS_KEY_ATT = "key";

    protected String key;

    protected boolean required;

    /**
     * Column objects in the order they were added; addColumn keeps out entries equal to one
     * already held, as judged by Column.equals.
     */
    protected List columns;

    /*
     * regular expression which is used to get the value for current field
     */
    protected String regExp;

    /*
     * the matcher groups which should be used to retrieve value
     */
    protected String regExpMatcherGroups;

    /*
     * indicates whether a full match or find should be used for matching
     */
    protected boolean regExpDoMatch;

    /*
     * the delimiter used for value, if some grouping is required
     */
    protected String sep;

    /*
     * the id of the logic to use for computation
     */
    protected String computationLogicId;

    /**
     * Dimension fields keyed by their own key; adding a second field with the same key replaces
     * the first.
     */
    protected HashMap fieldDimensions;

    /**
     * Statistics objects keyed by AnalyzerFieldStatistics.getKey(), so each statistic key appears
     * at most once.
     */
    protected HashMap fieldStatistics;

    /**
     * Shared comparator instance; see AnalyzerFieldComparator for the ordering it imposes.
     */
    public static final AnalyzerFieldComparator analyzerFieldComp = new AnalyzerFieldComparator();

    /**
     * Starts with empty, non-null collections so that the add methods, clone and toString work
     * before or without setConfiguration.
     */
    public AnalyzerField() {
        this.columns = new ArrayList();
        this.fieldDimensions = new HashMap();
        this.fieldStatistics = new HashMap();
        this.regExpDoMatch = false;
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * A null element leaves the object unchanged. Attributes are read first, then the Statistics,
     * Columns and Dimensions children in that order. The children go through the add methods, so a
     * second call appends to the existing content rather than replacing it. The key comes straight
     * from DOM getAttribute, which yields an empty string rather than null when the attribute is
     * absent.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        setKey(elem.getAttribute(KEY_ATT));
        // required is read with true passed as the default value and doMatch with false; the
        // remaining attributes are read with null.
        setRequired(XMLUtil.getAttribute(elem, REQUIRED_ATT, true));
        setRegExp(XMLUtil.getAttribute(elem, REG_EXP_ATT, null));
        setRegExpMatcherGroups(XMLUtil
                .getAttribute(elem, MATCHER_GROUPS_ATT, null));
        setRegExpDoMatch(XMLUtil.getAttribute(elem, DO_MATCH_ATT, false));
        setSep(XMLUtil.getAttribute(elem, SEP_ATT, null));
        setComputationLogicId(XMLUtil.getAttribute(elem, COMPUTATION_LOGIC_ID_ATT,
                null));

        Element statisticsElem = XMLUtil.getFirstElementByTagName(elem,
                STATISTICS_TAG);
        if (statisticsElem != null) {
            List statisticsElements = XMLUtil.getChildsElementsByTagName(
                    statisticsElem, FIELD_STATISTICS_TAG);
            if (statisticsElements != null && statisticsElements.size() > 0) {
                String statisticsKey = null;
                Element fieldStatisticsElem = null;
                AnalyzerFieldStatistics stat = null;
                for (int i = 0; i < statisticsElements.size(); i++) {
                    fieldStatisticsElem = (Element) statisticsElements.get(i);
                    statisticsKey = XMLUtil.getAttribute(fieldStatisticsElem,
                            FIELD_STATISTICS_KEY_ATT, null);
                    // Entries with a missing or empty key are skipped. A key other than AVG, MAX,
                    // MIN or TOTAL makes getAnalyzerFieldStatistics return null, and that entry is
                    // skipped too.
                    if (statisticsKey != null && statisticsKey.length() > 0) {
                        stat = AnalyzerFieldStatistics
                                .getAnalyzerFieldStatistics(statisticsKey);
                        if (stat != null) {
                            addFieldStatistics(stat);
                        }
                    }
                }
            }
        }

        Element columnsElem = XMLUtil.getFirstElementByTagName(elem,
                COLUMNS_TAG);
        if (columnsElem != null) {
            List columnElements = XMLUtil.getChildsElementsByTagName(
                    columnsElem, COLUMN_TAG);
            if (columnElements != null && columnElements.size() > 0) {
                Element columnElement = null;
                Column column = null;
                for (int i = 0; i < columnElements.size(); i++) {
                    columnElement = (Element) columnElements.get(i);
                    // Each Column element becomes a new Column that reads its own settings;
                    // addColumn then drops it if an equal column is already held.
                    column = new Column();
                    column.setConfiguration(columnElement);
                    addColumn(column);
                }
            }
        }

        Element dimensionsElem = XMLUtil.getElementByTagName(elem,
                FIELD_DIMENSIONS_TAG);
        if (dimensionsElem != null) {
            List dimensionFieldElements = XMLUtil.getChildsElementsByTagName(
                    dimensionsElem, ANALYZER_FIELD_TAG);
            if (dimensionFieldElements != null
                    && dimensionFieldElements.size() > 0) {
                Element analyzerFieldElement = null;
                AnalyzerField field = null;
                for (int i = 0; i < dimensionFieldElements.size(); i++) {
                    analyzerFieldElement = (Element) dimensionFieldElements
                            .get(i);
                    // in case of custom AnalyzerField class defined use correct
                    // one
                    if (analyzerFieldElement.hasAttribute("classKey")) {
                        Object o = Configurator
                                .createInstance(analyzerFieldElement);
                        if (o instanceof AnalyzerField) {
                            field = (AnalyzerField) o;
                        }
                    } else {
                        field = new AnalyzerField();
                    }
                    // The nested field configures itself recursively, so dimensions may have their
                    // own dimensions. It is then stored under its key, replacing any earlier
                    // dimension with the same key.
                    field.setConfiguration(analyzerFieldElement);
                    addDimensionField(field);
                }
            }
        }
    }

    /**
     * Shows the key, the required flag, the columns joined by commas and, only when there are any,
     * the dimensions map.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AnalyzerField: key = ");
        buffer.append(key);
        buffer.append(", required = ");
        buffer.append(required);
        buffer.append(", ");
        for (int i = 0; i < columns.size(); i++) {
            buffer.append(columns.get(i));
            if (i < columns.size() - 1) {
                buffer.append(", ");
            }
        }
        if (fieldDimensions != null && !fieldDimensions.isEmpty()) {
            buffer.append(", Dimensions = ").append(fieldDimensions);
        }

        return buffer.toString();
    }

    /**
     * Shallow-copies this field, then gives the copy its own columns list and dimensions map,
     * filled with clones, so editing them does not affect the original. fieldStatistics is still
     * shared with the original through the shallow copy. If the shallow copy fails, the error is
     * logged and null is returned.
     */
    public Object clone() {
        AnalyzerField field = null;
        Column col = null;
        AnalyzerField dim = null;
        try {
            field = (AnalyzerField) super.clone();
            field.setColumns(new ArrayList());
            for (int i = 0; i < columns.size(); i++) {
                col = (Column) columns.get(i);
                field.addColumn((Column) col.clone());
            }
            // The dimensions array is read from this object's map before the copy gets its new
            // map, because until then the shallow copy refers to the same map.
            AnalyzerField[] dimsArr = getFieldDimensions();
            field.setFieldDimensions(new HashMap());
            for (int i = 0; i < dimsArr.length; i++) {
                dim = (AnalyzerField) dimsArr[i].clone();
                field.addDimensionField(dim);
            }
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone AnalyzerField " + this.toString(), e);
        }
        return field;
    }

    /**
     * Puts nulls first and any RatioAnalyzerField after all other objects; pairs where neither is
     * a RatioAnalyzerField compare equal, so a stable sort keeps their relative order. For
     * example, sorting [ratio, plain] gives [plain, ratio].
     */
    static class AnalyzerFieldComparator implements Comparator, Serializable {

        private static final long serialVersionUID = 2636775736620475161L;

        public int compare(Object arg0, Object arg1) {
            if (arg0 == arg1) {
                return 0;
            }
            if (arg0 == null) {
                return -1;
            }
            if (arg1 == null) {
                return 1;
            }
            if (arg0 instanceof RatioAnalyzerField) {
                return 1;
            }
            if (arg1 instanceof RatioAnalyzerField) {
                return -1;
            }
            return 0;
        }

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List getColumns() {
        return columns;
    }

    public void setColumns(List columns) {
        this.columns = columns;
    }

    /**
     * Skips a column already held, as judged by equals, so the list keeps each column once.
     */
    public void addColumn(Column column) {
        if (!columns.contains(column)) {
            columns.add(column);
        }
    }

    /**
     * Stored under field.getKey(); a later field with the same key replaces the earlier one.
     */
    public void addDimensionField(AnalyzerField field) {
        fieldDimensions.put(field.getKey(), field);
    }

    public AnalyzerField getDimensionField(String key) {
        return (AnalyzerField) fieldDimensions.get(key);
    }

    /**
     * Returns a fresh array of the dimension fields in HashMap iteration order, which is
     * unspecified.
     */
    public AnalyzerField[] getFieldDimensions() {
        return (AnalyzerField[]) fieldDimensions.values().toArray(
                new AnalyzerField[fieldDimensions.size()]);
    }

    /**
     * Returns the live map, so changes made through it alter this field.
     */
    public HashMap getFieldDimensionsMap() {
        return fieldDimensions;
    }

    public void setFieldDimensions(HashMap fieldDimensions) {
        this.fieldDimensions = fieldDimensions;
    }

    public void addFieldStatistics(AnalyzerFieldStatistics stat) {
        fieldStatistics.put(stat.getKey(), stat);
    }

    public AnalyzerFieldStatistics getFieldStatistics(String key) {
        return (AnalyzerFieldStatistics) fieldStatistics.get(key);
    }

    /**
     * Returns an array snapshot of the statistics in unspecified HashMap order.
     */
    public AnalyzerFieldStatistics[] getFieldStatistics() {
        return (AnalyzerFieldStatistics[]) fieldStatistics.values().toArray(
                new AnalyzerFieldStatistics[fieldStatistics.size()]);
    }

    public void setFieldStatistics(HashMap fieldStatistics) {
        this.fieldStatistics = fieldStatistics;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
    }

    public String getRegExpMatcherGroups() {
        return regExpMatcherGroups;
    }

    public void setRegExpMatcherGroups(String regExpMatcherGroups) {
        this.regExpMatcherGroups = regExpMatcherGroups;
    }

    public boolean isRegExpDoMatch() {
        return regExpDoMatch;
    }

    public void setRegExpDoMatch(boolean regExpDoMatch) {
        this.regExpDoMatch = regExpDoMatch;
    }

    public String getSep() {
        return sep;
    }

    public void setSep(String sep) {
        this.sep = sep;
    }

    public String getComputationLogicId() {
        return computationLogicId;
    }

    public void setComputationLogicId(String computationLogicId) {
        this.computationLogicId = computationLogicId;
    }

}
