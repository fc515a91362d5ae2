/*
 * Loads the brain configuration from a database by handing one open DBMedia connection to a set of
 * section builders in turn, then optimizes every top-level transaction paradigm held in the shared
 * BrainConfigurationRepository. setConfiguration must run first: it picks the master and online
 * accounts from Account child elements, registers them with the repository, and creates the
 * builders, which are skipped while still null. The builders keep change counters between loads;
 * isConfigurationChanged asks some of them whether the database moved past those counters, and
 * reset clears the counters.
 */
package zalmerio.logic.brain.admin.db;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.edge.DBEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.db.filters.DBDataFiltersBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.admin.db.general.DBGeneralBuilder;
import zalmerio.logic.brain.admin.db.routine.DBRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.admin.db.transaction.DBTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class DBBrainConfigurationBuilder extends BrainConfigurationBuilder {
	/**
	 * Master account used to connect for loading and change checks; set from a "masterDb" element,
	 * refreshed by reloadAccount and replaced by reset.
	 */
	protected DBAccount account;
	/**
	 * Account from an "onlineDb" element; only stored here and in the repository, and refreshed by
	 * reloadAccount.
	 */
	protected DBAccount dataOnlineAccount;
	
	/**
	 * All builders are created together in setConfiguration and stay null until then.
	 */
	protected DBRoutinesParadigmBuilder routinesParadigmBuilder;
	protected DBTransactionsParadigmBuilder transactionsParadigmBuilder;
	protected DBEdgesParadigmBuilder edgesBuilder;
	protected DBFunctionsBuilder functionsBuilder;
	protected DBGeneralBuilder generalBuilder;
	protected DBRulesBuilder rulesBuilder;
	protected DBActionsBuilder actionsBuilder;
	protected DBDataFiltersBuilder dataFiltersBuilder;
	
	public DBBrainConfigurationBuilder() {
		super();
	}
	
	public void loadConfiguration() {
		loadConfiguration(null);
	}
	/**
	 * atomicConfigManager reaches only the data filters builder and is null when called through
	 * the no-argument overload.
	 */
	public void loadConfiguration(AtomicConfigurationManager atomicConfigManager) {
		
		DBMedia db = new DBMedia();
		// On a failed connect, accounts are refreshed from the AddressBook by id and the connect
		// is retried once; a second failure returns without loading anything or optimizing.
		if (!db.connect(account)) {
			reloadAccount();
			if (!db.connect(account)) return;
		}
		
		// Each builder reads through the same connection, which is closed only after the last one
		// finishes.
		if (generalBuilder != null) generalBuilder.loadConfiguration(db);
		if (actionsBuilder != null) actionsBuilder.loadConfiguration(db);
		if (rulesBuilder != null) rulesBuilder.loadConfiguration(db);
		if (transactionsParadigmBuilder != null) transactionsParadigmBuilder.loadConfiguration(db);
		if (routinesParadigmBuilder != null) routinesParadigmBuilder.loadConfiguration(db);
		if (functionsBuilder != null) functionsBuilder.loadConfiguration(db);
		if (edgesBuilder != null) edgesBuilder.loadConfiguration(db);
		if (dataFiltersBuilder != null) dataFiltersBuilder.loadConfiguration(db,atomicConfigManager);
		db.close();
		
		// organize transaction steps
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		// Iterates every paradigm in the repository, including ones loaded earlier, not only those
		// read in this call.
		Collection col = rep.getTransactionsParadigms();
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			TransactionParadigm tran = (TransactionParadigm)iter.next();
			// Only paradigms that are not sub-transactions are passed to the optimizer.
			if (!tran.isSubTransaction()) {
				rep.optimizeTransactionParadigm(tran);
			}
		}
	}

	public void saveConfiguration() {
	}
	
	public void setConfiguration(Element elem) {
		
		Element accountElem;
		List list = XMLUtil.getChildsElementsByTagName(elem, "Account");
		DBAccount dba = null;
		for (int i = 0; i < list.size(); i++) {
			accountElem = (Element)list.get(i);
			dba = null;
			if (accountElem != null) {
				if (accountElem.hasAttribute("id")) {
					// An "id" attribute selects a shared account from the AddressBook; if it is
					// absent or unknown, a new account is built from the element's own settings.
					dba = (DBAccount)AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				}
				if (dba == null) {
					dba = new DBAccount();
					dba.setConfiguration(accountElem);
				}
				// Any other datatype leaves the account unused; if several elements share a
				// datatype, the last one wins.
				String type = accountElem.getAttribute("datatype");
				if (type.equals("masterDb")) {
					account = dba;
					BrainConfigurationRepository.getRepository().setDbDataAccount(dba);
				} else if (type.equals("onlineDb")) {
					dataOnlineAccount = dba;
					BrainConfigurationRepository.getRepository().setDbOnlineAccount(dba);
				}
			}
		}

		// Builders are recreated on every call, so their counters start again at 0.
		generalBuilder = new DBGeneralBuilder();
		actionsBuilder = new DBActionsBuilder();
		rulesBuilder = new DBRulesBuilder();
		transactionsParadigmBuilder = new DBTransactionsParadigmBuilder();
		routinesParadigmBuilder = new DBRoutinesParadigmBuilder();
		functionsBuilder = new DBFunctionsBuilder();
		edgesBuilder = new DBEdgesParadigmBuilder();
		dataFiltersBuilder = new DBDataFiltersBuilder();
		
		updateConfigRepository();
	}	

	/**
	 * Each account is swapped for the AddressBook entry with the same id when one exists, keeping
	 * the repository in step; otherwise the current object stays.
	 */
	protected void reloadAccount() {
		
		DBAccount dba = null;
		if ((account != null) && (account.getId() != null)) {
			dba = (DBAccount)AddressBook.getInstance().getAccountById(account.getId());
			if (dba != null) {
				account = dba;
				BrainConfigurationRepository.getRepository().setDbDataAccount(dba);
			}
		}
		if ((dataOnlineAccount != null) && (dataOnlineAccount.getId() != null)) {
			dba = (DBAccount)AddressBook.getInstance().getAccountById(dataOnlineAccount.getId());
			if (dba != null) {
				dataOnlineAccount = dba;
				BrainConfigurationRepository.getRepository().setDbOnlineAccount(dba);
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		return null;
	}

	public BrainEdgeConfigBuilder getEdgesBuilder() {
		return edgesBuilder;
	}

	public BrainRoutineConfigBuilder getRoutinesBuilder() {
		return routinesParadigmBuilder;
	}

	public BrainTransactionConfigBuilder getTransactionsBuilder() {
		return transactionsParadigmBuilder;
	}

	public BrainDataFilterConfigBuilder getDataFiltersBuilder() {
		return dataFiltersBuilder;
	}
	/**
	 * Returns false when the master account cannot connect; only the transaction, routine and edge
	 * builders are asked.
	 */
	public boolean isConfigurationChanged() {
		DBMedia db = new DBMedia();
		if (!db.connect(account)) return false;
		
		boolean result = transactionsParadigmBuilder.isConfigurationChanged(db);
		// Short-circuit: once one builder reports a change, the later ones are not queried.
		result = result || routinesParadigmBuilder.isConfigurationChanged(db);
		result = result || edgesBuilder.isConfigurationChanged(db);
		db.close();
		
		return result;
	}
	/**
	 * resetDb runs first because it reads the current account's database type; afterwards the
	 * account holds only an id, so a failed connect in loadConfiguration falls back to the
	 * AddressBook lookup by that id.
	 */
	public boolean reset() {
		boolean result = resetDb();
		account = new DBAccount();
		account.setId("xpologicDB");

		resetCounters();
		return result;
	}
	/**
	 * For an hsqldb account, server.properties is restored from its .orig copy when that copy
	 * exists; a copy failure is logged and resetLogicKey still runs. Always returns true.
	 */
	public boolean resetDb() {
		if ((account != null) && (account.getDatabaseType() != null) && (account.getDatabaseType().equals("hsqldb"))) {
			try {
				File f = new File(Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties.orig");
				if (f.exists()) {
					FileUtil.copy(f.getAbsolutePath(), Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties",true);
				}
			} catch(Exception e) {
				log.error("failed to copy file "+Configuration.ZALMERIO_ROOT_PATH+"hsqldb/server.properties",e);
			}
			transactionsParadigmBuilder.resetLogicKey();
		}
		
		return true;
	}
	/**
	 * Null checks let this run before setConfiguration has created the builders.
	 */
	private void resetCounters() {
		if (generalBuilder != null) generalBuilder.resetCounter();
		if (actionsBuilder != null) actionsBuilder.resetCounter();
		if (rulesBuilder != null) rulesBuilder.resetCounter();
		if (transactionsParadigmBuilder != null) transactionsParadigmBuilder.resetCounter();
		if (routinesParadigmBuilder != null) routinesParadigmBuilder.resetCounter();
		if (functionsBuilder != null) functionsBuilder.resetCounter();
		if (edgesBuilder != null) edgesBuilder.resetCounter();
		if (dataFiltersBuilder != null) dataFiltersBuilder.resetCounter();
	}
}
