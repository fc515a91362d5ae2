/*
 * Sets up and drives the reading of data for a project runtime. The configuration manager,
 * publisher, data rule and linger mode must be set before init, which loads the data sources,
 * prepares the shared reactor and data mapping, and builds one time-merging sampler per
 * transaction paradigm that has samplers, registering them all with a new sampling engine. start
 * and stop only pass on to that engine; configurationChanged rebuilds everything from the current
 * configuration.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Turns the data of the data sources of the transaction paradigms into atomic models: one sampler
 * per transaction paradigm (merging by time the samplers of its routines' data sources), run on
 * schedule by the sampling engine, which publishes the models built from the data.
 */
public class AtomicModelEngine {

	protected Logger log = Logger.getLogger(getClass());

	protected DataSessionRuntime dataSessionRuntime;
	protected TransactionParadigm[] transactionParadigms;
	protected AtomicConfigurationManager confManager;
	protected Publisher publisher;
	protected FilterCollection dataRule;
	protected boolean modeMonitoringLinger = false;

	protected DataSourcesMgr dataSourcesMgr;
	protected SamplingEngine samplingEngine;
	protected ModelSampler[] samplers = new ModelSampler[0];
	protected JobStatus jobStatus = new JobStatus();

	public AtomicModelEngine(DataSessionRuntime dataSessionRuntime, TransactionParadigm[] transactionParadigms) {
		this.dataSessionRuntime = dataSessionRuntime;
		this.transactionParadigms = transactionParadigms;
	}

	/**
	 * Loads the data sources and builds and registers the samplers; nothing is read until start.
	 */
	public void init() {
		dataSourcesMgr = new DataSourcesMgr(confManager, transactionParadigms);
		dataSourcesMgr.loadSources();
		// The reactor is a shared instance, so each init points it at this engine's configuration
		// and data sources.
		AtomicModelReactor reactor = AtomicModelReactor.getInstance();
		reactor.setConfManager(confManager);
		reactor.setDataSourceMgr(dataSourcesMgr);
		reactor.initReactor();
		// The reactor finds the paradigms of the data read through the data mapping.
		DataMapping.getInstance().setAtomicConfigurationManager(confManager);

		samplingEngine = new SamplingEngine(publisher, dataSessionRuntime);
		samplingEngine.init();

		ArrayList list = new ArrayList();
		TransactionParadigm[] trans = dataSourcesMgr.getTransactionParadigms();
		for (int i = 0; trans != null && i < trans.length; i++) {
			ArrayList tranSamplers = dataSourcesMgr.getAllModelSamplerListForTranPdgm(trans[i].getId());
			// A transaction paradigm whose data sources give no samplers is left out and gets no
			// merging sampler.
			if (tranSamplers == null || tranSamplers.isEmpty()) {
				continue;
			}
			for (int j = 0; j < tranSamplers.size(); j++) {
				ModelSampler s = (ModelSampler) tranSamplers.get(j);
				// Every routine sampler gets the data rule and linger mode too, not only the
				// merging sampler built from them.
				if (dataRule != null) {
					s.setDataRules(dataRule);
				}
				s.setModeMonitoringLinger(modeMonitoringLinger);
			}
			ModelSampler sampler = new TimeTransactionModelSampler(tranSamplers, trans[i].getId());
			if (dataRule != null) {
				// Each sampler gets its own copy of the rule.
				sampler.setDataRules(dataRule);
			}
			sampler.setModeMonitoringLinger(modeMonitoringLinger);
			// Called after the rule and mode are set, so the sampler is initialised with both.
			sampler.initSamplerWithRules();
			list.add(sampler);
		}
		samplers = (ModelSampler[]) list.toArray(new ModelSampler[list.size()]);
		samplingEngine.registerModelSamplers(samplers);
		jobStatus.reset();
	}

	public void start() {
		// Before init there is no engine and start does nothing.
		if (samplingEngine != null) {
			samplingEngine.start();
		}
	}

	public void stop() {
		if (samplingEngine != null) {
			samplingEngine.stop();
		}
	}

	/**
	 * Stops reading, loads the data sources again and builds new samplers.
	 */
	public void configurationChanged() {
		stop();
		// init builds a new sampling engine and samplers but does not start them, so reading
		// resumes only when start is called again.
		init();
	}

	/**
	 * @return the status of the first sampler, or of the engine when there is none
	 */
	public JobStatus getJobStatus() {
		// With several samplers only the first one's status is reported.
		if (samplers.length > 0 && samplers[0].getJobStatus() != null) {
			return samplers[0].getJobStatus();
		}
		return jobStatus;
	}

	public ModelSampler[] getSamplers() {
		return samplers;
	}

	public void setDataRule(FilterCollection dataRule) {
		this.dataRule = dataRule;
	}

	public void setConfigurationManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public void setModeMonitoringLinger(boolean modeMonitoringLinger) {
		this.modeMonitoringLinger = modeMonitoringLinger;
	}

	public SamplingEngine getSamplingEngine() {
		return samplingEngine;
	}
}
