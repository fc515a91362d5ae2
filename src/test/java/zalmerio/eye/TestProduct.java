/*
 * Helpers shared by the scenario tests. make and addWebapp copy shipped product folders into a
 * temp root, and write, read and rootMembers edit files in it. run starts a scenario class in a
 * child JVM with that root as its working directory and returns what it printed, and value picks
 * one "key=value" line out of that output. startWebapp serves the copied webapp from inside a
 * scenario's JVM, while request and session build proxy servlet objects for code that expects a
 * container. The usual order is make, then addWebapp and writes as needed, then run, then value on
 * its output.
 */
package zalmerio.eye;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Test support: a product root made from the shipped product/conf in a temp folder, and a child
 * JVM that runs a scenario's main from that root (the product reads its root from the working
 * directory and keeps singletons, so every scenario gets its own JVM).
 */
public class TestProduct
{
	/** Copies product/conf and product/reports (and product/license when shipped) into root. */
	public static File make(File root) throws IOException
	{
		// The sources are relative to the test JVM's working directory, so product/ must exist
		// there; product/license is copied only when it is present.
		copy(new File("product/conf").toPath(), new File(root, "conf").toPath());
		copy(new File("product/reports").toPath(), new File(root, "reports").toPath());
		if (new File("product/license").exists())
			copy(new File("product/license").toPath(), new File(root, "license").toPath());
		return root;
	}

