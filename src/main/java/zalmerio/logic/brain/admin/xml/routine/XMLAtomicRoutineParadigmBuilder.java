/*
 * Adds the atomic paradigm id on both read and write, and leaves other paradigm kinds exactly as
 * the parent builder makes them.
 */
package zalmerio.logic.brain.admin.xml.routine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * Reads and writes a routine paradigm element of an atomic routine paradigm, which also names its
 * atomic paradigm.
 */
public class XMLAtomicRoutineParadigmBuilder extends XMLRoutineParadigmBuilder {

	public static final String ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";

	public RoutineParadigm createRoutineParadigm(Element elem) {
		RoutineParadigm routine = super.createRoutineParadigm(elem);
		// The parent may return another paradigm class or null. Only an AtomicRoutineParadigm gets
		// the id, and an empty attribute becomes null.
		if (routine instanceof AtomicRoutineParadigm) {
			String atomicId = elem.getAttribute(ATOMIC_PARADIGM_ID_ATT);
			((AtomicRoutineParadigm) routine).setAtomicParadigmID(atomicId.length() == 0 ? null : atomicId);
		}
		return routine;
	}

	public Element getRoutineParadigmDescriptor(Document doc, RoutineParadigm paradigm) {
		Element elem = super.getRoutineParadigmDescriptor(doc, paradigm);
		// A null id is not written, so reading the element back yields null again.
		if (elem != null && paradigm instanceof AtomicRoutineParadigm
				&& ((AtomicRoutineParadigm) paradigm).getAtomicParadigmID() != null) {
			elem.setAttribute(ATOMIC_PARADIGM_ID_ATT, ((AtomicRoutineParadigm) paradigm).getAtomicParadigmID());
		}
		return elem;
	}
}
