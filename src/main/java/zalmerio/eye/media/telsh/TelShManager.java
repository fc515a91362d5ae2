/*
 * Routes each remote operation by useProxy: a client media hands commands, sessions and uploads to
 * the proxy media its pool returns, while a proxy connects in connectToHost and runs commands
 * through execute after prepareCommand wraps them. Right after login, initHostInfo runs uname, pwd
 * and less -V and only then builds the SSH configuration that later commands and the agent check
 * read. The file helpers build shell snippets around quote() and parse marker words or ls and gzip
 * columns from the output. The errorMessage field is shared: executeCommand clears it, stderr or
 * failures refill it, and the permission helpers quote it.
 */
package zalmerio.eye.media.telsh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.KBIAuthenticationClient;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.agent.AgentSshFileHandler;
import zalmerio.eye.media.telsh.agent.ZalmeRioAgentClient;
import zalmerio.eye.media.telsh.agent.comm.console.SSHAgentConsoleCommunication;
import zalmerio.eye.media.telsh.config.SshConfigurationManager;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.media.telsh.impl.CustomSshClient;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The SSH media: runs commands on a remote host, lists its files and gives shell sessions that
 * page remote files (LessFileHandler) or talk to the Zalmerio agent (AgentSshFileHandler).
 * <p>
 * A media that uses the proxy (the default) is a client of the pool of its account
 * (TelShMediaPoolManager): its connections, sessions and commands are those of the pool's proxy
 * medias. A proxy media (setUseProxy(false)) holds one SSH connection (j2ssh), its sessions and
 * what was learnt of the host at login (os type, less version, home directory). An account that
 * is not SSH (isSsh false) is reached over telnet instead: each command and session logs in on its
 * own (TelnetTelShSession); files are copied over SSH only.
 */
public class TelShManager extends AbstractMedia implements Media {
	static Logger log = Logger.getLogger(TelShManager.class);

	public static final String SSH_MEDIA_TYPE = "SshMedia";

	/** file types of getFileType */
	public static final int FILE_TYPE_NOT_FOUND = -1;
	public static final int FILE_TYPE_DIRECTORY = 0;
	public static final int FILE_TYPE_FILE = 1;

	/** list modes of getList */
	public static final int LIST_ALL = 0;
	public static final int LIST_DIRECTORIES = 1;
	public static final int LIST_FILES = 2;

	/**
	 * Matched as prefixes of the trimmed uname answer in isOsTypeSupported, so any os type that
	 * starts with one of these names counts.
	 */
	protected static final String[] SUPPORTED_OS_TYPES = new String[] { "Linux", "SunOS", "AIX", "HP-UX", "Darwin", "FreeBSD", "OpenBSD", "NetBSD" };

	/**
	 * Read once when the class loads, with 30000 when the property is absent; it is passed both to
	 * the SSH connect and to every telnet session, and later changes to the property are not seen.
	 */
	protected static final int CONNECT_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.connectTimeout", 30000);

	protected TelnetAccount account = null;
	protected String id = null;
	protected boolean useProxy = true;
	protected boolean usePseudoTerminal = true;

	/** the SSH connection of a proxy media */
	protected CustomSshClient sshc = null;
	/**
	 * For a client media this only says the pool accepted it; for a proxy it is set after
	 * authentication, and isConnected also checks the live SSH client.
	 */
	protected boolean connected = false;
	/**
	 * Open sessions of a proxy media keyed by session id; every read and change locks on the map
	 * itself, so getSession, closeSession and forceClose can run from different threads.
	 */
	protected HashMap sessions = new HashMap();

	/**
	 * Built in initHostInfo once the host facts are known, or lazily by getSshUtil; a client media
	 * takes the instance of its pool or proxy.
	 */
	protected SshUtil sshUtil = null;
	protected String osType = null;
	protected int lessVersion = -1;
	protected boolean hasLessCommand = false;
	protected String homeDir = null;
	protected Properties remoteEnv = new Properties();
	protected Properties agentInfo = new Properties();
	/**
	 * True only when the configuration's useAgent is on and agentConsoleCommand is not empty;
	 * createSshhandler picks the agent or less by it.
	 */
	protected boolean supportAgent = false;

	protected boolean markedForClose = false;
	/**
	 * Time of the last failed connect, -1 after a successful one; only the connect methods and the
	 * setter change it.
	 */
	protected long connectionErrorTimestamp = -1;
	/**
	 * Each of these three holds the start time of work in progress on the SSH connection, an
	 * upload, or a global-session command, and is reset to -1 in a finally block when that work
	 * ends, so -1 means idle.
	 */
	protected long sshcLastActivity = -1;
	protected long sftpLastActivity = -1;
	protected long globalSessionLastActivity = -1;
	/**
	 * Lets executeSynchronizedGlobalSessionCommand run one command at a time per proxy media,
	 * apart from the synchronized methods that lock on this.
	 */
	protected final Object globalSessionLock = new Object();

	protected JobStatus sshStatus = new JobStatus();

	public TelShManager() {
	}

