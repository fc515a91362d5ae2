package zalmerio.logic.sources.xplg;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.atomic.data.DefaultMetaData;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;

public class XplgModelSampler implements ModelSampler {

    protected Logger log = Logger.getLogger(this.getClass());

    protected int RECORD_CHUNK_DEF = 1000;
    protected int positionOnModel = 0;
    protected RecordsMaskTableModel model = null;
    protected RecordsMaskTableModel cacheModel = null;

    protected String id = null;

    protected LogBrowsingManager lbm = null;
    protected XplgDataSource xds;

    protected DataObj dobj = null;

    protected FilterCollection dataRules;
    protected boolean lbmRuleInit = false;

    protected JobStatus jstat = null;

    protected boolean isFirst = true;

    protected Object cacheObject = new Object();
    protected DataLoader dataLoader = null;

    protected boolean isRunning;

    // When true, reading starts at the end of the log (monitoring mode)
    protected boolean modeMonitoringLinger = false;

    // Controlador para a chamada de dados
    protected boolean isNewData = false;

    /**
     * default construct
     */
    public XplgModelSampler() {
        dobj = new DataObj();

        jstat = new JobStatus();
        jstat.setKeepStatusChanged(false);

        // The configured chunk size replaces the 1000 set in the field initializer, and it falls
        // back to 100 when the property is absent. A non-numeric value makes parseInt throw, so
        // construction fails.
        RECORD_CHUNK_DEF = Integer.parseInt(Configuration.getInstance().getPropertiesManager()
                .getProperty("logic.sampler.recordChunk", "100"));

        isRunning = true;
    }

    /**
     * set filter rules to this model
     * 
     * @param flc -
     *            filter with rules
     */
    public void setDataRules(FilterCollection flc) {
        dataRules = flc;
    }

    /**
     * get filter collection with rules
     * 
     * @return -filter collection
     */
    public FilterCollection getDataRules() {
        return dataRules;
    }

    /**
     * init to use data rules
     */
    public void initSamplerWithRules() {

        // Rules are applied at most once. When the manager or the rules are missing, the flag
        // stays false so a later call can apply them.
        if (lbmRuleInit == true || lbm == null || dataRules == null || dataRules.getFilters().size() == 0) {
            return;
        }

        lbmRuleInit = true;

        synchronized (cacheObject) {
            while (dataLoader != null) {
                try {
                    cacheObject.wait();
                } catch (Exception e) {
                }
            }
            cacheModel = null;
        }
        isFirst = true;

        model = null;
        positionOnModel = 0;

        FilterManager flm = lbm.getFilterManager();

        String activeFilter = flm.getActiveFilterId();

        FilterCollection flc = null;

        int dateIndex = lbm.getRecordMask().getDateColumnIndex();

        // Date filters are bound to the manager's date column and mask before the collection is
        // registered.
        List dfilters = dataRules.getByName("DateFilter");

        if (dfilters != null) {
            for (int i = 0; i < dfilters.size(); i++) {
                DateFilter df = (DateFilter) dfilters.get(i);
                df.setColIndex(dateIndex);
                df.setIndexing(lbm.getRecordMask());
            }
        }

        flc = flm.getFilterCollectionById(activeFilter);

        // With no usable active filter, the rules alone become active. Otherwise they are ANDed
        // with the current active collection in a new collection.
        if (activeFilter == null || flc == null) {
            flm.addFilterCollection(dataRules);
            flm.setActiveFilterId(dataRules.getId());
            return;
        }

        flm.addFilterCollection(dataRules);

        FilterCollection fc = null;

        if (flc != null) {

            fc = new FilterCollection();
            fc.setName("DataRuleActive");

            MultiFilter multi = new MultiFilter(flm);
            multi.addFilteCollection(flc.getId());
            multi.addFilteCollection(dataRules.getId());
            multi.setBooleanOpAsAND();

            fc.addFilter(multi);
        }

        if (fc != null) {
            flm.addFilterCollection(fc);
            flm.setActiveFilterId(fc.getId());
        }

        // This forces the next buildNextDataObj to reposition the source.
        isFirst = true;
    }

