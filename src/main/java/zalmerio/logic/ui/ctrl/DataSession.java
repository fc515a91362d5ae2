/*
 * A data session node: named metadata, a cron expression and execution policy, a set of
 * transaction paradigm ids, and factories for its runtime and computation units. The id set kept
 * here is separate from getMembers, which asks the control manager for this session's paradigm ids
 * and resolves each through the brain configuration repository. Permissions come from the explicit
 * field when set, otherwise from merged metadata looked up by type and id on every call. A
 * systemState of 1 marks the session deleted.
 */
package zalmerio.logic.ui.ctrl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.computation.impl.DataSessionComputationUnit;
import zalmerio.logic.computation.impl.TransactionComputationUnit;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class DataSession implements LogicNode{
	
	public static final String ONLINE_DATA_SESSION_ID = "0"; 

	protected String id;
	protected String name;
	protected String description;
	protected String parentWorkspaceId;
	protected long timestamp;
	protected LogicExecutionPolicy logicExePolicy;
	protected String cronExp;
	
	/**
	 * Raw set of transaction paradigm id strings; after set is called it may be shared with
	 * another session.
	 */
	protected HashSet transParadigmIds = new HashSet();
	protected ModuleMemberPermissions permissions;
	protected long hoursToKeep = 0;
	protected int systemState = 0;
	
	/**
	 * Only the paradigm id is linked back to this session; the runtime's id, name, times and
	 * counter stay unset.
	 */
	public DataSessionRuntime createSessionRuntime() {
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setDataSesParadigmId(getId());
		return dsr  ;  
	}
	
	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}




	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getParentWorkspaceId() {
		return parentWorkspaceId;
	}


	public void setParentWorkspaceId(String parentWorkspaceId) {
		this.parentWorkspaceId = parentWorkspaceId;
	}


	public LogicExecutionPolicy getLogicExePolicy() {
		return logicExePolicy;
	}


	public void setLogicExePolicy(LogicExecutionPolicy logicExePolicy) {
		this.logicExePolicy = logicExePolicy;
	}


	public String getCronExp() {
		return cronExp;
	}


	public void setCronExp(String cronExp) {
		this.cronExp = cronExp;
	}


	public static final String DATA_SESSION = "DataSession";	
	public String getType() {
		return DATA_SESSION;
	}
	
	


	/**
	 * Built from the control manager's mapping rather than from transParadigmIds, so the two can
	 * differ. Ids with no paradigm in the repository are skipped, and a null array gives an empty
	 * list.
	 */
	public List getMembers() {
		List list = new LinkedList();
		String[] tp = ConfigMgr.getInstance().getCtrlMgr().getTransactionParadigmForSessionPradigm(getId());
		TransactionParadigm paradigm ;
		
		for(int i=0;tp != null && i < tp.length;i++) {
			paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tp[i]);
			if (paradigm != null) list.add(paradigm);
		}
		
		return list;
		
	}
	
	public void addTransParadigmId(String transParadigmId) {
		transParadigmIds.add(transParadigmId);
	}
	
	public void removeTransParadigmId(String transParadigmId) {
		transParadigmIds.remove(transParadigmId);
	}
	
	public void clearTransParadigmIds() {
		transParadigmIds.clear();
	}
	
	public String[] getTransParadigmIds() {
		if (transParadigmIds == null) {
			return new String[0];
		}
		// A copy of the ids in HashSet iteration order, which is not insertion order.
		return (String[])transParadigmIds.toArray(new String[transParadigmIds.size()]);
	}
	
	/**
	 * Nothing happens when the old id is absent. If the new id is already present, removing the
	 * old one just shrinks the set: ids {a, b} with replace(a, b) leave {b}.
	 */
	public void replaceTransParadigmId(String oldTransParadigmId, String newTransParadigmId) {
		if (transParadigmIds.contains(oldTransParadigmId)) {
			transParadigmIds.remove(oldTransParadigmId);
			transParadigmIds.add(newTransParadigmId);
		}
	}

	public boolean usesTransaction(String transactionParadigmId){
		return transParadigmIds.contains(transactionParadigmId);		
	}
	
	public ModuleMemberPermissions getPermissions() {
		// An explicit value wins; otherwise the metadata lookup runs on each call and its result
		// is not stored, so null is returned when no metadata exists.
		ModuleMemberPermissions result = permissions;
		if (result != null) return result;
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(DataSession.DATA_SESSION,
				id,true,false);
		if (metaData != null) {
			result = metaData.getPermissions();
		}
		return result;
	}
	
	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}
	public long getHoursToKeep() {
		return hoursToKeep;
	}

	public void setHoursToKeep(long hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}
	
	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}	
	
	public boolean isDeleted(){
		if (systemState == 1)
			return true;
		return false;
	}
	
	
	/**
	 * Copies the editable fields but not id, parentWorkspaceId or permissions. The id set is
	 * assigned by reference, so later adds or removes on either session show in both.
	 */
	public void set(DataSession ds){
		setName(ds.getName());
		setDescription(ds.getDescription());
		setCronExp(ds.getCronExp());
		setTimestamp(ds.getTimestamp());
		setHoursToKeep(ds.getHoursToKeep());
		setLogicExePolicy(ds.getLogicExePolicy());
		setSystemState(ds.getSystemState());
		transParadigmIds =  ds.transParadigmIds;
	}
	

	/**
	 * The cast selects the runtime overload; the resulting unit has a null runtime.
	 */
	public ComputationUnit createComputationUnit() {
		return createComputationUnit((DataSessionRuntime)null);
		
	}
	public ComputationUnit createComputationUnit(DataSessionRuntime dsr) {
		DataSessionComputationUnit unit = new DataSessionComputationUnit();		
		unit.setProject(this);
		unit.setDsr(dsr);		
		return unit;	
	}
	/**
	 * Builds a unit for one transaction paradigm within this session, unlike the session-wide unit
	 * above.
	 */
	public ComputationUnit createComputationUnit(DataSessionRuntime dsr , TransactionParadigm paradigm) {
		TransactionComputationUnit unit = new TransactionComputationUnit();
		unit.setProject(this);
		unit.setDsr(dsr);
		unit.setParadigm(paradigm);
		return unit;	
	}


}// end class DataSession
