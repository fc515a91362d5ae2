/*
 * Reads and writes a TransactionAggregationConf as one XML element. On reading, the project,
 * paradigm and runtime ids and the paradigm's filters are set first, and the inherited log
 * aggregation sections are read next. Each RoutineData child then becomes a
 * RoutineAggregationConf, whose numeric section is read through a builder wrapping it. Writing
 * adds the same attributes and children to the inherited element, so a written element reads back
 * to the same ids and routines.
 */
package zalmerio.logic.ui.aggregators.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.support.SupportHelper;
import zalmerio.logic.ui.ctrl.CtrlMgr;

/**
 * Read/Write Configuration of the transaction aggregation from XML: the log aggregation's sections
 * over the transactions of a paradigm (tranParadigmId) in a runtime of a project (projectId), and
 * the numbers aggregation of its routines' data (RoutineData elements).
 * @see TransactionAggregationConf
 */
public class TransactionAggregationConfBuilder extends LogAggregationConfBuilder {

	public static final String PROJECT_ID_ATT = "projectId";
	public static final String TRAN_PARADIGM_ID_ATT = "tranParadigmId";
	public static final String SESSION_RUNTIME_ID_ATT = "dataSessionRuntimeId";
	public static final String ROUTINE_DATA = "RoutineData";
	public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";

	public TransactionAggregationConfBuilder() {
	}

	/**
	 * Wraps an existing configuration; this is how each routine's numeric section is read into its
	 * own RoutineAggregationConf.
	 */
	public TransactionAggregationConfBuilder(LogAggregationConf conf) {
		super(conf);
	}

	@Override
	protected AggregationConf createAggreagationConf() {
		return new TransactionAggregationConf();
	}

	public TransactionAggregationConf getTransactionConf() {
		return (TransactionAggregationConf) conf;
	}

	/**
	 * The ids and the paradigm's transaction filters are set before the log sections are read, so
	 * their filter ids name the paradigm's filters. Without a runtime id the project's last
	 * runtime is aggregated.
	 */
	@Override
	public void setConfiguration(Element e) {
		TransactionAggregationConf tranConf = getTransactionConf();
		tranConf.setProjectId(XMLUtil.getAttribute(e, PROJECT_ID_ATT, null));
		tranConf.setTransactionParaigmId(XMLUtil.getAttribute(e, TRAN_PARADIGM_ID_ATT, null));
		String runtimeId = XMLUtil.getAttribute(e, SESSION_RUNTIME_ID_ATT, null);
		// The runtime comes from the project's runtimes only when no runtime id is given; with
		// neither id, it stays null.
		if (runtimeId == null && tranConf.getProjectId() != null)
			runtimeId = SupportHelper.getLastRuntime(CtrlMgr.getInstance().getDataSessionRuntimeForSessionPgm(tranConf.getProjectId())).getId();
		tranConf.setDataSessionRuntimeId(runtimeId);
		if (tranConf.getTransactionParaigmId() != null)
			tranConf.setFman(new SessionFilterManager(tranConf.getTransactionParaigmId(), true));

		super.setConfiguration(e);

		// Every RoutineData child, in document order, gives one routine configuration. A document
		// without any leaves an empty array, which the manager then loops over without effect.
		List list = XMLUtil.getChildsElementsByTagName(e, ROUTINE_DATA);
		RoutineAggregationConf[] routines = new RoutineAggregationConf[list.size()];
		for (int i = 0; i < routines.length; i++) {
			Element elem = (Element) list.get(i);
			routines[i] = new RoutineAggregationConf();
			routines[i].setRoutineParadigmId(XMLUtil.getAttribute(elem, ROUTINE_PARADIGM_ID_ATT, null));
			// A RoutineData element without a numeric section keeps the numeric-only defaults of
			// RoutineAggregationConf.
			Element numeric = XMLUtil.getFirstElementByTagName(elem, NUMERIC_CONF);
			if (numeric != null)
				new TransactionAggregationConfBuilder(routines[i]).setNumeric(numeric);
		}
		tranConf.setRoutinesDataConf(routines);
	}

	/**
	 * Without a log, the filters are the paradigm's transaction filters.
	 */
	@Override
	protected FilterManager getFilterManager() {
		// Falls back to the paradigm's filters, which setConfiguration sets before the inherited
		// sections are read.
		FilterManager fman = super.getFilterManager();
		return fman != null ? fman : getTransactionConf().getFman();
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		TransactionAggregationConf tranConf = getTransactionConf();
		// Without a log id no log attribute is written, so reading the element back leaves logId
		// null and the manager builds the transactions log again.
		if (tranConf.getLogId() == null)
			elem.removeAttribute(LOG_ID);
		if (tranConf.getProjectId() != null)
			elem.setAttribute(PROJECT_ID_ATT, tranConf.getProjectId());
		if (tranConf.getTransactionParaigmId() != null)
			elem.setAttribute(TRAN_PARADIGM_ID_ATT, tranConf.getTransactionParaigmId());
		// Writing the runtime id keeps a reread element on this runtime instead of the project's
		// last one.
		if (tranConf.getDataSessionRuntimeId() != null)
			elem.setAttribute(SESSION_RUNTIME_ID_ATT, tranConf.getDataSessionRuntimeId());
		RoutineAggregationConf[] routines = tranConf.getRoutinesDataConf();
		for (int i = 0; i < routines.length; i++) {
			Element e = doc.createElement(ROUTINE_DATA);
			if (routines[i].getRoutineParadigmId() != null)
				e.setAttribute(ROUTINE_PARADIGM_ID_ATT, routines[i].getRoutineParadigmId());
			// Routine elements are written in array order, which is the order they are read back
			// in and indexed by the manager.
			updateNumeric(routines[i], doc, e);
			elem.appendChild(e);
		}
		return elem;
	}
}
