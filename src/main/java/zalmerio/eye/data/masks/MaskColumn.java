package zalmerio.eye.data.masks;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.DefaultComparator;
import zalmerio.eye.util.XMLUtil;

/**
 * Base class of typed log columns, configured from xml column elements.
 */
public class MaskColumn implements Serializable {
    private static final long serialVersionUID = 1481169696003416635L;
    /**
     * Maps the type key used in the xml column configuration to a mask class name. Keys not listed
     * here are tried as fully qualified class names by getMaskByKey.
     */
    public final static HashMap masksMap = new HashMap();
    /**
     * Types that typesOk treats as compatible with each other. "date" and "number" are left out,
     * so each of them matches only itself.
     */
    static HashSet stringTypes = new HashSet();
    public static int EXPANDABLE = 1;
    /**
     * Shared instances returned by getComparator(boolean) for every subclass that does not
     * override it.
     */
    protected final static Comparator ASCEND_DEFAULT_COMPARATOR;
    protected final static Comparator DESCEND_DEFAULT_COMPARATOR;
    		
    static {
        /**
         * mapping between column key and full column name. key is used inside
         * xml configuration file
         */
        masksMap.put("string", "zalmerio.eye.data.masks.StringMask");
        masksMap.put("date", "zalmerio.eye.data.masks.DateMask");
        masksMap.put("priority", "zalmerio.eye.data.masks.PriorityMask");
        masksMap.put("ip", "zalmerio.eye.data.masks.IPMask");
        masksMap.put("number", "zalmerio.eye.data.masks.NumberMask");
        masksMap.put("choice", "zalmerio.eye.data.masks.ChoiceMask");
        masksMap.put("sourceip", "zalmerio.eye.data.masks.SourceIPMask");
        masksMap.put("targetip", "zalmerio.eye.data.masks.TargetIPMask");
        masksMap.put("id", "zalmerio.eye.data.masks.IDMask");
        masksMap.put("thread", "zalmerio.eye.data.masks.ThreadMask");
        masksMap.put("class", "zalmerio.eye.data.masks.ClassMask");
        masksMap.put("method", "zalmerio.eye.data.masks.MethodMask");
        masksMap.put("linenumber", "zalmerio.eye.data.masks.LineNumberMask");

        stringTypes.add("string");
        stringTypes.add("priority");
        stringTypes.add("ip");
        stringTypes.add("choice");
        stringTypes.add("sourceip");
        stringTypes.add("targetip");
        stringTypes.add("id");
        stringTypes.add("thread");
        stringTypes.add("class");
        stringTypes.add("method");
        stringTypes.add("linenumber");

        ASCEND_DEFAULT_COMPARATOR = new DefaultComparator(true);
        DESCEND_DEFAULT_COMPARATOR = new DefaultComparator(false);
    }

    /** column tag for config of reading files   */
    public final static String COLUMN_TAG = "Column";
    /** column name attribute for config of reading files   */
    public final static String NAME_ATT = "name";
    /** column type attribute for config of reading files   */
    public final static String TYPE_ATT = "type";
    /** column type info attribute for config of reading files   */
    public final static String TYPE_INFO_ATT = "typeInfo";
    /** if is true indexed. useIndex attribute for config of reading files   */
    public final static String USE_INDEX_ATT = "useIndex";
    // statistics attributes
    /** if is true column is using in statistics. useInStatistics attribute for config of reading files   */
    public final static String USE_IN_STATISTICS_ATT = "useInStatistics";
    /** if is true column is used for computing average context statistics. computeAvgContext attribute for config of reading files   */
    public final static String COMPUTE_AVG_CONTEXT_STATISTICS_ATT = "computeAvgContext";
    /** if is true column is used for computing numerical values statistics. computeNumValues attribute for config of reading files   */
    public final static String COMPUTE_NUM_VALUES_STATISTICS_ATT = "computeNumValues";
    public final static String USE_IN_SIMILARITY_ATT = "useInSimilarity";

    /** mask type. */
    protected String type;
    /** column name. */
    protected String name = "";
    /** sorting ascending or now. */
    protected boolean ascend;
    /** column type additional information. for example time Stamp mask has
     * information about cutting date type
     */
    protected int typeInfo;
    protected boolean useIndex = true;
    // boolean if is true column can be used in statistics
    protected boolean useInStatistics = false;
    protected boolean computeAvgContextStatistics = false;
    protected boolean computeNumericalValuesStatistics = false;
    /**
     * Runs during construction, before subclass fields are initialized, so an override of
     * getDefaultUseInSimilarity must not read subclass state.
     */
    protected boolean useInSimilarity = getDefaultUseInSimilarity();

