/*
 * Builds a registry of computation logics keyed by type strings, filled once in each instance's
 * constructor. ComputationResult.updateData uses getInstance and getComputationLogic to resolve
 * its logic type. The registry holds a "maxWeight" logic created by class name and ten "total_"
 * logics with unit weights 0 to 9.
 */
package zalmerio.eye.computation;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;

public class GlobalComputationManager  {
	public static final String MAX_WEIGHT_TYPE = "maxWeight";
	public static final String TOTAL_TYPE = "total";
	
	private static GlobalComputationManager current = new GlobalComputationManager();
	/**
	 * Set of logics for computations
	 */
	protected HashMap logics = new HashMap();
	
	public GlobalComputationManager() {
		init();
	}
	protected void init() {
		String classes[] = new String[] {"zalmerio.eye.computation.impl.logic.MaxWeightComputationLogic"};
		for(int i=0; i < classes.length; i++) {
			try {
				// If creation fails, the stack trace is printed and "maxWeight" stays
				// unregistered, so lookups for it return null.
				logics.put(MAX_WEIGHT_TYPE,ClassResourceManager.createObject(classes[i]));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		for(int j=0; j < 10; j++) {
			TotalFilterComputationLogic logic = new TotalFilterComputationLogic();
			FilterComputationDefUnit defUnit = new  FilterComputationDefUnit();
			defUnit.setType("risk");
			defUnit.setAmountType(1);
			defUnit.setAmount(0);
			defUnit.setWeight(j);
			logic.setDefUnit(defUnit);
			// Keys come from the unit's getKey, so units with equal keys replace one another in
			// the map.
			logics.put(TOTAL_TYPE +"_"+defUnit.getKey(),logic);
		}
	}
	public static GlobalComputationManager getInstance() {
		if(current == null) {
			current = new GlobalComputationManager();
		}
		return current;
	}
	public ComputationLogic getComputationLogic(String type) {
		// Unknown types return null; ComputationResult.updateData then sets its weight to -1.
		return (ComputationLogic) logics.get(type);
	}
}
