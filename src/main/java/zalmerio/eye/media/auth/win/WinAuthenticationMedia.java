/*
 * Manages Windows share logins by running net use as an external process and caching each
 * logged-in UNC target in a static map shared by all instances. connect works out the target and
 * reuses a cached login by refreshing its time; otherwise it runs net use and, on success, caches
 * the target and starts the daemon cleaner. close only clears the instance flag unless asked to
 * remove the login now. getTimeDiff runs net time against the target's host. Every command goes
 * through run, which returns the merged output text.
 */
package zalmerio.eye.media.auth.win;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.auth.AuthenticationMedia;

/**
 * Logs in to a Windows share (a UNC path such as \\host\share) with a Windows account, through
 * "net use". With goToHome the login is to the host itself (\\host\IPC$). Logins are kept for
 * reuse after close(); the cleaner thread removes those unused for media.winAuth.idleTimeout ms,
 * and close(true) removes one at once. Windows only.
 */
public class WinAuthenticationMedia extends AuthenticationMedia implements Media
{
	static Logger log = Logger.getLogger(WinAuthenticationMedia.class);

	public static final String WIN_AUTH_MEDIA_TYPE = "WinAuthMedia";

	/**
	 * Read once when the class loads, in milliseconds; 300000, five minutes, when the property is
	 * not set.
	 */
	public static final long IDLE_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.winAuth.idleTimeout", 300000);

	/** the logins made, by target, with the time they were last used */
	protected static final Map connections = new HashMap();

	/** removes the logins unused for IDLE_TIMEOUT; started with the first login */
	public static CleanerThread cleanerThread = null;

	protected boolean goToHome = false;

	/**
	 * Set by connect and later read by close(true) to know which login to remove; it stays null
	 * until connect has run.
	 */
	protected String target = null;

	public String getType()
	{
		return WIN_AUTH_MEDIA_TYPE;
	}

	public void setGoToHome(boolean goToHome)
	{
		this.goToHome = goToHome;
	}

	public boolean isGoToHome()
	{
		return goToHome;
	}

	/**
	 * The UNC target of the login: the path, or with goToHome the IPC$ share of its host
	 */
	protected String getTarget()
	{
		String p = path;
		// Falls back to the account's host only for a WinAuthenticationAccount that has one. A
		// null path with any other account gives null.
		if ((p == null || p.length() == 0) && account instanceof WinAuthenticationAccount && account.getHost() != null)
			p = "\\\\" + account.getHost();
		if (p == null)
			return null;
		// Changes forward slashes to backslashes and drops one trailing backslash, so //srv/share/
		// becomes \\srv\share.
		p = p.replace('/', '\\');
		if (p.endsWith("\\"))
			p = p.substring(0, p.length() - 1);
		// The host is the text between the leading \\ and the next backslash, so \\srv\share\dir
		// gives \\srv\IPC$. A path that is not UNC ignores goToHome.
		if (goToHome && p.startsWith("\\\\"))
		{
			int index = p.indexOf('\\', 2);
			String host = index > 0 ? p.substring(2, index) : p.substring(2);
			return "\\\\" + host + "\\IPC$";
		}
		return p;
	}

	public boolean connect()
	{
		// The target is kept on the instance even when the rest of connect fails.
		target = getTarget();
		if (target == null || account == null)
		{
			errorMessage = "No path or account to log in with";
			return false;
		}
		synchronized (connections)
		{
			// A cached login is reused without running net use, and refreshing its time keeps the
			// cleaner from removing it.
			if (connections.containsKey(target))
			{
				connections.put(target, new Long(System.currentTimeMillis()));
				isConnected = true;
				return true;
			}
		}
		String user = account.getUser();
		if (account instanceof WinAuthenticationAccount && ((WinAuthenticationAccount)account).getDomain() != null)
			user = ((WinAuthenticationAccount)account).getDomain() + "\\" + user;
		List cmd = new ArrayList();
		cmd.add("net");
		cmd.add("use");
		cmd.add(target);
		// A null password is passed as an empty argument, so /user: stays in the same position.
		cmd.add(account.getPassword() == null ? "" : account.getPassword());
		cmd.add("/user:" + user);
		String out = run(cmd);
		// Success is judged only from the command's text: output containing successfully or 1219
		// counts as logged in. A null output, meaning the command could not run, is a failure.
		isConnected = out != null && (out.indexOf("successfully") >= 0 || out.indexOf("1219") >= 0);
		if (isConnected)
		{
			// The cleaner is only ever started here, under the map lock, so two concurrent
			// connects cannot start two cleaners.
			synchronized (connections)
			{
				connections.put(target, new Long(System.currentTimeMillis()));
				startCleaner();
			}
		}
		else
		{
			errorMessage = "Failed to log in to " + target + (out != null ? ": " + out.trim() : "");
			log.error(errorMessage);
		}
		return isConnected;
	}

	public boolean close()
	{
		return close(false);
	}

