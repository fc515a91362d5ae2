/*
 * Holds a log view's column layout, its priority-based record colors, per-column cell background
 * colors, start operation and per-column context menus, and reads and writes all of them as one
 * XML element. setConfiguration or setCustomizationColumns must run first, because they build the
 * column arrays that most readers index. When a record mask is set and global use is on, most
 * getters defer to the manager that GlobalCustomization holds for that mask, and fall back to
 * local state only when there is none. Setters always change local state. Column layout is kept as
 * two mirrored arrays that setCustomizationColumn updates together, while totalcol counts the
 * visible columns.
 */
package zalmerio.eye;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.global.custom.CustomizationSet;
import zalmerio.eye.admin.global.custom.GlobalCustomization;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.menu.PopupMenu;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.util.XMLUtil;

public class CustomizationManager implements Cloneable {
    /**
     * Keys are priority values as text, compared with the toString of a record's priority field.
     * setPriorityColorMap replaces the whole map.
     */
    private HashMap priorityToColor = null; // key = <priority value> value = <hex color>
    /**
     * Its length is the number of physical columns: the count of Column elements read, or the
     * length of the arrays passed to setCustomizationColumns.
     */
    private int[] indexToPlace = null; // indexToPlace[actual_index] = index_in_view (-1 if this column is
                // skipped from view)
    private int[] visibleToIndex = null; // this array contains index of column in
                    // indexToPlace array for visible elements
    private String[] indexToBgColor = null; // this array contains index color
    /**
     * Number of entries in indexToPlace that are not -1, kept in step by setCustomizationColumn.
     */
    int totalcol = 0;
    /**
     * Position of the priority value inside a record's fields array; -1 turns priority coloring
     * off in getColorForRecord.
     */
    private int priorIndex = -1;
    private final String DEFAULT_RECORD_COLOR = "00000"; // black
    /**
     * Starts from the property, or "LAST" when it is absent, and is replaced by the startOperation
     * attribute when the XML has one.
     */
    protected String startOper =
        Configuration.getInstance().getPropertiesManager().getProperty("logview.startOperation", "LAST");
    protected String DEF_BG_CELL_COLOR = "";
    protected boolean printableView = false;
    protected RecordMask mask;
    protected boolean useGlobal = true;

    public static final String COLUMN_TAG = "Column";
    public static final String PHYSICAL_ATT = "physical";
    public static final String VIRTUAL_ATT = "virtual";

    public static final String CUSTOMIZATION_MANAGER_TAG = "CustomizationManager";

    public static final String START_OPERATION_ATT = "startOperation";

    public static final String PRIORITY_COLOR_SECTION_TAG = "PrioritiesColors";
    public static final String PRIORITY_INDEX = "priorityIndex";
    public static final String PRIORITY_COLOR_TAG = "PriorityColor";
    public static final String PRIORITY_NAME_ATT = "priorityName";
    public static final String PRIORITY_COLOR_ATT = "priorityColor";
    public static final String USE_GLOBAL_ATT = "useGlobal";
    public static final String USE_PRIORITY_COLORS_ATT = "usePriorityColors";
    public static final String COLORS_SECTION_TAG = "CellColors";
    public static final String CELL_BG_COLOR_TAG = "CellBgColor";
    public static final String COLOR_ATT = "color";
    public static final String CONTEXT_MENU_TAG = "ContextMenu";
    public static final String COL_INDEX_TAG = "colIndex";
    protected boolean useCellBgColor = false;
    protected boolean usePriorityBgColor = false;

    /**
     * Keys are Integer column indexes. Key -1 holds the menus shared by all columns, which the
     * merge methods combine with a column's own menus.
     */
    protected HashMap contextMenus = new HashMap();

