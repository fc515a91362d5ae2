/*
 * Holds every global filter set in one process-wide instance, keyed by id and loaded from an XML
 * file under the configuration root when the class is first initialized. putFilterSet and
 * removeFilterSet write each change back at once through save, which keeps a backup of the old
 * file until the new one is written. checkForUpdate lets callers reload when the file watcher
 * reports a change on disk. The other methods choose the sets whose filters fit a given record
 * mask and return renamed clones of their first filter collection.
 */
package zalmerio.eye.admin.global.filters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps the global filter sets and stores them in an XML file.
 */
public class GlobalFilters {

    Logger log = Logger.getLogger(GlobalFilters.class);
    private static final GlobalFilters current = new GlobalFilters();
    public static final String GLOBAL_FILTER = "GlobalFilters";
    public static final String FILTER_SET_TAG = "FilterSet";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESC_ATT = "description";
    public static final String TYPE_ATT = "type";
    public static final String FILTER_TYPE = "Filter";
    public static final String MULTI_FILTER_TYPE = "Multi Filter";
    public static final String GLOBAL_FILTER_NAME_PREFIX = "(G)_";
    /**
     * Maps each set id string to its FilterSet; each load replaces the whole map.
     */
    protected Map idToMgr = null;
    /**
     * True only when the last load threw while the file existed; save refuses to write in that
     * state. A missing file leaves this false, so the first save can create the file.
     */
    private boolean loadFailed;
    public String CONF_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/globalFilters.xml";
    /**
     * Instance field initializers run before the constructor body, so the path and the watcher are
     * ready when load is called.
     */
    protected FileWatcher watcher = new FileWatcher(CONF_FILE);

    /**
     * Creates a new instance of this bean
     */
    private GlobalFilters() {
        // Runs once, during class initialization, through the static instance field.
        load();
    }

    public static synchronized GlobalFilters getInstance() {
        return current;
    }

    /**Load the configuration info from the XML
     *
     */
    private void load() {
        // Kept so a failed parse can restore the previously held sets; on the first load it is
        // null, and the new map, possibly partly filled, stays in place.
        Map old = idToMgr;
        try {
            // The map is replaced before parsing. A failed load puts back the previously held
            // sets.
            idToMgr = new HashMap();
            Document doc = XMLUtil.parseXML(CONF_FILE);

            NodeList nl = doc.getElementsByTagName(GLOBAL_FILTER);

            // Only the first GlobalFilters element in the document is read.
            setConfiguration((Element) nl.item(0));
            watcher.updateLastChanged();
            loadFailed = false;
        } catch (Exception e) {
            log.error("failed to load global customization manager", e);
            if (old != null) {
                idToMgr = old;
            }
            loadFailed = new File(CONF_FILE).exists();
        }
    }

    /**Save the configuration into xml
     */
    public void save() {
        if (loadFailed) {
            log.error("Global filters file could not be read, not overwriting " + CONF_FILE);
            return;
        }
        File nf = new File(CONF_FILE);
        File bak = new File(CONF_FILE + ".bak");
        // The current file is moved aside first; on success the backup is deleted, and on failure
        // it is renamed back so the previous content remains.
        nf.renameTo(bak);

        try {
            Document doc = XMLUtil.buildXml();

            doc.appendChild(this.getConfiguration(doc));

            XMLUtil.saveXml(doc, new File(CONF_FILE));

            bak.delete();
        } catch (Exception e) {
            log.error("Failed to save global filters", e);
            File n = new File(CONF_FILE);
            File b = new File(CONF_FILE + ".bak");
            b.renameTo(n);
        }
        // Runs whether or not the write succeeded.
        watcher.updateLastChanged();
    }

    public boolean checkForUpdate(boolean doUpdate) {
        // Returns true when the watcher reports a change; the reload happens only when doUpdate is
        // true, so a caller can test first and reload later.
        if (watcher.isFileChanged(true)) {
            if (doUpdate) {
                load();
            }
            return true;
        }
        return false;
    }

    /**Load the filter sets from the XML
     * @param elem
     */
    public void setConfiguration(Element elem) {

        // Each FilterSet child becomes one map entry; a later set with the same id replaces an
        // earlier one.
        List eList = XMLUtil.getChildsElementsByTagName(elem, FILTER_SET_TAG);
        FilterSet set = null;

        for (int i = 0; i < eList.size(); i++) {
            Element le = (Element) eList.get(i);
            set = createFilterSet(le);
            idToMgr.put(set.id, set);
        }
    }

