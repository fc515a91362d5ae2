package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Manages the data sources used by each {@link TransactionParadigm}: every
 * transaction paradigm gets its own copies of the data sources of its routines.
 */
public class DataSourcesMgr {
	protected static Logger log = Logger.getLogger(DataSourcesMgr.class);

	protected HashMap dsMap = null;
	
	protected HashMap tranIdToDataSources = null;
	
	protected AtomicConfigurationManager confManager = null;
	
	protected TransactionParadigm[] transactionParadigms;

	/**
	 * With no paradigms given, loadSources reads them from BrainConfigurationRepository.
	 */
	public DataSourcesMgr(AtomicConfigurationManager _confManager) {
		this(_confManager, null);
	}
	
	public DataSourcesMgr(AtomicConfigurationManager _confManager,
			TransactionParadigm[] _transactionParadigms) {
		confManager = _confManager;
		transactionParadigms = _transactionParadigms;
		dsMap = new HashMap();		
	}

	/**
	 * Query the confManger for all the data sources, clone them for each
	 * transaction paradigm routine and initialize the running ones
	 */
	public void loadSources() {

		// Replaces any earlier map. getDataSourcebyId reads these configured instances, not the
		// per-transaction copies.
		dsMap = confManager.getDataSourcesMap();
		
		BrainConfigurationRepository brainConf = BrainConfigurationRepository.getRepository();
		// Paradigms passed to the constructor or the setter are kept. The repository is asked only
		// when none were given.
		if(transactionParadigms==null) {
			Collection col = brainConf.getTransactionsParadigms(); 
			transactionParadigms = (TransactionParadigm[])
				col.toArray(new TransactionParadigm[col.size()]);
		}
		tranIdToDataSources = new HashMap();
		for(int i=0;i<transactionParadigms.length;i++) {
			List routines = brainConf.getOrderRoutinePdgmForTranPdgm(transactionParadigms[i]);
			String dsId;
			AtomicRoutineParadigm ap;
			// One slot per routine, in routine order, so slot j is routine j's copy. A source used
			// by two routines is cloned twice, once for each.
			DataSource[] dsa = new DataSource[routines.size()];
			for(int j=0;j<routines.size();j++) {
				ap = (AtomicRoutineParadigm) routines.get(j);
				// Requires the routine's atomic paradigm to exist as an ZalmeRioAtomicParadigm, and
				// its data source id to be a key in dsMap. Otherwise the cast or the clone call
				// fails.
				dsId = ((ZalmeRioAtomicParadigm)confManager.getParadigmById(ap.getAtomicParadigmID())).getDataSourceId();;
				try {
					dsa[j] = (DataSource) ((DataSource)dsMap.get(dsId)).clone();
				} catch (CloneNotSupportedException e) {
					// A source that cannot be cloned leaves a null slot, and the routine is
					// skipped.
					log.error("loadSources failed to clone data source",e);
					continue;
				}
				// Only copies in RUN_STATE are initialized, samplers first, then producers.
				if(dsa[j].getState() == DataSource.RUN_STATE) {
					dsa[j].initSamplersOnSource();
					dsa[j].initProducerssOnSource();
					Runtime.getRuntime().gc();
				}
			}
			
			// Keyed by transaction paradigm id. A later paradigm with the same id replaces the
			// earlier entry.
			tranIdToDataSources.put(transactionParadigms[i].getId(),dsa);
		}
	}

	/**
	 * @return all samplers of the loaded data sources
	 */
	public ModelSampler[] getAllActiveSamplers() {
		// Returns every sampler whatever the data source state.
		return getAllSamplers();
	}
	
	/**
	 * Requires loadSources first. Lists the samplers of every copy, so a source used by several
	 * routines or transactions contributes once per copy.
	 */
	public ModelSampler[] getAllSamplers() {
		ArrayList list = new ArrayList();		
		Collection col = tranIdToDataSources.values();
		
		DataSource[] dsa;
		ModelSampler[] msa;
		for(Iterator iter = col.iterator();iter.hasNext();) {
			dsa = (DataSource[]) iter.next();
			for(int i=0;i<dsa.length;i++) {
				msa = dsa[i].getAllModelSamplers();
				list.addAll(Arrays.asList(msa));
			}				
		}
		
		return (ModelSampler[])list.toArray(new ModelSampler[list.size()]);
	}
	
	/**
	 * @param tpdgmId
	 * @return the samplers of the transaction paradigm's data sources, or null if it is unknown
	 */
	public ArrayList getAllModelSamplerListForTranPdgm(String tpdgmId) {
		// An unknown or null id gives null. A known id with no samplers gives an empty list.
		if(tpdgmId == null || !tranIdToDataSources.containsKey(tpdgmId))
			return null;
		
		DataSource[] dsarr = (DataSource[]) tranIdToDataSources.get(tpdgmId);
		ArrayList list = new ArrayList();
		ModelSampler[] msa;
		for(int i=0;i<dsarr.length;i++) {
			msa = dsarr[i].getAllModelSamplers();
			list.addAll(Arrays.asList(msa));
		}
		
		return list;
	}

	/**
	 * Returns the configured instance from dsMap, not a per-transaction copy.
	 */
	public DataSource getDataSourcebyId(String id) {
		if(id == null)
			return null;

		return (DataSource) dsMap.get(id);
	}

	/**
	 * Suspending a data source is not supported.
	 * 
	 * @param id
	 * @return always false
	 */
	public boolean suspendDataSource(String id) {
		return false;
	}

	/**
	 * Resuming a data source is not supported.
	 * 
	 * @param id
	 * @return always false
	 */
	public boolean resumeDataSource(String id) {
		return false;
	}

	/**
	 * Update a data source runtime configuration.
	 * 
	 * @param ds
	 * @return the id of the given data source
	 */
	public String updateDataSource(DataSource ds) {

		return ds.getId();

	}

	/**
	 * Discarding a data source is not supported.
	 * 
	 * @return always false
	 */
	public boolean discardDataSource(DataSource ds) {
		return false;
	}

	/**
	 * @return Returns the tranIdToDataSources.
	 */
	public HashMap getTranIdToDataSources() {
		return tranIdToDataSources;
	}
	/**
	 * @param tranIdToDataSources The tranIdToDataSources to set.
	 */
	public void setTranIdToDataSources(HashMap tranIdToDataSources) {
		this.tranIdToDataSources = tranIdToDataSources;
	}
	/**
	 * @return Returns the transactionParadigms.
	 */
	public TransactionParadigm[] getTransactionParadigms() {
		return transactionParadigms;
	}
	/**
	 * @param transactionParadigms The transactionParadigms to set.
	 */
	public void setTransactionParadigms(
			TransactionParadigm[] transactionParadigms) {
		this.transactionParadigms = transactionParadigms;
	}
	
	/**
	 * After dispose, loadSources must run again before the lookup and sampler methods are used.
	 */
	public void dispose() {
		dsMap = null;
		tranIdToDataSources = null;
	}
	
}
