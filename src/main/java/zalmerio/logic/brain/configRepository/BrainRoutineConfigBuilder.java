/*
 * Persistence contract for atomic routine paradigms: save, delete and describe one, and save the
 * function edges of any node paradigm.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;

/**
 * Stores the routine paradigms of the brain configuration and their function edges.
 */
public interface BrainRoutineConfigBuilder {

	public void saveRoutine(AtomicRoutineParadigm routine);

	public void deleteRoutineParadigm(AtomicRoutineParadigm routine);

	public void saveFunctionEdges(NodeModelParadigm node);

	public Object getRoutineParadigmDescriptor(Document doc, AtomicRoutineParadigm routine);
}
