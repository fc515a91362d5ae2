/*
 * Serves a minimal telnet login on loopback, one thread per connection, and drives TelShManager
 * with a non-SSH account against it. serve sends the login and password prompts and reads each
 * answer with line. On a mismatch it refuses; otherwise it feeds the client's lines to a fresh
 * /bin/sh while a second thread copies the shell's output back. The scenario lists a folder and
 * runs a command, then tries a wrong password under another account id.
 */
package zalmerio.eye.media.telsh;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The telnet medium: an account that is not SSH logs in at the login and password prompts of a
 * telnet server on loopback (a minimal one here: no Maven Central package serves telnet) whose
 * shell is /bin/sh, lists a folder and runs a command through it; a wrong password is refused.
 */
public class TelnetMediaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** login prompt, password prompt, then /bin/sh on the connection */
	static ServerSocket telnetd(String user, String password) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The loop accepts until the server socket throws, serving each connection on its own
		// thread; the daemon flag keeps this loop from holding the process open.
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					new Thread(() -> serve(socket, user, password)).start();
				}
			}
			catch (IOException e)
			{
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	static void serve(Socket socket, String user, String password)
	{
		try (Socket s = socket)
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write("login: ".getBytes());
			out.flush();
			String u = line(in);
			out.write("Password: ".getBytes());
			out.flush();
			// The non-short-circuit | reads the password line even when the user name is wrong,
			// and a null line at end of input simply counts as a mismatch.
			if (!user.equals(u) | !password.equals(line(in)))
			{
				// Returning here closes the socket through the try-with-resources, so the client
				// sees the refusal and then end of input.
				out.write("\r\nLogin incorrect\r\n".getBytes());
				return;
			}
			Process sh = new ProcessBuilder("/bin/sh").redirectErrorStream(true).start();
			Thread output = new Thread(() -> {
				try (InputStream from = sh.getInputStream())
				{
					for (int c; (c = from.read()) >= 0;)
						out.write(c == '\n' ? "\r\n".getBytes() : new byte[] { (byte) c });
				}
				catch (IOException e)
				{
				}
			});
			output.start();
			for (String l; (l = line(in)) != null;)
			{
				// line stripped the client's line terminator, so a newline is added back for the
				// shell.
				sh.getOutputStream().write((l + "\n").getBytes());
				sh.getOutputStream().flush();
			}
			sh.waitFor();
			output.join();
		}
		catch (Exception e)
		{
		}
	}

	/** a line of the client, without CR/NUL and telnet option commands */
	static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
		{
			// Byte 255 starts a telnet command, and it is dropped together with the next two bytes
			// as one three-byte sequence.
			if (c == 255)
			{
				in.read();
				in.read();
			}
			else if (c != '\r' && c != 0)
				line.write(c);
		}
		// Returns null only at end of input with nothing collected, so a last line without a
		// newline is still returned.
		return c < 0 && line.size() == 0 ? null : line.toString();
	}

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			File logs = new File("logs").getAbsoluteFile();
			TestProduct.write(logs, "app1.log", "first\n");
			new File(logs, "archive").mkdirs();
			ServerSocket server = telnetd("ops", "secret");
			TelnetAccount account = new TelnetAccount();
			account.setIsSsh(false);
			account.setNetAddress("127.0.0.1");
			account.setPort(server.getLocalPort());
			account.setUserName("ops");
			account.setPassword("secret");
			TelShManager media = new TelShManager();
			System.out.println("connect=" + media.connect(account));
			System.out.println("list=" + SshMediaTest.Scenario.names(media.getDirList(logs.getPath())));
			System.out.println("command=" + media.executeCommand("cat " + logs.getPath() + "/app1.log; echo done", true).trim().replace('\n', '|'));
			media.close();
			// another account (pools are per account)
			account.setId("wrong");
			account.setPassword("wrong");
			// A fresh manager with the wrong password gets "Login incorrect" and a closed
			// connection, and connect is expected to return false.
			System.out.println("refused=" + new TelShManager().connect(account));
			System.exit(0);
		}
	}

	@Test
	public void folderIsListedAndCommandRunOverTelnet() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "connect"));
		// "first\n" is 6 bytes, and the subfolder shows as archive/.
		assertEquals(out, "[app1.log:6, archive/]", TestProduct.value(out, "list"));
		assertEquals(out, "first|done", TestProduct.value(out, "command"));
		assertEquals(out, "false", TestProduct.value(out, "refused"));
	}
}
