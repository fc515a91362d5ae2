package zalmerio.logic.transaction.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.ui.ctrl.LogicNode;

/**
 * The Class TransactionParadigm.
 */
public class TransactionParadigm extends NodeModelParadigm implements LogicNode
{
	
	/** The listeners handler. */
	static protected ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();
	
	/** The Constant TRANSACTION_PARADIGM. */
	public static final String TRANSACTION_PARADIGM = "TransactionParadigm"; 

	/** The rules. */
	protected TransactionRuleCollection rules;
	
	/** The status types. */
	protected Set statusTypes;
	
	/** The actions for events map. */
	protected Map actionsForEventsMap;
	
	/** The status adapters types. */
	protected String[] statusAdaptersTypes;
	
	/** The application name atomic id. */
	protected String applicationNameAtomicId;
	
	/** The application name atomic data index. */
	protected int applicationNameAtomicDataIndex = -1;
	
	/** The transaction permissions. */
	protected ModuleMemberPermissions transactionPermissions;
	
	/** The filters for routines map. */
	protected Map filtersForRoutinesMap;
	
	/** The info. */
	protected TransactionParadigmInfo info;
	
	/**
	 * transactionType is never set in the constructor, so it starts at 0, which is
	 * DEFAULT_TRANSACTION_TYPE; isSubTransaction tests only for SUB_TRANSACTION_TYPE.
	 */
	public static final int DEFAULT_TRANSACTION_TYPE = 0;
	public static final int SUB_TRANSACTION_TYPE = 1;
	protected int transactionType ; 
	/**
	 * Transient, so Java serialization skips it and a deserialized paradigm holds null here;
	 * getParentTransaction treats null as having no parent.
	 */
	protected transient HashSet parentTransactions = new HashSet();
	/**
	 * Instantiates a new transaction paradigm.
	 */
	public TransactionParadigm()
	{
		// Collections start empty so that lookups on a freshly built paradigm work; rules and
		// transactionPermissions stay null until set.
		statusTypes	 = new HashSet();
		actionsForEventsMap = new HashMap();
		statusAdaptersTypes = new String[0];
		filtersForRoutinesMap = new HashMap();
		info = new TransactionParadigmInfo();
		
	}
	
//	 Factory Method for creating new transaction instances.
	/**
	 * Creates the transaction.
	 * 
	 * @param dataRep the data rep
	 * 
	 * @return the transaction
	 */
	public Transaction createTransaction(BrainSessionDataRepository dataRep)
	{
		// Delegates with the current time; the overload taking a timestamp lets callers fix the
		// creation time.
		return createTransaction (dataRep, System.currentTimeMillis ());
	}
	
	// Factory Method for creating new transaction instances.
	/**
	 * Creates the transaction.
	 * 
	 * @param dataRep      Current Brain session data repository
	 * @param timestamp the timestamp
	 * 
	 * @return the transaction
	 */
	public Transaction createTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		Transaction tran  = new Transaction();
		// Only a plain transaction passes save as true; dummy and sub transactions pass false to
		// the handler.
		updateTransaction(tran, dataRep, timestamp, true);
		
