/*
 * Test support for the logic tests, split by where each helper runs. make, withDataDb and smtp
 * edit files under a root before a child JVM starts. The rest run inside the child and work on its
 * singletons. load has to come first there, because createOrder, atomicIds, cortex, createSchema
 * and storeTransactions read the configuration and repositories that it initialises. defineLog and
 * defineLogBehindLicence use relative paths, so they act on the child's working directory.
 */
package zalmerio.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.SQLUtil;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.DefaultAtomicModel;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Test support: a product root whose logic configuration keeps everything in XML files (workspaces
 * and sessions, atomic and brain paradigms, UI preferences), and in a scenario's JVM the logic configuration read
 * from it (the steps of ConfigMgr.init behind its licence check) and a transaction "Order" of two
 * routines, "Web" then "Db", correlated by the key in column 1 of their records.
 */
public class LogicTestProduct {

	public static File make(File root) throws Exception {
		// TestProduct.make lays down the base product; the logic configuration is then
		// overwritten. The name TxTest and the TransactionsBuilder element are the anchors that
		// other tests and withDataDb replace text at.
		TestProduct.make(root);
		TestProduct.write(root, "conf/logic/logicConf.xml", "<LogicConfiguration name=\"TxTest\">"
				+ "<CtrlMgrConfiguration class=\"zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler\"/>"
				+ "<AtomicConfiguration class=\"zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder\"/>"
				+ "<BrainConfiguration class=\"zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder\">"
				+ "<TransactionsBuilder transDir=\"conf/logic/repository/transactions/\"/></BrainConfiguration>"
				+ "<UIPrefrencesConfiguration class=\"zalmerio.logic.ui.conf.admin.xml.XMLUIPreferencesBuilder\"/>"
				+ "</LogicConfiguration>");
		return root;
	}

	/** ConfigMgr.init's steps after its licence check */
	public static ConfigMgr load() {
		// The general configuration is obtained before ConfigMgr, and the four init steps then
		// read the same logic element in this order.
		zalmerio.config.Configuration.getInstance();
		ConfigMgr cm = ConfigMgr.getInstance();
		Element elem = cm.getLogicConfiguration();
		cm.initCtrlMgr(elem);
		cm.initAtomicConfiguration(elem);
		cm.initBrainConfiguration(elem);
		cm.initUIPrefrencesConfiguration(elem);
		return cm;
	}

	/** Edits and saves the transaction "Order": Web -> Db, equal when column 1 is */
	public static UITransactionParadigmBuilder createOrder() {
		UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
		// Edit mode is switched on before createNewTransaction starts the new paradigm.
		b.setEditTransaction(true);
		b.createNewTransaction();
		b.getTransactionParadigm().setName("Order");
		// The placeholder node "newdummy1" becomes the first routine, and the edge added from it
		// creates the second routine as its target.
		NodeModelParadigm web = b.setDummyAs("newdummy1", "routine");
		web.setName("Web");
		NodesEdgeParadigm edge = b.addNewEdgeToRoutines(web.getId(), "routine", "new", "routine");
		NodeModelParadigm db = edge.getTargetParadigm();
		db.setName("Db");
		// The edge name is made only after both routines are named, so that it is built from "Web"
		// and "Db".
		edge.setName(b.createDefaultEdgeName(web, db));
		// These are log ids; defineLog creates a log under such an id.
		b.getDataSourceByRoutineId(web.getId()).setLbmId("webLog");
		b.getDataSourceByRoutineId(db.getId()).setLbmId("dbLog");
		// Column index 1 is compared on both sides, which is the key column in defineLog's record
		// pattern.
		UITransactionParadigmHelper.updateEdgeFunction(b, "equals", (RoutineParadigm) web, (RoutineParadigm) db, null,
				new int[] { 1 }, new int[] { 1 });
		// Saving writes the transaction into the repository's transDir, where ClusterRecheckTest
		// finds its file.
		UITransactionParadigmHelper.save(b);
		return b;
	}

