/*
 * Declares the abstract contract a function edge uses to correlate node data in both directions.
 * There is one result method and one key-extraction method per side, and any of them may answer
 * null. A correlation needs no cross-side lookup: each side's key is built from its own data, and
 * the keys are compared. NodeFunctionEdge clones its Function, so implementations must support
 * clone through ModelParadigm.
 */
package zalmerio.logic.functions;

import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.ModelParadigm;

/**
 * Relates the data of a source node to the data of a target node. From either side's data it gives
 * what the other side's data must be (getTargetResult, getSourceResult), and the part of the data
 * that correlates the two (getDataFromSource, getDataFromTarget), whose keys are equal when the two
 * nodes belong together.
 */
public abstract class Function extends ModelParadigm {

	private static final long serialVersionUID = -2617003574130813071L;

	/**
	 * Implementations name their kind of function here.
	 */
	public abstract String getType();

	/**
	 * @return the target node's data as known from the source node's data, or null
	 */
	public abstract DataModel getTargetResult(DataModel sourceData);

	/**
	 * @return the source node's data as known from the target node's data, or null
	 */
	public abstract DataModel getSourceResult(DataModel targetData);

	/**
	 * @return the correlating part of source data, or null when it holds none
	 */
	public abstract DataModel getDataFromSource(DataModel sourceData);

	/**
	 * @return the correlating part of target data, or null when it holds none
	 */
	public abstract DataModel getDataFromTarget(DataModel targetData);
}
