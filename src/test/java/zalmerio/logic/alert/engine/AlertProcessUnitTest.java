package zalmerio.logic.alert.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.AlertsTemplatesMgr;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.alert.types.TransactionFlowAlert;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

/**
 * The flow alert of a transaction that closed (topology open to close), processed by the alert
 * engine's unit: the paradigm's mail action for that change mails it, with the alert's data put in
 * the subject and message; its task action runs a task of the task manager with the alert's data,
 * its print action prints, and the paradigm's alerts policy lets one alert a window through.
 */
public class AlertProcessUnitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Close {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			TransactionParadigm order = LogicTestProduct.createOrder().getTransactionParadigm();
			MailAlertAction mail = LogicTestProduct.mailAction();
			HashMap actions = new HashMap();
			actions.put(AlertAdapter.createActionsKeyForAlert("1", 1, 2), new AlertAction[] { mail });
			BrainConfigurationRepository.getRepository().getTransactionParadigmById(order.getId()).setActionsForEventsMap(actions);

			HashMap atomics = LogicTestProduct.atomicIds(order.getId());
			String web = (String) atomics.get("Web"), db = (String) atomics.get("Db");
			Cortex cortex = LogicTestProduct.cortex(order.getId());
			BrainSessionDataRepository rep = cortex.getDataRep();
			cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById(web), 1000000L, "k1"));
			Transaction closed = cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById(db), 1001000L, "k1"))[0];
			TransactionFlowAlert alert = new TransactionFlowAlert(rep);
			alert.setTransaction(closed);
			alert.setEventType(AlertAdapter.createActionsKeyForAlert("1", 1, closed.getStatusByType("1").getStatus()));
			new AlertProcessUnit(rep).processAlert(alert);
			System.out.println("CLOSED " + closed.getId());
			System.exit(0);
		}
	}

	/** A task of conf/automation/xpotasks.xml run by the task action: tells the alert data it was given */
	public static class Recorded extends XpoTask {
		public void execute() {
			System.out.println("TASK " + getId() + " ran for " + getTaskData().getTaskDataProperties().getProperty("[TRAN_NAME]"));
		}
	}

	/**
	 * The paradigm saved with an alerts policy of one alert a minute and read back as at start,
	 * its flow change to closed running a task and printing; two transactions close (the status
	 * listener raises the alerts the policy lets through) and the engine's unit processes the
	 * first's alert.
	 */
	public static class Throttled {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			UITransactionParadigmBuilder b = LogicTestProduct.createOrder();
			TransactionParadigmInfo info = new TransactionParadigmInfo();
			info.addProperty(TransactionParadigmInfo.ALERTS_POLICY_KEY, "true;1;0;60000");
			b.getTransactionParadigm().setTransactionInfo(info);
			UITransactionParadigmHelper.save(b);
			cm.initBrainConfiguration(cm.getLogicConfiguration());
			String id = b.getTransactionParadigm().getId();

			SystemOutAlertAction print = new SystemOutAlertAction();
			print.setMessage("PRINTED [TRAN_ID] of [TRAN_NAME]");
			TaskAlertAction task = new TaskAlertAction();
			task.setTasksId(new String[] { "t1" });
			HashMap actions = new HashMap();
			actions.put(AlertAdapter.createActionsKeyForAlert("1", 1, 2), new AlertAction[] { task, print });
			BrainConfigurationRepository.getRepository().getTransactionParadigmById(id).setActionsForEventsMap(actions);

			HashMap atomics = LogicTestProduct.atomicIds(id);
			Cortex cortex = LogicTestProduct.cortex(id);
			Transaction[] closed = new Transaction[2];
			for (int i = 0; i < 2; i++) {
				cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById((String) atomics.get("Web")), 1000000L + i * 5000, "k" + i));
				closed[i] = cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById((String) atomics.get("Db")), 1001000L + i * 5000, "k" + i))[0];
			}
			TransactionFlowAlert alert = new TransactionFlowAlert(cortex.getDataRep());
			alert.setTransaction(closed[0]);
			alert.setEventType(AlertAdapter.createActionsKeyForAlert("1", 1, 2));
			new AlertProcessUnit(cortex.getDataRep()).processAlert(alert);
			System.out.println("CLOSED=" + closed[0].getId() + " " + closed[1].getId());

			// the message templates read again: the second file, edited, after the unchanged first
			File dir = new File(AlertsTemplatesMgr.LOGIC_ALERTS_DIR);
			TestProduct.write(dir, "a.txt", "a");
			TestProduct.write(dir, "b.txt", "b");
			AlertsTemplatesMgr templates = new AlertsTemplatesMgr();
			String later = AlertsTemplatesMgr.msgsTemplatesFilesArr[1];
			TestProduct.write(dir, later, "edited");
			new File(dir, later).setLastModified(1000L);
			templates.loadMsgsProp();
			System.out.println("TEMPLATE=" + templates.getProp().getProperty("[" + later.replace(".txt", "") + "]"));
			System.exit(0);
		}
	}

	@Test
	public void alertsRunTheTaskAndPrintOncePerPolicyWindow() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"" + Recorded.class.getName()
				+ "\" id=\"t1\" name=\"record\" state=\"1\"/></XpoTaskManager>");
		String out = TestProduct.run(root, Throttled.class);
		String[] ids = TestProduct.value(out, "CLOSED").split(" ");
		assertTrue(out, out.contains("TASK t1 ran for Order") && out.contains("PRINTED " + ids[0] + " of Order"));
		// the second closed inside the policy's minute: no alert raised for it
		String log = TestProduct.read(new File(root, "log/zalmerio.log"));
		assertEquals(log, 1, log.split("create alert \\[").length - 1);
		assertEquals(out, "edited", TestProduct.value(out, "TEMPLATE"));
	}

	@Test
	public void closedTransactionIsMailed() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			File root = LogicTestProduct.make(tmp.getRoot());
			LogicTestProduct.smtp(root, mail.getSmtp().getPort());
			String out = TestProduct.run(root, Close.class);
			String id = out.substring(out.indexOf("CLOSED ") + 7).trim().split("\\s")[0];
			MimeMessage[] sent = mail.getReceivedMessagesForDomain("ops@localhost");
			assertEquals(out, 1, sent.length);
			assertEquals("Alert Flow on Order", sent[0].getSubject());
			assertTrue(GreenMailUtil.getBody(sent[0]), GreenMailUtil.getBody(sent[0]).contains("Transaction " + id + " of Order closed"));
		} finally {
			mail.stop();
		}
	}
}