	/**
	 * @param removeNow true removes the login now, else it is kept for reuse until idle
	 */
	public boolean close(boolean removeNow)
	{
		// The instance always reports itself disconnected, even though the cached login normally
		// stays for a later connect to reuse.
		isConnected = false;
		if (removeNow && target != null)
		{
			synchronized (connections)
			{
				connections.remove(target);
			}
			// net use /delete runs outside the lock, so a slow command does not block other
			// connects.
			deleteConnection(target);
		}
		return true;
	}

	protected static void deleteConnection(String target)
	{
		List cmd = new ArrayList();
		cmd.add("net");
		cmd.add("use");
		cmd.add(target);
		cmd.add("/delete");
		// /y answers the confirmation prompt of net use, so the command does not wait for input.
		cmd.add("/y");
		run(cmd);
	}

	/**
	 * Remote time less local time in milliseconds, by "net time" of the path's host
	 */
	public long getTimeDiff()
	{
		String p = getTarget();
		if (p == null || !p.startsWith("\\\\"))
			return 0;
		int index = p.indexOf('\\', 2);
		// The host keeps its leading backslashes: \\srv\share, or \\srv\IPC$ with goToHome, gives
		// \\srv as the argument to net time.
		String host = index > 0 ? p.substring(0, index) : p;
		List cmd = new ArrayList();
		cmd.add("net");
		cmd.add("time");
		cmd.add(host);
		// Compares the remote time with the midpoint of the local times before and after the
		// command. For example, before 1000, after 1400 and remote 1500 give 1500 - 1200 = 300.
		long before = System.currentTimeMillis();
		String out = run(cmd);
		long after = System.currentTimeMillis();
		if (out == null)
			return 0;
		int is = out.indexOf(" is ");
		if (is < 0)
			return 0;
		// Takes the text after the first " is " up to the end of that line. It is parsed with the
		// default locale's short date and medium time format, and any other layout fails the parse
		// and returns 0, the same as no difference.
		String timeStr = out.substring(is + 4).split("\r?\n")[0].trim();
		try
		{
			Date d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(timeStr);
			return d.getTime() - (before + after) / 2;
		}
		catch (Exception e)
		{
			log.error("Failed to parse the time of " + host + ": " + timeStr);
			return 0;
		}
	}

	/**
	 * Runs a command and returns its output (with its error output), null when it cannot run
	 */
	protected static String run(List cmd)
	{
		try
		{
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Merging the error output into standard output lets one read drain both, so the
			// process cannot stall on a full error pipe.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads to the end of the stream before waitFor, so the output pipe never fills while
			// the command waits.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			p.waitFor();
			// The bytes are decoded with the platform's default charset.
			return out.toString();
		}
		catch (Exception e)
		{
			// Any failure, including an interrupt while waiting, yields null, which callers treat
			// as a failed command.
			log.error("Failed to run " + cmd.get(0) + " " + cmd.get(1), e);
			return null;
		}
	}

	protected static void startCleaner()
	{
		// A new cleaner is made only when none exists or the last one has ended. The daemon flag
		// keeps it from holding the JVM open.
		if (cleanerThread == null || !cleanerThread.isAlive())
		{
			cleanerThread = new CleanerThread();
			cleanerThread.setDaemon(true);
			cleanerThread.start();
		}
	}

	/**
	 * Removes the logins unused for IDLE_TIMEOUT until it is stopped
	 */
	public static class CleanerThread extends Thread
	{
		protected volatile boolean stopped = false;

		public CleanerThread()
		{
			super("WinAuthenticationMediaCleaner");
		}

		public void setStopped(boolean stopped)
		{
			this.stopped = stopped;
			if (stopped)
				interrupt();
		}

		public boolean isStopped()
		{
			return stopped;
		}

		public void run()
		{
			while (!stopped)
			{
				try
				{
					// Checks every fifth of the idle timeout, but at least one second apart. With
					// 300000 ms it checks every 60000 ms, so a login may outlive IDLE_TIMEOUT by
					// up to one interval.
					Thread.sleep(Math.max(1000, IDLE_TIMEOUT / 5));
				}
				catch (InterruptedException e)
				{
				}
				List idle = new ArrayList();
				synchronized (connections)
				{
					long now = System.currentTimeMillis();
					for (Iterator it = connections.entrySet().iterator(); it.hasNext();)
					{
						Map.Entry entry = (Map.Entry)it.next();
						// Once stopped, every entry counts as idle, so the last sweep logs out all
						// cached targets before the loop ends.
						if (stopped || now - ((Long)entry.getValue()).longValue() > IDLE_TIMEOUT)
						{
							idle.add(entry.getKey());
							it.remove();
						}
					}
				}
				// Logins are deleted after the lock is released, so connect is not blocked while
				// net use /delete runs.
				for (int i = 0; i < idle.size(); i++)
					deleteConnection((String)idle.get(i));
			}
		}
	}
}