    public FilterSet createFilterSet(Element e) {
        FilterSet cusSet = new FilterSet();

        cusSet.id = e.getAttribute(ID_ATT);
        cusSet.name = e.getAttribute(NAME_ATT);
        cusSet.description = e.getAttribute(DESC_ATT);
        cusSet.type = e.getAttribute(TYPE_ATT);

        //get the mask
        Element re = XMLUtil.getElementByTagName(e, "RecordMask");
        if (re != null) {
            cusSet.recordMask = new RecordMask();
            cusSet.recordMask.setConfiguration(re);
        }

        //get filter
        Element ce = XMLUtil.getElementByTagName(e, "FilterManager");
        if (ce != null) {
            cusSet.filterMgr = new FilterManager();
            // Stored sets are marked not to use global filters, as putFilterSet also does.
            cusSet.filterMgr.setUseGlobal(false);
            cusSet.filterMgr.setConfiguration(ce, cusSet.recordMask);
        }
        return cusSet;
    }

    /**Create XML for the filter sets
     * @param doc
     * @return
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(GLOBAL_FILTER);

        // Sets are written in map iteration order, not sorted by name.
        Collection col = idToMgr.values();
        FilterSet[] fsa = (FilterSet[]) col.toArray(new FilterSet[0]);
        for (int i = 0; i < fsa.length; i++) {
            e.appendChild(this.createElemenet(doc, fsa[i]));
        }
        return e;
    }

    public Element createElemenet(Document doc, FilterSet cusSet) {
        Element e = doc.createElement(FILTER_SET_TAG);

        e.setAttribute(ID_ATT, cusSet.id);
        e.setAttribute(NAME_ATT, cusSet.name);
        e.setAttribute(DESC_ATT, cusSet.description);
        e.setAttribute(TYPE_ATT, cusSet.type);

        // Requires a non-null filter manager; the record mask is written only when present.
        Element ce = cusSet.filterMgr.getConfiguration(doc);
        e.appendChild(ce);

        if (cusSet.recordMask != null) {
            Element re = cusSet.recordMask.getConfiguration(doc);
            e.appendChild(re);
        }
        return e;
    }

    public String putFilterMgr(String name, String description, FilterManager manager, RecordMask mask) {
        // A null clone makes the method return null without storing anything. The new set gets no
        // type and no record mask.
        FilterManager fm = (FilterManager) manager.clone();
        if (fm == null) {
            return null;
        }
        FilterSet fset = new FilterSet();
        // The id is the current time in milliseconds as a decimal string; because the map keys on
        // id, a set already stored under the same id is replaced.
        fset.id = String.valueOf(System.currentTimeMillis());
        fset.name = name;
        fset.description = description;
        fset.filterMgr = fm;

        return putFilterSet(fset);
    }

    public String putFilterSet(FilterSet set) {
        // Reloads first when the last load failed; if the reload now succeeds, the save below is
        // no longer blocked.
        if (loadFailed) {
            load();
        }
        String id = set.id;
        // A null or empty id is replaced by the current time in milliseconds.
        if (id == null || id.length() == 0) {
            id = String.valueOf(System.currentTimeMillis());
        }
        set.id = id;

        idToMgr.put(set.id, set);
        // Requires set.filterMgr to be non-null.
        set.filterMgr.setUseGlobal(false);
        save();

        return set.id;
    }

    public FilterSet getFilterSetById(String id) {
        return (FilterSet) idToMgr.get(id);
    }

    /**
     * Determines if the given filter can be contained inside a filter collection of that mask by testing the colunn index, mask type
     * @param cols
     * @param fl
     * @return
     */
    public boolean isSchemaAndIndexFit(MaskColumn[] cols, Filter fl) {
        // Date filters are accepted after their column index is set to -1 on the passed filter
        // itself; string filters and filters that are not AbstractFilter are accepted unchanged.
        // For any other AbstractFilter, the column index must lie inside cols and that column's
        // type must be one of the filter's mask types. With three columns, index 3 fails, and
        // index 1 passes only if the type of cols[1] is listed.
        AbstractFilter afl = null;
        if (fl instanceof DateFilter) {
            ((DateFilter) fl).setColIndex(-1);
            return true;
        } else if (fl instanceof StringFilter) {
            return true;
        } else if (fl instanceof AbstractFilter) {
            afl = (AbstractFilter) fl;
        } else {
            return true;
        }
        int colIndex = afl.getColIndex();
        // An empty column array rejects every AbstractFilter that reaches this point.
        if (cols.length > 0 && colIndex >= 0 && colIndex < cols.length) {
            String type = cols[colIndex].getType();
            String[] strt = afl.forMaskType();
            for (int i = 0; i < strt.length; i++) {
                if (strt[i].equals(type)) {
                    return true;
                }//find the one
            }
            return false;
        }
        return false;//col index not fit
    }

