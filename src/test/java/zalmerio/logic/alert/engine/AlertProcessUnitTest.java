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
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.alert.types.TransactionFlowAlert;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The flow alert of a transaction that closed (topology open to close), processed by the alert
 * engine's unit: the paradigm's mail action for that change mails it, with the alert's data put in
 * the subject and message.
 */
public class AlertProcessUnitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Close {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			TransactionParadigm order = LogicTestProduct.createOrder().getTransactionParadigm();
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
			HashMap actions = new HashMap();
			actions.put(AlertAdapter.createActionsKeyForAlert("1", 1, 2), new AlertAction[] { mail });
			BrainConfigurationRepository.getRepository().getTransactionParadigmById(order.getId()).setActionsForEventsMap(actions);

			String web = null, db = null;
			RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(order.getId());
			for (int i = 0; i < routines.length; i++) {
				if (routines[i].getName().equals("Web"))
					web = ((AtomicRoutineParadigm) routines[i]).getAtomicParadigmID();
				else
					db = ((AtomicRoutineParadigm) routines[i]).getAtomicParadigmID();
			}
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setId("0");
			dsr.setDataSesParadigmId("0");
			BrainSessionConfigurationRepository sessionConf = new BrainSessionConfigurationRepository();
			sessionConf.initTransactionParadigms(new String[] { order.getId() });
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(dsr, true, sessionConf);
			Cortex cortex = new Cortex(rep, null);
			cortex.init();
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

	@Test
	public void closedTransactionIsMailed() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			File root = LogicTestProduct.make(tmp.getRoot());
			File conf = new File(root, "conf/general/Zalmerio.xml");
			TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
					"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + mail.getSmtp().getPort() + "\" SmtpIsAuth=\"false\"/>"));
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
