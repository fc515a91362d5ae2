package com.zalmerio.logcollection;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfiguration;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.util.Executable;

import zalmerio.eye.TestProduct;
import zalmerio.eye.logcollection.util.AccountsConverter;
import zalmerio.eye.site.SshTestServer;

/**
 * The command-line mains of the log collection part, each run from a product root made for it,
 * and what each prints or does. Executable.main connects to the fixed host its body names: the
 * JVM's SOCKS proxy setting points that connection at a proxy on this machine, which hands it to
 * an SSH server on loopback that records the commands instead of running them.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main of class args[0] and prints how it ended. */
	public static class Ended
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				System.out.println("ended=normally");
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				System.out.println("ended=" + e.getCause().getClass().getSimpleName());
			}
			System.exit(0);
		}
	}

	/** A SOCKS 5 proxy on loopback that records each destination asked for and connects it to the given port. */
	static ServerSocket socks(final int targetPort, final List<String> asked) throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = server.accept();
					DataInputStream in = new DataInputStream(client.getInputStream());
					OutputStream out = client.getOutputStream();
					in.readByte();
					in.readFully(new byte[in.readUnsignedByte()]);
					out.write(new byte[] { 5, 0 });
					byte[] head = new byte[4];
					in.readFully(head);
					byte[] addr = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
					in.readFully(addr);
					int port = in.readUnsignedShort();
					asked.add((head[3] == 1 ? InetAddress.getByAddress(addr).getHostAddress() : new String(addr, "UTF-8")) + ":" + port);
					Socket target = new Socket("127.0.0.1", targetPort);
					out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
					pipe(in, target.getOutputStream());
					pipe(target.getInputStream(), out);
				}
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	static void pipe(final InputStream in, final OutputStream out)
	{
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try
			{
				for (int n; (n = in.read(buf)) > 0;)
				{
					out.write(buf, 0, n);
					out.flush();
				}
				out.close();
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void mainsDoWhatTheirBodiesSay() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.newFolder("root"));

		// [FILE_NAME]_[date,MMddyyyyHH].log for the current hour, with no file name given
		String name = TestProduct.run(root, FileLocationInfo.class).replaceAll("(?m)^(SLF4J|log4j).*\n?", "").trim();
		assertEquals(name, true, name.matches("null_\\d{10}\\.log"));
		assertEquals("normally", TestProduct.value(TestProduct.run(root, Ended.class, LogCollectionManager.class.getName()), "ended"));
		// the account id its body names, an SSH account of the address book: it has no log
		// collection counterpart, so nothing is read
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
				+ " id=\"1213687907288\" name=\"syslog host\" NetAddress=\"127.0.0.1\" Port=\"22\" UserName=\"root\" Password=\"x\" isSsh=\"true\"/></AddressBook>");
		assertEquals("normally", TestProduct.value(TestProduct.run(root, Ended.class, AccountsConverter.class.getName()), "ended"));
		// the configuration of the file its body names ("C:\temp\syslog.conf"), read locally
		TestProduct.write(root, "C:\\temp/syslog.conf", "*.info\t/var/log/messages\n");
		String out = TestProduct.run(root, SyslogdConfiguration.class);
		assertEquals(out, true, out.contains("start\n") && out.contains("end\n") && !out.contains("Exception"));

		File commands = new File(tmp.getRoot(), "commands.log");
		SshServer sshd = SshTestServer.start(tmp.getRoot(), "root", "PASSWORD_PLACEHOLDER");
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c",
				"printf '%s\\n' \"$0\" >> '" + commands.getPath() + "'", command).createShell(channel));
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		try (ServerSocket proxy = socks(sshd.getPort(), asked))
		{
			out = TestProduct.run(root, new String[] { "-DsocksProxyHost=127.0.0.1", "-DsocksProxyPort=" + proxy.getLocalPort() },
					Ended.class, Executable.class.getName());
			assertEquals(out, true, out.contains("start waiting") && out.contains("finished waiting"));
			assertEquals("[10.0.0.12:22]", asked.toString());
			String ran = TestProduct.read(commands);
			assertEquals(ran, true, ran.contains("syslogd -m 0 \n") && ran.contains("kill `cat /var/run/syslogd.pid` \n"));
		}
		finally
		{
			sshd.stop(true);
		}
	}
}
