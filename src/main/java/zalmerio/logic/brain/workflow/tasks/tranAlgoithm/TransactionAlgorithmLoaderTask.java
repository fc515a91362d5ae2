/*
 * Chooses a named workflow algorithm for the current routine and runs the work task the context
 * holds under that name. The name is resolved in a fixed order: the configured routine-name
 * mapping, the routine paradigm's "routineAlgorithm" property, the configured transaction-name
 * mapping, the transaction paradigm's "transactionAlgorithm" property, then the configured
 * default. A sub-transaction paradigm is replaced by its parent before the transaction lookups, so
 * sub-transactions resolve to their parent's algorithm.
 */
package zalmerio.logic.brain.workflow.tasks.tranAlgoithm;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionAlgorithmLoaderTask extends CortexWorkTask {
	public static final String TRAN_ALGO_LOADER_TAG = "TransactionAlgorithmLoader";
	public static final String TRAN_ALGO_TAG = "TransactionAlgorithm";
	public static final String ROUTINE_ALGO_TAG = "RoutineAlgorithm";
	public static final String DEFAULT_ATT = "default";
	public static final String NAME_ATT = "name";
	public static final String ALGO_ATT = "algorithm";

	/**
	 * Cache of algorithm name to resolved work task, filled lazily by execute and kept for the
	 * task's lifetime; a name that resolved to null is stored too.
	 */
	protected HashMap algorithmsMap = new HashMap();

	/**
	 * Both maps stay null when the configuration has no matching child elements; their keys are
	 * lower-cased names.
	 */
	protected HashMap transactionToAlgorithm;
	protected HashMap routineToAlgorithm;
	protected String defaultAlgorithm;

	public TransactionAlgorithmLoaderTask() {
	}

	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		Routine routine = getRoutine(runtime);
		if (routine == null)
			return;
		String algorithm = getAlgorithm(routine);

		if (algorithm == null)
			return;
		ZalmerioWorkTask task = (ZalmerioWorkTask) algorithmsMap.get(algorithm);

		// containsKey separates "never looked up" from "looked up and found nothing", so the
		// context is asked at most once per name.
		if (task == null && !algorithmsMap.containsKey(algorithm)) {
			task = getContext().getWorkTask(algorithm);
			algorithmsMap.put(algorithm, task);
		}
		if (task != null)
			task.execute(runtime);
	}

	protected String getAlgorithm(Routine routine) {
		RoutineParadigm routineParadigm = routine.getRoutineParadigm();
		// Without a routine paradigm neither the routine nor the transaction lookups can run, so
		// only the default is possible.
		if (routineParadigm == null)
			return defaultAlgorithm;
		// Keys were stored lower-cased, so a routine named "Pay" matches a RoutineAlgorithm entry
		// with name "PAY".
		String result = routineToAlgorithm == null ? null
				: (String) routineToAlgorithm.get(routineParadigm.getName()
						.toLowerCase());

		if (result != null)
			return result;
		result = routineParadigm.getRoutineInfo().getProperty(
				"routineAlgorithm");

		if (result != null)
			return result;

		BrainConfigurationRepository confRepository = BrainConfigurationRepository
				.getRepository();

		String transactionParadigmID = routineParadigm
				.getTransactionParadigmId();

		TransactionParadigm transactionParadigm = confRepository
				.getTransactionParadigmById(transactionParadigmID);

		// Swapping a sub-transaction paradigm for its parent makes the transaction map and
		// property below read from the parent.
		if (transactionParadigm != null
				&& transactionParadigm.isSubTransaction())
			transactionParadigm = TransactionParadigm
					.getParentTransaction(transactionParadigm);

		if (transactionToAlgorithm == null || transactionParadigm == null)
			result = null;
		else
			result = (String) transactionToAlgorithm.get(transactionParadigm
					.getName().toLowerCase());

		if (result != null)
			return result;

		if (transactionParadigm != null)
			result = transactionParadigm.getTransactionInfo().getProperty(
					"transactionAlgorithm");

		if (result != null)
			return result;

		return defaultAlgorithm;
	}

	public String getTagName() {
		return TRAN_ALGO_LOADER_TAG;
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		defaultAlgorithm = XMLUtil.getAttribute(elem, DEFAULT_ATT, null);
		// Without a default the method stops here, leaving both maps null, so getAlgorithm can
		// then only find names from the paradigms' info properties.
		if (defaultAlgorithm == null) {
			log.error("TransactionAlgorithmLoaderTask failed to seWorkFlowConfiguration.No default algoithm");
			return;
		}
		List list = XMLUtil.getChildsElementsByTagName(elem, TRAN_ALGO_TAG);
		if (list != null && list.size() > 0) {
			transactionToAlgorithm = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String key = XMLUtil.getAttribute(e, NAME_ATT, null);
				String value = XMLUtil.getAttribute(e, ALGO_ATT, null);
				// Entries missing either attribute are skipped; a repeated name keeps the later
				// element's algorithm.
				if (key != null && value != null)
					transactionToAlgorithm.put(key.toLowerCase(), value);
			}
		}
		list = XMLUtil.getChildsElementsByTagName(elem, ROUTINE_ALGO_TAG);
		if (list != null && list.size() > 0) {
			routineToAlgorithm = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String key = XMLUtil.getAttribute(e, NAME_ATT, null);
				String value = XMLUtil.getAttribute(e, ALGO_ATT, null);
				if (key != null && value != null)
					routineToAlgorithm.put(key.toLowerCase(), value);
			}
		}

	}
}