    /** Creates a new instance of Mask */
    public MaskColumn() {
        // Only this constructor sets ascend to true. Columns built through MaskColumn(String)
        // start with ascend false until setComparatorAscending is called.
        ascend = true;
    }

    /**
     * Construct MaskColumn with given type
     * @param type
     */
    public MaskColumn(String type) {
        this.type = type;
    }

    /**
     * Set type
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set column name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets column configuration from xml col element
     * @param elem column configuration element
     *
     */
    public void setConfiguration(Element elem) {
        // A DOM getAttribute returns an empty string for a missing attribute, so a missing name or
        // type becomes "", not null.
        name = elem.getAttribute(NAME_ATT);
        type = elem.getAttribute(TYPE_ATT);
        String typeInfoString = elem.getAttribute(TYPE_INFO_ATT);
        // A missing typeInfo keeps the current value, 0 on a new column. A non-numeric value
        // throws NumberFormatException out of this method.
        if (typeInfoString != null && !typeInfoString.equals("")) {
            typeInfo = Integer.parseInt(typeInfoString);
        }
        setUseIndex(XMLUtil.getAttribute(elem, USE_INDEX_ATT, true));
        setUseInStatistics(XMLUtil.getAttribute(elem, USE_IN_STATISTICS_ATT, false));
        setComputeAvgContextStatistics(XMLUtil.getAttribute(elem, COMPUTE_AVG_CONTEXT_STATISTICS_ATT, false));
        setComputeNumericalValuesStatistics(XMLUtil.getAttribute(elem, COMPUTE_NUM_VALUES_STATISTICS_ATT, false));
        // The fallback is type specific, so a number column without the attribute stays out of
        // similarity.
        setUseInSimilarity(XMLUtil.getAttribute(elem, USE_IN_SIMILARITY_ATT, getDefaultUseInSimilarity()));
    }

    /**
     * get column configuration element
     * @param doc owner document
     * @return column configuration  element
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(COLUMN_TAG);
        e.setAttribute(NAME_ATT, name);
        e.setAttribute(TYPE_ATT, type);
        // 0 is left out, which matches setConfiguration leaving typeInfo at 0 when the attribute
        // is absent.
        if (typeInfo != 0) {
            e.setAttribute(TYPE_INFO_ATT, String.valueOf(typeInfo));
        }
        e.setAttribute(USE_INDEX_ATT, String.valueOf(isUseIndex()));
        e.setAttribute(USE_IN_STATISTICS_ATT, String.valueOf(isUseInStatistics()));
        e.setAttribute(COMPUTE_AVG_CONTEXT_STATISTICS_ATT, String.valueOf(isComputeAvgContextStatistics()));
        e.setAttribute(COMPUTE_NUM_VALUES_STATISTICS_ATT, String.valueOf(isComputeNumericalValuesStatistics()));
        e.setAttribute(USE_IN_SIMILARITY_ATT, String.valueOf(isUseInSimilarity()));
        return e;
    }

    /**
     * creates column from xml column configuration element
     * @param elem column configuration element
     * @return created column or null
     */
    public static MaskColumn createMaskColumn(Element elem) {
        // Returns null when the type resolves to no instantiable MaskColumn class. Callers must
        // check for null before use.
        String key = elem.getAttribute(TYPE_ATT);
        MaskColumn mask = getMaskByKey(key);
        if (mask != null) {
            mask.setConfiguration(elem);
        }
        return mask;
    }

    /**
     * return column or null by mask type
     * @param key mask type
     * @return mask column or null
     */
    protected static MaskColumn getMaskByKey(String key) {
        // Falls back to the key itself, so the type attribute may name a custom MaskColumn class
        // directly.
        String className = (String) masksMap.get(key);
        if (className == null) {
            className = key;
        }
        return getMaskByClass(className);
    }

