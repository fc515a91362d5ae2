/*
 * Loads filter collections from a database table into the brain configuration repository, and
 * inserts, updates and deletes single filter rows. createDataFilters runs the getFilters statement
 * with the inherited counter field and raises that field to the highest row counter it sees. It
 * parses each row's XML into a FilterCollection and applies a cloned record mask from the row's
 * atomic paradigm when one is available. loadConfiguration registers the result with the
 * repository's data filter manager. The write methods take their media from getMedia() and bind
 * the same numbered parameter layout.
 */
package zalmerio.logic.brain.admin.db.filters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.TransactionFilter;
import zalmerio.logic.util.LogicDBUtil;

public class DBDataFiltersBuilder extends DBConfigurationBuilder implements BrainDataFilterConfigBuilder
{
    /**
     * Module name under which SQLManager looks up every statement used in this class.
     */
    protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";

    /**
     * Used by the save, update, delete and id methods; createDataFilters logs through the
     * inherited log field instead.
     */
    private static Logger staticLog = Logger.getLogger(DBDataFiltersBuilder.class);
    /**
     * Loads configuration from database
     */
    public void loadConfiguration(DBMedia db) {

        // With no paradigm manager, every filter is configured with a null record mask.
        loadConfiguration(db, null);
    }

    public void loadConfiguration(DBMedia db, AtomicConfigurationManager atomicConfigManager) {

        // createDataFilters returns an empty array rather than null when the query fails, so in
        // that case nothing is registered.
        FilterCollection[] filters = createDataFilters(db, atomicConfigManager);
        if(filters != null) {
            BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
            for(int i = 0; i < filters.length; i++) {
                Filter filter = (Filter)filters[i].getFilters().get(0);
                repository.getDataFilterManager().addFilterCollection(filters[i]);
            }
        }
    }

    /**
     * Intentionally empty; rows are written through saveTransactionFilter, updateTransactionFilter
     * and deleteTransactionFilter.
     */
    public void saveConfiguration(DBMedia db)
    {
    }