	public String getType() {
		return SSH_MEDIA_TYPE;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TelnetAccount getAccount() {
		return account;
	}

	public void setAccount(TelnetAccount account) {
		this.account = account;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean isUsePseudoTerminal() {
		return usePseudoTerminal;
	}

	public void setUsePseudoTerminal(boolean usePseudoTerminal) {
		this.usePseudoTerminal = usePseudoTerminal;
	}

	protected TelShMediaPool getPool() {
		// Looks the pool up on every call rather than caching it; null only when no account is
		// set.
		return account == null ? null : TelShMediaPoolManager.getInstance().getPool(account);
	}

	// ///////////////////////////////////////////////////////////////////
	// connection
	// ///////////////////////////////////////////////////////////////////

	public boolean connect(Account account) {
		// Any other account type is refused with an error message instead of failing on the cast.
		if (!(account instanceof TelnetAccount)) {
			errorMessage = "Not an SSH account";
			return false;
		}
		setAccount((TelnetAccount) account);
		return connect();
	}

	public boolean connect(TelnetAccount account) {
		// The cast picks connect(Account), which checks the type and sets the account; without it
		// this overload would call itself.
		return connect((Account) account);
	}

	/**
	 * Connects with the account set before: a client media joins the pool of the account, a proxy
	 * media logs in to the host.
	 */
	public synchronized boolean connect() {
		if (account == null) {
			errorMessage = "No SSH account was set";
			return false;
		}
		if (useProxy) {
			// The client copies host facts from the pool and, when the pool has a proxy media,
			// from that proxy too, so getOsType and getHomeDir answer without a login of its own;
			// copyHostInfo runs last and overrides what the pool gave.
			TelShMediaPool pool = getPool();
			connected = pool.connect(this);
			if (connected) {
				hasLessCommand = pool.isHasLessCommand();
				remoteEnv = pool.getRemoteEnv();
				sshUtil = pool.getSshUtil();
				supportAgent = pool.isSupportAgent();
				TelShManager proxy = pool.getMedia();
				if (proxy != null)
					copyHostInfo(proxy);
			} else {
				errorMessage = "Failed to connect to account " + account.getAccountName();
			}
			return connected;
		}
		return connectToHost();
	}

	/**
	 * Replaces every host fact with the proxy's but keeps this media's sshUtil when the proxy has
	 * none; the Properties objects are shared, not copied, so a change through one media shows in
	 * the other.
	 */
	protected void copyHostInfo(TelShManager proxy) {
		osType = proxy.getOsType();
		lessVersion = proxy.getLessVersion();
		hasLessCommand = proxy.isHasLessCommand();
		homeDir = proxy.getHomeDir();
		remoteEnv = proxy.getRemoteEnv();
		agentInfo = proxy.getAgentInfo();
		supportAgent = proxy.isSupportAgent();
		if (proxy.getSshUtil() != null)
			sshUtil = proxy.getSshUtil();
	}

	protected boolean connectToHost() {
		// A telnet account keeps no lasting connection, so it goes through a trial login instead.
		if (!account.isSsh())
			return connectOverTelnet();
		// Returns early while the SSH connection is up, so repeated calls do not open a second
		// client.
		if (connected && sshc != null && sshc.isConnected())
			return true;
		sshStatus.setCurrentStatus("Connecting");
		sshcLastActivity = System.currentTimeMillis();
		try {
			String host = ZalmerioUtil.replaceWithEnvVariables(account.getNetAddress());
			// A new client is built on every attempt; a failed attempt ends in disconnect, which
			// drops it again.
			sshc = new CustomSshClient();
			SshConnectionProperties props = new SshConnectionProperties();
			props.setHost(host);
			props.setPort(account.getPort());
			props.setUsername(account.getUserName());
			sshc.connect(props, CONNECT_TIMEOUT, new IgnoreHostKeyVerification());

			PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
			pwd.setUsername(account.getUserName());
			pwd.setPassword(account.getPassword());
			int result = sshc.authenticate(pwd);
			if (result != AuthenticationProtocolState.COMPLETE) {
				// some servers only offer keyboard-interactive
				KBIAuthenticationClient kbi = new KBIAuthenticationClient();
				kbi.setUsername(account.getUserName());
				kbi.setKBIRequestHandler(new ZalmeRioKBIRequestHandler(account.getPassword()));
				result = sshc.authenticate(kbi);
			}
			// Reached when both password and keyboard-interactive login fail; disconnect clears
			// connected and drops the client, so isConnected reports false and the next call
			// starts over.
			if (result != AuthenticationProtocolState.COMPLETE) {
				errorMessage = "Authentication failed for user " + account.getUserName() + " on " + host;
				log.error(errorMessage);
				disconnect();
				connectionErrorTimestamp = System.currentTimeMillis();
				return false;
			}
			// The host facts are gathered only after connected is true, as initHostInfo runs its
			// commands through execute on this new connection; a failure inside it is logged there
			// and does not fail the login.
			connected = true;
			connectionErrorTimestamp = -1;
			sshStatus.setCurrentStatus("Connected");
			initHostInfo();
			return true;
		} catch (Exception e) {
			errorMessage = "Failed to connect to " + account.getNetAddress() + ": " + e.getMessage();
			log.error("Failed to connect to account " + account.getAccountName(), e);
			disconnect();
			connectionErrorTimestamp = System.currentTimeMillis();
			return false;
		} finally {
			// Also runs after initHostInfo, whose own execute calls have already set and cleared
			// this field.
			sshcLastActivity = -1;
		}
	}

	/**
	 * A telnet account: one login is tried, then every command or session logs in on its own
	 */
	protected boolean connectOverTelnet() {
		// Only the flag is kept: the trial session is closed in finally even on success, and later
		// commands and sessions log in anew.
		if (connected)
			return true;
		sshStatus.setCurrentStatus("Connecting");
		TelnetTelShSession session = new TelnetTelShSession(account, CONNECT_TIMEOUT);
		try {
			connected = session.login();
			if (!connected) {
				errorMessage = "Authentication failed for user " + account.getUserName() + " on " + account.getNetAddress();
				log.error(errorMessage);
				connectionErrorTimestamp = System.currentTimeMillis();
				return false;
			}
		} catch (IOException e) {
			errorMessage = "Failed to connect to " + account.getNetAddress() + ": " + e.getMessage();
			log.error("Failed to connect to account " + account.getAccountName(), e);
			connectionErrorTimestamp = System.currentTimeMillis();
			return false;
		} finally {
			try {
				session.close();
			} catch (IOException e) {
			}
		}
		connectionErrorTimestamp = -1;
		sshStatus.setCurrentStatus("Connected");
		// Each command initHostInfo runs here is a separate telnet login, because execute has no
		// open connection for telnet accounts.
		initHostInfo();
		return true;
	}

	/**
	 * Learns the host after login: os type, home directory, less version, then the SSH
	 * configuration that applies to them.
	 */
	protected void initHostInfo() {
		try {
			// uname, pwd and less -V run in that order; a null answer leaves osType or homeDir
			// null and lessVersion -1, so a host without less gets hasLessCommand false.
			String out = execute("uname", true);
			osType = out == null ? null : out.trim();
			out = execute("pwd", true);
			homeDir = out == null ? null : out.trim();
			out = execute("less -V", true);
			lessVersion = parseLessVersion(out);
			hasLessCommand = lessVersion > 0;
			remoteEnv = new Properties();
			if (osType != null)
				remoteEnv.setProperty("osType", osType);
			if (homeDir != null)
				remoteEnv.setProperty("home", homeDir);
			remoteEnv.setProperty("lessVersion", String.valueOf(lessVersion));
			// Must follow the three commands, because the configuration query is built from this
			// media's os type and less version; supportAgent below reads the result.
			updateSshUtil();
			String agentCommand = getAgentConsoleCommand();
			// useAgent defaults to false, so the agent is used only when the configuration turns
			// it on and gives a non-empty agentConsoleCommand.
			supportAgent = sshUtil.getPropertyAsBoolean("useAgent", false) && agentCommand != null && agentCommand.length() > 0;
			agentInfo = new Properties();
			// Properties.setProperty rejects null values, so a missing address or user is stored
			// as an empty string.
			agentInfo.setProperty("host", account.getNetAddress() == null ? "" : account.getNetAddress());
			agentInfo.setProperty("user", account.getUserName() == null ? "" : account.getUserName());
			if (agentCommand != null)
				agentInfo.setProperty("command", agentCommand);
		} catch (Exception e) {
			// Any failure keeps the facts learnt so far; the connect still reports success.
			log.error("Failed to get host information of account " + account.getAccountName(), e);
		}
	}

	/**
	 * Returns the leading digits of the word after the first 'less' that has any, e.g. 'less 551
	 * (PCRE regular expressions)' gives 551 and 'less 458x' gives 458; -1 when the output is null
	 * or holds no such number.
	 */
	protected static int parseLessVersion(String out) {
		if (out == null)
			return -1;
		StringTokenizer st = new StringTokenizer(out);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equalsIgnoreCase("less") && st.hasMoreTokens()) {
				String v = st.nextToken();
				StringBuffer digits = new StringBuffer();
				for (int i = 0; i < v.length() && Character.isDigit(v.charAt(i)); i++)
					digits.append(v.charAt(i));
				if (digits.length() > 0)
					return Integer.parseInt(digits.toString());
			}
		}
		return -1;
	}

