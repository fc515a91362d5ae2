/*
 * Drives the XML configuration load. setConfiguration reads the Account elements and makes fresh
 * area builders, giving each its section of the element. It also resolves the transactions folder
 * and registers the builders with the repository. loadConfiguration then has the builders fill the
 * repository, either from their files or from one given element, and ends by optimizing every
 * top-level transaction paradigm. isConfigurationChanged compares against the newest file time
 * under the transactions folder, taken at load. Until setConfiguration runs, that check sees no
 * folder.
 */
package zalmerio.logic.brain.admin.xml;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.edge.XMLEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFiltersBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionsBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRulesBuilder;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Loads the brain configuration from XML: each transaction paradigm file of the transactions folder
 * (transDir) holds a whole transaction (its atomic paradigms, actions, rules, routines, functions,
 * edges and filters); further routines, edges and filters may come from the files named by the
 * RoutinesBuilder, EdgesBuilder and FiltersBuilder elements. Account elements name the databases
 * ("masterDb", "onlineDb") that the session data may use.
 */
public class XMLBrainConfigurationBuilder extends BrainConfigurationBuilder {

	protected XMLTransactionsParadigmBuilder transactionsBuilder;
	protected XMLRoutinesParadigmBuilder routinesBuilder;
	protected XMLEdgesParadigmBuilder edgesBuilder;
	protected XMLDataFiltersBuilder dataFiltersBuilder;
	/**
	 * The manager is kept between loads; passing null to loadConfiguration keeps the one already
	 * set.
	 */
	protected AtomicConfigurationManager atomicConfigManager;

	/**
	 * The transaction files' newest modification time at the last load
	 */
	protected long lastModified = 0;

	/**
	 * Set in setConfiguration. Until then it is null and the folder's time counts as 0.
	 */
	protected File transactionsDir;

	public XMLBrainConfigurationBuilder() {
		// Builders are made here without a manager, so the getters never return null before
		// setConfiguration.
		initBuilders(null, null);
	}