    public CustomizationManager() {
        priorityToColor = new HashMap();
        Properties prop = Configuration.getInstance().getUIData();
        DEF_BG_CELL_COLOR = new StringBuilder("#").append(prop.getProperty("logview.cell.bgcolor")).toString();
        String useBgStr = Configuration.getInstance().getPropertiesManager().getProperty("logview.useCellBgColor",
            "false");
        // Only the exact text "true" enables it. When it is off, setConfiguration ignores the
        // colors stored in the XML.
        useCellBgColor = useBgStr != null && useBgStr.equals("true");
        usePriorityBgColor =
            Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.usePriorityBgColor", true);
    }

    // --------------------------- work with data --------------------------------
    public void setConfiguration(Element elem) {
        // Collects Column elements from all descendants in document order, and each one's position
        // becomes its col_index.
        NodeList list = elem.getElementsByTagName(COLUMN_TAG);
        int num = list.getLength();
        indexToPlace = new int[num];
        visibleToIndex = new int[num];
        indexToBgColor = new String[num];
        // The -1 fill lets setCustomizationColumn see every slot as previously hidden, so totalcol
        // counts each visible column exactly once.
        Arrays.fill(indexToPlace, -1);
        Arrays.fill(visibleToIndex, -1);
        Arrays.fill(indexToBgColor, DEF_BG_CELL_COLOR);
        totalcol = 0;
        for (int i = 0; i < num; i++) {
            Element e = (Element) (list.item(i));
            // A missing attribute comes back as an empty string and makes parseInt throw. The
            // virtual value must be -1 or below num, since it indexes visibleToIndex.
            int physical = Integer.parseInt(e.getAttribute(PHYSICAL_ATT));
            int virtual = Integer.parseInt(e.getAttribute(VIRTUAL_ATT));
            setCustomizationColumn(physical, virtual, i);
        }
        // Only the first PrioritiesColors section is read, and its priorityIndex attribute is
        // required because it is parsed as an int.
        list = elem.getElementsByTagName(PRIORITY_COLOR_SECTION_TAG);
        if (list.getLength() > 0) {
            Element e = (Element) list.item(0);
            setPriorityIndex(Integer.parseInt(e.getAttribute(PRIORITY_INDEX)));
            NodeList pclis = e.getElementsByTagName(PRIORITY_COLOR_TAG);
            // A fresh map replaces the current one, so priorities not listed in the XML lose their
            // colors.
            HashMap mpC = new HashMap();
            for (int i = 0; i < pclis.getLength(); i++) {
                Element ce = (Element) pclis.item(i);
                mpC.put(ce.getAttribute(PRIORITY_NAME_ATT), ce.getAttribute(PRIORITY_COLOR_ATT));
            }
            setPriorityColorMap(mpC);
        }
        // An empty or absent attribute keeps the start operation from the constructor's property.
        String str = elem.getAttribute(START_OPERATION_ATT);
        if (str != null && str.length() > 0) {
            setStartOperation(str);
        }
        String useGlobStr = elem.getAttribute(USE_GLOBAL_ATT);
        if (useGlobStr != null && useGlobStr.length() > 0) {
            setUseGlobal(Boolean.valueOf(useGlobStr));
        }
        String usePriorityColorsStr = elem.getAttribute(USE_PRIORITY_COLORS_ATT);
        if (usePriorityColorsStr != null && usePriorityColorsStr.length() > 0) {
            setUsePriorityBgColor(Boolean.valueOf(usePriorityColorsStr));
        }
        NodeList clist = elem.getElementsByTagName(COLORS_SECTION_TAG);
        if (clist != null && clist.getLength() > 0) {
            Element ce = (Element) clist.item(0);
            NodeList clrList = ce.getElementsByTagName(CELL_BG_COLOR_TAG);
            if (clrList != null && clrList.getLength() > 0) {
                // The loop is bounded by both the column count and the number of color elements.
                // Each element's physical attribute chooses the slot, so it must be below the
                // column count.
                for (int i = 0; i < indexToBgColor.length && i < clrList.getLength(); i++) {
                    Element clElem = (Element) clrList.item(i);
                    String index = clElem.getAttribute(PHYSICAL_ATT);
                    int ind = Integer.parseInt(index);
                    String color = DEF_BG_CELL_COLOR;
                    // With cell coloring off, every listed slot is set to the default, so a later
                    // getConfiguration writes the default instead of the stored color.
                    if (useCellBgColor) {
                        color = clElem.getAttribute(COLOR_ATT);
                    }
                    if (color == null || color.length() == 0) {
                        color = DEF_BG_CELL_COLOR;
                    }
                    indexToBgColor[ind] = color;
                }
            }
        }
        // A ContextMenu without colIndex is stored under -1, the set shared by all columns.
        List contextList = XMLUtil.getElementsByTagName(elem, CONTEXT_MENU_TAG);
        for (int i = 0; i < contextList.size(); i++) {
            Element e = (Element) contextList.get(i);
            int index = XMLUtil.getAttribute(e, COL_INDEX_TAG, -1);
            e = XMLUtil.getElementByTagName(e, PopupMenues.POPUP_MENUES_TAG);
            if (e != null) {
                PopupMenues popupMenues = new PopupMenues();
                popupMenues.setConfiguration(e, null);
                addPopupMenues(index, popupMenues);
            }
        }
    }

