/*
 * Sets up and drives atomic-model building for one data session runtime. init puts the
 * configuration manager on the session's repository and builds an AtomicModelEngine from the
 * transaction paradigms and data rules. It then takes the builder handlers from the configuration
 * manager, gives each one the publisher, configuration manager and runtime, and calls load on it.
 * start, stop and configurationChanged pass on to the engine first and then to each handler. The
 * publisher and configuration manager must be set before init, because init copies them into the
 * engine and the handlers.
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.sources.AtomicModelEngine;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Manages the building of atomic models for a data session.
 *
 */
public class AtomicBuildingManager {
	
	protected Logger log = Logger.getLogger(getClass());
	public static final String ATOMIC_COMP_ELE = "AtomicComp"; 
	protected AtomicConfigurationManager confManager;
	
	protected AtomicBuilderHandler[] handlers;
	
	protected Publisher publisher;
	
	protected DataSessionRuntime dataSessionRuntime = null;
	
	protected AtomicModelEngine engine = null;
	
	protected FilterCollection dataRules = null;
	
	protected TransactionParadigm[] transactionPdgmIds = null;
	
	/**
	 * Copied into the engine only during init; changing it afterwards does not reach an engine
	 * that already exists.
	 */
	protected boolean modeMonitoringLinger = false;
	
	/**
	 * The engine gets null transaction paradigms and null data rules unless their setters run
	 * before init.
	 */
	public AtomicBuildingManager(DataSessionRuntime _dsr) {
		this(_dsr, null, null);
	}
	
	public AtomicBuildingManager(DataSessionRuntime _dsr, TransactionParadigm [] _transctionPdgmIds, FilterCollection  _dataRules) {
		dataSessionRuntime = _dsr;
		this.dataRules = _dataRules;
		this.transactionPdgmIds = _transctionPdgmIds;
	}
	
	public AtomicBuildingManager(DataSessionRuntime _dsr, TransactionParadigm [] _transctionPdgmIds) {
		this(_dsr, _transctionPdgmIds, null);
	}
	
	/**
	 * @param publisher
	 */
	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
	/**
	 * @param confManager
	 */
	public void setConfigurationManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	/**
	 * init 
	 */
	public void init() {
		try {
			
			// Set first, because scanners later read the DB account through this repository's
			// configuration manager.
			AtomicDataRepository.getRepository(dataSessionRuntime, true).setConfManager(confManager);
			
			engine = new AtomicModelEngine(dataSessionRuntime, getTransactionParadigms());
			
			engine.setDataRule(getDataRules());
			
			engine.setConfigurationManager(confManager);
			engine.setPublisher(publisher);
			engine.setModeMonitoringLinger(isModeMonitoringLinger());
			engine.setModeMonitoringLinger(isModeMonitoringLinger());
			engine.init();
			loadHandlersScanners();
			
		}catch (Exception e) {
	        log.error("Failed to  init atomic building manager",e);
        }
	}
	
	/**
	 * Loads the builder handlers from the configuration and prepares them.
	 */
	private void loadHandlersScanners() {
		// The handlers are the configuration manager's own array; a null result becomes an empty
		// array below.
		handlers = confManager.getBuilderHandlers();
		if(handlers!=null) {
			for (int i = 0; i < handlers.length; i++) {
				handlers[i].setPublisher(publisher);
				handlers[i].setConfManager(confManager);
				handlers[i].setDataSessionRuntime(dataSessionRuntime);
				handlers[i].load();
            }
			return;
		}
		handlers = new AtomicBuilderHandler[0];
	}

	/**
	 * Needs a successful init, because engine is dereferenced here; the engine starts before the
	 * handlers launch their scanner threads.
	 */
	public void start() {
		engine.start();
		if(handlers!=null) {
			for (int i = 0; i < handlers.length; i++) {
				handlers[i].start();
	        }
		}
	}

	/**
	 * Stops the engine first, then each handler, which marks its scanners stopped and interrupts
	 * their threads.
	 */
	public void stop() {
		
		engine.stop();
		
		for (int i = 0; handlers!=null && i < handlers.length; i++) {
			handlers[i].stop();
        }
	}
	
	/**
	 * Runs load again on each handler but does not call start on them again.
	 */
	public void configurationChanged() {
		engine.configurationChanged();
		
		for (int i = 0; handlers!=null && i < handlers.length; i++) {
			handlers[i].load();
        }
	}

	/**
	 * @return the dataRules
	 */
	public FilterCollection getDataRules() {
		return dataRules;
	}
	
	
	/**
	 * @param dataRules the dataRules to set
	 */
	public void setDataRules(FilterCollection dataRules) {
		this.dataRules = dataRules;
	}

	/**
	 * @return the dataSessionRuntime
	 */
	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	/**
	 * @param dataSessionRuntime the dataSessionRuntime to set
	 */
	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}
	
	public TransactionParadigm[] getTransactionParadigms() {
		return transactionPdgmIds;
	}

	/**
	 * @param transactionPdgmIds
	 */
	public void setTransactionParadigms(TransactionParadigm[] transactionPdgmIds) {
		this.transactionPdgmIds = transactionPdgmIds;
	}
	
	/**
	 * @return the engine's job status, or null if not initialized
	 */
	public JobStatus getJobStatus() {
		if(engine!=null)
			return engine.getJobStatus();
		return null;
	}

	/**
	 * @return the boolean
	 */
	public boolean isModeMonitoringLinger() {
		return modeMonitoringLinger;
	}

	/**
	 * @param modeMonitoringLinger the boolean to set
	 */
	public void setModeMonitoringLinger(boolean modeMonitoringLinger) {
		this.modeMonitoringLinger = modeMonitoringLinger;
	}
	
}