    /**
     * All the filters in this collection can be contained in the mask
     * @param masterMask
     * @param fc
     * @return
     */
    public boolean isFilterContainable(RecordMask masterMask, FilterCollection fc) {
        if (masterMask == null || fc == null) {
            return false;
        }
        List filters = fc.getFilters();

        // The distinct column types are collected once so each filter can be checked by a set
        // lookup.
        MaskColumn[] cols = masterMask.getMaskColumns();
        HashSet set = new HashSet();
        for (int i = 0; i < cols.length; i++) {
            set.add(cols[i].getType());
        }

        boolean status = true;
        for (int i = 0; i < filters.size(); i++) {
            Filter fl = (Filter) filters.get(i);
            if (!isSchemaAndIndexFit(cols, fl)) {
                return false;
            }
            // Besides the index check, each filter needs at least one of its mask types among the
            // mask's column types; a null type array counts as no match. A collection with no
            // filters yields true.
            String[] types = fl.forMaskType();
            boolean oneMatch = false;
            for (int t = 0; types != null && t < types.length; t++) {
                if (set.contains(types[t])) {
                    oneMatch = true;
                }
            }
            status = status && oneMatch;//all the filters 
        }
        return status;
    }

    /**
     * Finds all the filter set which can all be contained inside this mask
     * @param mask
     * @return
     */
    public FilterSet[] getFilterSet(RecordMask mask) {
        // Sorting here only fixes the order in which sets are checked; the result is sorted again
        // at the end.
        List setList = getSortedFilterList();

        //want to get if a filter combination can all be fit into this filter mask
        List fitSetList = new ArrayList();

        //filter sets holding a multi filter, checked after the others
        List multi = new ArrayList();
        //filters that fit, use this to check if multi filter used some records
        Map fmap = new HashMap();
        for (int i = 0; i < setList.size(); i++) {
            FilterSet fset = (FilterSet) setList.get(i);
            // Only the first filter collection of each set's manager is examined, so each stored
            // set needs a manager holding at least one collection.
            FilterCollection fc = (FilterCollection) fset.filterMgr.getFilterCollections().get(0);
            // Sets holding a MultiFilter are deferred because their acceptance depends on which
            // other sets were accepted.
            if (fc.getByName("MultiFilter") != null && fc.getByName("MultiFilter").size() > 0) {
                multi.add(fset);
            } else if (isFilterContainable(mask, fc)) {
                // Keyed by the collection id of each accepted set without a MultiFilter.
                fmap.put(fc.getId(), fset);
                fitSetList.add(fset);
            }
        }
        for (int i = 0; i < multi.size(); i++) {
            // A multi set is kept only if every referenced collection id that resolves to a stored
            // collection belongs to an accepted set; ids that resolve to nothing are skipped.
            // Since fmap holds no multi sets, a reference to another multi set blocks acceptance.
            // Multi sets are not themselves tested with isFilterContainable, and only the first
            // MultiFilter is read.
            FilterSet fset = (FilterSet) multi.get(i);
            FilterCollection fc = (FilterCollection) fset.filterMgr.getFilterCollections().get(0);
            List l = fc.getByName("MultiFilter");
            if (l != null && l.size() != 0) {
                MultiFilter mft = (MultiFilter) l.get(0);
                List fcl = mft.getFilterCollectionList();
                boolean allIn = true;
                for (int j = 0; allIn && j < fcl.size(); j++) {
                    String id = (String) fcl.get(j);
                    FilterCollection filter = getFilterCollectionById(id);
                    if (filter != null) {
                        allIn = allIn && fmap.containsKey(filter.getId());
                    }
                }
                if (allIn) {
                    fitSetList.add(fset);
                }
            }
        }
        FilterSet[] fsa = (FilterSet[]) fitSetList.toArray(new FilterSet[fitSetList.size()]);
        // The final order is by name through CompareFilterSet, with multi sets mixed among the
        // others.
        Arrays.sort(fsa, new CompareFilterSet());
        return fsa;
    }

