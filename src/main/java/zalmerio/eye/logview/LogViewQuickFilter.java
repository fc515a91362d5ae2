/*
 * Derives one-click filters from the record mask of a LinearBrowsingManager. initFilterColumns
 * keeps only the columns that are choice masks with a non-null choice list, and remembers each
 * one's original column position. Callers list the choices by position in that kept list and pass
 * one back to createQuickFilter. That method wraps a single priority or choice filter in a
 * FilterCollection whose name is not yet used by the filter manager.
 */
package zalmerio.eye.logview;

import java.util.ArrayList;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.filters.ChoiceFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.PriorityFilter;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.PriorityMask;

public class LogViewQuickFilter
{
    protected LinearBrowsingManager lbm;
    /**
     * Indexed by position among the kept columns, which can differ from the mask column index
     * stored inside each entry.
     */
    protected LogViewQuickFilterColumn[] quickColumns;

    public LogViewQuickFilter(LinearBrowsingManager lbm) {
        this.lbm = lbm;
        initFilterColumns();
    }

    public void initFilterColumns() {
        ArrayList list = new ArrayList();
        MaskColumn[] columns = lbm.getRecordMask().getMaskColumns();
        for (int i=0;i<columns.length;i++) {
            LogViewQuickFilterColumn quickFilter =
                    getQuickFilterColumn(columns[i], i);
            if (quickFilter!=null) {
                list.add(
                   quickFilter
                );
            }
        }
        quickColumns = (LogViewQuickFilterColumn[])list.toArray(
            new LogViewQuickFilterColumn[list.size()]
        );
    }

    /**
     * Returns null for columns that are not a ChoiceMask or that have no choices, which drops them
     * from quickColumns.
     */
    protected LogViewQuickFilterColumn getQuickFilterColumn(MaskColumn column, int index) {
        String[] quickFilters = (String[])null;
        if (column instanceof ChoiceMask) {
            quickFilters = ((ChoiceMask)column).getChoices();
        }
        if (quickFilters!=null) {
            return new LogViewQuickFilterColumn(column, index, quickFilters);
        }
        return null;
    }

    public int getQuickFilterCount() {
        return quickColumns==null ? 0 : quickColumns.length;
    }

    public int getQuickFilterColumnIndexAt(int i) {
        return quickColumns[i].index;
    }

    public String getQuickFilterColumnNameAt(int i) {
        return quickColumns[i].column.getName();
    }

    public String[] getQuickFiltersAt(int i) {
        return quickColumns[i].quickFilters;
    }

    /**
     * index is the position in quickColumns, not the mask column index. Null or empty text or an
     * out-of-range index yields null. The name is only checked against the filter manager; the
     * collection is not added to it here.
     */
    public FilterCollection createQuickFilter(String quickFilter, int index) {
        if (quickFilter==null ||
            quickFilter.length()==0 ||
            index < 0 ||
            index >= getQuickFilterCount()) {
            return (FilterCollection)null;
        }

        FilterManager fman = lbm.getFilterManager();

        Filter f = getFilter(quickFilter, quickColumns[index]);
        if (f==null) {
            return (FilterCollection)null;
        }
        FilterCollection fc = new FilterCollection();
        // Wildcard and quote characters are stripped from the name, then a numeric suffix is added
        // until the name is unique: "ERR*" becomes "ERR", and if that is taken "ERR_1", then
        // "ERR_2".
        String name = quickFilter.replaceAll("[\\*\\?\"]", "");
        String baseName = name;
        int i = 1;
        while (fman.containsFilterCollectionName(name)) {
            name = baseName+"_"+Integer.toString(i);
            i++;
        }

        fc.setName(name);
        fc.addFilter(f);

        return fc;
    }

    /**
     * The PriorityMask test runs first, so a column that is also a ChoiceMask gets a
     * PriorityFilter. Either filter matches the single chosen value against the original column
     * index in the record mask.
     */
    protected Filter getFilter(String quickFilter, LogViewQuickFilterColumn filterCol) {
        if (filterCol.column instanceof PriorityMask) {
            PriorityFilter filter = new PriorityFilter();
            filter.setPriorities(new String[]{quickFilter});
            filter.setColIndex(filterCol.index);
            filter.setIndexing(lbm.getRecordMask());
            return filter;
        } else if (filterCol.column instanceof ChoiceMask) {
            ChoiceFilter filter = new ChoiceFilter();
            filter.setValues(new String[]{quickFilter});
            filter.setColIndex(filterCol.index);
            filter.setIndexing(lbm.getRecordMask());
            return filter;
        }
        return (Filter)null;
    }

    class LogViewQuickFilterColumn {
        MaskColumn column;
        int index;
        String[] quickFilters;

        public LogViewQuickFilterColumn(MaskColumn column, int index,
                String[] quickFilters) {
            this.column = column;
            this.index = index;
            this.quickFilters = quickFilters;
        }
    }
}
