/*
 * Loads transaction paradigms from the database, fills in each one's rules, actions, permissions,
 * data filters and info properties, and merges them into the shared BrainConfigurationRepository;
 * it also writes paradigms and their links back. Reads are incremental: the inherited counter
 * holds the highest change counter seen so far, each read query is bound to it, and every create,
 * update or delete raises it. Each save rewrites a paradigm's link rows by deleting the stored
 * rows before inserting the current ones. A nested validator keeps a running sum of live
 * paradigms' update times in a serialized key file, adjusts it on every create, save and delete,
 * and can verify a signed support file that carries an expiration date. Most methods log and
 * swallow their exceptions, so callers get partial results rather than errors.
 */
package zalmerio.logic.brain.admin.db.transaction;

import com.websina.util.ByteHex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.TransactionAlertsPolicyInfo;
import zalmerio.logic.alert.TransactionsAlertManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.exe.OnlineEngineControl;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.util.LogicDBUtil;

/**
 * Database-backed BrainTransactionConfigBuilder; because it is Serializable, the validator field
 * and its key travel with an instance.
 */
public class DBTransactionsParadigmBuilder extends DBConfigurationBuilder 
												implements BrainTransactionConfigBuilder, Serializable {

	private static final long serialVersionUID = -6906585867620683168L;
	
	/**
	 * Module name handed to SQLManager with every query name, so each statement in this class is
	 * looked up under it.
	 */
	protected static final  String TRANSACTION_PARADIGM_SQL_MODULE = "transactionParadigm";

	/**
	 * Location of the serialized LogicKey; it is read when the validator is built and rewritten
	 * after every key change.
	 */
	private static final String LOGIC_KEY_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/logic/logic.key";
	
	/**
	 * Created as a field initializer, so constructing a builder reads the key file at once, or
	 * creates it when missing.
	 */
	private TransactionsValidator transValidator = new TransactionsValidator();
	
	/**
	 * Merges freshly read paradigms into the repository. Unknown ids are added as vertices and
	 * announced, unless they arrive already in state 1 (the value deleteTransactionParadigm
	 * writes), in which case they are ignored. Known ids take the new contents, or, on state 1,
	 * only the new state followed by a deleted event.
	 */
	public void loadConfiguration(DBMedia db) {
		TransactionParadigm[] transactions = createTransactionsParadigm(db);
		
		if (transactions == null) {
			return;
		}
		
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		
		for (int i=0; i<transactions.length; i++) {
			TransactionParadigm oldParadigm = repository.getTransactionParadigmById(transactions[i].getId());
			
			if (oldParadigm == null) {
				if (transactions[i].getSystemState() != 1) {
					repository.addTransactionParadigm(transactions[i]);
					repository.addVertex(transactions[i]);
					transactions[i].fireParadigmCreated();
				}
			} else {
				//we support delete or change. If the transactions was created delete is not supported
				if (transactions[i].getSystemState() != 1) {
					oldParadigm.set(transactions[i]);
				} else {
					oldParadigm.setSystemState(transactions[i].getSystemState());
					oldParadigm.fireParadigmDeleted();
				}
			}
		}
	}
	
	/**
	 * Intentionally empty; writes go through save and the update methods below.
	 */
	public void saveConfiguration(DBMedia db) {
	}

	/**
	 * Reads every paradigm past the current counter, with no session filter.
	 */
	public TransactionParadigm[] createTransactionsParadigm(DBMedia db) {
		return createTransactionsParadigm(db, null);
	}

	///client can requests specific transaction by session id
	public TransactionParadigm[] createTransactionsParadigm(DBMedia db, String sessionId) {
		// Reads paradigm rows relative to counter, optionally limited to one session, builds one
		// paradigm per row, and then loads each paradigm's related data with separate queries.
		boolean more = true;
		ArrayList list = new ArrayList();
		TransactionParadigm paradigm = null;
		// Kept for the error message, since counter may already have advanced when a later row
		// fails.
		int oldCounter = counter;
		ResultSet rs = null;
		PreparedStatement ps = null;
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
		// Upper limit on live paradigms, taken from ZalmerioManagment.
		int maxTransactions = xman.getAllowedNumberOfTransactions();
		int numLiveTransactions = 0;

		try {
			if (sessionId == null) {
				ps =
					db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createTransactionsParadigm"));
	
				ps.setLong(1,counter);
	
				rs = ps.executeQuery();
			} else {
				ps =
					db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createTransactionsParadigmForSession"));
	
				ps.setLong(1, counter);
				ps.setString(2, sessionId);
	
				rs = ps.executeQuery();
			}

			while (more=rs.next()) {
				int id = rs.getInt(1);
				int newCounter = rs.getInt(5);
				
				// The counter only grows. For example, counter 10 and rows carrying 12 and then 11
				// leave it at 12, so the next call is bound to 12.
				if (newCounter > counter) {
					counter = newCounter;
				}
				
				paradigm = new TransactionParadigm();
				paradigm.setId(String.valueOf(id));
				paradigm.setName(rs.getString(2));
				
				String desc = rs.getString(3);
				
				// A null description is stored as an empty string.
				if (desc == null) {
					desc = "";
				}
				
				paradigm.setDescription(desc);
				
				paradigm.setSystemState(rs.getInt(4));
				
				int atomicId = rs.getInt(7);
				
				// Values of 0 or below mean no application-name atomic; getInt reads SQL NULL as
				// 0, so those fields stay unset.
				if (atomicId > 0) {
					paradigm.setApplicationNameAtomicId(String.valueOf(atomicId));
					paradigm.setApplicationNameAtomicDataIndex(rs.getInt(8));
				}
				
				// State 1 is the deleted state, so it is not counted as live.
				if (paradigm.getSystemState() != 1) {
					numLiveTransactions++;
				}

				paradigm.setTransactionType(rs.getInt(9));

				// Once the live count passes the limit, every later row is dropped, deleted ones
				// included. With limit 2 and rows live, live, deleted, live, the count runs 1, 2,
				// 2, 3, so only the fourth row is left out.
				if (numLiveTransactions <= maxTransactions) {
					list.add(paradigm);
				}
			}
			
			rs.close();
			ps.close();
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to create transactions paradigm with counter ").
								append(oldCounter).toString(), e);
		}

		TransactionParadigm[] result = (TransactionParadigm[]) list.toArray(new TransactionParadigm[list.size()]);
		
		// Each step runs its own query keyed by the numeric id and catches its own errors, so one
		// failing step leaves the others in place.
		for (int i=0; i<result.length; i++) {

			addStatusTypes(db, result[i]);

			addStatusAdapters(db, result[i]);
			
			addRules(db, result[i]);
			
			addActions(db, result[i]);
			
			addPermissions(db, result[i]);
			
			addDataFilters(db, result[i]);
			
			addTransactionInfo(db, result[i]);
		}
		
		return result;
	}

	/**
	 * Every paradigm gets the same fixed type set, which holds only "Topology".
	 */
	protected void addStatusTypes(DBMedia db, TransactionParadigm paradigm) {
		Set types = new HashSet();
		types.add("Topology");
		paradigm.setStatusTypes(types);
	}
	
	/**
	 * Three fixed adapter names, kept in this order.
	 */
	protected void addStatusAdapters(DBMedia db, TransactionParadigm paradigm) {
		String[] adapters = new String[3];
		adapters[0] = "TOPOLOGY";
		adapters[1] = "TIME";
		adapters[2] = "DATA";
		
		paradigm.setStatusAdaptersTypes(adapters);
	}
	
	/**
	 * Ids read from the link table are resolved through rep.getRule, so rules not yet loaded into
	 * the repository are silently skipped. The collection is set even when it is empty or the
	 * query failed.
	 */
	protected void addRules(DBMedia db, TransactionParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		ArrayList list = new ArrayList();
		
		try {
			boolean more = true;
			ResultSet rs = null;

			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "addTransactionParadigmRules"));							

			stat.setInt(1, Integer.parseInt(paradigm.getId()));

			rs = stat.executeQuery();
			
			while (more=rs.next()) {
				int ruleId = rs.getInt(1);
				
				TransactionRule rule = (TransactionRule) rep.getRule(String.valueOf(ruleId));
				
				if (rule != null) {
					list.add(rule);
				}
			}
		
			rs.close();
			rs = null;
			stat.close();
			stat = null;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add rules for transaction ").
								append(paradigm).toString(), e);
		}
		
		TransactionRuleCollection col = new TransactionRuleCollection();
		
		TransactionRule[] rules = (TransactionRule[]) list.toArray(new TransactionRule[list.size()]);
		
		col.setRules(rules);
		
		paradigm.setRules(col);
	}
	
	/**
	 * Groups actions by the event key "eventType_statusFrom_statusTo", built from columns 3, 4 and
	 * 5. For example, event 2 moving status 1 to 4 gives "2_1_4". Action ids unknown to the
	 * repository are skipped.
	 */
	protected void addActions(DBMedia db, TransactionParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		HashMap map = new HashMap();

		try {
			boolean more = true;
			ResultSet rs = null;

			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "addTransactionParadigmActions"));							

			stat.setInt(1, Integer.parseInt(paradigm.getId()));

			rs = stat.executeQuery();
			
			while (more=rs.next()) {
				String actionId = String.valueOf(rs.getInt(1));
				AlertAction action = rep.getAlertAction(actionId);
				
				if (action == null) {
					continue;
				}
				
				int eventType = rs.getInt(3);
				int statusFrom = rs.getInt(4);
				int statusTo = rs.getInt(5);
				
				// This format must match the three-token split in updateTransactionActions.
				String key = new StringBuilder(String.valueOf(eventType)).
						append("_").
						append(statusFrom).
						append("_").
						append(statusTo).toString();

				ArrayList list = (ArrayList) map.get(key);

				if (list == null) {
					list = new ArrayList();

					map.put(key, list);
				}

				list.add(action);
			}
			
			rs.close();
			rs = null;
			stat.close();
			stat = null;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add actions for transaction ").
								append(paradigm).toString(), e);
		}
		
		// Lists are turned into arrays after the query, so the paradigm gets a map from key to
		// AlertAction[] even when the query failed.
		HashMap resultMap = new HashMap();
		
		Iterator iter = map.keySet().iterator();
		
		while (iter.hasNext()) {
			String key = (String) iter.next();
			
			ArrayList list = (ArrayList) map.get(key);
			
			AlertAction[] actions = (AlertAction[]) 
						list.toArray(new AlertAction[list.size()]);
			
			resultMap.put(key, actions);
		}
		
		paradigm.setActionsForEventsMap(resultMap);
	}
	
	/**
	 * Column 2 is the permission type and column 3 the member name; types other than "edit" and
	 * "view" are ignored. When both sets end up empty, or on error, the paradigm's permissions are
	 * left as they were.
	 */
	protected void addPermissions(DBMedia db, TransactionParadigm paradigm) {
		BrainConfigurationRepository.getRepository();

		try {
			ModuleMemberPermissions permissions = new ModuleMemberPermissions();
			Set editMembers = new HashSet();
			Set viewMembers = new HashSet();
			
			boolean more = true;
			ResultSet rs = null;

			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "addTransactionParadigmPermissions"));							

			stat.setInt(1, Integer.parseInt(paradigm.getId()));

			rs = stat.executeQuery();
			
			while (more=rs.next()) {
				String type = rs.getString(2);
				String name = rs.getString(3);
				
				if ("edit".equals(type)) {
					editMembers.add(name);
				} else if ("view".equals(type)) {
					viewMembers.add(name);
				}
			}
				
			rs.close();
			rs = null;
			stat.close();
			stat = null;
			
			if ((editMembers.size() <= 0) && (viewMembers.size() <= 0)) {
				return;
			}
			
			permissions.setEditMembers(editMembers);
			permissions.setViewMembers(viewMembers);

			paradigm.setTransactionPermissions(permissions);
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add permissions for transaction ").
								append(paradigm).toString(), e);
		}
	}

	/**
	 * Maps each routine paradigm id (column 1) to the set of its filter ids (column 2), all as
	 * decimal strings; duplicate rows collapse in the set. The map is set even if the query
	 * stopped part way.
	 */
	protected void addDataFilters(DBMedia db, TransactionParadigm paradigm) {
		BrainConfigurationRepository.getRepository();
		HashMap map = new HashMap();
		
		try {
			boolean more = true;
			ResultSet rs = null;

			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "addTransactionParadigmFilters"));							

			stat.setInt(1, Integer.parseInt(paradigm.getId()));

			rs = stat.executeQuery();
			
			while (more=rs.next()) {
				String routineParadigmId = String.valueOf(rs.getInt(1));
				String dataFilterId = String.valueOf(rs.getInt(2));

				HashSet set = (HashSet) map.get(routineParadigmId);

				if (set == null) {
					set = new HashSet();

					map.put(routineParadigmId, set);
				}

				set.add(dataFilterId);
			}							
		
		
			rs.close();
			rs = null;
			stat.close();
			stat = null;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add data filters for transaction ").
								append(paradigm).toString(), e);
		}
		
		paradigm.setFiltersForRoutinesMap(map);
	}

	/**
	 * A non-blank id marks an existing paradigm: its stored update time is read first, on a
	 * separate connection, so the validator can swap the old time for the new one, and the monitor
	 * is notified at the end. A blank or null id is inserted with the next counter value, takes
	 * the id the insert produced, and receives the fixed status types and adapters.
	 */
	public void save(UITransactionParadigmBuilder builder, TransactionParadigm tran) {
		if (tran == null) {
			return;
		}

		String id = tran.getId();
		long lastTransactionUpdateTime = -1;
		boolean runConfUpdateOnMonitor = false;

		if ( (id != null) && (id.trim().length() > 0) ) {
			lastTransactionUpdateTime = getTransactionUpdateTime(tran.getId());
			runConfUpdateOnMonitor = true;
		}

		DBMedia db = getMedia();

		if (db != null) {
			TransactionParadigm oldTran = null;

			if ( (id != null) && (id.trim().length() > 0) ) {
				// The repository copy is the one whose rules and actions are still stored; if the
				// caller passed that same object, there is no separate old copy.
				oldTran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
				
				if (tran == oldTran) {
					oldTran = null;
				}
				
				// Raises counter and rewrites the main row by id.
				updateTransaction(db, tran);

			} else {
				createNewTransaction(db, tran, ++counter);

				addStatusTypes(db, tran);

				addStatusAdapters(db, tran);
			}

			// Runs after the main row is written, so getTransactionUpdateTime reads the time just
			// stored.
			transValidator.updateKeyWithTransaction(tran, lastTransactionUpdateTime, false);

			// Old rules to remove come from the distinct repository copy; otherwise, for an
			// existing paradigm, from the paradigm itself; for a new one nothing is passed, so
			// nothing is deleted.
			updateTransactionRules(db, tran, ((oldTran == null) && runConfUpdateOnMonitor) ? tran : oldTran);
			
			//remove old one to prevent duplicates
			if ( (oldTran == null) || (tran == oldTran) ) {
				deleteTransactionActions(db, tran);
			} else {
				deleteTransactionActions(db, oldTran);
			}
			
			updateTransactionActions(db, tran);
			updateTransactionPermissions(db, tran);
			updateTransactionFilters(db, tran);
			updateTransactionInfo(db, tran);
			
			// Closed only after every link write; the monitor notification below does not use this
			// connection.
			db.close();
		}

		if (runConfUpdateOnMonitor) {
			//notify monitor on config change
			OnlineEngineControl.getInstance().getDefaultEngine().configurationChanged(tran.getId()); 
		}
	}

	/**
	 * Inserts with counter value 0 without raising counter, and adds the new update time to the
	 * key. Rules, actions, permissions, filters and info are not written here.
	 */
	public void createTransactionParadigm(TransactionParadigm tran) {
		DBMedia db = getMedia();
		
		if (db == null) {
			return;
		}
		
		createNewTransaction(db, tran, 0);
		
		addStatusTypes(db, tran);
		
		addStatusAdapters(db, tran);

		transValidator.updateKeyWithTransaction(tran, -1, false);

		db.close();
	}

	/**
	 * Inserts the main row with the given counter and the current time. A missing application-name
	 * atomic is stored as 0 and 0, which createTransactionsParadigm reads back as none because it
	 * needs a value above 0. The id is set only when the insert reports affected rows.
	 */
	protected void createNewTransaction(DBMedia db, TransactionParadigm tran, int newCounter) {
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createNewTransactionParadigm"));	

			stat.setString(1, tran.getName());
			stat.setString(2, tran.getDescription());
			stat.setInt(3, newCounter);
			stat.setLong(4, System.currentTimeMillis());
			
			if (tran.getApplicationNameAtomicId() != null) {
				// A non-numeric atomic id throws here; the exception is logged and no row is
				// inserted.
				stat.setInt(5, Integer.parseInt(tran.getApplicationNameAtomicId()));
				stat.setInt(6, tran.getApplicationNameAtomicDataIndex());
			} else {
				stat.setInt(5, 0);
				stat.setInt(6, 0);
			}

			stat.setInt(7, tran.getTransactionType());

			int result = stat.executeUpdate();
			
			stat.close();
			stat = null;
			
			if (result > 0) {
				String tranId = LogicDBUtil.getLastId(db, TRANSACTION_PARADIGM_SQL_MODULE, "getLastTransactionParadigmId");
				
				tran.setId(tranId);
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to create new transaction ").
								append(tran).toString(), e);
		}
	}

	/**
	 * Raising counter makes the next incremental read pick up this change.
	 */
	protected void updateTransaction(DBMedia db, TransactionParadigm tran) {
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "updateTransactionParadigm"));	

			stat.setString(1, tran.getName());
			stat.setString(2, tran.getDescription());
			stat.setInt(3, ++counter);
			stat.setLong(4, System.currentTimeMillis());

			if (tran.getApplicationNameAtomicId() != null) {
				stat.setInt(5, Integer.parseInt(tran.getApplicationNameAtomicId()));
				stat.setInt(6, tran.getApplicationNameAtomicDataIndex());
			} else {
				stat.setInt(5, 0);
				stat.setInt(6, 0);				
			}
			
			stat.setInt(7, tran.getTransactionType());
			stat.setInt(8, Integer.parseInt(tran.getId()));

			stat.executeUpdate();
			
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to update transaction ").
								append(tran).toString(), e);
		}
	}
	
	/**
	 * First removes the links between the paradigm and its rules, then deletes the rule rows in
	 * one statement. It does nothing when oldTran is null or has no rules.
	 */
	protected void deleteRules(DBMedia db, TransactionParadigm oldTran) {
		try {
			TransactionRule[] rules = (oldTran == null) ? 
										null : oldTran.getRules().getRules();
			
			if ( (rules == null) || (rules.length <= 0) ) {
				return;
			}
										
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteRulesToTransactionParadigm"));	
			
			stat.setInt(1, Integer.parseInt(oldTran.getId()));
			
			int result = stat.executeUpdate();
			
			stat.close();
			stat = null;
			

			// The query is the base text plus fragment ".2" for each rule, with fragment ".1"
			// between them. For three rules this gives base+.2+.1+.2+.1+.2, and one int parameter
			// is bound per rule, in array order.
			String query = SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmRules");
		    
			for (int i=0; i<rules.length; i++) {
		    	
		    	if (i > 0) {
		    		query = new StringBuilder(String.valueOf(query)).
		    				append(SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmRules.1")).toString();
		    	}
		    	
		    	query = new StringBuilder(String.valueOf(query)).
		    				append(SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmRules.2")).toString();
			}
		   
		    stat = db.getConnection().prepareStatement(query);
		    
		    for (int i=0; i<rules.length; i++) {
		    	stat.setInt(i+1, Integer.parseInt(rules[i].getId()));
		    }
		    
		    result = stat.executeUpdate();
		    stat.close();
		    stat = null;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to delete rules for edge ").
						append(oldTran).toString(), e);
		}
	}
	
	/**
	 * Delete-then-insert: each current rule is saved through DBRulesBuilder and linked by the id
	 * it carries after saving. An exception stops the remaining rules.
	 */
	protected void updateTransactionRules(DBMedia db, TransactionParadigm tran, 
												TransactionParadigm oldTran) {
		try {
			//we must remove the old rules because we might delete rules from the path
			//so we need first to clean the old ones, and then reinsert the current ones.
			deleteRules(db, oldTran);
			
			TransactionRule[] rules = tran.getRules().getRules();

			for (int i=0; i<rules.length; i++) {
				createNewRule(db, (AbstractRule) rules[i]);
				updateTransactionRule(db, tran.getId(), rules[i].getId());
			}
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to update rules for transaction ").
								append(tran).toString(), e);
		}
	}

	protected void createNewRule(DBMedia db, AbstractRule rule) {
		DBRulesBuilder.saveNewRule(db, rule);
	}
	
	protected void updateTransactionRule(DBMedia db, String paradigmId, String ruleId) {
		try {
			PreparedStatement stat = 
				db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "updateTransactionParadigmRule"));	
			
			stat.setInt(1, Integer.parseInt(ruleId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			
			stat.executeUpdate();
			
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to update rule for transaction ").
								append(paradigmId).append(" with rule ").
								append(ruleId).toString(), e);
		}
	}
	
	/**
	 * Splits each key back into its three parts and writes every non-null action under them; empty
	 * keys are skipped. A key with fewer than three parts throws out of this method.
	 */
	protected void updateTransactionActions(DBMedia db, TransactionParadigm tran) {
		Map map = tran.getActionsForEventsMap();

		Iterator iter = map.keySet().iterator();
		
		while (iter.hasNext()) {
			String key = (String) iter.next();
			
			if (key.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(key, "_");
			
				String statusId = tokens.nextToken();
				String statusFrom = tokens.nextToken();
				String statusTo = tokens.nextToken();
				
				AlertAction[] actions = tran.getActions(key);
				
				for (int i=0; i<actions.length; i++) {
					if (actions[i] != null) {
						updateTransactionAction(db, tran, actions[i], statusId, 
												statusFrom, statusTo);
					}
				}
			}
		}
	}
	
	/**
	 * Opens its own media and closes it only if one was obtained.
	 */
	public void deleteTransactionActions(TransactionParadigm tran) {
		if (tran == null) {
			return;
		}

		DBMedia db = getMedia();
		
		deleteTransactionActions(db, tran);
		
		if (db != null) {
			db.close();
		}
	}
	
	/**
	 * Removes the link rows, only when the paradigm has any actions, and then each action row
	 * through DBActionsBuilder.
	 */
	protected void deleteTransactionActions(DBMedia db, TransactionParadigm tran) {
		if (tran == null) {
			return;
		}
		
		try {
			Map map = tran.getActionsForEventsMap();

			if (map.size() > 0) { //clean previous actions only if the paradigm had actions
				PreparedStatement stat =
					db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmActions"));	
	
				
				stat.setInt(1, Integer.parseInt(tran.getId()));
				
				stat.executeUpdate();
				stat.close();
				stat = null;
			}
			
			Iterator iter = map.keySet().iterator();
			
			while (iter.hasNext()) {
				String key = (String) iter.next();
				
				if (key.length() > 0) {
					AlertAction[] actions = tran.getActions(key);
					
					for (int i=0; i<actions.length; i++) {
						DBActionsBuilder.deleteAction(db, actions[i]);
					}
				}
			}
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to delete actions for transaction ").
								append(tran).toString(), e);
		}
	}
	
	/**
	 * Saves the action and then links it; failures go to standard error rather than the log.
	 */
	protected void updateTransactionAction(DBMedia db, TransactionParadigm tran,
												AlertAction action, String statusId,
														String statusFrom, String statusTo) {
		try {
			//update both action and the mapping from action to transaction
			createNewAction(db, action);
			updateTransactionAction(db, tran.getId(), action.getId(), statusId, statusFrom, statusTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void createNewAction(DBMedia db, AlertAction action) {
		DBActionsBuilder.saveNewAction(db, action);
	}
	
	/**
	 * All five ids must parse as decimal ints; otherwise nothing is written and the failure is
	 * logged.
	 */
	protected void updateTransactionAction(DBMedia db, String paradigmId, 
								String actionId, String statusId, String statusFrom,
														String statusTo) {
		try {
			PreparedStatement stat = 
				db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "updateTransactionParadigmAction"));	
			
			stat.setInt(1, Integer.parseInt(actionId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.setInt(3, Integer.parseInt(statusId));
			stat.setInt(4, Integer.parseInt(statusFrom));
			stat.setInt(5, Integer.parseInt(statusTo));

			stat.executeUpdate();
			
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to update action for transaction ").
								append(paradigmId).append(" with action ").
								append(actionId).toString(), e);
		}
	}

	/**
	 * Opens its own media; does nothing when none is available.
	 */
	public void updateTransactionFilters(TransactionParadigm tran) {
		DBMedia db = getMedia();
		
		if (db == null) {
			return;
		}
		
		updateTransactionFilters(db, tran);
		db.close();
	}

	/**
	 * Clears all filter links for the paradigm, then reinserts the ones that qualify.
	 */
	public void updateTransactionFilters(DBMedia db, TransactionParadigm tran) {
		deleteTransactionFilters(db, tran);
		
		Map map = tran.getFiltersForRoutinesMap();

		Iterator iter = map.keySet().iterator();
		
		while (iter.hasNext()) {
			String routineId = (String) iter.next();
			
			Set filters = tran.getRoutineFilters(routineId);
			
			Iterator it = filters.iterator();
			
			while (it.hasNext()) {
				String filterId = (String) it.next();
				
				if (filterId != null) {
					
					//check that the filter is exist so the foreign key constraint will not be violated
					FilterCollection fc = 
						DataFilterManager.getInstance().getFilterCollection(filterId);
					
					// The collection must exist and hold at least one filter; transient filters
					// are never stored.
					if ((fc != null) && (fc.getFilters().size() != 0)) { //we don't insert data filters without content
						if ( (fc != null) && (fc.isTransientFilter()) ) {
							//we don't keep transient filter on start. client must create a new filter
						}else{
							updateTransactionFilter(db, tran.getId(), routineId, filterId); 
						}
					}
				}
			}
		}								
	}

	/**
	 * A null or empty routine id is stored as -1.
	 */
	protected void updateTransactionFilter(DBMedia db, String tranId, 
							String routineId, String filterId) {
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createTransactionParadigmFilter"));	

			stat.setInt(1, Integer.parseInt(tranId));
			
			if ( (routineId == null) || (routineId.length() == 0) ){
				stat.setInt(2, -1);
			} else {
				stat.setInt(2, Integer.parseInt(routineId));
			}
			
			stat.setInt(3, Integer.parseInt(filterId));

			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to create filter for transaction ").
								append(tranId).append(" with filter ").
								append(filterId).toString(), e);
		}
	}
	
	/**
	 * Removes every filter link row for the paradigm id.
	 */
	protected void deleteTransactionFilters(DBMedia db, TransactionParadigm tran) {
		if (tran == null) {
			return;
		}
		
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmFilters"));	

			stat.setInt(1, Integer.parseInt(tran.getId()));
			
			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to delete filters for transaction ").
								append(tran).toString(), e);
		}
	}
	
	/**
	 * Removes every permission row for the paradigm id.
	 */
	protected void deleteTransactionPermissions(DBMedia db, TransactionParadigm tran) {
		if (tran == null) {
			return;
		}
		
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmPermissions"));	

			stat.setInt(1, Integer.parseInt(tran.getId()));
			
			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to delete permissions for transaction ").
								append(tran).toString(), e);
		}
	}

	/**
	 * Inserts one permission row with the paradigm id, the type ("edit" or "view") and the member
	 * name.
	 */
	protected void createNewTransactionPermission(DBMedia db, TransactionParadigm tran, 
														String type, String name) {
		if (tran == null) {
			return;
		}
		
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createNewTransactionParadigmPermission"));	

			stat.setInt(1, Integer.parseInt(tran.getId()));
			stat.setString(2, type);
			stat.setString(3, name);

			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to create new permissions for transaction ").
								append(tran).toString(), e);
		}
	}

	public void updateTransactionPermissions(TransactionParadigm tran) {
		DBMedia db = getMedia();
		
		if (db == null) {
			return;
		}
		
		updateTransactionPermissions(db, tran);
		db.close();
	}

	/**
	 * Delete-then-insert; a null permissions object leaves the paradigm with no permission rows.
	 */
	protected void updateTransactionPermissions(DBMedia db, TransactionParadigm tran) {
		//delete the old permissions for this paradigm
		deleteTransactionPermissions(db, tran);

		ModuleMemberPermissions permissions = tran.getTransactionPermissions();

		if (permissions == null) {
			return;
		}

		Iterator iter = permissions.getEditMembers().iterator();

		while (iter.hasNext()) {
			String name = (String) iter.next();

			createNewTransactionPermission(db, tran, "edit", name);
		}

		Iterator iter1 = permissions.getViewMembers().iterator();

		while (iter1.hasNext()) {
			String name = (String) iter1.next();

			createNewTransactionPermission(db, tran, "view", name);
		}
	}

	/**
	 * Soft delete: sets the state to 1 and stores a raised counter and the current time, then
	 * removes the rule and action links. Info, permission and filter rows are kept. Afterwards the
	 * previous update time is subtracted from the key and nothing is added.
	 */
	public void deleteTransactionParadigm(TransactionParadigm tran) {
		String id = tran.getId();
		long lastTransactionUpdateTime = -1;
		
		if ( (id != null) && (id.trim().length() > 0) ) {
			lastTransactionUpdateTime = getTransactionUpdateTime(tran.getId());
		}
		
		DBMedia db = getMedia();
		
		if (db != null) {
			try {
				PreparedStatement stat =
					db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigm"));	
	
				stat.setInt(1, 1);
				// The raised counter makes the next incremental read return this row, so
				// loadConfiguration fires the deleted event.
				stat.setInt(2, ++counter); //counter was updated to indicate deletion
				stat.setLong(3, System.currentTimeMillis());
				stat.setInt(4, Integer.parseInt(tran.getId()));
	
				stat.executeUpdate();
				stat.close();
				stat = null;
				
				deleteRules(db, tran);
				deleteTransactionActions(db, tran);
				
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to delete transaction paradigm ").
									append(tran).toString(), e);
			}

			db.close();
		}
		
		// Runs even when no media was available.
		transValidator.updateKeyWithTransaction(tran, lastTransactionUpdateTime, true);
	}
	
	public void updateTransactionInfo(TransactionParadigm tran) {
		DBMedia db = getMedia();
		
		if (db == null) {
			return;
		}
		
		updateTransactionInfo(db, tran);
		db.close();
	}

	/**
	 * Delete-then-insert of the info properties; entries whose value is null are skipped.
	 */
	public void updateTransactionInfo(DBMedia db, TransactionParadigm tran) {
		deleteTransactionInfo(db, tran);
		
		Properties prop = tran.getTransactionInfo().getInfoProperties();
		
		Iterator iter = prop.keySet().iterator();
		
		while (iter.hasNext()) {
			String key = (String) iter.next();
			
			String value = prop.getProperty(key);
			
			if (value != null) {
				updateTransactionInfo(db, tran.getId(), key, value);
			}
		}							
	}
	
	protected void updateTransactionInfo(DBMedia db, String tranId, 
						String key, String value) {
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "createNewTransactionParadigmInfo"));	

			stat.setInt(1, Integer.parseInt(tranId));
			stat.setString(2, key);
			stat.setString(3, value);
			
			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add info parameter for transaction ").
								append(tranId).append(" with key ").
								append(key).append(" and value " + value).toString(), e);
		}
	}
	
	protected void deleteTransactionInfo(DBMedia db, TransactionParadigm tran) {
		if (tran == null) {
			return;
		}
		
		try {
			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "deleteTransactionParadigmInfo"));	

			stat.setInt(1, Integer.parseInt(tran.getId()));
			
			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to delete transaction info parameters for transaction ").
								append(tran).toString(), e);
		}
	}
	
	/**
	 * Loads key and value pairs into a new info object. An "alertsPolicy" entry is also parsed and
	 * registered with the alert manager under the paradigm id, when a manager exists. The info
	 * object is set even on failure.
	 */
	protected void addTransactionInfo(DBMedia db, TransactionParadigm paradigm) {
		TransactionParadigmInfo info = new TransactionParadigmInfo();

		try {
			boolean more = true;
			ResultSet rs = null;

			PreparedStatement stat =
				db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "addTransactionParadigmInfo"));							

			stat.setInt(1, Integer.parseInt(paradigm.getId()));

			rs = stat.executeQuery();
			
			while (more=rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);
			
				info.addProperty(key, value);
				
				if (key != null) { //read the alerts policy definition
					if (key.equals("alertsPolicy")) {
						TransactionAlertsPolicyInfo policyInfo = info.getAlertPolicyInfo();
						policyInfo.parseAlertInfoStr(value);
						TransactionsAlertManager alertMgr = TransactionsAlertManager.getInstance();
						if (alertMgr != null) {
							alertMgr.addAlertRunTimeInfo(paradigm.getId(), policyInfo);
						}
					}
				}
			}
		
			rs.close();
			rs = null;
			stat.close();
			stat = null;
			
		} catch (Exception e) {
			log.error(new StringBuilder("Failed to add transaction info parameters for transaction ").
								append(paradigm).toString(), e);
		}
		
		paradigm.setTransactionInfo(info);
	}

	/**
	 * Delegates to the base check with this module's change query.
	 */
	public boolean isConfigurationChanged(DBMedia db) {
		return isConfigurationChanged(db, TRANSACTION_PARADIGM_SQL_MODULE, "isTransactionParadigmConfigurationChanged");
	}

	/**
	 * Always returns null.
	 */
	public Object getTransactionParadigmDescriptor(Document doc, TransactionParadigm tran) {
		return null;
	}
	
	/**
	 * The id must parse as a long; a bad or null id throws from here.
	 */
	public long getTransactionUpdateTime(String id) {
		return getTransactionParadigmUpdateTime(Long.parseLong(id));
	}
	
	/**
	 * Uses its own media. Returns -1 when no media is available, when there is no row, or on
	 * error; if several rows come back, the last one wins.
	 */
	protected long getTransactionParadigmUpdateTime(long id) {
		long updateTime = -1;
		DBMedia db = getMedia();
		
		if (db != null) {
			try {

				PreparedStatement stat =
					db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, TRANSACTION_PARADIGM_SQL_MODULE, "getTransactionParadigmUpdateTime"));	
					
				stat.setLong(1, id);
				
				ResultSet rs = stat.executeQuery();
					
				while (rs.next()) {
					updateTime = rs.getLong(1);
				}
	
				rs.close();
				stat.close();
				stat = null;
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to get update time for transaction ").
									append(id).toString(), e);
			}
		
			db.close();
		}
		
		return updateTime;		
	}
	
	/**
	 * Replaces the stored key with a zero key; see the validator's reset.
	 */
	public void resetLogicKey() {
		transValidator.resetLogicKey();
	}
	
	/**
	 * Serialized state of the validator. As a non-static inner class, it also carries a hidden
	 * reference to the enclosing builder, which serialization follows.
	 */
	private class LogicKey implements Serializable {
		private static final long serialVersionUID = -3449867678919399303L;
		
		/**
		 * Derived from the key on every set.
		 */
		private long[] vals = new long[5];
		/**
		 * Update time recorded at the last key change; updateTransactionsListWithKey compares
		 * paradigm times against it.
		 */
		private long lastUpdate = 0;
		/**
		 * Running sum of the update times of live paradigms.
		 */
		private long transactionsKey = 0;
		
		LogicKey() {
		}
		
		void setTransactionsKey(long key) {
			for (int i=0; i<vals.length; i++) {
				// The int literal 0xffffffff is -1, and -1 ^ i equals -(i+1), so vals[i] = key -
				// 9*(i+1). For key 1000 this gives 991, 982, 973, 964 and 955.
				vals[i] = key + (0xffffffff ^ i) * 9;
			}
			
			transactionsKey = key;
		}
	}
	
	/*
	 * Keeps a key computed from the update times of the live transactions
	 * and checks the signed support file.
	 */
	private class TransactionsValidator implements Serializable {
		/**
		 * Used for both the KeyFactory and the Signature.
		 */
		private String ALGORITHM = "DSA";
		private static final long serialVersionUID = -3191505870027229162L;
		
		/**
		 * Directory that holds the signed support file and the support data file.
		 */
		private String confRepositoryPath = Configuration.ZALMERIO_ROOT_PATH + "conf/repository";
		LogicKey logicKey;
		
		TransactionsValidator() {
			// Starts from a zero key, which the file contents replace when they can be read.
			logicKey = new LogicKey();
			readFromFile();
		}
		
		void readFromFile() {
			readFromFile(LOGIC_KEY_FILE);
		}
		
		/**
		 * A missing file is created from the current zero key. A read failure keeps the current
		 * key and logs only the file name.
		 */
		void readFromFile(String fileName) {
			if (fileName == null) {
				return;
			}
			
			try {
				File file = new File(fileName);
				
				if (!file.exists()) {
					writeToFile();
					return;
				}
				
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
					
				Object obj = ois.readObject();
					
				if (obj != null) {
					// Content of any other class fails this cast, and the catch then keeps the
					// current key.
					logicKey = (LogicKey) obj;
				}
					
				ois.close();
			} catch (Exception e){
				log.error(new StringBuilder("failed to read file ").append(fileName).toString());
			}
		}
			
		void writeToFile() {
			writeToFile(LOGIC_KEY_FILE);
		}
		
		/**
		 * Overwrites the file with the current key each time.
		 */
		void writeToFile(String fileName) {
			if (fileName == null) {
				return;
			}

			try {
				File file = new File(fileName);

				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
					
				oos.writeObject(logicKey);
					
				oos.flush();
				oos.close();
			} catch (Exception e) {
				log.error(new StringBuilder("failed to write logic key to output file ").
									append(fileName).toString());
			}
		}

		//returns the transactions only if the signed support file is valid or the stored key matches
		TransactionParadigm[] updateTransactionsListWithKey(TransactionParadigm[] transactions) {
			// Fixed file name, looked up in confRepositoryPath. With a valid signature and
			// expiration date, the key is recomputed and the input returned unchanged; otherwise
			// the stored key is checked against a fresh sum.
			String supportFileName = "zalmerio.xsf";
			if (checkSignedKey(supportFileName)){
				updateLogicKey(transactions);
				return transactions;
			}
			long total = 0;
			long lastUpdate = logicKey.lastUpdate;
			long key = logicKey.transactionsKey;
			
			List list = new LinkedList();
			
			if (transactions == null) {
				return null;
			}
			
			for (int i=0; i<transactions.length; i++) {
				TransactionParadigm paradigm = transactions[i];
				long updateTime = getTransactionUpdateTime(paradigm.getId());
				
				if (paradigm.getSystemState() != 1) {
					// For example, lastUpdate 500 and a paradigm time of 600: the paradigm is
					// deleted, left out of the sum, but still added to the list.
					if ( (lastUpdate > 0) && (updateTime > lastUpdate) ) {
						//modified after the last key update, so it is deleted
						deleteTransactionParadigm(paradigm);
					} else {
						total += updateTime;
					}
				}

				list.add(paradigm);
			}
			
			// For example, live times 100 and 200 with a stored key of 300 return the list. A zero
			// key or any mismatch writes the support data file and returns an empty array.
			if ( (key != 0) && (total == key) ){
				return ( (TransactionParadigm[]) list.toArray(new TransactionParadigm[list.size()]) );
			}
			
			generateTransactionSupportData(transactions);
			return ( new TransactionParadigm[0] );				
		}
		
		/**
		 * Writes one line per paradigm, with the "transcation:" prefix as spelled here. It
		 * replaces any earlier file and reads each update time on a separate connection. Returns
		 * false on any failure.
		 */
		private boolean generateTransactionSupportData (TransactionParadigm[] transactions) {
			try {
				File file = new File (confRepositoryPath, "transSupportData.xsf");
				PrintWriter pw = new PrintWriter ( new BufferedWriter( new FileWriter (file)));
				
				for (int i=0; i<transactions.length; i++) {
					TransactionParadigm t = transactions[i];
					StringBuffer line = new StringBuffer();
					line.append("transcation:");
					line.append("id=" + t.getId());
					line.append(",name=" + t.getName());
					line.append(",updateTime=" + getTransactionParadigmUpdateTime(Long.parseLong(t.getId())));
					pw.println(line);
				}
				pw.close();
			}catch (Exception e){
				log.error("failed to create transaction support data file");
				return false;
			}
			return true;
		}

		public void updateKeyWithTransaction (TransactionParadigm tran, long prevUpdateTime, boolean delete){
			// Adjusts the key incrementally. For example, key 300, previous time 200 and new time
			// 250 give 350, while a delete with previous time 200 gives 100. lastUpdate becomes
			// the current stored time, and the file is rewritten.
			long updateTime = getTransactionUpdateTime(tran.getId());
			
			if (prevUpdateTime != -1){ //then we have to subtract the previous one.
				logicKey.setTransactionsKey(logicKey.transactionsKey - prevUpdateTime);
			}
			
			if (!delete){
				logicKey.setTransactionsKey(logicKey.transactionsKey + updateTime);
			}
			
			logicKey.lastUpdate = updateTime;
			writeToFile();
		}
		
		//verifies the signature of the support file and that its expiration date is in the future
		private boolean checkSignedKey(String fileName) {
			// Loads the file as Properties and verifies the signature over all other entries.
			// Returns true only if the signature is valid and expirationDate parses to a time
			// strictly in the future.
			if ((fileName == null) || (fileName.length() == 0)) {
				return false;
			}
			
			try {
				File file = new File(confRepositoryPath, fileName);
				if (!file.exists()) return false;
				FileInputStream fis = new FileInputStream(file);
				Properties p = new Properties();
				p.load(fis);
				fis.close();
				
				StringBuffer sb = new StringBuffer();
				
				// Entries are concatenated as key=value with no separator, in the key-set
				// iteration order of Properties; the signed bytes must have been produced in the
				// same order.
				Iterator it = p.keySet().iterator();
				String s = "";
				while (it.hasNext()) {
					String key = (String)it.next();
					String value = (String)p.get(key);
					
					if (key.equals("signature")) {
						s = value;
						continue;
					}
					sb.append(key + "=" + value);
				}

				// A missing signature entry leaves s empty, so verification then has no signature
				// bytes to check.
				byte[] signature = ByteHex.convert(s);
				// Converted with the platform default charset.
				byte[] data = sb.toString().getBytes();
				
				Signature sig = Signature.getInstance(ALGORITHM);
				sig.initVerify(getPublicKey());
				sig.update(data);
				
				boolean v = sig.verify(signature);			
				
				if(v){
					String expDateStr = p.getProperty("expirationDate");
					if(expDateStr!=null){
						// Uses the file's own dateFormat if present; otherwise the configured
						// htmlInputDateFormat, which defaults to "MM/dd/yyyy HH:mm:ss".
						String dateFormat = p.getProperty("dateFormat");
						if(dateFormat==null || dateFormat.length()==0){
							dateFormat = Configuration.getInstance().getPropertiesManager().getProperty(
									"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
						}
						
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
						Date d = sdf.parse(expDateStr);
						long expirationDate = d.getTime();
						
						if(expirationDate>System.currentTimeMillis()){
							return true;
						}else{
							return false;
						}
					} else {
						return false;
					}
				}else {
					return false;
				}
			} catch (Exception e) {
				// Any failure, including an unparsable date, returns false after a message on
				// standard output.
				System.out.println("failed to read from file " + fileName);
				return false;
			}
		}
		
		/**
		 * Builds the verification key from the embedded hex-encoded X.509 bytes; returns null if
		 * that fails.
		 */
		private PublicKey getPublicKey() {
			try {
				String s = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100EFDAADFE24548292732B832B8D90DF08AE350089A067A16114A68DC43585C9D4B44F4EC31B2F4C85A6B6A910CACE98CA874AF96153B2F0927094CB4D770DC2191A7E502066A2B3A8678460D448FB1EF514E190E0E444037014C09DA60F4B14F40CD8EA73EA432F768E2C88545614CB2A0B04F1EECEDA4583A271CD64892A2FE9";
				byte[] bytes = ByteHex.convert(s);
				
				X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(bytes);
				
				KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
				
				return kf.generatePublic(publicKeySpec);
			} catch (Exception e) {
				return null;
			}
		}
		
		/**
		 * Full recompute: sums the update times of all live paradigms and stamps lastUpdate with
		 * the local clock rather than a stored time.
		 */
		private void updateLogicKey (TransactionParadigm[] transactions){
			long total = 0;
			List list = new LinkedList();
			
			if (transactions == null) {
				return;
			}
			
			for (int i=0; i<transactions.length; i++) {
				TransactionParadigm paradigm = transactions[i];
				long updateTime = getTransactionUpdateTime(paradigm.getId());
				
				if (paradigm.getSystemState() != 1) {
					total += updateTime;
				}
				list.add(paradigm);
			}
			
			logicKey.setTransactionsKey(total);
			logicKey.lastUpdate = System.currentTimeMillis();
			writeToFile();
		}
		
		/**
		 * After a reset the key is zero, so until it is recomputed, updateTransactionsListWithKey
		 * without a valid signed file returns an empty array.
		 */
		public void resetLogicKey() {
			logicKey = new LogicKey();
			
			writeToFile();
		}
		
	}
}
