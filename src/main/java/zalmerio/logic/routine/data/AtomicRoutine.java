/*
 * A Routine subtype that adds no state or behaviour of its own.
 */
package zalmerio.logic.routine.data;

/**
 * A routine made from one atomic model.
 */
public class AtomicRoutine extends Routine {

	private static final long serialVersionUID = 2318931705212637826L;

	public AtomicRoutine() {
	}
}