		return tran;
	}
	
	/**
	 * Creates the dummy transaction.
	 * 
	 * @param dataRep the data rep
	 * 
	 * @return the dummy transaction
	 */
	public Transaction createDummyTransaction(BrainSessionDataRepository dataRep)
	{
		return createDummyTransaction (dataRep, System.currentTimeMillis ());
	}
	
	/**
	 * Creates the dummy transaction.
	 * 
	 * @param dataRep the data rep
	 * @param timestamp the timestamp
	 * 
	 * @return the dummy transaction
	 */
	public DummyTransaction createDummyTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		DummyTransaction tran  = new DummyTransaction();
		updateTransaction(tran, dataRep, timestamp, false);
		
		return tran;
	}
	
	public Transaction createSubTransaction(BrainSessionDataRepository dataRep)
	{
		return createSubTransaction (dataRep,System.currentTimeMillis());
	}
	
	public Transaction createSubTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		Transaction tran = new Transaction();
		// The sub flag is set before updateTransaction, so the handler already sees it when the
		// transaction is registered.
		tran.setSubTransaction(true);
		updateTransaction(tran, dataRep, timestamp, false);
		return tran;
	}
	
	protected void updateTransaction(Transaction tran, BrainSessionDataRepository dataRep, long timestamp,
			boolean save)
	{
		// Id and creation time are stamped before the handler receives the transaction; the
		// paradigm lookup runs only after registration, and its return value is not used.
		tran.setTransactionParadigmID(getId());
		tran.setCreatedTimeStamp    (timestamp);
		TransactionHandler handler = dataRep.getTransactionHandler();
		handler.createNewTransaction(tran, save);
		tran.getTransactionParadigm(dataRep.getSessionConfigRep());
	}
	
	/**
	 * Gets the rules.
	 * 
	 * @return the rules
	 */
	public TransactionRuleCollection getRules() 
	{
		return rules;
	}

	
	/**
	 * Sets the rules.
	 * 
	 * @param rules the new rules
	 */
	public void setRules(TransactionRuleCollection rules) 
	{
		this.rules = rules;
	}

	/**
	 * Gets the status count.
	 * 
	 * @return the status count
	 */
	public int getStatusCount() {
		// Gives 0 when statusTypes has been set to null.
		return statusTypes == null ? 0 : statusTypes.size();
	}

	/**
	 * Gets the status types.
	 * 
	 * @return the status types
	 */
	public Set getStatusTypes() {
		return statusTypes;
	}

	/**
	 * Sets the status types.
	 * 
	 * @param statusTypes the new status types
	 */
	public void setStatusTypes(Set statusTypes) {
		this.statusTypes = statusTypes;
	}
	
	/**
	 * Checks if is contain status type.
	 * 
	 * @param type the type
	 * 
	 * @return true, if is contain status type
	 */
	public boolean isContainStatusType(String type)
	{
		return statusTypes.contains(type);
	}

	/**
	 * Gets the status adapters types.
	 * 
	 * @return the status adapters types
	 */
	public String[] getStatusAdaptersTypes() {
		return statusAdaptersTypes;
	}

	/**
	 * Sets the status adapters types.
	 * 
	 * @param statusAdaptersTypes the new status adapters types
	 */
	public void setStatusAdaptersTypes(String[] statusAdaptersTypes) {
		this.statusAdaptersTypes = statusAdaptersTypes;
	}

	/**
	 * Sets the actions for events map.
	 * 
	 * @param actionsForEventsMap the actions for events map
	 */
	public void setActionsForEventsMap(Map actionsForEventsMap){
		this.actionsForEventsMap = actionsForEventsMap;
	}

	/**
	 * Gets the actions for events map.
	 * 
	 * @return the actions for events map
	 */
	public Map getActionsForEventsMap() {
		return actionsForEventsMap;
	}
	
	/**
	 * Gets the actions.
	 * 
	 * @param key the key
	 * 
	 * @return the actions
	 */
	public AlertAction [] getActions(String key)
	{
		// Gives null when no entry exists; every value in the map must be an AlertAction array or
		// this cast fails.
		return (AlertAction [])actionsForEventsMap.get(key);
	}
	
	/**
	 * Checks if is contain actions.
	 * 
	 * @param key the key
	 * 
	 * @return true, if is contain actions
	 */
	public boolean isContainActions(String key)
	{
		return actionsForEventsMap.containsKey(key);
	}

	/**
	 * Gets the routine filters.
	 * 
	 * @param routineParadigmId the routine paradigm id
	 * 
	 * @return the routine filters
	 */
	public Set getRoutineFilters(String routineParadigmId)
	{
		// Map values must be HashSets. A missing routine gives a new empty set that is not stored,
		// so additions to it do not reach the map.
		HashSet result = (HashSet) filtersForRoutinesMap.get(routineParadigmId);
		if (result == null)
		{
			result = new HashSet();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone is shallow. Only rules and permissions are cloned here; statusTypes, the
		// maps, info and parentTransactions stay shared between the clone and the original.
		TransactionParadigm result = (TransactionParadigm)super.clone();
		if (rules != null)
		{
			result.rules = (TransactionRuleCollection)rules.clone();
		}
		if (transactionPermissions !=null)
		{
			result.transactionPermissions = (ModuleMemberPermissions)transactionPermissions.clone(); 
		}
		
		return result;
	}

	public void set(TransactionParadigm paradigm)
	{
		// If cloning fails, the new state is still applied and listeners receive null as the old
		// paradigm.
		TransactionParadigm oldParadigm =null;
		try {
			oldParadigm = (TransactionParadigm)this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);		
	}

	public void setInfo(TransactionParadigm paradigm)
	{
		// Fields are copied by reference, so both paradigms share the same maps, sets and arrays
		// afterwards. transactionType and parentTransactions are not copied.
		super.setInfo(paradigm);
		
		rules 			   = paradigm.getRules();
		actionsForEventsMap = paradigm.getActionsForEventsMap();
		
		systemState			 = paradigm.getSystemState();
		applicationNameAtomicId = paradigm.getApplicationNameAtomicId();
		applicationNameAtomicDataIndex =  paradigm.getApplicationNameAtomicDataIndex();

		filtersForRoutinesMap = paradigm.getFiltersForRoutinesMap();
		info = paradigm.getTransactionInfo();
		
		// The getter may fall back to metadata permissions, and those are then stored in this
		// paradigm's own field.
		transactionPermissions = paradigm.getTransactionPermissions();
		statusAdaptersTypes = paradigm.getStatusAdaptersTypes();
		statusTypes			 = paradigm.getStatusTypes();
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.common.ModelParadigm#fireParadigmCreated()
	 */
	public void fireParadigmCreated()
	{
		// Listeners tell created, changed and deleted apart only by this code, so each fire method
		// passes a different one.
		listenersHandler.fireParadigmChanged(this, 1, null);
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.common.ModelParadigm#fireParadigmDeleted()
	 */
	public void fireParadigmDeleted()
	{
		listenersHandler.fireParadigmChanged(this, 3, null);
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.common.ModelParadigm#fireParadigmChanged(zalmerio.logic.common.ModelParadigm)
	 */
	public void fireParadigmChanged(ModelParadigm oldParadigm)
	{
		listenersHandler.fireParadigmChanged(this, 2, oldParadigm);
	}
		
	/**
	 * Gets the listeners handler.
	 * 
	 * @return the listeners handler
	 */
	 static public ParadigmLisenersHandler getListenersHandler() 
	 { 
	 	return listenersHandler; 
	 }

	/**
	 * Gets the application name atomic data index.
	 * 
	 * @return the application name atomic data index
	 */
	public int getApplicationNameAtomicDataIndex() {
		return applicationNameAtomicDataIndex;
	}

	/**
	 * Sets the application name atomic data index.
	 * 
	 * @param applicationNameAtomicDataIndex the new application name atomic data index
	 */
	public void setApplicationNameAtomicDataIndex(
			int applicationNameAtomicDataIndex) {
		this.applicationNameAtomicDataIndex = applicationNameAtomicDataIndex;
	}

	/**
	 * Gets the application name atomic id.
	 * 
	 * @return the application name atomic id
	 */
	public String getApplicationNameAtomicId() {
		return applicationNameAtomicId;
	}

	/**
	 * Sets the application name atomic id.
	 * 
	 * @param applicationNameAtomicId the new application name atomic id
	 */
	public void setApplicationNameAtomicId(String applicationNameAtomicId) {
		this.applicationNameAtomicId = applicationNameAtomicId;
	}

	/**
	 * Gets the transaction permissions.
	 * 
	 * @return the transaction permissions
	 */
	public ModuleMemberPermissions getTransactionPermissions() 
	{
		ModuleMemberPermissions result;
		
		result = transactionPermissions;
		if (result != null)
		{
			return result;
		}
		
		// Runs on every call while the field is null because the result is never cached; gives
		// null when no merged metadata exists.
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(
				"TransactionParadigm", id, true, false);
		if (metaData != null)
		{
			result = metaData.getPermissions();
		}
		
		return result;
	}

	/**
	 * Sets the transaction permissions.
	 * 
	 * @param transactionPermissions the new transaction permissions
	 */
	public void setTransactionPermissions(
			ModuleMemberPermissions transactionPermissions) 
	{
		this.transactionPermissions = transactionPermissions;
	}

	/**
	 * Gets the filters for routines map.
	 * 
	 * @return the filters for routines map
	 */
	public Map getFiltersForRoutinesMap() 
	{
		return filtersForRoutinesMap;
	}

	/**
	 * Sets the filters for routines map.
	 * 
	 * @param filtersForRoutinesMap the new filters for routines map
	 */
	public void setFiltersForRoutinesMap(Map filtersForRoutinesMap) 
	{
		this.filtersForRoutinesMap = filtersForRoutinesMap;
	}

	/**
	 * Gets the all transaction filters.
	 * 
	 * @return the all transaction filters
	 */
	public HashSet getAllTransactionFilters()
	{
		// Ids that the data filter manager cannot resolve are skipped; a set keeps a collection
		// that several routines refer to from being added twice.
		HashSet result = new HashSet();
		FilterCollection fc;
		DataFilterManager dfm = BrainConfigurationRepository.getRepository().getDataFilterManager();
		
		Collection col = filtersForRoutinesMap.values();
		Iterator it = col.iterator();
		while (it.hasNext())
		{
			HashSet set = (HashSet)it.next();
			Iterator iter = set.iterator();
			while (iter.hasNext())
			{
				fc = dfm.getFilterCollection((String)iter.next());
				if (fc != null)
				{
					result.add(fc);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the routine for atomic data filter.
	 * 
	 * @param filterId the filter id
	 * 
	 * @return the routine for atomic data filter
	 */
	public String getRoutineForAtomicDataFilter(String filterId)
	{
		// Gives "none" when no routine holds the filter. If several routines hold it, the map's
		// iteration order decides which id is returned.
		String result = "none";
		Set routines = filtersForRoutinesMap.keySet();
		Iterator it = routines.iterator();
		String routineId;
		while (it.hasNext())
		{
			routineId = (String)it.next();
			if (((HashSet)filtersForRoutinesMap.get(routineId)).contains(filterId))
			{
				return routineId;
			}
		}
		
		return result;
	}

	/**
	 * Gets the transaction info.
	 * 
	 * @return the transaction info
	 */
	public TransactionParadigmInfo getTransactionInfo() 
	{
		return info;
	}

	/**
	 * Sets the transaction info.
	 * 
	 * @param info the new transaction info
	 */
	public void setTransactionInfo(TransactionParadigmInfo info) 
	{
		this.info = info;
	}
	
	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType()
	{
		return TRANSACTION_PARADIGM;
	}
	
	/**
	 * Gets the members.
	 * 
	 * @return the members
	 */
	public List getMembers()
	{
		// Always a new, empty list.
		return new LinkedList();
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}
	
	public void addParentTransactionParadigmId(String parentId)
	{
		parentTransactions.add(parentId);
	}

	public HashSet getParentTransactions()
	{
		return parentTransactions;
	}

	public void setParentTransactions(HashSet parentTransactions)
	{
		this.parentTransactions = parentTransactions;
	}

	public String getNodeType()
	{
		return getType();
	}
	
	public boolean isLogicFromType(long type)
	{
		return BrainConfigurationRepository.getRepository()
											.isLogicFromType(getId(), type, true);
	}
	
	public boolean isSubTransaction()
	{
		if (getTransactionType() == SUB_TRANSACTION_TYPE)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only the first parent id that resolves is followed. A parent that is itself a sub
	 * transaction is searched upward in turn, and ids that cannot be resolved are skipped.
	 */
	public static TransactionParadigm getParentTransaction(TransactionParadigm tranParadigm)
	{		
		HashSet parentTransactions = tranParadigm.getParentTransactions();
		if((parentTransactions == null) || (parentTransactions.size() == 0))
		{
			return null;
		}
		
		Iterator it = parentTransactions.iterator();
		String parentTransactionParadigmId = null;
		TransactionParadigm parentTransactionParadigm = null;
		while (it.hasNext())
		{
			parentTransactionParadigmId = (String)it.next();
			parentTransactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(parentTransactionParadigmId);
			if (parentTransactionParadigm != null)
			{
				if (! parentTransactionParadigm.isSubTransaction())
				{
					return parentTransactionParadigm;
				}
				
				return (TransactionParadigm.getParentTransaction(parentTransactionParadigm));
			}
		}
			
		return null;
	}
}
