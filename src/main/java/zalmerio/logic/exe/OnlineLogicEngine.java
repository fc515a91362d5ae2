/*
 * Wires one logic pipeline per session runtime. An AtomicModelEngine reads the paradigms' sources
 * and publishes messages into a BlockingQueue. A Cortex pulls them from that queue and writes
 * results into the session data repository. Calls must follow init, generateData, then close and
 * destroy. isFinished is meaningful only between init and destroy, because it reports false
 * whenever the cortex field is null.
 */
package zalmerio.logic.exe;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.BlockingQueue;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.com.Subscriber;
import zalmerio.logic.sources.AtomicModelEngine;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The logic processor of a data session runtime over some transaction paradigms: the data
 * sources of the paradigms are sampled into atomic models, which the cortex correlates into
 * transactions with their statuses. init builds it, generateData starts reading, close stops it
 * and destroy releases it.
 */
public class OnlineLogicEngine {

	protected static Logger log = Logger.getLogger(OnlineLogicEngine.class);

	protected DataSession sessionParadigm;
	protected DataSessionRuntime dataSessionRuntime;
	protected LogicExecutionPolicy logicExePolicy;
	protected TransactionParadigm[] transPdgmArr;

	/**
	 * Live data keeps being polled; an offline run reads its range once and finishes.
	 */
	protected boolean modeMonitoringLinger = true;

	/**
	 * The only link between producer and consumer: the atomic engine pushes into it through its
	 * Publisher and the cortex pops from it through its Subscriber.
	 */
	protected BlockingQueue queue;
	protected AtomicModelEngine atomicEngine;
	protected Cortex cortex;
	protected BrainSessionDataRepository dataRep;

	public void setSessionParadigm(DataSession sessionParadigm) {
		this.sessionParadigm = sessionParadigm;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}

	public void setLogicExePolicy(LogicExecutionPolicy logicExePolicy) {
		this.logicExePolicy = logicExePolicy;
	}

	public void setTransPdgmArr(TransactionParadigm[] transPdgmArr) {
		this.transPdgmArr = transPdgmArr;
	}

	public void setModeMonitoringLinger(boolean modeMonitoringLinger) {
		this.modeMonitoringLinger = modeMonitoringLinger;
	}

	/**
	 * @return false when there is nothing to run or the parts could not be built
	 */
	public boolean init() {
		// Returns false before the try block, so the failure log below always has a runtime whose
		// id it can print.
		if (dataSessionRuntime == null || transPdgmArr == null || transPdgmArr.length == 0) {
			return false;
		}
		try {
			// Only these paradigms are loaded into the session configuration, which scopes the
			// correlation to them.
			String[] ids = new String[transPdgmArr.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = transPdgmArr[i].getId();
			}
			BrainSessionConfigurationRepository sessionConfigRep = new BrainSessionConfigurationRepository();
			sessionConfigRep.initTransactionParadigms(ids);
			dataRep = BrainDataRepository.getRepository(dataSessionRuntime, true, sessionConfigRep);

			queue = new BlockingQueue();
			ConfigMgr confMgr = ConfigMgr.getInstance();

			// The runtime's atomic repository gets the configuration manager before the atomic
			// engine is built for the same runtime.
			AtomicDataRepository.getRepository(dataSessionRuntime, true).setConfManager(confMgr.getAtomicConfigManager());
			atomicEngine = new AtomicModelEngine(dataSessionRuntime, transPdgmArr);
			// A missing policy, or a policy without a rule, leaves the data rule null.
			atomicEngine.setDataRule(logicExePolicy == null ? null : logicExePolicy.getCombineStartEndRule());
			atomicEngine.setModeMonitoringLinger(modeMonitoringLinger);
			// The publisher reads the queue field when a message arrives, so messages go to the
			// queue built just above.
			atomicEngine.setPublisher(new Publisher() {
				public void publish(CommunicationMessage obj) {
					queue.push(obj);
				}
			});
			atomicEngine.setConfigurationManager(confMgr.getAtomicConfigManager());
			atomicEngine.init();

			cortex = new Cortex(dataRep, null);
			Element elem = confMgr.getLogicConfiguration();
			if (elem != null) {
				// Without a logic configuration the cortex gets no configuration element from
				// here.
				cortex.setConfiguration(XMLUtil.getFirstElementByTagName(elem, Cortex.BRAIN_COMP_ELE));
			}
			if (logicExePolicy != null) {
				// Without a policy the cortex keeps whatever alert setting it starts with.
				cortex.setAlerts(logicExePolicy.isGenerateAlerts());
			}
			cortex.setSubscriber(new Subscriber() {
				public CommunicationMessage get() {
					return (CommunicationMessage) queue.pop();
				}

				// Disposing through the subscriber disposes the same queue that destroy disposes.
				public void dispose() {
					queue.dispose();
				}
			});
			cortex.setConfigurationManager(confMgr.getBrainConfigBuilder());
			cortex.init();
			return true;
		} catch (Exception e) {
			log.error("Failed to init the logic engine of session " + dataSessionRuntime.getId(), e);
			return false;
		}
	}

	/**
	 * Starts the correlation and the reading of the data sources.
	 */
	public void generateData() {
		// Does nothing unless init succeeded.
		if (cortex == null || atomicEngine == null) {
			return;
		}
		// The consumer is started before the producer.
		cortex.start();
		atomicEngine.start();
	}

	/**
	 * @return true once the data of the session was read to its end and correlated, or when none
	 *         of its data sources can be read
	 */
	public boolean isFinished() {
		// Before init, or after destroy, this is false. A runtime with no samplers counts as
		// finished at once, because nothing will ever be read.
		return cortex != null && (cortex.isFinished() || atomicEngine.getSamplers().length == 0);
	}

	/**
	 * Stops reading and correlating; what was correlated stays in the session repository.
	 */
	public void close() {
		if (atomicEngine != null) {
			// The producer is stopped before the consumer.
			atomicEngine.stop();
		}
		if (cortex != null) {
			cortex.stop();
		}
	}

	/**
	 * Releases the parts, which a new init builds again.
	 */
	public void destroy() {
		if (queue != null) {
			queue.dispose();
		}
		// Once the fields are cleared, generateData is a no-op and isFinished is false until a new
		// init.
		queue = null;
		atomicEngine = null;
		cortex = null;
		dataRep = null;
	}
}
