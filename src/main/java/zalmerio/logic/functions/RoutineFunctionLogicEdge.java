/*
 * Adds nothing to its parent; createLogicEdge picks it only when a joined node is a Routine.
 */
package zalmerio.logic.functions;

/**
 * A function logic edge with a routine at one end at least.
 */
public class RoutineFunctionLogicEdge extends NodeFunctionLogicEdge {

	private static final long serialVersionUID = -4007744919520567447L;
}