    /**
     * Columns and cell colors come from local arrays. The priority section and start operation go
     * through getters that may return the global manager's values. The column arrays must already
     * exist.
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(CUSTOMIZATION_MANAGER_TAG);
        // The array position is written as the physical attribute, so setConfiguration rebuilds
        // the same indexes when it reads the elements back in this order.
        for (int i = 0; i < indexToPlace.length; i++) {
            e.appendChild(createColumn(doc, i));
        }
        e.appendChild(createPriorityColorSection(doc));
        if (getStartOperation() != null) {
            e.setAttribute(START_OPERATION_ATT, getStartOperation());
        }
        e.setAttribute(USE_GLOBAL_ATT, String.valueOf(isUseGlobal()));
        e.setAttribute(USE_PRIORITY_COLORS_ATT, String.valueOf(isUsePriorityBgColor()));
        Element cl = doc.createElement(COLORS_SECTION_TAG);
        for (int i = 0; i < indexToBgColor.length; i++) {
            Element pcl = doc.createElement(CELL_BG_COLOR_TAG);
            pcl.setAttribute(PHYSICAL_ATT, String.valueOf(i));
            pcl.setAttribute(COLOR_ATT, indexToBgColor[i]);
            cl.appendChild(pcl);
        }
        e.appendChild(cl);
        // HashMap iteration gives no fixed order for the ContextMenu elements. A column is skipped
        // when its PopupMenues produces no element.
        Iterator iter = contextMenus.keySet().iterator();
        while (iter.hasNext()) {
            Integer colIndex = (Integer) iter.next();
            PopupMenues popupMenues = (PopupMenues) contextMenus.get(colIndex);
            Element elem = doc.createElement(CONTEXT_MENU_TAG);
            elem.setAttribute(COL_INDEX_TAG, String.valueOf(colIndex.intValue()));
            Element popupElem = popupMenues.getConfiguration(doc);
            if (popupElem != null) {
                elem.appendChild(popupElem);
                e.appendChild(elem);
            }
        }
        return e;
    }

    protected Element createColumn(Document doc, int index) {
        Element e = doc.createElement(COLUMN_TAG);
        // A hidden column is written with virtual -1, which setConfiguration reads back as hidden.
        e.setAttribute(VIRTUAL_ATT, String.valueOf(indexToPlace[index]));
        e.setAttribute(PHYSICAL_ATT, String.valueOf(index));
        return e;
    }

    protected Element createPriorityColor(Document doc, String priority, String color) {
        Element e = doc.createElement(PRIORITY_COLOR_TAG);
        e.setAttribute(PRIORITY_NAME_ATT, priority);
        e.setAttribute(PRIORITY_COLOR_ATT, color);
        return e;
    }

    protected Element createPriorityColorSection(Document doc) {
        String priority = "", color = "";
        Element e = doc.createElement(PRIORITY_COLOR_SECTION_TAG);
        // Written even when it is -1, so reloading restores the disabled state; the section is
        // always present, even with an empty map.
        e.setAttribute(PRIORITY_INDEX, String.valueOf(getPriorityIndex()));
        HashMap map = getPriorityColorMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            priority = (String) i.next();
            color = (String) map.get(priority);
            e.appendChild(createPriorityColor(doc, priority, color));
        }
        return e;
    }

    /**
     * Entries i of physical and virtual describe column slot i, so both arrays need the same
     * length. Existing cell colors survive only when their count matches; otherwise all of them
     * reset to the default.
     */
    public void setCustomizationColumns(int[] physical, int[] virtual) {
        indexToPlace = new int[physical.length];
        visibleToIndex = new int[physical.length];
        if (indexToBgColor == null || indexToBgColor.length != physical.length) {
            indexToBgColor = new String[physical.length];
            Arrays.fill(indexToBgColor, DEF_BG_CELL_COLOR);
        }
        Arrays.fill(indexToPlace, -1);
        Arrays.fill(visibleToIndex, -1);
        totalcol = 0;
        for (int i = 0; i < indexToPlace.length; i++) {
            setCustomizationColumn(physical[i], virtual[i], i);
        }
    }