	/**
	 * Re-reads the SSH configuration (conf/general/ssh) for the host, user, os type and less
	 * version of this media.
	 */
	public void updateSshUtil() {
		// The first call builds the SshUtil; later calls update the same instance, so every media
		// holding that object sees the new configuration.
		if (sshUtil == null)
			sshUtil = new SshUtil(SshConfigurationManager.getInstance().buildSshConfigurationQuery(this));
		else
			sshUtil.update(SshConfigurationManager.getInstance().buildSshConfigurationQuery(this));
	}

	public SshUtil getSshUtil() {
		// Built on first use when no connect has done it yet, in which case the query sees host
		// facts that are still unset.
		if (sshUtil == null)
			updateSshUtil();
		return sshUtil;
	}

	public boolean isConnected() {
		// A client trusts its own flag; a proxy also requires the SSH client to be connected, so a
		// dropped connection reads as not connected and the next command reconnects.
		if (useProxy)
			return connected;
		return connected && isSshClientConnected();
	}

	/**
	 * Whether the SSH connection is up; for a client media, whether its pool has one
	 */
	public boolean isSshClientConnected() {
		// A client is connected when its flag is set and the pool's current proxy media, if there
		// is one, still has a live connection.
		if (useProxy) {
			TelShMediaPool pool = account == null ? null : getPool();
			TelShManager proxy = pool == null ? null : pool.getCurrentMedia();
			return connected && (proxy == null || proxy.isSshClientConnected());
		}
		// Telnet keeps no connection between commands, so the flag from the trial login is all
		// there is.
		if (account != null && !account.isSsh())
			return connected;
		return sshc != null && sshc.isConnected();
	}

	public boolean close() {
		// A client gives its place back to the pool only when it had joined one; a proxy closes
		// each session first and then drops the connection.
		if (useProxy) {
			if (connected && account != null)
				getPool().close(this);
			connected = false;
			return true;
		}
		closeAllSessions();
		disconnect();
		return true;
	}

	public boolean forceClose() {
		return forceClose(0);
	}

	/**
	 * Drops the connection at once, without the exit commands of the sessions
	 */
	public boolean forceClose(int mode) {
		// Sessions are removed from the map without their close, and so without their exit
		// commands, then the connection is dropped; a client just does what close does.
		if (useProxy)
			return close();
		synchronized (sessions) {
			sessions.clear();
		}
		disconnect();
		return true;
	}

	protected void disconnect() {
		// The flag is cleared first so callers see the media as disconnected even when the
		// client's disconnect throws; that error is only logged at debug level.
		connected = false;
		if (sshc != null) {
			try {
				sshc.disconnect();
			} catch (Exception e) {
				log.debug("Failed to disconnect", e);
			}
			sshc = null;
		}
		sshStatus.setCurrentStatus("Disconnected");
	}

	public boolean isMarkedForClose() {
		return markedForClose;
	}

	public void handleMarkedForClose(boolean markedForClose) {
		this.markedForClose = markedForClose;
	}

	public long getConnectionErrorTimestamp() {
		return connectionErrorTimestamp;
	}

	public void setConnectionErrorTimestamp(long connectionErrorTimestamp) {
		this.connectionErrorTimestamp = connectionErrorTimestamp;
	}

