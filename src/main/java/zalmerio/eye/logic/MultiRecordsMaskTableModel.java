/*
 * Presents log records gathered from several sources in one table; each source's record mask,
 * customization manager, filter manager and background color sit in maps keyed by source id.
 * getValueAt reads the row's source id and switches the shared "current" mask, customization,
 * filter manager and color to that source. Only then does it map and format the cell value.
 * Because this state changes on every read, column count, column names, colors and the filter flag
 * all reflect whichever row was read last. sortByDate orders rows by each source's own date column
 * and places undated records last.
 */
package zalmerio.eye.logic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.comparators.DefaultComparator;

/**
 * Table model over records from several sources, each with its own masker,
 * customization, filter manager and background color.
 */
public class MultiRecordsMaskTableModel extends RecordsMaskTableModel {
    /**
     * Current per-source state, replaced by setCurrentValues when a row is read. It stays null
     * until a row from a registered source is read or a setter is called, since the five-map
     * constructor passes null to the superclass.
     */
    protected RecordMask currentMasker = null;
    protected CustomizationManager currentCustom = null;
    protected FilterManager currentFilterManager;
    protected String currentBackgroundColor;
    /**
     * Maps keyed by the records' source id; a lookup miss leaves the matching current value
     * unchanged.
     */
    protected HashMap maskers = null;
    protected HashMap customMgrs = null;
    protected HashMap filterMgrs = null;
    protected HashMap backgroundColors = null;

    public static int EVENT_ID_COLUMN_INDEX = 1;
    public static int EVENT_TYPE_COLUMN_INDEX = 2;


    //Constructors
    public MultiRecordsMaskTableModel(RecordsResult recResult, RecordMask masking, CustomizationManager _custom, FilterManager filterManager) {
        super(recResult, masking, _custom, filterManager);
    }

    public MultiRecordsMaskTableModel(RecordsResult recResult, HashMap maskers, HashMap customMgrs, HashMap filterMgrs,
                                      RecordMask masking, CustomizationManager _custom, FilterManager filterManager, HashMap backgroundColors) {
        super(recResult, masking, _custom, filterManager);
        this.maskers = maskers;
        this.customMgrs = customMgrs;
        this.filterMgrs = filterMgrs;
        this.backgroundColors = backgroundColors;

    }

    public MultiRecordsMaskTableModel(RecordsResult recResult, HashMap maskers, HashMap customMgrs, HashMap filterMgrs, HashMap backgroundColors) {
        super(recResult, null, null, null);
        this.maskers = maskers;
        this.customMgrs = customMgrs;
        this.filterMgrs = filterMgrs;
        this.backgroundColors = backgroundColors;
    }


    //Methods
    public void setCurrentMasker(String sourceId) {
        // Replaces the current mask only when the source is registered, so an unknown id keeps the
        // previous source's mask in place.
        RecordMask rm = (RecordMask) maskers.get(sourceId);
        if (rm != null)
            currentMasker = rm;
    }

    public void setCurrentCustom(String sourceId) {
        CustomizationManager cm = (CustomizationManager) customMgrs.get(sourceId);
        if (cm != null)
            currentCustom = cm;
    }

    public void setCurrentFilterManager(String sourceId) {
        FilterManager fmgr = (FilterManager) filterMgrs.get(sourceId);
        if (fmgr != null)
            currentFilterManager = fmgr;
    }

    public void setCurrentBackgroundColor(String sourceId) {
        String color = (String) backgroundColors.get(sourceId);
        if (color != null) {
            currentBackgroundColor = color;
        }
    }

    public String getForgroundColorForRecord(int row) {
        return currentCustom.getColorForRecord(getRecordAt(row).getAllFields());
    }