	/** The atomic paradigm ids of the routines of the transaction paradigm, by routine name */
	public static HashMap atomicIds(String tranParadigmId) {
		HashMap result = new HashMap();
		RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(tranParadigmId);
		// A duplicate routine name keeps only the last id, and a routine that is not an
		// AtomicRoutineParadigm throws ClassCastException.
		for (int i = 0; i < routines.length; i++)
			result.put(routines[i].getName(), ((AtomicRoutineParadigm) routines[i]).getAtomicParadigmID());
		return result;
	}

	/** The cortex (initialised) over the data repository of the online session "0" running the transaction paradigm */
	public static Cortex cortex(String tranParadigmId) {
		DataSessionRuntime dsr = new DataSessionRuntime();
		// The session runtime and its paradigm both use id "0", and the session configuration is
		// limited to the one transaction paradigm given.
		dsr.setId("0");
		dsr.setDataSesParadigmId("0");
		BrainSessionConfigurationRepository sessionConf = new BrainSessionConfigurationRepository();
		sessionConf.initTransactionParadigms(new String[] { tranParadigmId });
		Cortex cortex = new Cortex(BrainDataRepository.getRepository(dsr, true, sessionConf), null);
		// init runs before the cortex is handed out, so callers get it ready to use.
		cortex.init();
		return cortex;
	}