    // ---------------- work with customization ----------------------------------------------
    public void setCustomizationColumn(int physical, int virtual, int col_index) {
        // Example: slot 2 is hidden, and the call is (physical 5, virtual 0, col_index 2). It sets
        // indexToPlace[2]=0 and visibleToIndex[0]=5 and raises totalcol by one. Calling again with
        // virtual -1 clears visibleToIndex[0] and lowers totalcol. A non-negative virtual must be
        // below visibleToIndex's length.
        int oldVirtual = indexToPlace[col_index];
        indexToPlace[col_index] = virtual;
        if (indexToPlace[col_index] != -1) {
            if (oldVirtual == -1) {
                totalcol++;
            }
            visibleToIndex[indexToPlace[col_index]] = physical;
        } else if (oldVirtual != -1) {
            visibleToIndex[oldVirtual] = -1;
            totalcol--;
        }
    }

    // ----------------------- work with data model ----------------------------------------
    public String getGlobalCustomName() {
        // Returns an empty string when there is no mask, global use is off, or no global set
        // exists for the mask.
        if (mask != null && isUseGlobal()) {
            CustomizationSet myCust = GlobalCustomization.getInstance().getCustomizationSet(mask);
            if (myCust != null) {
                return myCust.name;
            }
        }
        return "";
    }