    public FilterCollection[] createDataFilters(DBMedia db, AtomicConfigurationManager atomicConfigManager) {
        boolean more = true;
        ArrayList filtersList = new ArrayList();
        FilterCollection fc = null;
        // Kept for the error message, because counter may already have advanced when an exception
        // is thrown.
        int oldCounter = counter;
        PreparedStatement stat = null;

        try {
            stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFilters"));
            // The current counter is bound as the first parameter. Column 8 of each row then
            // raises counter to the highest value seen; for example, counter 5 and rows with 7
            // then 6 leave it at 7.
            stat.setLong(1, counter);
            ResultSet rs = stat.executeQuery();
            while(more = rs.next()) {
                int id = rs.getInt(1);
                int newCounter = rs.getInt(8);
                if (newCounter > counter) {
                    counter = newCounter;
                }
                int atomicParadigmId = rs.getInt(2);
                String name = rs.getString(3);
                String xmlStr = rs.getString(6);
                Element dataElem = XMLUtil.parseString(xmlStr, "UTF-8");
                // Rows whose XML yields no element are skipped, but their counter has already been
                // applied above, so they are not revisited on the next load.
                if (dataElem == null) {
                    continue;
                }

                RecordMask mask = null;
                if(atomicParadigmId != -1 && atomicConfigManager != null){
                    AtomicModelParadigm amp = atomicConfigManager.getParadigmById(String.valueOf(atomicParadigmId));
                    if(amp instanceof ZalmeRioAtomicParadigm){
                        ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
                        LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
                    	if(atomicLbm != null){
                            // The filter gets a clone of the paradigm's record mask rather than
                            // the paradigm's own instance. The mask stays null when the paradigm
                            // id is -1, there is no paradigm manager (the one-argument
                            // loadConfiguration), the paradigm is not an ZalmeRioAtomicParadigm, or
                            // it has no browsing manager.
                            mask = (RecordMask)atomicLbm.getRecordMask().clone();
                    	}
                    }
                }

                fc = new FilterCollection();
                // Two row formats are handled: a FilterCollection root configures the whole
                // collection, while any other root is a single filter whose class attribute names
                // the filter type.
                if (dataElem.getNodeName() != null && dataElem.getNodeName().equals("FilterCollection")) {
                    fc.setConfiguration(dataElem, mask, null);
                    fc.setId(String.valueOf(id));
                    fc.setName(name);
                    boolean statusFilter = false;
                    List filters = fc.getFilters();
                    if(filters != null){
                        // The transaction flags from columns 7, 10 and 11 are applied only when
                        // the collection holds exactly one filter.
                        if(filters.size() == 1){
                            Filter filter = (Filter)filters.get(0);
                            // The filter is displayed if column 11 is 1, or if it is neither a
                            // status filter nor a system filter. For example, column 10 = 0 and
                            // column 11 = 0 on a non-system filter gives true, while column 10 = 1
                            // and column 11 = 0 gives false.
                            if(filter instanceof TransactionFilter){
                                ((TransactionFilter)filter).setSystemState(rs.getInt(7));
                                ((TransactionFilter)filter).setStatusFilter(statusFilter = (rs.getInt(10) == 1));
                                ((TransactionFilter)filter).setDisplayFilter(
                                        rs.getInt(11) == 1 || !statusFilter && !((TransactionFilter)filter).isSystemFilter());
                            }
                        }
                    }
                    filtersList.add(fc);
                }
                else {
                    fc.setId(String.valueOf(id));
                    fc.setName(name);
                    String className = dataElem.getAttribute("class");
                    if (className != null) {
                        Filter filter = fc.createFilter(className);
                        // When createFilter returns null, the row contributes no collection.
                        if (filter != null) {
                            filter.setConfiguration(dataElem, mask, null);
                            boolean statusFilter = false;
                            if(filter instanceof TransactionFilter){
                                ((TransactionFilter)filter).setSystemState(rs.getInt(7));
                                ((TransactionFilter)filter).setStatusFilter(statusFilter = (rs.getInt(10) == 1));
                                ((TransactionFilter)filter).setDisplayFilter(
                                        rs.getInt(11) == 1 || !statusFilter && !((TransactionFilter)filter).isSystemFilter());
                            }
                            fc.addFilter(filter);
                            filtersList.add(fc);
                        }
                    }
                }
            }
            rs.close();
        }
        catch (Exception e) {
            this.log.error("Failed to create filters with counter " + oldCounter, e);
        }
        finally {
            if (stat != null) {
                try {
                    stat.close();
                }
                catch (Exception e) {
                    this.log.error("Failed to close filters statement", e);
                }
            }
        }
        return (FilterCollection[])filtersList.toArray(new FilterCollection[filtersList.size()]);
    }


    /**
     * Synchronized so that, within this instance, the max-counter read, the insert and the last-id
     * read happen together. Returns "-1" when the insert changes no rows or throws.
     */
    public synchronized String saveTransactionFilter(FilterCollection fc)
    {
        DBMedia db = getMedia();
        String newId = "-1";

        try {
            // get data
            String data = "";
            Element elem = null;
            String type = "filter";
            Filter filter = (Filter)fc.getFilters().get(0);

            // The id is cleared before serializing, so an empty id goes into the stored XML; the
            // real id is set only after the insert.
            fc.setId("");
            elem = fc.getConfiguration(XMLUtil.buildXml());

            if (elem != null) {
                data = XMLUtil.getXml(elem, true);
            }

            // This local counter shadows the field. The new row gets the maximum plus one, e.g. 41
            // becomes 42 in parameter 6.
            int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFilterCounter");

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFilter"));

            // Parameters: 1 paradigm id, 2 name, 3 empty string, 4 type, 5 XML, 6 counter, 7 time
            // in milliseconds, 8 status flag, 9 display flag. Non-atomic filters get paradigm -1
            // and both flags 0, and their type defaults to "filter" unless a TransactionFilter
            // supplies a non-empty one.
            if(filter instanceof AtomicDataFilter){
            	AtomicDataFilter adf = (AtomicDataFilter)filter;
                // A non-numeric paradigm id throws NumberFormatException, which the catch below
                // logs, leaving the result "-1".
                stat.setInt(1, Integer.parseInt(adf.getAtomicParadigmId()));
                stat.setString(4, adf.getType());
                stat.setInt(8, adf.isStatusFilter() ? 1 : 0);
                stat.setInt(9, adf.isDisplayFilter() ? 1 : 0);
            } else {
                if(filter instanceof TransactionFilter){
                    String t = ((TransactionFilter)filter).getType();
                    if(t != null && t.length() > 0){
                        type = t;
                    }
                }
            	stat.setInt(1, -1);
                stat.setString(4, type);
                stat.setInt(8, 0);
                stat.setInt(9, 0);
            }
            stat.setString(2, fc.getName());
            stat.setString(3, "");
            stat.setString(5, data);
            stat.setInt(6, ++counter);
            stat.setLong(7, System.currentTimeMillis());
           int result = stat.executeUpdate();
            stat.close();

            // get id
            if (result > 0) {
                // The new id is fetched with a separate query after the insert and also written
                // back into the collection.
                newId = LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFilterId");
                fc.setId(newId);
            }
        }
        catch (Exception e) {
            staticLog.error("Failed to save new filter - " + fc, e);
        }
        return newId;
    }

    
    