	/**
	 * Defines the file log of the id over logs/&lt;id&gt;.log (records "date [key] message") and
	 * saves it under conf/logsconf, as the log pages do.
	 */
	public static void defineLog(String id) throws Exception {
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setID(id);
		builder.setName(id);
		NameExpression files = new NameExpression();
		// The directory is made absolute from the working directory at call time, and the file
		// pattern matches only the id followed by .log.
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(id + ".log");
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		// Records read as date, key in brackets and message, so the key lands in column 1.
		builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Key}] {string:Message}");
		// updateBuilder runs before getLogBrowserManager so that the manager carries the settings
		// made above.
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + lbm.getId() + ".xml");
	}

	/** Defines the log as {@link #defineLog} does, its records read from just behind the log view's licence check */
	public static void defineLogBehindLicence(String id) throws Exception {
		defineLog(id);
		File f = new File("conf/logsconf/" + id + ".xml");
		// The saved log's classKey is swapped for LogComputationUnitTest.BehindLicence; if the
		// file lacks that exact attribute text, nothing changes.
		TestProduct.write(new File("."), f.getPath(), TestProduct.read(f).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
				"classKey=\"" + zalmerio.eye.computation.impl.LogComputationUnitTest.BehindLicence.class.getName() + "\""));
	}

	/** Points the root's mail settings at the SMTP server of the port on this machine */
	public static void smtp(File root, int port) throws Exception {
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
				"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + port + "\" SmtpIsAuth=\"false\"/>"));
	}

	/** A mail action to ops@localhost: "Alert [ALERT_TYPE] on [TRAN_NAME]", "Transaction [TRAN_ID] of [TRAN_NAME] closed" */
	public static MailAlertAction mailAction() {
		MailAccount from = new MailAccount();
		from.setMailAddress("logic@localhost");
		MailAccount to = new MailAccount();
		to.setMailAddress("ops@localhost");
		PostOffice post = new PostOffice();
		post.setFrom(from);
		post.setTo(to);
		post.setSubject("Alert [ALERT_TYPE] on [TRAN_NAME]");
		post.setMessage("Transaction [TRAN_ID] of [TRAN_NAME] closed");
		MailAlertAction mail = new MailAlertAction();
		mail.setPostOffice(post);
		return mail;
	}

	/** An atomic model of the paradigm from one record (date, key, message), as a sampler makes it */
	public static DefaultAtomicModel atomic(AtomicModelParadigm paradigm, long time, String key) {
		RecordMask mask = new RecordMask();
		// The mask has three columns, date, key and message, and the customization maps columns 0
		// to 2 onto themselves, so the record's values keep their order.
		mask.setColumns(new MaskColumn[] { new DateMask("yyyy-MM-dd HH:mm:ss"), new StringMask("key"), new StringMask("msg") });
		CustomizationManager cust = new CustomizationManager();
		cust.setCustomizationColumns(new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 });
		RecordsResult records = new RecordsResult();
		LogRecord rec = new LogRecord(new Object[] { new Date(time), key, "message of " + key });
		rec.setOriginalData("line of " + key);
		records.add(rec);
		// The paradigm must be a ZalmeRioAtomicParadigm and the built model a DefaultAtomicModel,
		// or the casts throw.
		DefaultAtomicModel model = (DefaultAtomicModel) ((ZalmeRioAtomicParadigm) paradigm).buildAtomic(
				new RecordsMaskTableModel(records, mask, cust, null), null);
		// The timestamp is set from the time argument after the model is built.
		model.setTimestamp(new Date(time));
		return model;
	}

	/**
	 * Points the logic's data (the data services' account, the brain's master and online
	 * accounts) at the hsqldb file database db/logic of the root, as address-book account
	 * "logicData".
	 */
	public static void withDataDb(File root) throws Exception {
		// This is an HSQLDB file URL, so the database files are kept under db/logic in the root.
		String url = "jdbc:hsqldb:file:" + new File(root, "db/logic").getAbsolutePath();
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.db.DBAccount\""
				+ " id=\"logicData\" name=\"Logic data\" DriverName=\"org.hsqldb.jdbcDriver\" DriverType=\"hsql\" UserName=\"sa\""
				+ " Password=\"\" ConnectionString=\"" + url + "\"/></AddressBook>");
		TestProduct.write(root, "conf/logic/logicDataConf.xml", "<LogicData><Account id=\"logicData\"/></LogicData>");
		String conf = TestProduct.read(new File(root, "conf/logic/logicConf.xml"));
		// Both accounts are inserted just before TransactionsBuilder, so this needs the
		// configuration that make wrote, and the master and online data share the one account.
		TestProduct.write(root, "conf/logic/logicConf.xml", conf.replace("<TransactionsBuilder",
				"<Account id=\"logicData\" datatype=\"masterDb\"/><Account id=\"logicData\" datatype=\"onlineDb\"/><TransactionsBuilder"));
	}

	/** Creates the shipped schema (script conf/db/default/sqls/logicSchema.txt) in the data database */
	public static void createSchema() throws Exception {
		DBMedia db = DataServicesConfiguration.getInstance().getMedia();
		java.sql.Statement st = db.getConnection().createStatement();
		// The script's statements run one at a time on a single statement, which is closed, with
		// the media, after the last one.
		for (Iterator it = SQLManager.getInstance().getSqlScript(db, SQLUtil.DEFAULT_DB_DIR + "logicSchema.txt").iterator(); it.hasNext();) {
			st.execute((String) it.next());
		}
		st.close();
		db.close();
	}

	/**
	 * In a scenario's JVM: the logic configuration loaded, the shipped schema created in the data
	 * database and, stored as the engine stores them, transactions of paradigm "7" of the online
	 * session created 20 and 30 minutes ago (finished: state 1, time status 1 "ok"), 40
	 * minutes ago (failed: state 3, time status 2 "failed") and 5 hours ago (state 1, status 1).
	 * @return the online session's runtime
	 */
	public static DataSessionRuntime storeTransactions() throws Exception {
		// load must come before createSchema, which takes its media from the data services
		// configuration that load makes available.
		load();
		createSchema();
		DataSessionRuntime online = new DataSessionRuntime();
		online.setId("0");
		TransactionDBHandler handler = new TransactionDBHandler(online);
		long now = System.currentTimeMillis();
		// The offsets are 1,200,000, 1,800,000 and 2,400,000 ms, and 5 hours is 18,000,000 ms.
		long[] ago = { 20 * 60000L, 30 * 60000L, 40 * 60000L, 5 * 3600000L };
		for (int i = 0; i < ago.length; i++) {
			Transaction tran = new Transaction();
			tran.setTransactionParadigmID("7");
			tran.setCreatedTimeStamp(now - ago[i]);
			handler.createNewTransaction(tran, true);
			// Only index 2, the transaction 40 minutes old, gets state 3 and time status 2; the
			// other three get 1 and 1.
			handler.updateTransactionState(tran, i == 2 ? 3 : 1);
			handler.updateTransactionStatus(tran, "2", new TransactionStatus(i == 2 ? 2 : 1), true);
		}
		return online;
	}
}
