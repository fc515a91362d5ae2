/*
 * A rule that is executed against one routine.
 */
package zalmerio.logic.rules;

import zalmerio.logic.routine.data.Routine;

public interface RoutineRule extends Rule {

	public void execute(Routine routine);
}