    /**
     * Maps a physical column index to its view position. An index outside the array gives -1, the
     * same value as a hidden column.
     */
    public int getCustomizedColFromIndex(int index) { // get position in view
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getCustomizedColFromIndex(index);
            }
        }
        if (indexToPlace != null && (index < 0 || index > indexToPlace.length - 1)) {
            return -1; // is invalid index ?
        }
        return indexToPlace[index];
    }

    /**
     * Maps a view position back to the physical index stored by setCustomizationColumn; unfilled
     * positions and out-of-range indexes give -1.
     */
    public int getIndexFromCustomizedCol(int index) { // get physical index
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexFromCustomizedCol(index);
            }
        }
        if (visibleToIndex != null && (index < 0 || index > visibleToIndex.length - 1)) {
            return -1; // is invalid index ?
        }
        return visibleToIndex[index];
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes to it change this
     * manager's colors, or the global manager's.
     */
    public HashMap getPriorityColorMap() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                HashMap m = myCust.getPriorityColorMap();
                if (m != null) {
                    return m;
                }
            }
        }
        return priorityToColor;
    }

    public void setPriorityColorMap(HashMap colorMap) {
        priorityToColor = colorMap;
    }

    /**
     * When a global map exists it is the only one consulted, so a priority missing there gives
     * null even if the local map has it.
     */
    public String getColorForPriority(String prior) {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                HashMap m = myCust.getPriorityColorMap();
                if (m != null) {
                    return (String) m.get(prior);
                }
            }
        }
        return (String) priorityToColor.get(prior);
    }

    public int getTotalVisibleCols() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getTotalVisibleCols();
            }
        }
        return totalcol;
    }

    /**
     * Example: the priority index is 3, fields[3] is "ERROR", and the map holds ERROR mapped to
     * "FF0000"; the result is "FF0000". A null field, an unmapped value, too few fields, index -1
     * or priority coloring being off all give DEFAULT_RECORD_COLOR.
     */
    public String getColorForRecord(Object[] fields) {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getColorForRecord(fields);
            }
        }

        int i = getPriorityIndex();
        // The length check keeps a short record from indexing past its fields when the priority
        // index points beyond them.
        if (usePriorityBgColor && i >= 0 && fields != null && fields.length > i) {
            Object field = fields[i];
            if (field == null) {
                return DEFAULT_RECORD_COLOR;
            }
            String val = field.toString();
            String clr = getColorForPriority(val);
            if (clr != null) {
                return clr;
            }
        }
        return DEFAULT_RECORD_COLOR;
    }

    /**
     * Looks up the color by physical column index. A negative or too-large index, or no color
     * array, falls back to DEF_BG_CELL_COLOR.
     */
    public String getBackgroundColorForCell(int coulmnIndex) {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getBackgroundColorForCell(coulmnIndex);
            }
        }

        if (indexToBgColor == null || indexToBgColor.length == 0) {
            return DEF_BG_CELL_COLOR;
        }
        if (coulmnIndex >= 0 && (coulmnIndex < indexToBgColor.length)) {
            return indexToBgColor[coulmnIndex];
        }
        return DEF_BG_CELL_COLOR;
    }

    public void setPriorityIndex(int ind) {
        priorIndex = ind;
    }

    public int getPriorityIndex() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getPriorityIndex();
            }
        }
        return priorIndex;
    }

    public void setPhysicalToVisible(int colIndex, int custIndex) {}

    public void setStartOperation(String oper) {
        startOper = oper;
    }

    public String getStartOperation() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getStartOperation();
            }
        }
        return startOper;
    }

    public static void main(String[] args) {}

    /**
     * Creates a copy of this manager. The <code>indexToPlace</code>, <code>visibleToIndex</code> and
     * <code>priorityToColor</code> properties are copied so that the clone does not share them with the original; all
     * other fields are copied shallowly.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Expects the column arrays and the priority map to be set, since all three are copied
        // here. indexToBgColor, contextMenus and mask stay shared with the original.
        CustomizationManager mgr = (CustomizationManager) super.clone();

        // create copies of arrays and objects to not reference to objects fields of original object from cloned manager
        int[] newIndexToPlace = new int[indexToPlace.length];
        System.arraycopy(indexToPlace, 0, newIndexToPlace, 0, indexToPlace.length);
        mgr.indexToPlace = newIndexToPlace;

        int[] newVisibleToIndex = new int[visibleToIndex.length];
        System.arraycopy(visibleToIndex, 0, newVisibleToIndex, 0, visibleToIndex.length);
        mgr.visibleToIndex = newVisibleToIndex;

        // HashMap.clone copies only the table, so the keys and values are the same String objects.
        HashMap newPriorityToColor = (HashMap) priorityToColor.clone();
        mgr.priorityToColor = newPriorityToColor;

        return mgr;
    }

    public int getNumberOfColumns() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getNumberOfColumns();
            }
        }
        // Counts physical columns, hidden ones included, unlike getTotalVisibleCols.
        return indexToPlace.length;
    }

    /**
     * Returns the live array, so writes by a caller bypass setCustomizationColumn and leave
     * totalcol and visibleToIndex unchanged.
     */
    public int[] getIndexToPlace() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexToPlace();
            }
        }
        return indexToPlace;
    }

    public String[] getIndexToBgColor() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexToBgColor();
            }
        }
        return indexToBgColor;
    }

    public void setIndexToBgColor(String[] indexToBgColor) {
        this.indexToBgColor = indexToBgColor;
    }

    public boolean isPrintableView() {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.isPrintableView();
            }
        }
        return printableView;
    }

    public void setPrintableView(boolean printableView) {
        this.printableView = printableView;
    }

    public RecordMask getMask() {
        return mask;
    }

    public void setMask(RecordMask mask) {
        this.mask = mask;
    }

    public boolean isUseGlobal() {
        return useGlobal;
    }

    public void setUseGlobal(boolean useGlobal) {
        this.useGlobal = useGlobal;
    }

    public void addPopupMenues(int colIndex, PopupMenues popupMenus) {
        // Replaces any set already stored for the column.
        contextMenus.put(new Integer(colIndex), popupMenus);
    }

    public void addPopupMenues(int colIndex, PopupMenu popupMenu) {
        // Creates the column's set on first use and then adds the menu to it.
        PopupMenues menues = (PopupMenues) contextMenus.get(new Integer(colIndex));
        if (menues == null) {
            menues = new PopupMenues();
            contextMenus.put(new Integer(colIndex), menues);
        }
        menues.addPopup(popupMenu);
    }

    public void clearMenues(String popupId) {
        // Removes the menu with this id from every column's set, including the shared -1 set.
        for (Iterator iter = contextMenus.values().iterator(); iter.hasNext();) {
            PopupMenues menues = (PopupMenues) iter.next();
            menues.removePopupMenu(popupId);
        }
    }

    /**
     * Starts from the shared menu with this id and merges the column's menu of the same id into
     * it. If only one of them exists, that one is returned; a negative colIndex gives just the
     * shared menu.
     */
    public PopupMenu getMergePopupMenu(String popupId, int colIndex) {
        PopupMenu result = getPopupMenu(popupId, -1);
        if (colIndex >= 0) {
            PopupMenu popup = getPopupMenu(popupId, colIndex);
            if (popup != null) {
                if (result != null) {
                    result = result.mergePopup(popup, true, false);
                } else {
                    result = popup;
                }
            }
        }
        return result;
    }

    public PopupMenu getPopupMenu(String popupId, int colIndex) {
        PopupMenues menues = (PopupMenues) contextMenus.get(new Integer(colIndex));
        if (menues != null) {
            return menues.getPopupById(popupId);
        }
        return null;
    }

    public PopupMenues getPopupMenues(int colIndex) {
        return (PopupMenues) contextMenus.get(new Integer(colIndex));
    }

    /**
     * Returns null when the column has no menus of its own, even if shared ones exist.
     */
    public PopupMenues getMergePopupMenues(int colIndex) {
        PopupMenues indexMenues = getPopupMenues(colIndex);
        if (indexMenues == null) {
            return null;
        }
        PopupMenues menues = getPopupMenues(-1);
        if (menues != null) {
            // Cloning keeps the addPopup calls below from changing the stored shared set.
            menues = (PopupMenues) menues.clone();
        }
        if (menues != null) {
            PopupMenu[] popups = indexMenues.getPopups();
            for (int i = 0; i < popups.length; i++) {
                // A column menu whose id matches a shared menu is merged into it; any other column
                // menu is added as it is.
                PopupMenu menu = menues.getPopupById(popups[i].getPopupId());
                if (menu != null) {
                    menu = menu.mergePopup(popups[i], true, false);
                } else {
                    menu = popups[i];
                }
                menues.addPopup(menu);
            }
            return menues;
        }
        // With no shared set, the column's stored set itself is returned rather than a copy.
        return (PopupMenues) contextMenus.get(new Integer(colIndex));
    }

    public boolean isUsePriorityBgColor() {
        return usePriorityBgColor;
    }

    public void setUsePriorityBgColor(boolean usePriorityBgColor) {
        this.usePriorityBgColor = usePriorityBgColor;
    }
}
