/*
 * Tests live monitoring with the online engine. Start captures every println into a buffer. It
 * builds the order paradigm and attaches a mail action and a print action to one of its alerts. It
 * sets a 500 ms re-read interval, puts the paradigm in online project "0" and starts the engine.
 * After 2 seconds it appends a k2 line to each log and waits for the printed alert, then stops the
 * engine and counts the written transactions. The test runs a local GreenMail SMTP server and
 * checks that the one mail and the printed line name the same transaction.
 */
package zalmerio.logic.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zalmerio.eye.TestProduct;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;

/**
 * Live monitoring started as the start task does, from just behind its licence check, on the
 * shipped configuration (online on, the online project "0"): one engine for the transaction the
 * online project holds, which correlates the lines added to its logs while it runs, and whose
 * alert the alert engine mails and prints.
 */
public class OnlineEngineControlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Start {
		public static void main(String[] args) throws Exception {
			StringBuffer printed = new StringBuffer();
			// Every println(String) is also kept in printed, so the loop below can see when the
			// alert's print action has run. Other println overloads are not captured.
			System.setOut(new PrintStream(System.out, true) {
				public void println(String s) {
					printed.append(s);
					super.println(s);
				}
			});
			ConfigMgr cm = LogicTestProduct.load();
			cm.initXpoLogicConf();
			LogicTestProduct.defineLogBehindLicence("webLog");
			LogicTestProduct.defineLogBehindLicence("dbLog");
			String tranId = LogicTestProduct.createOrder().getTransactionParadigm().getId();
			MailAlertAction mail = LogicTestProduct.mailAction();
			SystemOutAlertAction print = new SystemOutAlertAction();
			// The placeholders are filled in at alert time. The test expects "PRINTED <id> of
			// Order".
			print.setMessage("PRINTED [TRAN_ID] of [TRAN_NAME]");
			HashMap actions = new HashMap();
			// Both actions are stored under the one key made from ("1", 1, 2), so the alert
			// triggers the mail and the print together.
			actions.put(AlertAdapter.createActionsKeyForAlert("1", 1, 2), new AlertAction[] { mail, print });
			TransactionParadigm order = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId);
			order.setActionsForEventsMap(actions);
			// its logs looked at again each half second once read to their end (five minutes by default)
			TransactionParadigmInfo info = new TransactionParadigmInfo();
			info.addProperty("onlineSleepInterval", "500");
			order.setTransactionInfo(info);
			// Adds the paradigm to session "0", which the engine later reports as its session.
			cm.getCtrlMgr().addTransactionToSessionParadigm("0", tranId);

			// the start task behind its licence check
			if (cm.getXpoLogicConf().isOnlineActive())
				System.out.println("STARTED " + OnlineEngineControl.getInstance().startEngine());
			OnlineExeMgr mgr = OnlineEngineControl.getInstance().getDefaultEngine();
			// One logic engine for the one paradigm, running in session "0".
			System.out.println("ENGINES " + mgr.txIDToLogicEngine.size() + " session " + mgr.getDataSesRuntime().getId());
			// The wait lets the engine read both logs to their end before the new lines are
			// appended, so only the new lines make a new transaction.
			Thread.sleep(2000);
			append("logs/webLog.log", "2024-01-01 10:00:10 [k2] order page\n");
			append("logs/dbLog.log", "2024-01-01 10:00:12 [k2] order stored\n");
			// the alert engine looks for alerts every minute
			for (int i = 0; i < 900 && printed.indexOf("PRINTED") < 0; i++)
				Thread.sleep(100);
			mgr.stop();
			// Expected 1: only the k2 order, closed from the appended lines, is written under
			// session 0.
			System.out.println("WRITTEN " + java.nio.file.Files.walk(new File("conf/logic/repository/data/0").toPath())
					.filter(p -> p.toString().endsWith(".ser")).count());
			System.exit(0);
		}

		static void append(String file, String line) throws Exception {
			// Opens in append mode, relative to the working directory, so the engine sees lines
			// added to the existing log.
			try (FileWriter w = new FileWriter(file, true)) {
				w.write(line);
			}
		}
	}

	@Test
	public void onlineEngineCorrelatesLiveLinesAndMailsTheirAlert() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			File root = LogicTestProduct.make(tmp.getRoot());
			LogicTestProduct.smtp(root, mail.getSmtp().getPort());
			TestProduct.write(root, "logs/webLog.log", "2024-01-01 10:00:00 [k1] order page\n");
			TestProduct.write(root, "logs/dbLog.log", "2024-01-01 10:00:02 [k1] order stored\n");
			String out = TestProduct.run(root, Start.class);
			assertTrue(out, out.contains("STARTED true"));
			assertTrue(out, out.contains("ENGINES 1 session 0"));
			// the lines there before the start are left; the order of those added while running is
			// closed, written, alerted, mailed and printed
			assertTrue(out, out.contains("WRITTEN 1"));
			// One mail only, so the alert was sent once for the one closed order.
			MimeMessage[] sent = mail.getReceivedMessagesForDomain("ops@localhost");
			assertEquals(out, 1, sent.length);
			assertEquals("Alert Flow on Order", sent[0].getSubject());
			// (?s) lets .* span line breaks, so the id is taken from "Transaction <id> of Order
			// closed" anywhere in the body. Without a match, the whole body is left and the next
			// assertion fails.
			String id = GreenMailUtil.getBody(sent[0]).replaceAll("(?s).*Transaction (\\S+) of Order closed.*", "$1");
			assertTrue(out, out.contains("PRINTED " + id + " of Order"));
		} finally {
			// The mail server stops even when an assertion fails.
			mail.stop();
		}
	}
}