    public void deleteTransactionFilter(String dataFilterId)
    {
        DBMedia db = getMedia();
        try {
            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "deleteFilter"));
            // A non-numeric id throws, is caught and logged, and nothing is deleted.
            stat.setInt(1, Integer.parseInt(dataFilterId));
            stat.execute();
            stat.close();
        }
        catch (Exception e) {
            staticLog.error("Failed to delete data filter");
        }
    }

    public void updateTransactionFilter(FilterCollection fc)
    {
        DBMedia db = getMedia();
        try {
            // An empty filter list throws here; the catch logs it and no update is made.
            Filter filter = (Filter)fc.getFilters().get(0);
            // get data
            String data = "";
            Element elem = null;

            elem = fc.getConfiguration(XMLUtil.buildXml());
            if (elem != null) {
                data = XMLUtil.getXml(elem, true);
            }

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "updateFilter"));

            if(filter instanceof AtomicDataFilter){
            	AtomicDataFilter adf = (AtomicDataFilter)filter;
                stat.setInt(1, Integer.parseInt(adf.getAtomicParadigmId()));
                stat.setString(4, adf.getType());
                stat.setInt(8, adf.isStatusFilter() ? 1 : 0);
                stat.setInt(9, adf.isDisplayFilter() ? 1 : 0);
            } else {
                // Non-atomic filters are stored here with an empty type and flags 0, whereas
                // saveTransactionFilter stores "filter" or the TransactionFilter's own type.
                stat.setInt(1, -1);
                stat.setString(4, "");
                stat.setInt(8, 0);
                stat.setInt(9, 0);
            }
            stat.setString(2, fc.getName());
            stat.setString(3, "");
            stat.setString(5, data);
            // This uses the counter field as last raised by createDataFilters plus one, rather
            // than re-reading the maximum from the database as saveTransactionFilter does.
            stat.setInt(6, ++counter);
            stat.setLong(7, System.currentTimeMillis());
            // Parameter 10 selects the row by the collection's id, which must parse as an integer.
            stat.setLong(10, Integer.parseInt(fc.getId()));
            stat.executeUpdate();
            stat.close();
        }
        catch (Exception e) {
            staticLog.error("Failed to save new filter - " + fc, e);
        }
    }

    /**
     * Checks if filter configuration has been changed
     */
    public boolean isConfigurationChanged(DBMedia db)
    {
        // Delegates to the inherited check, using the filter-specific statement.
        return isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFilterConfigurationChanged");
    }

    /**
     * Returns the first column of the last row read, or -1 if there are no rows or the query
     * fails.
     */
    public synchronized int getLastDataFilterId()
    {
        DBMedia db = getMedia();
        int result = -1;
        boolean more = true;

        try {
            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getLastFilterId"));
            ResultSet rs = stat.executeQuery();
            while (more = rs.next()) {
                result = rs.getInt(1); // keep the last value
            }
            stat.close();
            return result;
        }
        catch (Exception e) {
            staticLog.error("Failed to get last data filter id");
        }

        return result;
    }

    /**
     * Always returns null, whatever the arguments.
     */
    public Object getTransactionFilterDescriptor(Document doc,
            FilterCollection filterCollection) {
        return null;
    }
}