	public long getSshcLastActivity() {
		return sshcLastActivity;
	}

	public long getSftpLastActivity() {
		return sftpLastActivity;
	}

	public long getGlobalSessionLastActivity() {
		return globalSessionLastActivity;
	}

	public boolean isPoolExhausted() {
		// Only a client media asks its pool; a proxy media answers false.
		return useProxy && account != null && getPool().isPoolExhausted();
	}

	/**
	 * Runs a no-op command so the connection is not dropped as idle
	 */
	public boolean sendKeepAlive() {
		try {
			// Runs 'true' through execute directly, without prepareCommand or the connect and
			// proxy routing of executeCommand, and reports false on any exception.
			execute("true", false);
			return true;
		} catch (Exception e) {
			log.error("Failed to send keep alive to account " + (account == null ? null : account.getAccountName()), e);
			return false;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// sessions
	// ///////////////////////////////////////////////////////////////////

	public TelShSession getSession() {
		return getSession(new TelShSessionRequest(this));
	}

	/**
	 * A new shell session; a client media takes it from a proxy media of its pool
	 */
	public TelShSession getSession(TelShSessionRequest sessionRequest) {
		// A client connects first if needed and names itself as the request's client media unless
		// another was set, then lets the pool pick the proxy and open the session.
		if (useProxy) {
			if (!connected && !connect())
				return null;
			if (sessionRequest.getClientMedia() == null)
				sessionRequest.setClientMedia(this);
			return getPool().getSession(sessionRequest);
		}
		if (!isConnected() && !connectToHost())
			return null;
		TelnetAccountPolicy policy = (TelnetAccountPolicy) account.getAccountPolicy();
		// A positive maxSessionsPerConnection caps the sessions in the map: with a limit of 3 and
		// 3 registered, null is returned without opening anything; 0 or less means no limit.
		if (policy != null && policy.getMaxSessionsPerConnection() > 0 && getSessionCount() >= policy.getMaxSessionsPerConnection())
			return null;
		sshcLastActivity = System.currentTimeMillis();
		try {
			TelShSession session;
			if (!account.isSsh()) {
				// A telnet session is its own login; a refused login closes it and returns null.
				TelnetTelShSession telnet = new TelnetTelShSession(account, CONNECT_TIMEOUT);
				if (!telnet.login()) {
					telnet.close();
					return null;
				}
				session = telnet;
			} else {
				// The request goes with the channel opening; an SSH session is given 'exit' as its
				// exit command, a telnet session keeps its own.
				SessionChannelClient channel = sshc.openSessionChannel(null, sessionRequest);
				session = new DefaultTelShSession(channel);
				session.setExitCommand("exit");
			}
			synchronized (sessions) {
				// Registered by id so closeSession, containsSession and the limit above can find
				// it; a failure before here leaves nothing in the map.
				sessions.put(session.getId(), session);
			}
			return session;
		} catch (Exception e) {
			log.error("Failed to open session to account " + account.getAccountName(), e);
			return null;
		} finally {
			sshcLastActivity = -1;
		}
	}

	public boolean closeSession(TelShSession session) throws IOException {
		if (session == null)
			return true;
		// A client asks the pool to close the session by id; with no account set true is returned
		// at once.
		if (useProxy)
			return account == null || getPool().closeSession(session.getId());
		return closeSession(session.getId(), 0);
	}

	public boolean closeSession(String sessionId, int mode) throws IOException {
		// Only mode 0 closes the session; any other mode just forgets it and leaves it to the
		// caller. False when the id is not registered, e.g. already closed.
		TelShSession session = null;
		synchronized (sessions) {
			session = (TelShSession) sessions.remove(sessionId);
		}
		if (session == null)
			return false;
		if (mode == 0)
			session.close();
		return true;
	}

	protected void closeAllSessions() {
		ArrayList list;
		synchronized (sessions) {
			// The map is copied and cleared under the lock and the sessions are closed outside it,
			// so a slow close does not block other threads and one failure does not stop the rest.
			list = new ArrayList(sessions.values());
			sessions.clear();
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				((TelShSession) list.get(i)).close();
			} catch (IOException e) {
				log.debug("Failed to close session", e);
			}
		}
	}

	public boolean containsSession(String sessionId) {
		synchronized (sessions) {
			return sessions.containsKey(sessionId);
		}
	}

	public int getSessionCount() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	public boolean isSessionCanBeUsed(TelShSession session) {
		// A session stops counting as usable once the media is marked for close, even while it is
		// still open.
		return session != null && session.isOpen() && !markedForClose;
	}

	public boolean requestPseudoTerminal(TelShSession session, String term, int cols, int rows) {
		if (session == null)
			return false;
		try {
			return session.requestPseudoTerminal(term, cols, rows, 0, 0, "");
		} catch (IOException e) {
			log.error("Failed to request pseudo terminal", e);
			return false;
		}
	}

	public boolean startShell(TelShSession session) {
		if (session == null)
			return false;
		try {
			return session.startShell();
		} catch (IOException e) {
			log.error("Failed to start shell", e);
			return false;
		}
	}

	/**
	 * Sends the post login commands of the SSH configuration (postLoginCommands) to the shell
	 */
	public void executePostLoginCommands(TelShSession session) {
		// The value is split on the configuration's separator and each part wrapped by
		// prepareCommand; one failing command is logged and the rest still run.
		String[] commands = getSshUtil() == null ? null : splitValues(getSshUtil().getProperty("postLoginCommands"));
		for (int i = 0; commands != null && i < commands.length; i++) {
			try {
				session.executeCommand(prepareCommand(commands[i]));
			} catch (IOException e) {
				log.error("Failed to execute post login command " + commands[i], e);
			}
		}
	}

	protected static String[] splitValues(String value) {
		// Null, not an empty array, for no value; otherwise every separator splits, so a value, a
		// separator and a value give two entries, and a trailing separator adds an empty last one.
		if (value == null || value.length() == 0)
			return null;
		List list = new ArrayList();
		int from = 0;
		int index;
		String sep = zalmerio.eye.media.telsh.config.SshConfiguration.VALUES_SEP;
		while ((index = value.indexOf(sep, from)) >= 0) {
			list.add(value.substring(from, index));
			from = index + sep.length();
		}
		list.add(value.substring(from));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Wraps a command as the SSH configuration says (commandPrefix, commandSuffix)
	 */
	public String prepareCommand(String command) {
		SshUtil util = getSshUtil();
		if (util == null)
			return command;
		// A missing prefix or suffix counts as none; e.g. prefix 'nice ' and suffix ' 2>&1' turn
		// 'ls' into 'nice ls 2>&1'.
		return util.getProperty("commandPrefix", "") + command + util.getProperty("commandSuffix", "");
	}

	/**
	 * A handler reading remote files in the session: through the Zalmerio agent when the host
	 * supports it, else with less.
	 */
	public SshFileHandler createSshhandler(TelShSession session, boolean isOnline, int terminalCols, int terminalRows, int bytesCount) {
		// The agent path takes bytesCount and leaves out the terminal size; the less path takes
		// the terminal size and leaves out bytesCount.
		if (isSupportAgent()) {
			SSHAgentConsoleCommunication comm = new SSHAgentConsoleCommunication(getAgentInfo());
			comm.setMedia(this);
			comm.setSession(session);
			ZalmeRioAgentClient agentClient = new ZalmeRioAgentClient();
			agentClient.setComm(comm);
			return new AgentSshFileHandler(agentClient, isOnline, bytesCount);
		}
		return new LessFileHandler(session, terminalCols, terminalRows, this, isOnline);
	}

	// ///////////////////////////////////////////////////////////////////
	// commands
	// ///////////////////////////////////////////////////////////////////

	public String executeCommand(String command, boolean retrieve) {
		return executeCommand(command, retrieve, false);
	}

	/**
	 * Runs a command on the host; with retrieve, its output is returned. A client media runs it on
	 * a proxy media of its pool; useGlobalSession runs it in turn with the other commands of that
	 * proxy.
	 */
	public String executeCommand(String command, boolean retrieve, boolean useGlobalSession) {
		// Cleared first so a value left by an earlier call is not taken for this command's error;
		// execute refills it from stderr.
		errorMessage = null;
		try {
			if (useProxy) {
				if (!connected && !connect())
					return null;
				// A client asks its pool for a proxy on every call, and the proxy's error message
				// is copied back so getLastErrorMessage on the client tells what happened.
				TelShManager proxy = getPool().getMedia();
				if (proxy == null) {
					errorMessage = "No connection to account " + account.getAccountName();
					return null;
				}
				String result = useGlobalSession ? proxy.executeSynchronizedGlobalSessionCommand(command, retrieve) : proxy.executeCommand(command, retrieve, false);
				errorMessage = proxy.getLastErrorMessage();
				return result;
			}
			// A proxy reconnects on demand when its connection dropped; on both paths the command
			// is wrapped by prepareCommand before it runs.
			if (!isConnected() && !connectToHost())
				return null;
			if (useGlobalSession)
				return executeSynchronizedGlobalSessionCommand(command, retrieve);
			return execute(prepareCommand(command), retrieve);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			log.error("Failed to execute command " + command + " on account " + (account == null ? null : account.getAccountName()), e);
			return null;
		}
	}

	/**
	 * Runs commands one at a time on this connection
	 */
	public String executeSynchronizedGlobalSessionCommand(String command, boolean retrieve) {
		if (useProxy)
			return executeCommand(command, retrieve, true);
		synchronized (globalSessionLock) {
			// Set inside the lock, so it holds the start of the command now running, not of one
			// still waiting for the lock.
			globalSessionLastActivity = System.currentTimeMillis();
			try {
				if (!isConnected() && !connectToHost())
					return null;
				return execute(prepareCommand(command), retrieve);
			} catch (IOException e) {
				errorMessage = e.getMessage();
				log.error("Failed to execute command " + command, e);
				return null;
			} finally {
				globalSessionLastActivity = -1;
			}
		}
	}

	/**
	 * Runs a command in an exec channel of the connection; the error output becomes the last error
	 * message.
	 */
	protected String execute(String command, boolean retrieve) throws IOException {
		// A telnet account logs in for this one command and closes the session afterwards, even
		// when the command fails.
		if (account != null && !account.isSsh()) {
			TelnetTelShSession session = new TelnetTelShSession(account, CONNECT_TIMEOUT);
			try {
				if (!session.login())
					throw new IOException("Failed to log in to " + account.getNetAddress());
				return session.run(command, retrieve);
			} finally {
				session.close();
			}
		}
		// A media without an SSH client, such as one not connected, fails here instead of opening
		// a channel.
		if (sshc == null)
			throw new IOException("Not connected");
		sshcLastActivity = System.currentTimeMillis();
		SessionChannelClient channel = null;
		try {
			channel = sshc.openSessionChannel();
			// the output goes into out as it arrives: read through the channel's stream, the output
			// of a command that ended at once was lost when the channel closed before the first read
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			channel.bindOutputStream(out);
			// False means the server refused the request, which reaches the caller as an
			// IOException.
			if (!channel.executeCommand(command))
				throw new IOException("The server refused to execute " + command);
			InputStream in = channel.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			// ends at the command's end of output
			while ((n = in.read(buf)) >= 0) {
				if (retrieve)
					out.write(buf, 0, n);
			}
			try {
				InputStream err = channel.getStderrInputStream();
				ByteArrayOutputStream errOut = new ByteArrayOutputStream();
				// Reads only what stderr already holds, so this step never waits; any stderr text
				// replaces errorMessage, which otherwise keeps the value it had before the call.
				while (err.available() > 0 && (n = err.read(buf)) > 0)
					errOut.write(buf, 0, n);
				if (errOut.size() > 0)
					errorMessage = errOut.toString().trim();
			} catch (IOException e) {
				// no error output
			}
			// Decoded with the platform's default charset; null when no output was asked for.
			return retrieve ? out.toString() : null;
		} finally {
			if (channel != null) {
				try {
					// The channel is closed even after a failure, and a close error is dropped so
					// it does not hide the first one.
					channel.close();
				} catch (IOException e) {
				}
			}
			sshcLastActivity = -1;
		}
	}

	public String getLastErrorMessage() {
		return errorMessage;
	}

	// ///////////////////////////////////////////////////////////////////
	// files
	// ///////////////////////////////////////////////////////////////////

	/**
	 * The files (not directories) of a remote directory
	 */
	public XFileInfo[] getFileList(String source) {
		return getList(source, LIST_FILES);
	}

	/**
	 * The files of a directory whose names match a shell pattern (for example "app*.log")
	 */
	public XFileInfo[] getFileList(String path, String namePattern) {
		// Unlike getList, a failed command gives an empty array here, as parseLsOutput turns null
		// output into no entries; names are split from the directory that ls prints in front of
		// each match.
		if (namePattern == null || namePattern.length() == 0)
			return getFileList(path);
		String dir = path.endsWith("/") ? path : path + "/";
		// The pattern is appended to the directory, so 'app*.log' under '/var/log' becomes
		// '/var/log/app*.log'.
		String out = executeCommand(getSshUtil().constructLsCommand(dir + namePattern, true), true);
		return parseLsOutput(out, path, LIST_FILES, true);
	}

	/**
	 * The files and directories of a remote directory
	 */
	public XFileInfo[] getDirList(String path) {
		return getList(path, LIST_ALL);
	}

	/**
	 * Lists a remote directory (a file path lists that file): all entries, directories only or
	 * files only. Null when the listing failed.
	 */
	public XFileInfo[] getList(String path, int mode) {
		String out = executeCommand(getSshUtil().constructLsCommand(path), true);
		// Null, not an empty array, when the command failed, so callers can tell a failure from an
		// empty directory.
		if (out == null)
			return null;
		XFileInfo[] files = parseLsOutput(out, path, mode, false);
		// a file lists as itself, with its full path
		if (files.length == 1 && out.trim().split("\n").length == 1 && files[0].getName().indexOf('/') >= 0) {
			String name = files[0].getName();
			files[0].setDirectory(name.substring(0, name.lastIndexOf('/')));
			files[0].setName(name.substring(name.lastIndexOf('/') + 1));
		}
		return files;
	}

	/**
	 * Parses "ls -l" lines: permissions, links, owner, group, size, month, day, time or year, name
	 */
	protected XFileInfo[] parseLsOutput(String out, String directory, int mode, boolean namesWithPath) {
		List list = new ArrayList();
		if (out == null)
			return new XFileInfo[0];
		String[] lines = out.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Short lines and the 'total' header are skipped, and the first character must be an
			// ls file type letter, which drops error text and blank lines.
			if (line.length() < 10 || line.startsWith("total "))
				continue;
			char kind = line.charAt(0);
			if ("-dlcbps".indexOf(kind) < 0)
				continue;
			// Split into at most 9 fields so a name with spaces stays whole in the last one; the
			// indexes below assume owner and group are both shown.
			String[] tokens = line.trim().split("\\s+", 9);
			if (tokens.length < 9)
				continue;
			boolean isDir = kind == 'd';
			if ((mode == LIST_DIRECTORIES && !isDir) || (mode == LIST_FILES && isDir))
				continue;
			String name = tokens[8];
			// A symbolic link is listed as 'name -> target'; only the name is kept.
			if (kind == 'l' && name.indexOf(" -> ") > 0)
				name = name.substring(0, name.indexOf(" -> "));
			XFileInfo info = new XFileInfo();
			String dir = directory;
			// With namesWithPath the directory comes from the listed name, e.g.
			// '/var/log/app1.log' gives '/var/log' and 'app1.log'; otherwise every entry gets the
			// directory passed in.
			if (namesWithPath && name.indexOf('/') >= 0) {
				dir = name.substring(0, name.lastIndexOf('/'));
				name = name.substring(name.lastIndexOf('/') + 1);
			}
			info.setName(name);
			info.setDirectory(dir);
			info.setIsDirectory(isDir);
			try {
				// A size field that is not a number, as for a device file, gives 0 instead of
				// dropping the entry.
				info.setSize(Long.parseLong(tokens[4]));
			} catch (NumberFormatException e) {
				info.setSize(0);
			}
			info.setLastupdate(parseLsDate(tokens[5], tokens[6], tokens[7]));
			list.add(info);
		}
		return (XFileInfo[]) list.toArray(new XFileInfo[list.size()]);
	}

	protected static long parseLsDate(String month, String day, String timeOrYear) {
		try {
			Calendar now = Calendar.getInstance();
			// The column holds either a time or a year; a time is first paired with the current
			// year, and month names are parsed in English whatever the default locale.
			if (timeOrYear.indexOf(':') > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH:mm yyyy", Locale.ENGLISH);
				Date d = sdf.parse(month + " " + day + " " + timeOrYear + " " + now.get(Calendar.YEAR));
				// ls shows the time for the last six months; a date ahead of now is of last year
				if (d.getTime() > now.getTimeInMillis() + 24L * 3600 * 1000)
					d = sdf.parse(month + " " + day + " " + timeOrYear + " " + (now.get(Calendar.YEAR) - 1));
				return d.getTime();
			}
			// The year form parses directly; any date that fails to parse gives 0.
			return new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH).parse(month + " " + day + " " + timeOrYear).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getFileType(String path) {
		return getFileType(path, null);
	}

	/**
	 * FILE_TYPE_FILE, FILE_TYPE_DIRECTORY or FILE_TYPE_NOT_FOUND; answers are kept in the given map
	 * (by path) when one is given.
	 */
	public int getFileType(String path, HashMap fileTypes) {
		// The map caches every answer, FILE_TYPE_NOT_FOUND included, so a path created later keeps
		// its old answer in that map; without a map every call runs a command.
		if (fileTypes != null && fileTypes.get(path) != null)
			return ((Integer) fileTypes.get(path)).intValue();
		String quoted = quote(path);
		// The shell test prints one marker; a failed command, giving null output, reads as not
		// found.
		String out = executeCommand("if [ -d " + quoted + " ]; then echo TYPE_DIR; elif [ -e " + quoted + " ]; then echo TYPE_FILE; else echo TYPE_NONE; fi", true);
		int type = FILE_TYPE_NOT_FOUND;
		if (out != null && out.indexOf("TYPE_DIR") >= 0)
			type = FILE_TYPE_DIRECTORY;
		else if (out != null && out.indexOf("TYPE_FILE") >= 0)
			type = FILE_TYPE_FILE;
		if (fileTypes != null)
			fileTypes.put(path, new Integer(type));
		return type;
	}

	public SSHFilePermissionsResult checkDirectoryPermissions(SSHFilePermissionsRequest request) {
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		String path = quote(request.getPath());
		// PERM_DONE is printed last in every case, so its absence means the command did not run
		// through and the result is marked as an error.
		String out = executeCommand("if [ -e " + path + " ]; then echo PERM_EXISTS; fi; if [ -r " + path + " ]; then echo PERM_READ; fi; if [ -w " + path
				+ " ]; then echo PERM_WRITE; fi; echo PERM_DONE", true);
		if (out == null || out.indexOf("PERM_DONE") < 0) {
			result.setError(true);
			result.setMessage("Failed to check the permissions of " + request.getPath() + (errorMessage != null ? ": " + errorMessage : ""));
			return result;
		}
		result.setExists(out.indexOf("PERM_EXISTS") >= 0);
		result.setCanRead(out.indexOf("PERM_READ") >= 0);
		result.setCanWrite(out.indexOf("PERM_WRITE") >= 0);
		StringBuffer message = new StringBuffer();
		// A missing path gives only the 'does not exist' message; otherwise read and write
		// problems are joined with a space.
		if (request.isCheckExists() && !result.exists())
			message.append(request.getPath()).append(" does not exist.");
		else {
			if (request.isCheckReadPermissions() && !result.canRead())
				message.append("No read permission for ").append(request.getPath()).append(".");
			if (request.isCheckWritePermissions() && !result.canWrite())
				message.append(message.length() > 0 ? " " : "").append("No write permission for ").append(request.getPath()).append(".");
		}
		if (message.length() > 0)
			result.setMessage(message.toString());
		return result;
	}

	/**
	 * @return null when the directory can be read, else what is wrong
	 */
	public String validateDirPermissions(String path) {
		SSHFilePermissionsResult result = checkDirectoryPermissions(new SSHFilePermissionsRequest(path, true, true, false));
		return result.getMessage();
	}

	/**
	 * @return null when the file of the directory can be read, else what is wrong
	 */
	public String validateFilePermissions(String path, String file) {
		String full = path.endsWith("/") ? path + file : path + "/" + file;
		SSHFilePermissionsResult result = checkDirectoryPermissions(new SSHFilePermissionsRequest(full, true, true, false));
		return result.getMessage();
	}

	public SSHFilePermissionsResult mkDirs(String path) {
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		// The marker is printed only when mkdir -p succeeds, which includes an existing directory;
		// the flags are then set true without a check.
		String out = executeCommand("mkdir -p " + quote(path) + " && echo MKDIR_DONE", true);
		if (out == null || out.indexOf("MKDIR_DONE") < 0) {
			result.setError(true);
			result.setMessage("Failed to create directory " + path + (errorMessage != null ? ": " + errorMessage : ""));
			return result;
		}
		result.setExists(true);
		result.setCanRead(true);
		result.setCanWrite(true);
		return result;
	}

	/**
	 * A path relative to the home directory made absolute
	 */
	public String getFullPath(String path) {
		// Absolute and null paths come back as given; a relative path, with a leading '~/'
		// dropped, is joined to the home directory learnt by pwd at login, e.g. home '/home/u' and
		// '~/logs' give '/home/u/logs'. With no known home the path comes back unchanged.
		if (path == null || path.startsWith("/"))
			return path;
		String home = getHomeDir();
		if (home == null)
			return path;
		if (path.startsWith("~/"))
			path = path.substring(2);
		return home.endsWith("/") ? home + path : home + "/" + path;
	}

	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * The uncompressed names and lengths of gzip files ("gzip -l" of the paths, separated by spaces)
	 */
	public ArrayList getGzipDatas(String paths, int count) {
		StringBuffer command = new StringBuffer("gzip -l");
		// Paths are split on white space and each quoted, so a path containing spaces becomes
		// several arguments.
		StringTokenizer st = new StringTokenizer(paths);
		while (st.hasMoreTokens())
			command.append(" ").append(quote(st.nextToken()));
		String out = executeCommand(command.toString(), true);
		if (out == null)
			return null;
		ArrayList result = new ArrayList(count);
		String[] lines = out.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			// gzip -l prints compressed size, uncompressed size, ratio and name, and splitting
			// into 4 fields keeps names with spaces; the header, which does not start with a
			// digit, and the totals line are skipped. count only sets the list's starting
			// capacity.
			String[] tokens = lines[i].trim().split("\\s+", 4);
			if (tokens.length < 4 || !Character.isDigit(tokens[0].charAt(0)) || lines[i].indexOf("(totals)") >= 0)
				continue;
			try {
				result.add(new GZipData(tokens[3], Long.parseLong(tokens[1])));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public long getTarLength(MediaFile file) {
		return getLength(getSshUtil().constructTarLengthCommand(file.getPath()));
	}

	public long getTarGzipLength(MediaFile file) {
		return getLength(getSshUtil().constructTarGzipLengthCommand(file.getPath()));
	}

	/**
	 * -1 for a failed command or an answer that is not a plain number after trimming.
	 */
	protected long getLength(String command) {
		String out = executeCommand(command, true);
		if (out == null)
			return -1;
		try {
			return Long.parseLong(out.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// host information
	// ///////////////////////////////////////////////////////////////////

	public String getOsType() {
		return osType;
	}

	public boolean isOsTypeSupported() {
		// Unset until initHostInfo or copyHostInfo fills osType, so a media that has not connected
		// reports unsupported.
		if (osType == null)
			return false;
		for (int i = 0; i < SUPPORTED_OS_TYPES.length; i++) {
			if (osType.startsWith(SUPPORTED_OS_TYPES[i]))
				return true;
		}
		return false;
	}

	public int getLessVersion() {
		return lessVersion;
	}

	public boolean isHasLessCommand() {
		return hasLessCommand;
	}

	/**
	 * Whether remote files can be paged (with less or the agent)
	 */
	public boolean hasViewMode() {
		return hasLessCommand || supportAgent;
	}

	public Properties getRemoteEnv() {
		return remoteEnv;
	}

	public Properties getAgentInfo() {
		return agentInfo;
	}

	public boolean isSupportAgent() {
		return supportAgent;
	}

	/**
	 * The command that starts the Zalmerio agent console on the host (agentConsoleCommand of the
	 * SSH configuration)
	 */
	public String getAgentConsoleCommand() {
		return getSshUtil() == null ? null : getSshUtil().getProperty("agentConsoleCommand", null);
	}

	/**
	 * Remote time less local time, in milliseconds
	 */
	public long getTimeDiff() {
		// The remote seconds are compared with the midpoint of the round trip: before 1000 ms,
		// after 1400 ms and a remote answer of 2 give 2000 - 1200 = 800. A failure gives 0, the
		// same as equal clocks.
		long before = System.currentTimeMillis();
		String out = executeCommand("date +%s", true);
		long after = System.currentTimeMillis();
		if (out == null)
			return 0;
		try {
			long remote = Long.parseLong(out.trim()) * 1000;
			return remote - (before + after) / 2;
		} catch (NumberFormatException e) {
			log.error("Failed to read the remote time from " + out);
			return 0;
		}
	}

	public String getCurrentStatus() {
		return sshStatus.getCurrentStatus();
	}

	public JobStatus getJobStatus() {
		return sshStatus;
	}

	/**
	 * Copies a remote file (source/fileName) to the target file; with dataToFetch above 0, only its
	 * last dataToFetch bytes.
	 */
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		String path = source.endsWith("/") ? source + fileName : source + "/" + fileName;
		// tail -c takes only the last dataToFetch bytes, otherwise cat copies the whole file; the
		// output passes through a String and is written back with the default charset.
		String command = dataToFetch > 0 ? "tail -c " + dataToFetch + " " + quote(path) : "cat " + quote(path);
		String out = executeCommand(command, true);
		if (out == null) {
			// Only a failed command marks the status as failed; a failed local write just returns
			// false.
			sshStatus.setFailed(true);
			return false;
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(targetFile);
			os.write(out.getBytes());
			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			log.error("Failed to write " + targetFile, e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Uploads a local file to a remote path over SCP or SFTP, as the account's type of connection
	 * says, with the account's connection (a client media uploads through a proxy media of its
	 * pool).
	 */
	public void send(TelnetAccount account, File file, String remotePath) throws IOException {
		// The given account is adopted only when none is set; after that this.account decides the
		// connection and its type.
		if (account != null && this.account == null)
			setAccount(account);
		if (useProxy) {
			if (!connected && !connect())
				throw new IOException("No connection to account " + (this.account == null ? null : this.account.getAccountName()));
			TelShManager proxy = getPool().getMedia();
			if (proxy == null)
				throw new IOException("No connection to account " + this.account.getAccountName());
			// The client forwards the upload, with the account given, to the proxy, which holds
			// the SSH client.
			proxy.send(account, file, remotePath);
			return;
		}
		if (!isConnected() && !connectToHost())
			throw new IOException("Not connected to account " + this.account.getAccountName());
		sftpLastActivity = System.currentTimeMillis();
		// CONNECTION_SCP, compared ignoring case, picks SCP; any other type uses SFTP, whose
		// client is quit afterwards.
		if (TelnetAccount.CONNECTION_SCP.equalsIgnoreCase(this.account.getTypeOfConnecion())) {
			try {
				sshc.openScpClient().put(file.getAbsolutePath(), remotePath, false);
			} finally {
				sftpLastActivity = -1;
			}
			return;
		}
		com.sshtools.j2ssh.SftpClient sftp = null;
		try {
			sftp = sshc.openSftpClient();
			sftp.put(file.getAbsolutePath(), remotePath);
		} finally {
			if (sftp != null) {
				try {
					sftp.quit();
				} catch (IOException e) {
				}
			}
			sftpLastActivity = -1;
		}
	}

	protected static String quote(String path) {
		// Wraps the path in single quotes and turns each quote inside into '\'' so the shell reads
		// it literally, e.g. it's becomes 'it'\''s'.
		return "'" + path.replaceAll("'", "'\\\\''") + "'";
	}

	/**
	 * The uncompressed name and length of a gzip file
	 */
	public static class GZipData {
		protected String uncompressedPath;
		protected long uncompressedLength;

		public GZipData(String uncompressedPath, long uncompressedLength) {
			this.uncompressedPath = uncompressedPath;
			this.uncompressedLength = uncompressedLength;
		}

		public String getUncompressedPath() {
			return uncompressedPath;
		}

		public long getUncompressedLength() {
			return uncompressedLength;
		}
	}
}
