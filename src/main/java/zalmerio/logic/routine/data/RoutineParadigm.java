/*
 * Defines one kind of routine: its rules, its free info properties and the transaction settings it
 * shares with other node paradigms. setInfo copies a definition from another paradigm by
 * reference, and set wraps it with a clone taken beforehand so listeners get the former state
 * along with the change.
 */
package zalmerio.logic.routine.data;

import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.rules.RoutineRuleCollections;

/**
 * The template of a routine: one kind of event of a transaction.
 */
public class RoutineParadigm extends NodeModelParadigm {

	private static final long serialVersionUID = 5180497592003913627L;

	public static final String ROUTINE_PARADIGM = "routineParadigm";

	protected RoutineRuleCollections rules;
	protected RoutineParadigmInfo routineInfo = new RoutineParadigmInfo();

	public RoutineParadigm() {
	}

	public String getNodeType() {
		return ROUTINE_PARADIGM;
	}

	public String getType() {
		return ROUTINE_PARADIGM;
	}

	public RoutineRuleCollections getRules() {
		return rules;
	}

	public void setRules(RoutineRuleCollections rules) {
		this.rules = rules;
	}

	public RoutineParadigmInfo getRoutineInfo() {
		return routineInfo;
	}

	public void setRoutineInfo(RoutineParadigmInfo routineInfo) {
		this.routineInfo = routineInfo == null ? new RoutineParadigmInfo() : routineInfo;
	}

	/**
	 * A paradigm without an id counts as a placeholder.
	 */
	public boolean isDummy() {
		return getId() == null;
	}

	/**
	 * The copy gets its own rules and info; edges stay shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		RoutineParadigm result = (RoutineParadigm) super.clone();
		if (rules != null) {
			result.rules = (RoutineRuleCollections) rules.clone();
		}
		if (routineInfo != null) {
			result.routineInfo = (RoutineParadigmInfo) routineInfo.clone();
		}
		return result;
	}

	/**
	 * Takes the definition of the given paradigm and tells the listeners, with the former state.
	 */
	public void set(RoutineParadigm paradigm) {
		// The snapshot must be taken before setInfo overwrites the fields; if cloning throws, the
		// listeners receive null as the former state.
		RoutineParadigm oldParadigm = null;
		try {
			oldParadigm = (RoutineParadigm) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		setInfo(paradigm);
		fireParadigmChanged((ModelParadigm) oldParadigm);
	}

	public void setInfo(RoutineParadigm paradigm) {
		super.setInfo(paradigm);
		systemState = paradigm.getSystemState();
		transactionParadigmId = paradigm.getTransactionParadigmId();
		logicType = paradigm.getLogicType();
		isTransactionOpener = paradigm.isTransactionOpener();
		isTransactionCloser = paradigm.isTransactionCloser();
		statusTypes = paradigm.getStatusTypes();
		statusAdaptersTypes = paradigm.getStatusAdaptersTypes();
		// Rules and info are taken by reference, so this paradigm and the given one share them
		// until one is replaced; clone gives separate copies when that matters.
		rules = paradigm.getRules();
		routineInfo = paradigm.getRoutineInfo();
	}
}
