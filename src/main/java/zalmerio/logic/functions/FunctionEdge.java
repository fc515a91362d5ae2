/*
 * Gives node-joining edges a function, a type string and the transaction paradigm they belong to.
 * Subclasses hold the end paradigms.
 */
package zalmerio.logic.functions;

import zalmerio.logic.common.ModelParadigm;

/**
 * An edge that carries a function between the data of the two nodes it joins.
 */
public abstract class FunctionEdge extends ModelParadigm {

	private static final long serialVersionUID = 1908522739287662911L;

	protected Function function;
	/**
	 * NodeFunctionEdge fills this with the kind of ends joined, such as "routineToRoutine".
	 */
	protected String type;
	/**
	 * Names the transaction paradigm that owns the edge.
	 */
	protected String transactionParadigmId;

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}
}