	private static void copy(Path from, Path to) throws IOException
	{
		// Files.walk yields each directory before its contents, so a folder is always created
		// before files are copied into it. try-with-resources closes the walk.
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) s::iterator)
			{
				// Resolving the relative path as a string lets the source and target belong to
				// different file systems.
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void write(File root, String path, String text) throws IOException
	{
		File f = new File(root, path);
		// Missing parent folders are created first. An existing file is overwritten, and the text
		// is written as UTF-8.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds members (ModuleMember elements) to the shipped root module of a root made by make, as the administration pages leave them. */
	public static void rootMembers(File root, String members) throws IOException
	{
		// The members are inserted before each "</Module>"; a file without that tag is written
		// back unchanged.
		write(root, "conf/modules/rootModule.xml", read(new File(root, "conf/modules/rootModule.xml")).replace("</Module>", members + "</Module>"));
	}

	public static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs main of the given class in a child JVM whose working directory is root; returns what it
	 * printed (stdout and stderr). Fails when it does not end in time or ends with an error code.
	 */
	public static String run(File root, Class main, String... args) throws Exception
	{
		return run(root, new String[0], main, args);
	}

	public static String run(File root, String[] jvmArgs, Class main, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		// Under Surefire the child gets the test class path from surefire.test.class.path;
		// otherwise it gets this JVM's own class path.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		// JVM options come before the class name and program arguments after it, as the java
		// launcher reads them.
		Collections.addAll(cmd, jvmArgs);
		cmd.add(main.getName());
		Collections.addAll(cmd, args);
		// stderr is merged into stdout, so one reader drains both and the child cannot stall on a
		// full second pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reading on its own thread keeps the pipe drained while waitFor blocks. The loop ends
		// when read returns -1 at end of stream.
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream())
			{
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			}
			catch (IOException e)
			{
			}
		});
		reader.start();
		// After 120 seconds the child is killed, and the error carries whatever it had printed so
		// far.
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			throw new AssertionError("scenario did not end: " + out);
		}
		// join waits for the reader to copy the last bytes before out is turned into text.
		reader.join();
		String text = out.toString("UTF-8");
		if (p.exitValue() != 0)
			throw new AssertionError("scenario ended with " + p.exitValue() + ":\n" + text);
		return text;
	}

	/**
	 * Starts Tomcat on a loopback port serving the root's defaultroot/logeye as /logeye (the
	 * webapp's own web.xml: its start servlet, filter and listener); in a scenario's JVM.
	 * @return the HTTP port
	 */
	public static int startWebapp() throws Exception
	{
		return startWebapp(0);
	}

	/** @param port the port to serve on, 0 for any free one */
	public static int startWebapp(int port) throws Exception
	{
		org.apache.catalina.startup.Tomcat tomcat = new org.apache.catalina.startup.Tomcat();
		// The base directory is ServletContainer under the working directory, which addWebapp
		// creates in the root.
		tomcat.setBaseDir(new File("ServletContainer").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		// With port 0 a free port is bound, and getLocalPort below reports the one actually in
		// use.
		tomcat.setPort(port);
		// The connector's address limits listening to loopback, matching the host name.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// the welcome page, as the product's ServletContainer/conf/web.xml names it
		tomcat.addWebapp("/logeye", new File("defaultroot/logeye").getAbsolutePath()).addWelcomeFile("ZalmerioEye.html");
		tomcat.start();
		return tomcat.getConnector().getLocalPort();
	}

	/** Adds the webapp (product/defaultroot) to a root made by make. */
	public static void addWebapp(File root) throws IOException
	{
		copy(new File("product/defaultroot").toPath(), new File(root, "defaultroot").toPath());
		new File(root, "ServletContainer").mkdirs();
	}

	/** The value printed by a scenario as a line "key=value", or null. */
	public static String value(String output, String key)
	{
		String v = null;
		// Splits on LF or CRLF. When a key is printed more than once, the last line wins. The "="
		// must follow the key directly, so "next" does not match a line "next2=…".
		for (String line : output.split("\r?\n"))
			if (line.startsWith(key + "="))
				v = line.substring(key.length() + 1);
		return v;
	}

	/**
	 * A request as the container hands it on: parameters, headers, cookies, remote user, and a
	 * session created on demand.
	 */
	public static HttpServletRequest request(Map<String, String> params, Map<String, String> headers, Cookie[] cookies,
			String remoteUser, HttpSession[] session)
	{
		// One handler answers every call by switching on the method name; methods not listed
		// return null.
		return (HttpServletRequest) Proxy.newProxyInstance(TestProduct.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, a) -> {
					switch (m.getName())
					{
						case "getParameter":
							return params.get(a[0]);
						case "getHeader":
							return headers.get(a[0]);
						case "getHeaderNames":
							return Collections.enumeration(headers.keySet());
						case "getCookies":
							return cookies;
						case "getRemoteUser":
							return remoteUser;
						case "getServletPath":
							return "/index.jsp";
						case "getContextPath":
							return "/logeye";
						case "getRemoteAddr":
							return "127.0.0.1";
						case "getRemoteHost":
							return "localhost";
						case "getSession":
							// getSession() and getSession(true) create a session on first use and
							// store it in session[0], so the caller's array sees it and later
							// calls get the same one. getSession(false) returns whatever is
							// stored, which may be null.
							if (session[0] == null && (a == null || a.length == 0 || Boolean.TRUE.equals(a[0])))
								session[0] = session();
							return session[0];
						case "getAttribute":
							return null;
						// hashCode and equals go by identity, so the proxy behaves consistently as
						// a map key.
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == a[0];
						default:
							return null;
					}
				});
	}

	public static HttpSession session()
	{
		Map<String, Object> attrs = new HashMap<String, Object>();
		// The id is "S" followed by the nanosecond clock reading taken when the session is made.
		String id = "S" + System.nanoTime();
		return (HttpSession) Proxy.newProxyInstance(TestProduct.class.getClassLoader(), new Class[] { HttpSession.class },
				(proxy, m, a) -> {
					switch (m.getName())
					{
						case "getAttribute":
							return attrs.get(a[0]);
						case "setAttribute":
							attrs.put((String) a[0], a[1]);
							return null;
						case "removeAttribute":
							attrs.remove(a[0]);
							return null;
						case "getAttributeNames":
							return Collections.enumeration(new ArrayList<String>(attrs.keySet()));
						case "getId":
							return id;
						case "invalidate":
							// invalidate only clears the attributes; the proxy keeps answering
							// afterwards.
							attrs.clear();
							return null;
						case "getCreationTime":
						case "getLastAccessedTime":
							return System.currentTimeMillis();
						case "getMaxInactiveInterval":
							return 1800;
						case "isNew":
							return false;
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == a[0];
						case "toString":
							return "session " + id;
						default:
							return null;
					}
				});
	}
}
