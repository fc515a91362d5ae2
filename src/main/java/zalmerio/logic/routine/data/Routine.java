/*
 * Abstract routine node that links a routine paradigm and an atomic model to a runtime instance.
 * Each reference setter also records the object's id. Java serialization skips the transient
 * paradigm field, so only its id survives. Statuses are kept per type in the inherited status map.
 */
package zalmerio.logic.routine.data;

import java.io.Serializable;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.functions.RoutineFunctionLogicEdge;

public abstract class Routine extends NodeRuntimeInstance implements Serializable{

	final static long serialVersionUID = -6613488272663185194L;

	public static final String ROUTINE_ENTITY_TYPE = "Routine"; 
	
	protected transient RoutineParadigm routineParadigm;
	
	protected String routineParadigmId = null;
	

	protected AtomicModel atomic;
	protected String atomicId;

	public NodeModelParadigm getParadigm() {
		return getRoutineParadigm();
	}

	public void setParadigm(NodeModelParadigm paradigm) {
		if (paradigm instanceof RoutineParadigm) {
			setRoutineParadigm((RoutineParadigm) paradigm);
		}
	}

	public RoutineParadigm getRoutineParadigm() {
		return routineParadigm;
	}

	public void setRoutineParadigm(RoutineParadigm routineParadigm) {
		this.routineParadigm = routineParadigm;
		// Keeps the id in step with the reference; a null paradigm clears the id.
		routineParadigmId = (routineParadigm == null) ? null : routineParadigm.getId();
	}

	public AtomicModel getAtomic() {
		return atomic;
	}

	public void setAtomic(AtomicModel atomic) {
		this.atomic = atomic;
		atomicId = (atomic == null) ? null : atomic.getId();
	}

	public void clearAtomic() {
		// Only the reference is dropped; atomicId is left as it was.
		atomic = null;
	}

	public RoutineStatus getStatusByType(String type) {
		// The cast throws ClassCastException if another status kind was stored under this type.
		return (RoutineStatus) statusMap.get(type);
	}

	public void setStatusForType(String type, RoutineStatus status) {
		statusMap.put(type, status);
	}

	public void dispose() {
		super.dispose();

		// The ids are kept, so a disposed routine still names its paradigm and atomic.
		routineParadigm = null;

		atomic = null;

	}

	public String getAtomicId() {
		return atomicId;
	}

	public void setAtomicId(String atomicId) {
		this.atomicId = atomicId;
	}

	protected NodeFunctionLogicEdge[] createFunctionLogicEdgeArray(int size) {
		return new RoutineFunctionLogicEdge[size];
	}

	public DataModel getDataModel() {

		if (atomic != null) {
			return atomic.getDataModel();
		}

		return null;
	}

	public String getNodeType() {
		return ROUTINE_ENTITY_TYPE;
	}

	public boolean isDummy() {

		// A routine with no id, such as one built without a stored identity, counts as a dummy.
		if (getId() == null)
			return true;

		return false;
	}

	public String getRoutineParadigmId() {
		return routineParadigmId;
	}

	public void setRoutineParadigmId(String routineParadigmId) {
		this.routineParadigmId = routineParadigmId;
	}

}
