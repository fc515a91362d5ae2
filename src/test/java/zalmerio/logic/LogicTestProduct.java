package zalmerio.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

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
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.DefaultAtomicModel;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

/**
 * Test support: a product root whose logic configuration keeps everything in XML files (workspaces
 * and sessions, atomic and brain paradigms, UI preferences), and in a scenario's JVM the logic configuration read
 * from it (the steps of ConfigMgr.init behind its licence check) and a transaction "Order" of two
 * routines, "Web" then "Db", correlated by the key in column 1 of their records.
 */
public class LogicTestProduct {

	public static File make(File root) throws Exception {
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
		b.setEditTransaction(true);
		b.createNewTransaction();
		b.getTransactionParadigm().setName("Order");
		NodeModelParadigm web = b.setDummyAs("newdummy1", "routine");
		web.setName("Web");
		NodesEdgeParadigm edge = b.addNewEdgeToRoutines(web.getId(), "routine", "new", "routine");
		NodeModelParadigm db = edge.getTargetParadigm();
		db.setName("Db");
		edge.setName(b.createDefaultEdgeName(web, db));
		b.getDataSourceByRoutineId(web.getId()).setLbmId("webLog");
		b.getDataSourceByRoutineId(db.getId()).setLbmId("dbLog");
		UITransactionParadigmHelper.updateEdgeFunction(b, "equals", (RoutineParadigm) web, (RoutineParadigm) db, null,
				new int[] { 1 }, new int[] { 1 });
		UITransactionParadigmHelper.save(b);
		return b;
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
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(id + ".log");
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Key}] {string:Message}");
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + lbm.getId() + ".xml");
	}

	/** An atomic model of the paradigm from one record (date, key, message), as a sampler makes it */
	public static DefaultAtomicModel atomic(AtomicModelParadigm paradigm, long time, String key) {
		RecordMask mask = new RecordMask();
		mask.setColumns(new MaskColumn[] { new DateMask("yyyy-MM-dd HH:mm:ss"), new StringMask("key"), new StringMask("msg") });
		CustomizationManager cust = new CustomizationManager();
		cust.setCustomizationColumns(new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 });
		RecordsResult records = new RecordsResult();
		LogRecord rec = new LogRecord(new Object[] { new Date(time), key, "message of " + key });
		rec.setOriginalData("line of " + key);
		records.add(rec);
		DefaultAtomicModel model = (DefaultAtomicModel) ((ZalmeRioAtomicParadigm) paradigm).buildAtomic(
				new RecordsMaskTableModel(records, mask, cust, null), null);
		model.setTimestamp(new Date(time));
		return model;
	}
}
