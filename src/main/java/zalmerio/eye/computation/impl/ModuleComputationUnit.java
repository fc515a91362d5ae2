/*
 * Computes a module's results by running a computation unit for each member in turn and collecting
 * the members' results into one MultiComputationResults. That result carries the module's id and
 * name and the query's time range and steps. getModule resolves the module lazily from the
 * inherited moduleId through SiteManagment and caches it, so compute works whether setModule was
 * called or only the id was set. The inherited isCanceled flag is checked before each member is
 * started.
 */
package zalmerio.eye.computation.impl;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ExecutionInfo;

/**
 * The dashboard of a module (folder): each of its members (logs and sub-modules) is computed by
 * its own unit, and the module's results hold theirs as members.
 */
public class ModuleComputationUnit extends LogComputationUnit {

	protected static final Logger log = Logger.getLogger(ModuleComputationUnit.class);

	protected Module module;

	public ComputationResults compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) {
		Module mod = getModule();
		if (mod == null || query == null)
			return null;
		MultiComputationResults result = new MultiComputationResults();
		result.setType(Module.MODULE_TYPE);
		result.setId(mod.getId());
		result.setName(mod.getName());
		result.setStartTime(query.getStartTime());
		result.setEndTime(query.getEndTime());
		result.setSteps(query.getSteps());
		// The global logic definition, naming the maxWeight key, is set before any member result
		// is added.
		result.setLogicDef("global", new LogicDefData("global", "maxWeight"));
		List members = mod.getModuleMembers();
		for (int i = 0; members != null && i < members.size() && !isCanceled; i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			// Sub-modules are built with their own no-argument factory; every other member gets
			// null as the factory argument, and members without a unit are skipped.
			ComputationUnit unit = member instanceof Module ? ((Module) member).createComputationUnit() : member.createComputationUnit(null);
			if (unit == null)
				continue;
			if (jobStatus != null)
				jobStatus.setCurrentStatus("Computing health status for " + member.getName());
			// Each member receives a clone of the query rather than the shared instance.
			ComputationResults memberResults = unit.compute((ComputationQuery) query.clone(), jobStatus, info);
			if (memberResults != null)
				result.addMemeberResult(memberResults);
		}
		// The combined data is recomputed once, after the loop; a canceled run still returns the
		// members computed so far.
		result.updateData();
		return result;
	}

	/**
	 * @return the module set, or the one of the module id
	 */
	public Module getModule() {
		// A failed lookup is logged and leaves module null, so compute returns null and the next
		// call tries the lookup again.
		if (module == null && moduleId != null) {
			try {
				module = SiteManagment.getInstance().getModuleFromId(moduleId);
			} catch (Exception e) {
				log.error("Failed to get module " + moduleId, e);
			}
		}
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
		// Keeps moduleId in step so getObjectId reports the set module; setting null keeps the old
		// id, which getModule would then resolve again.
		if (module != null)
			this.moduleId = module.getId();
	}

	protected String getObjectType() {
		return Module.MODULE_TYPE;
	}

	protected String getObjectId() {
		return moduleId;
	}

	protected String getObjectName() {
		// Does not call getModule, so before the module is resolved the name falls back to the id.
		return module != null ? module.getName() : moduleId;
	}
}