    public String getBackgroundColorForRecord(int row) {
        // The row argument is not consulted: the color belongs to the source chosen by the last
        // cell read, or is DEF_CELL_COLOR when no registered color has been selected yet.
        if (currentBackgroundColor != null) {
            return currentBackgroundColor;
        } else {
            return DEF_CELL_COLOR;
        }
    }


    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column bound comes from getColumnCount, which still reflects the source selected
        // before this row, because the switch to this row's source happens below.
        if (rowIndex >= 0 && rowIndex < getRowCount() && columnIndex < getColumnCount()) {
            Record rec = (Record) records.get(rowIndex);

            String sourceId = getRowSourceId(rec);

            // A null source id keeps the previous row's settings, so the row is rendered with
            // another source's mask and customization.
            if (sourceId != null) {
                setCurrentValues(sourceId);
            }
            // Maps the visible column position to the record's field index through this source's
            // customization; -1 marks a position with no field, which is shown as an empty string.
            columnIndex = currentCustom.getIndexFromCustomizedCol(columnIndex);
            if (columnIndex == -1) {
                return "";
            }

            Object result = rec.getFieldAt(columnIndex);

            // The value is formatted by the mask column for that field index, so one table column
            // can be formatted differently for rows of different sources.
            result = currentMasker.getMaskColumn(columnIndex).format(result);
            return result;
        }
        return null;
    }

    public boolean isUseFilter() {
        if (currentFilterManager != null && currentFilterManager.getActiveFilterId() != null)
            return true;
        return false;
    }

    public String getRowSourceId(Record rec) {
        // Assumes every row is a LogRecord; any other Record type raises ClassCastException.
        return ((LogRecord) rec).getSourceID();
    }

    public void setCurrentValues(String sourceId) {
        // The four lookups are independent, so a source missing from one map ends up with a mix of
        // its own and the previous source's settings.
        setCurrentMasker(sourceId);
        setCurrentCustom(sourceId);
        setCurrentFilterManager(sourceId);
        setCurrentBackgroundColor(sourceId);

    }

    public int getMinColumnCount() {
        // -1 is a sentinel for "none seen yet". Visible column counts 5, 3 and 7 give 3, and an
        // empty map returns -1.
        int result = -1;
        Iterator it = customMgrs.values().iterator();
        while (it.hasNext()) {
            int visCols = ((CustomizationManager) it.next()).getTotalVisibleCols();
            if (result != -1) {
                if (visCols < result) {
                    result = visCols;
                }
            } else {
                result = visCols;
            }
        }
        return result;
    }

    public int getMaxColumnCount() {
        // Starting from -1 lets any non-negative count replace it: counts 5, 3 and 7 give 7, and
        // an empty map gives -1.
        int result = -1;
        Iterator it = customMgrs.values().iterator();
        while (it.hasNext()) {
            int visCols = ((CustomizationManager) it.next()).getTotalVisibleCols();
            if (visCols > result) {
                result = visCols;
            }
        }
        return result;
    }

    public int getColumnCount() {
        int result = -1;
        // Before any row has selected a customization, the table reports the narrowest source, so
        // the reported width never exceeds any source's visible column count.
        if (currentCustom != null) {
            return currentCustom.getTotalVisibleCols();
        } else {
            return getMinColumnCount();
        }

    }


    public int getCurrentColumnCount() {
        if (currentCustom != null) {
            return currentCustom.getTotalVisibleCols();
        }

        return -1;
    }

    public String getCurrentMaskerColumnName(int columnIndex) {
        if (currentCustom != null && currentMasker != null) {
            int in = currentCustom.getIndexFromCustomizedCol(columnIndex);

            if (in == -1) {
                return "";
            }

            return currentMasker.getMaskColumn(in).getName();
        }

        return "";
    }


    public CustomizationManager getCurrentCustom() {
        return currentCustom;
    }

    public void setCurrentCustom(CustomizationManager currentCustom) {
        this.currentCustom = currentCustom;
    }

    public FilterManager getCurrentFilterManager() {
        return currentFilterManager;
    }

    public void setCurrentFilterManager(FilterManager currentFilterManager) {
        this.currentFilterManager = currentFilterManager;
    }

    public RecordMask getCurrentMasker() {
        return currentMasker;
    }

    public void setCurrentMasker(RecordMask currentMasker) {
        this.currentMasker = currentMasker;
    }


    public void sortByDate() {
        // Sorts a copy and then replaces records with Arrays.asList of it. That list is
        // fixed-size, so adding to or removing from records afterwards throws
        // UnsupportedOperationException.
        Object[] arr = records.toArray();
        Arrays.sort(arr, new GenericDateComparator());
        records = Arrays.asList(arr);
    }


    /**
     * Orders records by the value in each record's own date column, located through the mask
     * registered for its source id, so sources that keep the date at different positions still
     * interleave by time. Records of special types 2 or 4 count as undated.
     */
    public class GenericDateComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            Object value1 = null;
            Object value2 = null;

            if (obj1 != null && obj1 instanceof Record) {
                Record rec = (Record) obj1;
                String sourceId = rec.getSourceID();
                RecordMask mask = (RecordMask) maskers.get(sourceId);
                int dateIndex = mask.getDateColumnIndex();
                //todo it must provide record type name instead of number
                if (rec.isSpecialType(2) ||
                        rec.isSpecialType(4)) {
                    value1 = null;
                } else {
                    value1 = extractDataForRecord(dateIndex, rec);
                }
            }
            if (obj2 != null && obj2 instanceof Record) {
                Record rec = (Record) obj2;
                String sourceId = rec.getSourceID();
                RecordMask mask = (RecordMask) maskers.get(sourceId);
                int dateIndex = mask.getDateColumnIndex();
                if (rec.isSpecialType(2) ||
                        rec.isSpecialType(4)) {
                    value2 = null;
                } else {
                    value2 = extractDataForRecord(dateIndex, rec);
                }
            }

            //TODO Maybe think about it comparator
            if (value1 == null && value2 == null) {
                return 0;
            }
            if (value2 == null) {
                return -1;
            } else if (value1 == null) {
                return 1;
            }

            //todo Maybe do cast to some base numeric type
            DefaultComparator comp = new DefaultComparator(true);

            // Two Date values compare chronologically; any other pair of non-null values falls
            // back to DefaultComparator.
            if (value1 instanceof Date && value2 instanceof Date) {
                Date date1 = (Date) value1;
                Date date2 = (Date) value2;
                return date1.compareTo(date2);
            } else {
                return comp.compare(value1, value2);
            }
        }
    }


    //Getters and setters

    public HashMap getBackgroundColors() {
        return backgroundColors;
    }

    public void setBackgroundColors(HashMap backgroundColors) {
        this.backgroundColors = backgroundColors;
    }

    public HashMap getCustomMgrs() {
        return customMgrs;
    }

    public void setCustomMgrs(HashMap customMgrs) {
        this.customMgrs = customMgrs;
    }

    public HashMap getFilterMgrs() {
        return filterMgrs;
    }

    public void setFilterMgrs(HashMap filterMgrs) {
        this.filterMgrs = filterMgrs;
    }

    public HashMap getMaskers() {
        return maskers;
    }

    public void setMaskers(HashMap maskers) {
        this.maskers = maskers;
    }


}
