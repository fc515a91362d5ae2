package zalmerio.logic.routine.status;

import java.util.HashMap;

/**
 * Supplies a copy of the routine status logic registered for a status type
 */
public class RoutineStatusLogicFactory {
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one instance.
	 */
	private static final RoutineStatusLogicFactory current = new RoutineStatusLogicFactory();
	
	public static final String DATA_LOGIC = "DATA";
	
	private HashMap logics = null; 
	
	private RoutineStatusLogicFactory() {
		logics = new HashMap();
		// DATA is the only registered type, so any other status type yields null.
		logics.put(DATA_LOGIC, new RoutineDataStatusLogic());
	}

	public synchronized static RoutineStatusLogicFactory getInstance() {
		return current;
	}

	/**
	 * The routine paradigm id is not used; the logic depends on the status type only.
	 */
	public RoutineStatusLogic getRoutineStatusLogic(String routineParadigmId, String statusType) {
		return getRoutineStatusLogic(statusType);
	}
	
	/**
	 * @param statusType
	 * @return a clone of the registered logic, or null if none is registered for the type
	 */
	public RoutineStatusLogic getRoutineStatusLogic(String statusType) {
		// The caller gets result.clone(), never the registered instance itself.
		RoutineStatusLogic result = (RoutineStatusLogic) logics.get(statusType);
		return result == null ? null : (RoutineStatusLogic) result.clone();
	}

}