    /**
     * Retrive a STRUCTURE from data sets and return variable data in DataObj format
     * 
     * @return -DataObj structure with time and data
     */
    public synchronized DataObj buildNextDataObj() {

        if (lbm == null) {
            return null;
        }

        // On the first read, or after rules were applied, the source is positioned at its end in
        // monitoring mode and at its start otherwise. A failure is only logged and reading
        // continues from the current position.
        if (isFirst == true) {
            try {
                if (modeMonitoringLinger) {
                    lbm.getDefaultLinearDataBuilder().getLinearDataSource().goEnd();
                } else {
                    lbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
                }
            } catch (Exception e) {
                log.error("Failed to go to start " + lbm.getId(), e);
            }

            lbm.setUseIndexing(false);
            isFirst = false;
        }

        // Inicializa o controlador de nova requisição de dados
        isNewData = false;

        // Rows from the current chunk are served one per call until positionOnModel reaches its
        // row count.
        if (model != null && positionOnModel < model.getRowCount()) {

            // Jah esta sendo acessado os caches
            isNewData = false;
            
        } else if (model != null && model.getRowCount() < RECORD_CHUNK_DEF) {
            model = null;
        } else {
            // pega na cache
            synchronized (cacheObject) {

                // A running loader is fetching the next chunk, so wait until its notifyAll and
                // then take the chunk it left in cacheModel.
                if (dataLoader != null) {
                    try {
                        cacheObject.wait();
                    } catch (Exception e) {
                    }

                    model = cacheModel;
                    cacheModel = null;
                } else if (cacheModel != null) {
                    model = cacheModel;
                    cacheModel = null;
                } else {
                    // With no loader and no cached chunk, the chunk is read synchronously. This
                    // happens on the first chunk or after a loader's result was already taken.
                    model = lbm.getNextEntries(RECORD_CHUNK_DEF);
                }

                // The next chunk is prefetched only after a non-empty chunk. dataLoader is set and
                // cleared under cacheObject, so at most one loader runs at a time.
                if (dataLoader == null && model != null && model.getRowCount() > 0) {
                    dataLoader = new DataLoader(lbm);
                    dataLoader.start();
                }

                if (model != null && model.getRowCount() > 0) {
                    // Configura o controlador de nova requisição de dados como verdadeiro
                    isNewData = true;
                }
            }

            // Zera o indexador de posicionamento de leitura dos registros
            positionOnModel = 0;
            Runtime.getRuntime().gc();
        }

        if (model != null && model.getRowCount() != 0) {

            dobj = new DataObj();
            dobj.setModel();

            if (lbm == null) {
                return null;
            }

            if (model != null) {
                // Each DataObj carries a one-row view, rows [positionOnModel, positionOnModel +
                // 1).
                dobj.setModel(model.subModel(positionOnModel, positionOnModel + 1));
            }

            int i = lbm.getRecordMask().getDateColumnIndex();
            LogRecord r = (LogRecord) model.getRecordAt(positionOnModel);

            // An index of -1 means the mask has no date column, so the current time is used. A
            // non-Date value leaves the timestamp unset.
            if (i > -1) {

                Object o = r.getFieldAt(i);

                if (o != null && (o instanceof Date)) {
                    dobj.setDataTimestamp((Date) o);
                }

            } else {
                dobj.setDataTimestamp(new Date());
            }

            addMetaData(dobj, r);

            positionOnModel++;

            jstat.setPosition(r.getTotalPosition());
            jstat.setTotalSize(r.getTotalLength());
            jstat.statusChanged(new JobStatusEvent(this, String.valueOf(r.getTotalPercent())));

            return dobj;
        }

        // Reached when no rows remain. The finish event is fired and the position is reset.
        jstat.setFinish(true);
        jstat.statusChanged(new JobStatusEvent(this, "Finish"));

        positionOnModel = 0;

        return null;
    }

    /**
     * add metadata to data object
     * 
     * @param obj -
     *            object
     * @param rec -
     *            log record data
     */
    protected void addMetaData(DataObj obj, LogRecord rec) {
        AtomicMetaDataModel dmeta = createMetaData(obj, rec);
        dobj.setMetaData(dmeta);
    }

    /**
     * all atomic metada
     * 
     * @param obj -
     *            dataobject
     * @param rec -
     *            source of data
     */
    protected AtomicMetaDataModel createMetaData(DataObj obj, LogRecord rec) {

        // Without a data source, no metadata is created.
        if (xds == null) {
            return null;
        }

        DefaultMetaData dmeta = new DefaultMetaData();
        dmeta.setProperty("DS_ID", xds.getId());

        return dmeta;
    }

    /**
     * Return ID of atomic model
     * 
     * @return - id
     */
    public String getId() {
        return id;
    }

    /**
     * Set Id of model
     * 
     * @param id -
     *            id of model
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set the Mode Monitoring of Xplg
     * 
     * @param _modeMon - true to start reading at the end of the log
     */
    public void setModeMonitoringLinger(boolean _modeMon) {
        this.modeMonitoringLinger = _modeMon;
    }

    /**
     * Return true if is monitoring
     * 
     * @return boolean
     */
    public boolean isModeMonitor() {
        return modeMonitoringLinger;
    }

    /**
     * return log browsing manager for xplg
     * 
     * @return -lgb manager
     */
    public LogBrowsingManager getLogBrowsingManager() {
        return lbm;
    }

    /**
     * set log browsing manager
     * 
     * @param lbm -
     *            log browsing manager
     */
    public void setLogBrowsingManager(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }

    /**
     * return data source
     * 
     * @return -data source
     */
    public XplgDataSource getXplgDataSource() {
        return xds;
    }

    /**
     * set data source
     * 
     * @param xds -
     *            data source
     */
    public void setXplgDataSource(XplgDataSource xds) {
        this.xds = xds;
    }

    /**
     * return job status
     * 
     * @return -job status
     */
    public JobStatus getJobStatus() {
        return jstat;
    }

    /**
     * close all load manager
     */
    public synchronized void close() {

        // The manager is cancelled and disposed before all references are dropped, and later reads
        // return null.
        isRunning = false;

        if (lbm != null) {
            lbm.cancelOperation();
            lbm.dispose();
        }

        lbm = null;
        model = null;
        xds = null;
        cacheModel = null;
        dataLoader = null;
    }

    /**
     * thread to load cache data
     * 
     */
    class DataLoader extends Thread {

        /**
         * The loader keeps its own manager reference, so a close that clears the outer field does
         * not affect a load already in flight.
         */
        protected LogBrowsingManager lbm;

        /**
         * set manager
         * 
         * @param lbm -
         *            manager
         */
        public DataLoader(LogBrowsingManager lbm) {
            this.lbm = lbm;
        }

        /**
         * loader thread
         * 
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            RecordsMaskTableModel tmpModel = null;
            if (lbm != null) {
                tmpModel = lbm.getNextEntries(RECORD_CHUNK_DEF);
            }
            // The result is published, and dataLoader is cleared, under the same lock the consumer
            // waits on. A null result can reach cacheModel when the manager was null.
            synchronized (cacheObject) {
                cacheModel = tmpModel;
                dataLoader = null;
                cacheObject.notifyAll();
            }
        }

    }

    /**
     * return running status
     * 
     * @return -true if running
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * return if there is new data
     * 
     * @return -true if new data
     */
    public boolean isNewData() {
        return this.isNewData;
    }

}
