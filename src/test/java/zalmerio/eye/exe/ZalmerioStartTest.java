/*
 * Starts the whole program in a child java process from a copy of the product folder and drives it
 * through its standard input. The test rewrites the servlet container's server.xml with free
 * loopback ports, adds a schedule that fires every second and creates a fresh keystore. It then
 * checks, in order, the messaging page, the log, the SSL connector, a port change with its
 * restart, the scheduler after the restart, and the stop. The child's output goes to server.out,
 * which the helpers poll for replies and attach to failures.
 */
package zalmerio.eye.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.Zalmerio;

/**
 * The start: the program runs as a child java process from a copy of product/, with Tomcat on
 * free loopback ports, serves the webapp, starts the site, moves to new ports and stops.
 */
public class ZalmerioStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The child's main: the program's own main, then the commands read from standard input
	 * ("ports HTTP SSL" changes the ports through ServerAdmin, "fired SINCE" waits for the product's
	 * scheduler to fire the every-second schedule after SINCE, "stop" stops and exits).
	 */
	public static class Driver {
		/**
		 * The command loop below starts only after the program's main returns.
		 */
		public static void main(String[] args) throws Exception {
			Zalmerio.main(new String[] { "noDisplay" });
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				// Commands are space-separated words. An unknown first word is ignored, and the
				// loop ends at end of input.
				String[] cmd = line.trim().split(" ");
				if (cmd[0].equals("ports")) {
					ServerAdmin.getInstance().setPorts(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
					System.out.println("ports set");
				} else if (cmd[0].equals("fired")) {
					long since = Long.parseLong(cmd[1]);
					java.util.Date fired = null;
					// Polls up to 100 times, 300 ms apart (about 30 seconds), until the trigger's
					// previous fire time is at or after SINCE. While the site restarts, the
					// scheduler may be missing or shut down, and that round simply counts as not
					// fired.
					for (int i = 0; i < 100 && (fired == null || fired.getTime() < since); i++, Thread.sleep(300)) {
						org.quartz.Scheduler s = org.quartz.impl.SchedulerRepository.getInstance().lookup("XPLGSchedMgr");
						org.quartz.Trigger t = s == null || s.isShutdown() ? null : s.getTrigger("everySecond", "DEFAULT");
						fired = t == null ? null : t.getPreviousFireTime();
					}
					// Prints true only when a fire at or after SINCE was seen, which lets the test
					// tell a fire after the port change from one before it.
					System.out.println("fired " + (fired != null && fired.getTime() >= since));
				} else if (cmd[0].equals("stop")) {
					// Stopping comes before exiting; the test expects the process to end with exit
					// value 0 within 30 seconds.
					Zalmerio.getExecuter().stopZalmerio();
					Zalmerio.getExecuter().exitZalmerio();
				}
			}
		}
	}

	@Test(timeout = 120000)
	public void startServesTheWebappStartsTheSiteChangesPortsAndStops() throws Exception {
		File root = tmp.newFolder("root");
		// The product folder is found under basedir, or under the working directory when that
		// property is unset. It is copied so the run never writes into the original folder.
		copy(new File(System.getProperty("basedir", "."), "product").toPath(), root.toPath());
		// Five distinct free ports: three for the initial server.xml and two for the port change.
		int[] ports = freePorts(5);
		File serverXml = new File(root, "ServletContainer/conf/server.xml");
		String xml = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
		// The fixed port numbers in the copied server.xml are swapped for free ones. ports[0]
		// serves HTTP and ports[1] serves SSL, as the requests below use them.
		xml = xml.replace("30303", String.valueOf(ports[0])).replace("30345", String.valueOf(ports[1]))
				.replace("30305", String.valueOf(ports[2]));
		Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// a schedule that fires every second (its action names no task)
		Files.write(new File(root, "conf/automation/scheduler.xml").toPath(), ("<Scheduler><ScheduleOp state=\"1\"><JobDetails id=\"everySecond\" "
				+ "name=\"everySecond\" jobClass=\"zalmerio.eye.scheduler.ActionJob\" type=\"op\"><JobTag classKey=\"zalmerio.eye.scheduler.ActionJob\" "
				+ "actionId=\"none\"/></JobDetails><Trigger classKey=\"zalmerio.eye.scheduler.XpoCronTrigger\" name=\"everySecond\" group=\"DEFAULT\" "
				+ "jobName=\"everySecond\" jobGroup=\"DEFAULT\" cronexp=\"* * * * * ?\"/></ScheduleOp></Scheduler>").getBytes(StandardCharsets.UTF_8));
		// Any keystore from the copy is deleted so keytool creates a new key pair, whose
		// certificate the SSL check trusts later. keytool must exit with 0.
		File keystore = new File(root, "ServletContainer/conf/zalmerio.keystore");
		keystore.delete();
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-noprompt", "-alias", "tomcat", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-storepass", "changeit", "-keypass", "changeit", "-keystore", keystore.getPath())
				.redirectErrorStream(true).redirectOutput(new File(root, "keytool.out")).start().waitFor());

		File out = new File(root, "server.out");
		// The child runs with the test's own class path, taken from surefire's property when set.
		// Its working directory is the copied root, so the program finds its configuration there.
		Process server = new ProcessBuilder(bin + "java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Driver.class.getName())
				.directory(root).redirectErrorStream(true).redirectOutput(out).start();
		OutputStream commands = server.getOutputStream();
		try {
			// the webapp answers: the messaging page tells that no handler waits under this id
			InputStream body = waitForPage(ports[0], "/logeye/message/messageApi.jsp?action=receive&messageId=startTest", out);
			// The reply is a gzipped Java serialization stream: a count, expected to be 1, then a
			// message object carrying the error.
			ObjectInputStream reply = new ObjectInputStream(new GZIPInputStream(body));
			assertEquals(1, reply.readInt());
			ZalmeRioMessage message = (ZalmeRioMessage) reply.readObject();
			assertEquals("No handler for message startTest", message.getError());

			// the site started: its schedulers, logged to the product's log under the root
			File log = new File(root, "log/zalmerio.log");
			assertTrue(log.exists());
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Scheduler started"));
			// The child's output must contain no load() exception from the container.
			assertFalse(read(out).contains("threw load() exception"));
			// the ssl connector answers with the certificate of the keystore
			HttpsURLConnection ssl = (HttpsURLConnection) new URL("https://127.0.0.1:" + ports[1] + "/logeye/").openConnection();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, "changeit".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			ssl.setSSLSocketFactory(context.getSocketFactory());
			// The trust store holds only the generated certificate. Any host name is accepted
			// because the certificate names localhost while the request goes to 127.0.0.1.
			ssl.setHostnameVerifier((host, session) -> true);
			assertEquals(200, ssl.getResponseCode());

			// a port change rewrites the configuration and brings Tomcat back on the new port
			commands.write(("ports " + ports[3] + " " + ports[4] + "\n").getBytes(StandardCharsets.UTF_8));
			commands.flush();
			// The reply line confirms the ports are set before the new port is polled.
			waitFor(out, "ports set");
			String page = new String(readAll(waitForPage(ports[3], "/logeye/", out)), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("localhost:" + ports[3] + "/"));
			assertTrue(new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8).contains("port=\"" + ports[3] + "\""));
			String admin = new String(Files.readAllBytes(new File(root, "conf/general/serverAdmin.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(admin, admin.contains("port=\"" + ports[3] + "\"") && admin.contains("securedPort=\"" + ports[4] + "\""));
			// The old HTTP port must no longer accept connections after the move.
			assertFalse(isListening(ports[0]));
			// the site started again: its scheduler fires after the change
			commands.write(("fired " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
			commands.flush();
			String fired = waitFor(out, "fired ");
			assertTrue(fired, fired.contains("fired true"));

			commands.write("stop\n".getBytes(StandardCharsets.UTF_8));
			commands.flush();
			// The child must end on its own within 30 seconds; if the exit value is not 0, its
			// output becomes the failure message.
			assertTrue(server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(read(out), 0, server.exitValue());
			assertFalse(isListening(ports[3]));
		} finally {
			// Runs whether the test passed or failed, so no child process is left behind.
			server.destroyForcibly();
		}
	}

	private static InputStream waitForPage(int port, String path, File out) throws Exception {
		// Retries every 500 ms for up to 60 seconds, treating refused connections and non-200
		// answers alike as not up yet. On timeout it fails with the child's output. The body
		// stream is returned open for the caller to read.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				con.setConnectTimeout(2000);
				con.setReadTimeout(20000);
				if (con.getResponseCode() == 200) {
					return con.getInputStream();
				}
				con.disconnect();
			} catch (IOException e) {
				// not up yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer on port " + port + "\n" + read(out));
			}
			Thread.sleep(500);
		}
	}

	private static String waitFor(File out, String text) throws Exception {
		// Returns the whole output as soon as it contains the text, or after 60 seconds, whichever
		// comes first; the caller checks what it got.
		for (long end = System.currentTimeMillis() + 60000; !read(out).contains(text) && System.currentTimeMillis() < end;)
			Thread.sleep(300);
		return read(out);
	}

	/**
	 * A refused connection means nothing listens. Any other I/O error counts as listening, so only
	 * a plain refusal proves the port is free.
	 */
	private static boolean isListening(int port) {
		try {
			new java.net.Socket(InetAddress.getLoopbackAddress(), port).close();
			return true;
		} catch (ConnectException e) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	private static int[] freePorts(int count) throws IOException {
		// All sockets stay open until every port is chosen, so no port is handed out twice. They
		// are then closed so the child can bind them.
		ServerSocket[] sockets = new ServerSocket[count];
		int[] ports = new int[count];
		for (int i = 0; i < count; i++) {
			sockets[i] = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			ports[i] = sockets[i].getLocalPort();
		}
		for (ServerSocket s : sockets) {
			s.close();
		}
		return ports;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each target folder exists
			// before its files are copied. The relative path is turned into a string so that it
			// resolves against the target's file system.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			// The stream is closed even when reading fails.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static String read(File f) throws IOException {
		// A missing output file reads as an empty string, so polling can start before the child
		// writes anything.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