    /**
     * Get the filter managers of the filter sets that fit the mask
     * @param mask
     * @return
     */
    public FilterManager[] getFilterManager(RecordMask mask) {
        FilterSet[] fset = getFilterSet(mask);
        if (fset == null) {
            return null;
        }
        // The managers come out in the same name order as getFilterSet returns the sets.
        FilterManager[] fman = new FilterManager[fset.length];
        for (int i = 0; i < fset.length; i++) {
            fman[i] = fset[i].filterMgr;
        }
        return fman;
    }

    /**Gives the sorted filter sets as a list
     * @return
     */
    public List getSortedFilterList() {
        Collection col = idToMgr.values();
        FilterSet[] fsa = (FilterSet[]) col.toArray(new FilterSet[0]);
        // Arrays.asList gives a fixed-size list backed by the sorted array.
        Arrays.sort(fsa, new CompareFilterSet());
        return Arrays.asList(fsa);
    }

    /**Removes the specified filter set from the manager
     * @param id
     */
    public void removeFilterSet(String id) {
        if (loadFailed) {
            load();
        }
        FilterSet set = (FilterSet) idToMgr.get(id);
        // An unknown id returns without saving.
        if (set == null) {
            return;
        }

        idToMgr.remove(id);
        save();

    }

    /**
     * Orders sets by name with String.compareTo, so uppercase sorts before lowercase ("Zeta"
     * before "alpha"); sets without a name go last, and two unnamed sets compare equal.
     */
    public class CompareFilterSet implements Comparator {

        public int compare(Object obj1, Object obj2) {
            FilterSet fs1 = (FilterSet) obj1;
            FilterSet fs2 = (FilterSet) obj2;
            if (fs1.name == null) {
                return fs2.name == null ? 0 : 1;
            }
            if (fs2.name == null) {
                return -1;
            }
            return fs1.name.compareTo(fs2.name);
        }
    }

    /**
     * Test if the mask and filter are compatible then return the first filter collection of all the combinations of filters
     * @param mask
     * @return
     */
    public List getFilterCollectionByMask(RecordMask mask) {

        FilterManager[] fman = getFilterManager(mask);

        List list = new ArrayList();
        //check the col index
        int index = mask != null ? mask.getDateColumnIndex() : -1;

        for (int i = 0; i < fman.length; i++) {
            if (fman[i].getFilterCollections().size() > 0) {
                FilterCollection fc = (FilterCollection) fman[i].getFilterCollections().get(0);
                // The stored collection is cloned and the clone is renamed with the prefix, so
                // "Errors" becomes "(G)_Errors".
                fc = (FilterCollection) fc.clone();
                fc.setName(GLOBAL_FILTER_NAME_PREFIX + fc.getName());
                if (index != -1) {
                    updateDateFilter(fc, index);
                }
                list.add(fc);
            }
        }
        return list;
    }

    /**
     * Modify the col index in the date filter
     * @param fc
     */
    protected void updateDateFilter(FilterCollection fc, int dateColumnIndex) {
        // Each filter listed under the name "DateFilter" is cast to DateFilter and given the
        // mask's date column index.
        List dateFilters = fc.getByName("DateFilter");
        if (dateFilters == null || dateFilters.size() <= 0) {
            return;
        }
        for (int i = 0; i < dateFilters.size(); i++) {
            DateFilter df = (DateFilter) dateFilters.get(i);
            df.setColInd(dateColumnIndex);
        }
    }

    /**
     * @param filterColId
     * @return
     */
    public FilterCollection getFilterCollectionById(String filterColId) 
    {
        FilterCollection fc = null;
        // Scans the first collection of every stored set in turn and returns the first one whose
        // id equals filterColId, skipping sets without a manager or without collections. Map
        // iteration order is unspecified, so if two sets share a collection id, which one is
        // returned is not fixed.
        Collection col = idToMgr.values();
        List list = new ArrayList(col);
        for(int i=0; i<list.size(); i++)
        {
            FilterSet fs = (FilterSet)list.get(i);
            if(fs == null || fs.filterMgr == null || fs.filterMgr.getFilterCollections().size() == 0 )
                continue;
            
            fc = (FilterCollection)fs.filterMgr.getFilterCollections().get(0);
            if(fc.getId().equals(filterColId))
                return fc;
        }        
        return null;// not found
    }
}
