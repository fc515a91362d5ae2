/*
 * A routine paradigm that also records the id of an atomic paradigm, copied along with the rest of
 * the definition.
 */
package zalmerio.logic.routine.data;

/**
 * A routine paradigm whose routines are made from the atomic models of one atomic paradigm.
 */
public class AtomicRoutineParadigm extends RoutineParadigm {

	private static final long serialVersionUID = -8150364913301733532L;

	protected String atomicParadigmID;

	public String getAtomicParadigmID() {
		return atomicParadigmID;
	}

	public void setAtomicParadigmID(String atomicParadigmID) {
		this.atomicParadigmID = atomicParadigmID;
	}

	public void setInfo(RoutineParadigm paradigm) {
		super.setInfo(paradigm);
		// The atomic paradigm id is taken only from a paradigm of this kind; from any other it
		// keeps its current value.
		if (paradigm instanceof AtomicRoutineParadigm) {
			atomicParadigmID = ((AtomicRoutineParadigm) paradigm).getAtomicParadigmID();
		}
	}
}