	/**
	 * @param descriptorFile a transaction paradigm file or folder read instead of the configured
	 *            transactions folder; null for the default folder
	 */
	public void initBuilders(String descriptorFile, AtomicConfigurationManager atomicConfigManager) {
		transactionsBuilder = descriptorFile == null ? new XMLTransactionsParadigmBuilder()
				: new XMLTransactionsParadigmBuilder(descriptorFile);
		routinesBuilder = new XMLRoutinesParadigmBuilder();
		edgesBuilder = new XMLEdgesParadigmBuilder();
		dataFiltersBuilder = new XMLDataFiltersBuilder();
		this.atomicConfigManager = atomicConfigManager;
	}

	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "Account");
		for (int i = 0; i < list.size(); i++) {
			Element accountElem = (Element) list.get(i);
			DBAccount dba = null;
			// An account already known by id is reused. A new one is built from the element itself
			// when there is no id or the id is unknown.
			if (accountElem.hasAttribute("id")) {
				dba = (DBAccount) AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
			}
			if (dba == null) {
				dba = new DBAccount();
				dba.setConfiguration(accountElem);
			}
			String type = accountElem.getAttribute("datatype");
			// getAttribute gives an empty string for a missing attribute. An account without
			// datatype, or with any other value, is therefore made but stored nowhere.
			if (type.equals("masterDb")) {
				BrainConfigurationRepository.getRepository().setDbDataAccount(dba);
			} else if (type.equals("onlineDb")) {
				BrainConfigurationRepository.getRepository().setDbOnlineAccount(dba);
			}
		}
		// New builders replace any from an earlier call but keep the manager already set, so one
		// configuration's builder settings don't carry into the next.
		initBuilders(null, atomicConfigManager);
		Element e = XMLUtil.getFirstElementByTagName(elem, XMLTransactionsParadigmBuilder.TRANSACTIONS_BUILDER_ELE);
		// Without a TransactionsBuilder element, the whole element configures the transactions
		// builder and also supplies the folder attribute.
		transactionsBuilder.setConfiguration(e != null ? e : elem);
		String dir = (e != null ? e : elem).getAttribute(XMLTransactionsParadigmBuilder.TRANS_PATH_ATT);
		// A blank or missing folder attribute falls back to the default relative folder.
		if (dir.trim().length() == 0) {
			dir = "conf/logic/repository/config/transactions/";
		}
		transactionsDir = new File(dir);
		if (!transactionsDir.isAbsolute()) {
			// A relative path is joined to Configuration.ZALMERIO_ROOT_PATH as plain strings, so
			// the result is exactly the root text followed by the given text.
			transactionsDir = new File(Configuration.ZALMERIO_ROOT_PATH + dir);
		}
		e = XMLUtil.getFirstElementByTagName(elem, XMLRoutinesParadigmBuilder.ROUTINES_BUILDER_ELE);
		// Routines, edges and filters keep their default setup when their element is absent.
		if (e != null) {
			routinesBuilder.setConfiguration(e);
		}
		e = XMLUtil.getFirstElementByTagName(elem, XMLEdgesParadigmBuilder.EDGES_BUILDER_ELE);
		if (e != null) {
			edgesBuilder.setConfiguration(e);
		}
		e = XMLUtil.getFirstElementByTagName(elem, XMLDataFiltersBuilder.FILTERS_BUILDER_ELE);
		if (e != null) {
			dataFiltersBuilder.setConfiguration(e);
		}
		// This runs last, so the repository gets the builders made in this call and not the ones
		// replaced above.
		updateConfigRepository();
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void loadConfiguration() {
		loadConfiguration(atomicConfigManager);
	}

	public void loadConfiguration(AtomicConfigurationManager atomicConfigManager) {
		if (atomicConfigManager != null) {
			this.atomicConfigManager = atomicConfigManager;
		}
		loadConfiguration(BrainConfigurationRepository.getRepository(), this.atomicConfigManager);
	}

	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager) {
		loadConfiguration(repository, atomicConfigManager, null);
	}

	/**
	 * With an element, everything is read from it; without, from the configured files.
	 */
	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager,
			Element elem) {
		if (elem == null) {
			// The time is taken before reading, so a file written during the load makes the next
			// change check report true.
			lastModified = getTransactionsLastModified();
			transactionsBuilder.loadConfiguration(repository, null, atomicConfigManager);
			routinesBuilder.loadConfiguration(repository);
			edgesBuilder.loadConfiguration(repository);
			dataFiltersBuilder.loadConfiguration(repository, atomicConfigManager);
		} else {
			// Every builder reads the same element here. The action, rule and function builders
			// are made for this call only. lastModified is not updated on this branch, so a change
			// check still compares against the last file load.
			new XMLActionsBuilder().loadConfiguration(repository, elem);
			new XMLRulesBuilder().loadConfiguration(repository, elem);
			transactionsBuilder.loadConfiguration(repository, elem, atomicConfigManager);
			routinesBuilder.loadConfiguration(repository, elem);
			new XMLFunctionsBuilder().loadConfiguration(repository, elem);
			edgesBuilder.loadConfiguration(repository, elem);
			dataFiltersBuilder.loadConfiguration(repository, atomicConfigManager, elem);
		}
		Collection col = repository.getTransactionsParadigms();
		for (Iterator it = col.iterator(); it.hasNext();) {
			TransactionParadigm tran = (TransactionParadigm) it.next();
			// Only top-level paradigms are optimized; sub transactions are skipped.
			if (!tran.isSubTransaction()) {
				repository.optimizeTransactionParadigm(tran);
			}
		}
	}

	public void saveConfiguration() {
		transactionsBuilder.saveConfiguration();
	}

	/**
	 * Changed when a transaction file is newer than the last load.
	 */
	public boolean isConfigurationChanged() {
		// Before any load, lastModified is 0, so an existing folder with a positive time reports a
		// change.
		return getTransactionsLastModified() > lastModified;
	}

	protected long getTransactionsLastModified() {
		File dir = transactionsDir;
		if (dir == null || !dir.exists()) {
			return 0;
		}
		// The folder's own time is counted along with each direct entry's time. The contents of
		// subfolders are not looked into.
		long result = dir.lastModified();
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			result = Math.max(result, files[i].lastModified());
		}
		return result;
	}

	/**
	 * The XML configuration keeps no state besides its files.
	 */
	public boolean reset() {
		// With the time set to zero, the next change check reports a change whenever the folder
		// exists with a positive time.
		lastModified = 0;
		return true;
	}

	public boolean resetDb() {
		return true;
	}

	public BrainTransactionConfigBuilder getTransactionsBuilder() {
		return transactionsBuilder;
	}

	public BrainRoutineConfigBuilder getRoutinesBuilder() {
		return routinesBuilder;
	}

	public BrainEdgeConfigBuilder getEdgesBuilder() {
		return edgesBuilder;
	}

	public BrainDataFilterConfigBuilder getDataFiltersBuilder() {
		return dataFiltersBuilder;
	}
}
