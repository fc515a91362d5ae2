/*
 * Runs the logic command-line mains, each in a child JVM of its own. TestProduct.run is used for
 * plain mains, and runOnDisplay for mains that open windows, on an Xvfb display started for that
 * run. The wrapper mains ThenExit, BehindLicence, CloseWindows and Polling invoke a named main by
 * reflection and end the JVM with System.exit, because the invoked mains may leave threads
 * running. Each test then asserts on the tagged lines and the exit code that the child leaves
 * behind.
 */
package zalmerio.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.api.LogicApi;
import zalmerio.logic.atomic.data.ZalmeRioAtomicBuilderHandler;
import zalmerio.logic.data.cleaners.DataCleanerServer;
import zalmerio.logic.exe.OnlineExeMgr;
import zalmerio.logic.exe.XpoLogicProcessControl;
import zalmerio.logic.exe.XpologicRunner;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.util.TempHelper;

/**
 * The command-line mains of the logic part, each run in a product root of its own; those that need
 * the logic configuration from just behind its licence check (the steps of ConfigMgr.init).
 */
public class LogicMainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main of class args[0], then ends the JVM (a main that starts the site leaves its threads running) */
	public static class ThenExit {
		public static void main(String[] args) throws Exception {
			// The cast to Object passes the empty array as the single String[] argument instead of
			// as invoke's own argument array.
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			System.exit(0);
		}
	}

	/** Loads the logic configuration, runs the main of class args[0], prints the workspaces and ends the JVM */
	public static class BehindLicence {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			// The invoked main gets half a second before the workspaces are read.
			Thread.sleep(500);
			Workspace[] ws = ctrl.getWorkspaces();
			for (int i = 0; i < ws.length; i++) {
				Workspace w = ws[i];
				StringBuilder sb = new StringBuilder();
				DataSession[] ds = ctrl.getDataSessionsByWorkspace(w.getId());
				for (int j = 0; j < ds.length; j++)
					sb.append(" ").append(ds[j].getName());
				// A workspace without data sessions prints nothing after its colon, which the test
				// matches as "new w:" followed by a newline.
				System.out.println("WORKSPACE " + w.getName() + ":" + sb);
			}
			System.out.println("ONLINE " + OnlineExeMgr.getInstace().isRunnning());
			System.exit(0);
		}
	}

	/**
	 * Runs the main of class args[0] (after the logic configuration is loaded from just behind its
	 * licence check when args[1] is "behind"), waits 3 s, prints the titles of its windows and the
	 * engine threads, closes the windows as a user would, and at exit prints the engine threads
	 * still alive.
	 */
	public static class CloseWindows {
		public static void main(String[] args) throws Exception {
			if (args.length > 1 && args[1].equals("behind"))
				LogicTestProduct.load();
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			Thread.sleep(3000);
			System.out.println("ENGINE " + engineThreads());
			// The hook waits one second so that engine threads stopping after the window closes
			// can end before the list is printed; the test expects an empty list.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				System.out.println("AT EXIT " + engineThreads());
			}));
			for (java.awt.Frame f : java.awt.Frame.getFrames()) {
				System.out.println("WINDOW " + f.getTitle() + " " + f.isVisible());
				// WINDOW_CLOSING is dispatched on the event thread, as a click on the close box
				// would send it; what follows is up to the window's own listeners.
				java.awt.EventQueue.invokeLater(() -> f.dispatchEvent(new java.awt.event.WindowEvent(f, java.awt.event.WindowEvent.WINDOW_CLOSING)));
			}
			// This sleep leaves time for the closing to end the JVM; runOnDisplay fails if the
			// child is still running after 60 s.
			Thread.sleep(10000);
		}

		static List<String> engineThreads() {
			List<String> names = new ArrayList<String>();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.isAlive() && t.getName().startsWith("Cortex-"))
					names.add(t.getName());
			return names;
		}
	}

	/**
	 * Starts online monitoring and the stand-alone engine (without its window), saves a
	 * transaction while it runs, waits 3 s and prints whether the engine reloaded it and whether
	 * online monitoring still runs.
	 */
	public static class Polling {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			// Online monitoring is initialised and started before the runner, so the final line
			// shows whether it survived the engine's reload.
			OnlineExeMgr.getInstace().init();
			OnlineExeMgr.getInstace().start();
			new XpologicRunner().run();
			LogicTestProduct.createOrder();
			Thread.sleep(3000);
			// isConfigurationChanged being false three seconds after createOrder saved a
			// transaction is read as the engine having reloaded it.
			System.out.println("RELOADED " + !cm.getBrainConfigBuilder().isConfigurationChanged());
			System.out.println("ONLINE " + OnlineExeMgr.getInstace().isRunnning());
			System.exit(0);
		}
	}

	/**
	 * Runs main of the class in a child JVM in root on a display of an Xvfb server started for it;
	 * returns the exit code, with what it printed in out[0].
	 */
	public static int runOnDisplay(File root, String[] out, Class main, String... args) throws Exception {
		// Each JVM picks a display from 90 to 189 out of its pid, for example pid 12345 gives
		// 12345 % 100 = 45 and display :135; two runs whose pids end in the same two digits would
		// pick the same display.
		int display = 90 + (int) (ProcessHandle.current().pid() % 100);
		Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-nolisten", "tcp").redirectErrorStream(true)
				.redirectOutput(new File(root, "xvfb.log")).start();
		try {
			// Xvfb is given one second to come up; nothing checks that it is ready.
			Thread.sleep(1000);
			// The child uses the same java binary and, under surefire, the test class path,
			// falling back to java.class.path.
			List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()));
			cmd.addAll(Arrays.asList(args));
			// Output and errors of the child both go to child.log in the root, which is read back
			// into out[0] once the child has ended.
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true).redirectOutput(new File(root, "child.log"));
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.start();
			assertTrue("ended", p.waitFor(60, TimeUnit.SECONDS));
			out[0] = TestProduct.read(new File(root, "child.log"));
			return p.exitValue();
		} finally {
			// Xvfb is stopped and awaited even when the child times out and the assertion throws.
			xvfb.destroy();
			xvfb.waitFor();
		}
	}

	@Test
	public void mainsDoWhatTheirBodiesSay() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		// SLF4J lines are blanked out, so an empty result means that the main itself printed
		// nothing.
		assertEquals("", TestProduct.run(root, TempHelper.class).replaceAll("(?m)^SLF4J.*$", "").trim());
		assertEquals("", TestProduct.run(root, ZalmeRioAtomicBuilderHandler.class).replaceAll("(?m)^SLF4J.*$", "").trim());
		assertEquals("", TestProduct.run(root, DataCleanerServer.class).replaceAll("(?m)^SLF4J.*$", "").trim());
		// the API asks the node its body names; the address book knows no such node, so no answer
		assertEquals("", TestProduct.run(root, ThenExit.class, LogicApi.class.getName()).replaceAll("(?m)^SLF4J.*$", "").trim());

		String out = TestProduct.run(root, BehindLicence.class, CtrlMgr.class.getName());
		assertTrue(out, out.contains("WORKSPACE new w:\n"));
		assertTrue(out, out.contains("WORKSPACE walla: WALLASES"));

		out = TestProduct.run(root, BehindLicence.class, OnlineExeMgr.class.getName());
		assertTrue(out, out.contains("ONLINE true"));

		// the splash runs each process it is given, then ends the JVM with -1
		String[] printed = new String[1];
		// A JVM ending with System.exit(-1) reports 255, because an exit status keeps only its low
		// eight bits.
		assertEquals(255, runOnDisplay(root, printed, XpoLogicProcessControl.class, "touch launched.txt"));
		assertTrue(printed[0], new File(root, "launched.txt").exists());
	}

	@Test
	public void standAloneEngineRunsUntilItsWindowIsClosed() throws Exception {
		// the shipped logic configuration (conf/logic/logicConf.xml, the runner's default)
		File root = TestProduct.make(tmp.getRoot());
		String[] out = new String[1];
		assertEquals(255, runOnDisplay(root, out, CloseWindows.class, XpologicRunner.class.getName(), "behind"));
		assertTrue(out[0], out[0].contains("ENGINE [Cortex-0]"));
		assertTrue(out[0], out[0].contains("WINDOW XpoLogic Engine true"));
		assertTrue(out[0], out[0].contains("Stoping XpoLogic Engine"));
		assertTrue(out[0], out[0].contains("AT EXIT []"));
	}

	@Test
	public void standAloneEngineReloadsAChangedConfigurationAndKeepsOnlineRunning() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/logic/logicConf.xml");
		// The text edits add checkConfiguration="1" to the root element named TxTest and append a
		// BrainComp element; both rely on the exact text that LogicTestProduct.make writes.
		TestProduct.write(root, "conf/logic/logicConf.xml", TestProduct.read(conf).replace("name=\"TxTest\">", "name=\"TxTest\" checkConfiguration=\"1\">")
				.replace("</LogicConfiguration>", "<BrainComp/></LogicConfiguration>"));
		String out = TestProduct.run(root, Polling.class);
		assertTrue(out, out.contains("RELOADED true"));
		assertTrue(out, out.contains("ONLINE true"));
	}
}
