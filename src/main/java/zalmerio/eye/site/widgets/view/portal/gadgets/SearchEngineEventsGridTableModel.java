/*
 * Builds a grid table model that shows search-result events from several logs in one table. init
 * runs a fixed sequence: it turns optional requested column names into a lowercase set, then
 * collects the result records and the logs they come from. Next it builds a merged record mask
 * that joins same-named, same-typed columns across logs, and only then creates grid columns, text
 * filters and cell values. The merged mask and the MergeIndexing descriptors stay aligned by
 * position, so mask column j uses descriptor j to find which field of each log's record fills it.
 */
package zalmerio.eye.site.widgets.view.portal.gadgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchEngineEventsGridTableModel extends GridTableModel {
    /**
     * Rows of the grid. If these are already set before init, initSearchResults skips both loading
     * records and building the merged mask.
     */
    protected SearchResultRecord[] searchResultRecords = null;
    protected UISearchRecordsDataResult model = null;
    protected RecordMask mergemask = null;
    protected MergeIndexing mergeIndexing = null;
    /**
     * Maps a log id to its LogBrowsingManager, only for logs whose records are kept.
     */
    protected HashMap logs = null;
    /**
     * Optional column names given by the caller. They must be set before init for the filtering to
     * apply.
     */
    protected String[] columnNames = null;
    /**
     * Lowercase copy of columnNames, so column names match regardless of case.
     */
    protected HashSet columnsSet = null;

    public SearchEngineEventsGridTableModel() {

    }

    public SearchEngineEventsGridTableModel(UISearchRecordsDataResult model) {
        this.model = model;
    }

    /**
     * The order is required: the column-name set filters logs in initSearchResults, that step
     * builds mergemask, which initColumns reads, and initData needs both the columns and the mask.
     */
    public void init() {
        initExternalColumns();
        initSearchResults();
        initColumns();
        initFilters();
        initData();
    }

    /**
     * True only for a non-null, non-empty columnNames array; an empty array means all visible
     * columns are used.
     */
    protected boolean isUseExternalColumns() {
        if (columnNames != null && columnNames.length > 0) {
            return true;
        }
        return false;
    }

    protected void initExternalColumns() {
        if (isUseExternalColumns()) {
            this.columnsSet = new HashSet<String>();
            for (int i = 0; i < columnNames.length; i++) {
                String colName = columnNames[i];
                columnsSet.add(colName.toLowerCase());
            }
        }
    }

    /**
     * Creates one grid column per merged mask column, then a trailing 25-wide column headed
     * "&nbsp" that receives each record's link wrapper in initData. If no mask exists, the column
     * list is empty.
     */
    protected void initColumns() {
        ArrayList list = new ArrayList();

        if (mergemask != null) { // if merge mask is already initialized
            for (int i = 0; i < mergemask.getCulomnsNumber(); i++) {
                MaskColumn col = mergemask.getMaskColumn(i);
                list.add(GridTableHelper.createGridColumn(
                        1, col.getName(), -1));
            }
            list.add(GridTableHelper.createGridColumn(
                    1, "&nbsp", 25));
        }

        setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }


    protected void initFilters() {
        // Every grid column, the link column included, gets a client-side text filter.
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                columns[i].setClientColumnFilter("text");
            }
        }
    }

    public BuildersColumnsInfo initAutomaticMergeRecordMask(LogBrowsingManager[] loglist) {
        /*
        the big idea behind building the mask:
        1. Build a naive mask with one column per visible log column (the date columns share one).
        2. For each column, check if there are additional columns after it with the same type and the same name,
            then if such exist, merge them into one column. Generic Text and Number columns are never merged.
        3. Additionally, build Descriptor structure that will tell which column in which record corresponds to each column.
            order of descriptors is directly associated with order of columns in the mask
        */

        // 1. naively build according to distinct columns
        BuildersColumnsInfo info = initNaiveMergeRecordMask(loglist);
        // Start from the naive mask: the shared date column first, then one column per visible log
        // column.
        this.mergemask = info.getRecordMask();
        this.mergeIndexing = info.getMergeIndexing();

        int number = mergemask.getCulomnsNumber();
        // Holds the columns already placed in masks or absorbed into another column, so later
        // passes skip them.
        HashSet set = new HashSet(); // used to know which columns has been already merged

        // masks and descriptorsList grow in step, so the entry at index k of one matches index k
        // of the other.
        ArrayList masks = new ArrayList(number);
        ArrayList descriptorsList = new ArrayList(number);

        MaskColumn mc = null, tmc = null;

        //here will be stored columns that could not be merged with any other column
        ArrayList otherMC = new ArrayList();
        ArrayList otherDesc = new ArrayList();

        // 2. try to merge different tables according to names and types
        for (int i = 0; i < number; i++) {
            mc = mergemask.getMaskColumn(i);

            // A column absorbed into an earlier one as tmc is skipped here, so it appears only
            // once in the result.
            if (set.contains(mc)) continue; // if this column was already merged

            boolean isNonMergableType = false;
            // Generic "Text" strings and "Number" numbers are kept as separate columns in their
            // original order, even when several logs share the name.
            if (mc instanceof StringMask && mc.getName().equalsIgnoreCase("Text")) {
                isNonMergableType = true;
            } else if (mc instanceof NumberMask && mc.getName().equalsIgnoreCase("Number")) {
                isNonMergableType = true;
            }
            if (isNonMergableType) {
                set.add(mc);
                masks.add(mc);
                descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                continue; // this column should not be merged by name
            }

            // Date columns take their place right away, but the loop below still merges later date
            // columns with the same name into them.
            if (mc instanceof DateMask) {
                set.add(mc);
                masks.add(mc);
                descriptorsList.add(mergeIndexing.getDescriptorAt(i));
            }

            // let's see if we can merge this column into other ones
            for (int t = i + 1; t < number; t++) {
                tmc = mergemask.getMaskColumn(t);

                // if the columns have same type and same name
                if (mc.getType().equals(tmc.getType()) &&
                        mc.getName().equals(tmc.getName())) {

                    mc.mergeWithColumn(tmc);
                    if (!set.contains(mc)) {
                        set.add(mc);
                        masks.add(mc);
                    }
                    // When mc was just appended, descriptorsList is one shorter, so x equals its
                    // size and descriptor i is added below. On later matches, and for date columns
                    // added above, x is in range and the existing descriptor is reused.
                    int x = masks.indexOf(mc);
                    // get right descriptor to merge it
                    // try to merge tmc into current column
                    mc.mergeWithColumn(tmc);
                    set.add(tmc);

                    MergeDescriptor mcDes;
                    if (x > -1 && x < descriptorsList.size()) {
                        mcDes = (MergeDescriptor) descriptorsList.get(x);
                    } else {

                        mcDes = mergeIndexing.getDescriptorAt(i);
                        descriptorsList.add(mcDes);
                    }
                    // The partner column's log-to-field mappings are copied into the descriptor of
                    // the surviving column.
                    MergeDescriptor tempDes = mergeIndexing.getDescriptorAt(t);
                    //merge descriptors associated with those columns
                    mergeDescriptors(mcDes, tempDes);
                }
            }
            // if we couldn't merge current column
            // put it aside to be appended after the merged ones
            if (!set.contains(mc)) {
                otherMC.add(mc);
                otherDesc.add(mergeIndexing.getDescriptorAt(i));
            }
        }

        // add those columns at the end
        for (int i = 0; i < otherMC.size(); i++) {
            mc = (MaskColumn) otherMC.get(i);
            set.add(mc);
            masks.add(mc);
            descriptorsList.add(otherDesc.get(i));
        }

        // fill out the new record mask
        RecordMask newMask = new RecordMask();
        MaskColumn[] columns = new MaskColumn[masks.size()];
        columns = (MaskColumn[]) masks.toArray(columns);
        newMask.setColumns(columns);

        // fill out merge descriptors
        this.mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
        for (int i = 0; i < descriptorsList.size(); i++) {
            descriptors[i] = (MergeDescriptor) descriptorsList.get(i);
        }
        mergeIndexing.setDescriptors(descriptors);
        this.mergemask = newMask;
        return new BuildersColumnsInfo(newMask, mergeIndexing);
    }

    /**
     * Produces one cloned mask column per visible column of each log, each with its own descriptor
     * mapping that log's id to the column index. The exception is each log's date column, which
     * all logs share as one column at position 0.
     */
    public BuildersColumnsInfo initNaiveMergeRecordMask(LogBrowsingManager[] loglist) {
        RecordMask logrec = null;
        CustomizationManager logcus = null;
        int colnum = 0;
        MaskColumn tmc = null;

        LogBrowsingManager lbm = null;

        ArrayList cols = new ArrayList();

        MergeDescriptor dateDescriptor = null;
        HashMap maskToDescriptor = new HashMap();

        for (int i = 0; i < loglist.length; i++) {
            lbm = loglist[i];

            logrec = lbm.getRecordMask();
            colnum = logrec.getCulomnsNumber();
            logcus = lbm.getCustomizationManager();

            for (int t = 0; t < colnum; t++) {
                MaskColumn mc = logrec.getMaskColumn(t);
                // With requested names, a column is kept only if its lowercase name is in
                // columnsSet and it is also visible.
                if (isUseExternalColumns()) {
                    if (!columnsSet.contains(mc.getName().toLowerCase())) continue;
                    // A customized index of -1 marks a column the log's customization hides, so it
                    // is left out.
                    int columnIndex = logcus.getCustomizedColFromIndex(t);
                    if (columnIndex == -1) {
                        continue;
                    }
                } else {
                    int columnIndex = logcus.getCustomizedColFromIndex(t);
                    if (columnIndex == -1) {
                        continue;
                    }

                }

                if (mc instanceof DateMask) //the log's own date column is merged into a single leading column
                {
                    // Only the column at the log's date index is shared; other date columns are
                    // handled like ordinary columns.
                    if (t == logrec.getDateColumnIndex()) {
                        if (dateDescriptor == null) {
                            dateDescriptor = new MergeDescriptor();
                            tmc = mc.cloneMaskCol();
                            // The first date column seen is inserted at the front. Later logs only
                            // add their date index to the same descriptor.
                            cols.add(0, tmc);
                            maskToDescriptor.put(tmc, dateDescriptor);
                        }
                        //update the date record index which can be used later
                        dateDescriptor.setLogMappingToRecord(lbm.getId(), t);
                    } else {
                        tmc = mc.cloneMaskCol();
                        cols.add(tmc);
                        MergeDescriptor temp = new MergeDescriptor();
                        temp.setLogMappingToRecord(lbm.getId(), t);
                        maskToDescriptor.put(tmc, temp);
                    }

                } else {
                    tmc = mc.cloneMaskCol();
                    cols.add(tmc);
                    MergeDescriptor temp = new MergeDescriptor();
                    temp.setLogMappingToRecord(lbm.getId(), t);
                    maskToDescriptor.put(tmc, temp);
                }
            }
        }

        RecordMask mergemask = new RecordMask();
        MaskColumn[] colsArr = new MaskColumn[cols.size()];
        colsArr = (MaskColumn[]) cols.toArray(colsArr);
        mergemask.setColumns(colsArr);

        MergeIndexing mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
        // Descriptors are looked up by the cloned column objects, so the array follows the final
        // column order, including the date column moved to the front.
        for (int i = 0; i < colsArr.length; i++)
            descriptors[i] = (MergeDescriptor) maskToDescriptor.get(colsArr[i]);
        mergeIndexing.setDescriptors(descriptors);
        return new BuildersColumnsInfo(mergemask, mergeIndexing);
    }

    /**
     * Copies each log's field index from source into target, but only for logs target does not yet
     * map; a mapping already in target wins.
     */
    private void mergeDescriptors(MergeDescriptor target, MergeDescriptor source) {
        // merge logIdsAssociatedWithRecord
        Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            int index = source.getIndexForLog(id);
            // merge the descriptor
            if (target.getIndexForLog(id) == -1)
                target.setLogMappingToRecord(id, index);
        }

    }


    /**
     * Runs once per model. It keeps records whose log can be resolved and, with requested columns,
     * only those whose log has at least one matching column name. It then builds the merged mask
     * from those logs in the order they first appear.
     */
    protected void initSearchResults() {
        if (model != null && searchResultRecords == null) {
            ArrayList list = new ArrayList();
            logs = new HashMap();

            HashSet set = new HashSet();
            ArrayList logsList = new ArrayList();

            List currentRecords = model.getSearchResultEvents();

            SearchDataModelRecordEvent event;
            if (null != currentRecords && currentRecords.size() > 0) {
                for (int i = 0; i < currentRecords.size(); i++) {
                    event = (SearchDataModelRecordEvent) currentRecords.get(i);
                    SearchResultRecord rec = event.getRecResult();
                    if (rec != null) {
                        rec.setLinkWrapper(event.getLinkWrapper());
                        // Null for a log seen for the first time. For a log already checked, this
                        // value decides below whether the record is kept.
                        LogBrowsingManager lbm = (LogBrowsingManager) logs.get(rec.getLogId());
                        // this log has not been checked so far
                        if (!set.contains(rec.getLogId())) {
                            lbm = rec.getLbm();
                            if (lbm == null) {
                                lbm = rec.getLbm();
                                if (lbm == null) {
                                    try {
                                        // Used when the record carries no manager. A failed lookup
                                        // leaves lbm null, so that log's records are dropped.
                                        lbm = SiteManagment.getInstance().getLogBrowserManager(rec.getLogId(), false, true, true);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // The log id is marked as checked before filtering, so a rejected log
                            // is not tested again. Its later records find no entry in logs and are
                            // dropped.
                            set.add(rec.getLogId());
                            if (lbm != null) {
                                if (isUseExternalColumns()) {
                                    RecordMask mask = lbm.getRecordMask();
                                    boolean foundColumn = false;
                                    MaskColumn[] columns = mask.getMaskColumns();
                                    for (int j = 0; j < columns.length; j++) {
                                        MaskColumn maskColumn = columns[j];
                                        if (columnsSet.contains(maskColumn.getName().toLowerCase())) {
                                            foundColumn = true;
                                            break;
                                        }
                                    }
                                    // Skips this record without registering the log, because none
                                    // of its columns match the requested names.
                                    if (!foundColumn) continue;
                                }
                                logs.put(rec.getLogId(), lbm);
                                logsList.add(lbm);
                            }
                        }
                        if (lbm != null) {
                            list.add(rec);
                        }
                    }
                }
            }
            // These arrays must be final before the mask is built, since the mask covers exactly
            // the logs in logsList.
            this.searchResultRecords = (SearchResultRecord[]) list.toArray(new SearchResultRecord[list.size()]);
            LogBrowsingManager[] loglist = (LogBrowsingManager[]) logsList.toArray(new LogBrowsingManager[logsList.size()]);
            initAutomaticMergeRecordMask(loglist);
        }
    }

    /**
     * Fills every mask-backed cell with the formatted field or an empty string. The last cell
     * holds the record's link wrapper and stays null when the record has none.
     */
    protected void initData() {
        if (searchResultRecords == null) {
            return;
        }
        GridValue[][] data = new GridValue[searchResultRecords.length][columns.length];

        for (int i = 0; i < searchResultRecords.length; i++) {
            SearchResultRecord rec = searchResultRecords[i];
            // Each record's raw fields are indexed by that log's own column positions, which the
            // descriptors translate into merged positions.
            Object[] fields = rec.getRecord().getAllFields();
            // format according to columns

            for (int j = 0; j < data[i].length - 1; j++) {
                MaskColumn col = mergemask.getMaskColumn(j);
                // A result of -1 means this record's log has no field for merged column j, so the
                // cell is empty. For example, Level is blank for records from log B.
                int index = mergeIndexing.getDescriptorAt(j).getIndexForLog(rec.getLogId());
                Object obj = null;
                if (index >= 0) {
                    obj = fields[index];
                    // Values are formatted by the merged mask column, so a date shared by several
                    // logs is shown in one format.
                    if (obj != null)
                        obj = col.format(obj);
                }
                if (obj != null) {
                    data[i][j] = new GridValue(obj);
                } else {
                    data[i][j] = new GridValue("");
                }
            }
            GridValueWrapper linkWrapper = rec.getLinkWrapper();
            if (linkWrapper != null) {
                data[i][columns.length - 1] = linkWrapper;
            }

        }
        setData(data);
        setRows(rows);
    }

    /**
     * Builds the model directly from ready cell values, bypassing init and mask building.
     */
    public SearchEngineEventsGridTableModel(GridValue[][] data) {
        super(data);
    }

    public UISearchRecordsDataResult getModel() {
        return model;
    }

    public void setModel(UISearchRecordsDataResult model) {
        this.model = model;
    }

    public SearchResultRecord[] getSearchResultRecords() {
        return searchResultRecords;
    }


    /**
     * Setting records before init stops initSearchResults from running, so no merged mask is built
     * from the model.
     */
    public void setSearchResultRecords(SearchResultRecord[] searchResultRecords) {
        this.searchResultRecords = searchResultRecords;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }
}