    /**
     * The class needs a public no-argument constructor. Any failure, such as an unknown class, a
     * failed instantiation or a class that is not a MaskColumn, yields null rather than an
     * exception.
     */
    protected static MaskColumn getMaskByClass(String className) {
        try {
            Object obj = Class.forName(className).newInstance();
            if (obj != null && obj instanceof MaskColumn) {
                return ((MaskColumn) obj);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * returns true if comparator is ascend
     * @return
     */
    public boolean isComparatorAscend() {
        return ascend;
    }

    /**
     * set ascend
     * @param ascend
     */
    public void setComparatorAscending(boolean ascend) {
        this.ascend = ascend;
    }

    /**
     * get default column comparator that is based on ASCEND property
     * @return default comparator to this column type
     */
    public Comparator getComparator() {
        return getComparator(this.ascend);
    }

    /**
     * get default column comparator to this column type. 
     * @return default comparator to this column type
     */
    public Comparator getComparator(boolean ascend) {
        // The comparator is shared, not created per call.
        return ascend ? ASCEND_DEFAULT_COMPARATOR : DESCEND_DEFAULT_COMPARATOR;
    }

    /**
     * merge two same type columns. override this method if needed
     * @param maskCol column to merge
     */
    public void mergeWithColumn(MaskColumn maskCol) {
    }

    /**
     * format column. usually format is used for presentation. for example for
     * StringMAsk you can cut constant text length and hide part of it.
     * @param obj value that need to be formated
     */
    public Object format(Object obj) {
        return obj;
    }

    /**
     * Only the first value is formatted. A null or empty array formats null.
     */
    public Object formatSimilar(Object[] objects) {
        return format(objects != null && objects.length != 0 ? objects[0] : null);
    }

    /**
     * Builds a fresh column from the type, so it starts with constructor defaults. Only ascend,
     * name and type are copied here, and subclasses copy their own extra state. The type must
     * resolve to an instantiable class or col is null.
     */
    public MaskColumn cloneMaskCol() {
        MaskColumn col = getMaskByKey(getType());
        col.setComparatorAscending(isComparatorAscend());
        col.setName(new String(getName()));
        col.setType(new String(getType()));
        return col;
    }

    /**
     * Gets Columns type info.
     * For date column it is stamp type
     * @return Columns type info.
     */
    public int getTypeInfo() {
        return typeInfo;
    }

    /**
     * Sets Columns type info.
     * For date column it is stamp type
     * @param typeInfo Columns type info.
     */
    public void setTypeInfo(int typeInfo) {
        this.typeInfo = typeInfo;
    }

    /**
     * denotes if this column should  use index
     * @param useIndex
     */
    public void setUseIndex(boolean useIndex) {
        this.useIndex = useIndex;
    }

    /**
     * denotes if this column to be used in index for faster search
     * @return
     */
    public boolean isUseIndex() {
        return useIndex;
    }

    public boolean isUseInStatistics() {
        return useInStatistics;
    }

    public void setUseInStatistics(boolean useInStatistics) {
        this.useInStatistics = useInStatistics;
    }

    /**
     * check whether two column are of compatible types
     * @param mc1
     * @param mc2
     * @return
     */
    public static boolean compareByTypeAndName(MaskColumn mc1, MaskColumn mc2) {
        // Two null columns count as equal. Names must match exactly, and a null name never
        // matches.
        if(mc1 == null && mc2 == null) {
            return true;
        }
        if(mc1 == null || mc2 == null) {
            return false;
        }
        String type1 = mc1.getType();
        String type2 = mc2.getType();
        String name1 = mc1.getName();
        String name2 = mc2.getName();

        if (!typesOk(type1, type2)) {
            return false;
        }
        if (name1 == null || !name1.equals(name2)) {
            return false;
        }
        return true;
    }

    /**
     * "date" matches only "date" and "number" only "number". Any two string-family types match,
     * for example "ip" with "thread". A type outside these sets never matches, not even itself:
     * ("x.Custom", "x.Custom") gives false.
     */
    public static boolean typesOk(String type1, String type2) {
        if(type1 == null && type2 == null) {
            return true;   
        }
        if(type1 == null || type2 == null) {
            return false;
        }

        if (type1.equals("date")) {
            return type2.equals("date");
        } else if (type1.equals("number")) {
            return type2.equals("number");
        } else if (!stringTypes.contains(type1) || !stringTypes.contains(type2)) {
            return false;
        }
        return true;
    }

    public boolean isComputeAvgContextStatistics() {
        return computeAvgContextStatistics;
    }

    public void setComputeAvgContextStatistics(boolean computeAvgContextStatistics) {
        this.computeAvgContextStatistics = computeAvgContextStatistics;
    }

    public boolean isUseInSimilarity() {
        return useInSimilarity;
    }

    public void setUseInSimilarity(boolean useInSimilarity) {
        this.useInSimilarity = useInSimilarity;
    }

    /**
     * Used both as the field initializer during construction and as the xml fallback, so it should
     * return a constant.
     */
    public boolean getDefaultUseInSimilarity() {
        return true;
    }

    public boolean isComputeNumericalValuesStatistics() {
        return computeNumericalValuesStatistics;
    }

    public void setComputeNumericalValuesStatistics(boolean computeNumericalValuesStatistics) {
        this.computeNumericalValuesStatistics = computeNumericalValuesStatistics;
    }

}
