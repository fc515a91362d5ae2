/*
 * A rule that is executed against one routine logic edge.
 */
package zalmerio.logic.rules;

import zalmerio.logic.edge.RoutineLogicEdge;

public interface EdgeRule extends Rule {

	public void execute(RoutineLogicEdge edge);
}
