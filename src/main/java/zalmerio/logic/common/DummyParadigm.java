/*
 * A placeholder paradigm node whose node type and type are both DUMMY_PARADIGM and which reports
 * no members.
 */
package zalmerio.logic.common;

import java.util.LinkedList;
import java.util.List;

import zalmerio.logic.ui.ctrl.LogicNode;

public class DummyParadigm extends NodeModelParadigm implements LogicNode {
	public static final String DUMMY_PARADIGM = "DummyParadigm";

	public DummyParadigm() {
	}

	public String getNodeType() {
		return getType();
	}

	public String getType() {
		return DUMMY_PARADIGM;
	}

	/**
	 * A fresh empty list on each call, so callers may add to it without affecting the paradigm.
	 */
	public List getMembers() {
		return new LinkedList();
	}
}
