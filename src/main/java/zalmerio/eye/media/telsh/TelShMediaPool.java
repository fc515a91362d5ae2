/*
 * Keeps a pool of connections ("medias") to one account and hands them out for sessions and
 * commands. Live connections sit in proxyMedias. updateAccount moves them to oldProxyMedias, where
 * they stay only until their sessions end, and clientMedias records registered clients. getMedia
 * and getSession reuse a connected media or call createMedia, which enforces the policy's
 * connection limit and copies the remote capabilities of each newly connected media into the
 * pool's fields. While a connect or session request blocks, current and
 * lastBlockingActionStartTime are set so other threads can read its status or abort it. Unusable
 * or idle medias are mostly force-closed on short-lived background threads, after the proxyMedias
 * lock has been released.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShMediaPool {

	/** Log facility for this class */
	static Logger log = Logger.getLogger(TelShMediaPool.class);
	private TelnetAccount account;
	/**
	 * Live medias in creation order, guarded by their own monitor; getMedia and getSession pick
	 * the first usable entry.
	 */
	private ArrayList proxyMedias;
	/**
	 * Medias that were live before updateAccount; they are never handed out again, only searched
	 * by closeSession and isSessionCanBeUsed until closed.
	 */
	private ArrayList oldProxyMedias;
	/**
	 * Clients registered by connect or getSession; being a set, registering the same client twice
	 * counts once.
	 */
	private HashSet clientMedias;
	/**
	 * Non-null only while connectMedia or getSession is blocked on this media.
	 */
	private TelShManager current; 
	/**
	 * Set by updateAccount so getMedia skips existing entries and connects a fresh media; cleared
	 * once such a media connects.
	 */
	private boolean accountWasUpdated = false;
	private boolean hasLessCommand = true;
	private boolean usePseudoTerminal = true;
	private boolean supportAgent = false;
	private Properties remoteEnv = new Properties();
	private Properties agentInfo = new Properties();
	/**
	 * -1 means no blocking action is in progress.
	 */
	private long lastBlockingActionStartTime = -1;
	/**
	 * Time of the last failed connect attempt made by createMedia, reset to -1 after a successful
	 * connect.
	 */
	private long lastConnectionErrorTimestamp = -1;
	private boolean markedForClose = false;
	protected SshUtil sshUtil;

	public TelShMediaPool(TelnetAccount account) {
		this.account = account;
		proxyMedias = new ArrayList();
		oldProxyMedias = new ArrayList();
		clientMedias = new HashSet();
	}

	/**
	 * Get a media from the media pool for passing session or execute command.
	 * A new media will be created in case the existing medias in the pool are not sufficient. 
	 * @return the media, or null if none could be obtained
	 */
	public synchronized TelShManager getMedia(){
		// The pool monitor serialises callers of getMedia, and the proxyMedias lock is taken as
		// well because other methods change the list without the pool monitor.
		TelShManager proxyMedia = null;
		final List unusableProxyMedias = new ArrayList();
		synchronized (proxyMedias){ 
			// Example: with [A dead, B connected] the loop moves A to the unusable list and stops
			// at B, which is returned.
			if (proxyMedias.size() > 0 && !accountWasUpdated){
				for (int i = 0; i < proxyMedias.size(); i++) {
					proxyMedia = (TelShManager)proxyMedias.get(i);
					if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected() && !proxyMedia.isMarkedForClose()) {
						break;
					}
					// Marking the media before removal keeps it from being treated as usable by
					// any other holder.
					proxyMedia.handleMarkedForClose(true); //marked for close, try forceClose just to make sure everything is closed
					unusableProxyMedias.add(proxyMedia);
					// Only the first failure time is stored, so repeated scans do not move it
					// forward.
					if (proxyMedia.getConnectionErrorTimestamp() == -1) { // if the connection error timestamp is not available for this media, set it to current time. 
						log.error("proxy media is not conntected to account " + (proxyMedia.getAccount() == null? "N/A" : proxyMedia.getAccount().getAccountName()) + ", proxyMedia.isConnected()=" + proxyMedia.isConnected() + ", proxyMedia.isSshClientConnected()=" + proxyMedia.isSshClientConnected() + ", proxyMedia.isMarkedForClose()=" + proxyMedia.isMarkedForClose(), new Throwable());
						proxyMedia.setConnectionErrorTimestamp(System.currentTimeMillis());
					}
					// Reset so that if no entry passes the check, the loop ends with null and a
					// new media is created.
					proxyMedia = null;
				}
				// Removal happens after the scan because removing while indexing forward would
				// skip the next entry.
				if (unusableProxyMedias.size() > 0) {
					for (int i = 0; i < unusableProxyMedias.size(); i++) {
						proxyMedias.remove(unusableProxyMedias.get(i));
					} 
				}
			}
		}
		if (unusableProxyMedias.size() > 0) {
			// Closing runs on a new thread outside all locks, so the caller does not wait for slow
			// disconnects.
			new Thread(new Runnable() {public void run() {
				TelShManager proxyMedia = null;
				for (int i = 0; i < unusableProxyMedias.size(); i++) {
					proxyMedia = (TelShManager)unusableProxyMedias.get(i);
					proxyMedia.forceClose();
				}
			}}).start();
		}
		
		if (proxyMedia == null){
			try{
				proxyMedia = createMedia(true);
			}catch(TelShMediaPoolExhaustedException e){
				log.error("Failed to get media to account " + account.getAccountName(), e);
			}
			// The flag is cleared only when the new media connected; after a failure the next call
			// again skips reuse.
			if (proxyMedia != null && proxyMedia.isConnected() && accountWasUpdated){
				accountWasUpdated = false;
			}
		}
		if (proxyMedia != null) {
			proxyMedia.updateSshUtil();
		}
		return proxyMedia;
	}

	/**
	 * Create a new media and put it in the pool if connect succeed.
	 * @return the created media
	 */
	private TelShManager createMedia(boolean connect) throws TelShMediaPoolExhaustedException{
		TelShManager proxyMedia = null;
		if (isPoolExhausted()) {
			log.error("Failed to create a media to account " + account.getAccountName() + " because number of connections (" + getNumberOfProxyMedias() + ") has reached the policy limit", new Throwable());
			throw new TelShMediaPoolExhaustedException("Maximum number of connections (" + getNumberOfProxyMedias() + ") to account " + account.getAccountName() + " was reached");
		}
		proxyMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount(account);		
		proxyMedia.setAccount(account);
		proxyMedia.setUseProxy(false);
		proxyMedia.setUsePseudoTerminal(isUsePseudoTerminal());
		if (connect) {
			connectMedia(proxyMedia);	
		}
		// Capability fields are overwritten on every successful connect, so they reflect the most
		// recently connected media.
		if (proxyMedia.isConnected()){
			synchronized (proxyMedias){
				proxyMedias.add(proxyMedia);
			}
			setHasLessCommand(proxyMedia.isHasLessCommand());
			setRemoteEnv(proxyMedia.getRemoteEnv());
			setSshUtil(proxyMedia.getSshUtil());
			setSupportAgent(proxyMedia.isSupportAgent());
			setAgentInfo(proxyMedia.getAgentInfo());
			lastConnectionErrorTimestamp = -1;
		}
		else if (connect) {
			lastConnectionErrorTimestamp = System.currentTimeMillis();		
		}
		return proxyMedia;
	}

	/**
	 * Brackets the blocking connect with current and a start time so closeCurrentMedia or
	 * getCurrentStatus can act on it meanwhile.
	 */
	private void connectMedia(TelShManager proxyMedia) {
		this.current = proxyMedia;
		lastBlockingActionStartTime = System.currentTimeMillis();
		proxyMedia.connect(account);
		lastBlockingActionStartTime = -1;
		this.current = null;
	}

	/**
	 * Returns false when no media could be obtained or it is not connected; the client is
	 * registered only on success.
	 */
	public boolean connect(TelShManager clientMedia){
		TelShManager proxyMedia = getMedia();
		if (proxyMedia == null) {
			return false;
		}
		if (proxyMedia.isConnected()){
			synchronized (clientMedias){
				clientMedias.add(clientMedia);
			}
		}
		return proxyMedia.isConnected();
	}

	/**
	 * Get a session from one of the connected medias in the pool.
	 * A new media will be created in case none of the existing medias provides a session.
	 * @param sessionRequest
	 * @return null in case no session could be obtained
	 */
	public TelShSession getSession(TelShSessionRequest sessionRequest) {
		TelShManager proxyMedia = null;
		TelShSession session = null;
		synchronized (proxyMedias){
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				// Each connected media is tried in list order until one yields a session; a media
				// may return null, for example when it is full.
				if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected()) {
					current = proxyMedia;
					lastBlockingActionStartTime = System.currentTimeMillis();
					session = proxyMedia.getSession(sessionRequest);
					lastBlockingActionStartTime = -1;
					this.current = null;					
					if (session != null) {
						break;
					}
				}
			}
		}

		// Falls back to a new media, which also throws and is logged when the connection limit is
		// reached.
		if (session == null) {
			try {
				proxyMedia = createMedia(true);				
				if (proxyMedia != null) {
					if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected()) {
						current = proxyMedia;					
						lastBlockingActionStartTime = System.currentTimeMillis();
						session = proxyMedia.getSession(sessionRequest);
						lastBlockingActionStartTime = -1;
						current = null;						
					}
					else {
						log.error("Created a media to account " + account.getAccountName() + " but it cannot be used as it is not connected, (proxyMedia.isConnected()=" + proxyMedia.isConnected() + ", proxyMedia.isSshClientConnected()=" + proxyMedia.isSshClientConnected() + ")", new Throwable());
					}
				}
			}
			catch (TelShMediaPoolExhaustedException e) {
				log.error("Failed to get session to account " + account.getAccountName(), e);
			}
		}
		// The client is recorded only when a session was actually obtained.
		if (session != null && sessionRequest.getClientMedia() != null) {
			synchronized (clientMedias){
				clientMedias.add(sessionRequest.getClientMedia());
			}
		}
		return session;
	}

	public boolean closeSession(String sessionId) throws IOException {
		return closeSession(sessionId, 0);
	}

	/**
	 * Returns true when no media holds the session. A media found in either list may also be
	 * removed and force-closed afterwards.
	 */
	public boolean closeSession(String sessionId, int mode) throws IOException {
		boolean closed = true;
		boolean foundMedia = false;
		TelShManager proxyMedia = null;
		final HashSet mediasToClose = new HashSet();
		synchronized (proxyMedias){
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				if (proxyMedia.containsSession(sessionId)) {
					foundMedia = true;
					closed = proxyMedia.closeSession(sessionId, mode);
					break;
				}
				else {
					proxyMedia = null;
				}
			}
			// Example: keep-alive count 2, three live medias, and the found media now reports 0
			// sessions, so it is removed and closed. A count of 1 also qualifies when all three
			// activity stamps are -1.
			if (sshUtil != null && proxyMedias.size() > sshUtil.getNumOfMediasToKeepAlive() && proxyMedia != null && proxyMedia.getSessionCount() <= 1 && (proxyMedia.getSessionCount() < 1 || (proxyMedia.getGlobalSessionLastActivity() == -1 && proxyMedia.getSshcLastActivity() == -1 && proxyMedia.getSftpLastActivity() == -1)))
			{
				mediasToClose.add(proxyMedia);
				proxyMedias.remove(proxyMedia);
			}
		}
		// Old medias are searched only if no live media holds the session.
		if (!foundMedia) {
			synchronized (oldProxyMedias){
				for (int i = 0; i < oldProxyMedias.size(); i++) {
					proxyMedia = (TelShManager)oldProxyMedias.get(i);
					if (proxyMedia.containsSession(sessionId)) {
						closed = proxyMedia.closeSession(sessionId, mode);
						break;
					}
					else {
						proxyMedia = null;
					}
				}
				// Old medias have no keep-alive minimum; one is closed as soon as at most one
				// session remains.
				if (proxyMedia != null && proxyMedia.getSessionCount() <= 1) {
					mediasToClose.add(proxyMedia);
					oldProxyMedias.remove(proxyMedia);
				}
			}
		}
		if (mediasToClose.size() > 0) {
			new Thread(new Runnable() {public void run() {
				TelShManager proxyMedia = null;
				Iterator it = mediasToClose.iterator();
				while (it.hasNext()) {
					proxyMedia = (TelShManager)it.next();
					proxyMedia.forceClose();
				}
			}}).start();
		}
		return closed;
	}
	
	/**
	 * Only unregisters the client and always returns true; no proxy media is closed.
	 */
	public boolean close(final TelShManager clientMedia) {
		boolean result = true;
		synchronized (clientMedias){
			clientMedias.remove(clientMedia);		
		}
		return result;
	}

	/**
	 * Existing sessions continue on the moved medias, while later requests get connections made
	 * with the new account.
	 */
	public synchronized void updateAccount(TelnetAccount account) {
		this.account = account;
		accountWasUpdated = true;
		synchronized (proxyMedias){
			// The whole list is copied into the old list before clear, so the moved medias stay
			// reachable for closeSession.
			oldProxyMedias.addAll((Collection) proxyMedias.subList(0, proxyMedias.size()));
			proxyMedias.clear();	
		}
	}
	
	/**
	 * Graceful close; the mode 1 default used by close(boolean) matters only when forceClose is
	 * true.
	 */
	public synchronized boolean close() {
		return close(false);
	}

	public synchronized boolean close(boolean forceClose) {
		
		return close(forceClose, 1);
	}

	/**
	 * Closes every live and old media synchronously on the caller's thread and always returns
	 * true.
	 */
	public synchronized boolean close(boolean forceClose, int mode) {
		TelShManager proxyMedia = null;
		final HashSet mediasToClose = new HashSet();
		
		synchronized (proxyMedias){
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				// Each media is marked before the lists are cleared, so a media still referenced
				// elsewhere is seen as closing.
				proxyMedia.handleMarkedForClose(true);
				mediasToClose.add(proxyMedia);
			}
			proxyMedias.clear();	
		}
		synchronized (oldProxyMedias){
			for (int i = 0; i < oldProxyMedias.size(); i++) {
				proxyMedia = (TelShManager)oldProxyMedias.get(i);
				proxyMedia.handleMarkedForClose(true);
				mediasToClose.add(proxyMedia);
			}
			oldProxyMedias.clear();
		}
		if (mediasToClose.size() > 0) {
			Iterator it = mediasToClose.iterator();
			while (it.hasNext()) {
				proxyMedia = (TelShManager)it.next();
				if (forceClose) {
					proxyMedia.forceClose(mode);				
				}
				else {
					proxyMedia.close();
				}
			}
		}
		// Clients are dropped too, so getNumberOfClientMedias reads 0 afterwards.
		synchronized (clientMedias){
			clientMedias.clear();
		}
		return true;
	}

	public TelnetAccount getAccount() {
		return account;
	}
	
	public int getNumberOfClientMedias() {
		return clientMedias.size();
	}
	
	public int getNumberOfProxyMedias() {
		return proxyMedias.size();
	}
	
	public int getNumberOfOldProxyMedias() {
		return oldProxyMedias.size();
	}
	
	/**
	 * Iterates a clone of the list, without holding its lock; sessions on old medias are not
	 * counted.
	 */
	public int getNumberOfSessions() {
		int numberOfSessions = 0;
		ArrayList tmp = (ArrayList)proxyMedias.clone();
		for (int i = 0; i < tmp.size(); i++) {
			numberOfSessions = numberOfSessions + ((TelShManager)tmp.get(i)).getSessionCount();
		}
		return numberOfSessions;
	}
	
	/**
	 * Counts live medias only. Example: a limit of 3 with three live medias is exhausted, while -1
	 * never is.
	 */
	public boolean isPoolExhausted(){
		boolean isPoolExhausted = false;
		int maxConnections = ((TelnetAccountPolicy)account.getAccountPolicy()).getMaxConnections();
		// -1 means no connection limit
		if (maxConnections != -1 && getNumberOfProxyMedias() >= maxConnections) {
			isPoolExhausted = true;
		}
		return isPoolExhausted;
	}

	/**
	 * Null unless a connect or session request is currently blocked.
	 */
	public String getCurrentStatus() {
		String currentStatus = null;
		if (current != null) {
			currentStatus = current.getCurrentStatus(); 
		}
		return currentStatus;
	}

	public boolean isHasLessCommand() {
		return hasLessCommand;
	}

	public void setHasLessCommand(boolean hasLessCommand) {
		this.hasLessCommand = hasLessCommand;
	}

	public boolean isUsePseudoTerminal() {
		return usePseudoTerminal;
	}

	public void setUsePseudoTerminal(boolean usePseudoTerminal) {
		this.usePseudoTerminal = usePseudoTerminal;
	}

	public TelShManager getCurrentMedia() {
		return current;
	}

	public void closeCurrentMedia() {
		closeCurrentMedia(true);
	}

	/**
	 * With doForceClose false only the tracking fields are cleared and the media is left open.
	 */
	public void closeCurrentMedia(boolean doForceClose) {
		TelShManager curMgr = current;
        if (curMgr != null) {
        	if (doForceClose) {
        		curMgr.forceClose();
        	}
            current = null;
            lastBlockingActionStartTime = -1;
        }
	}

	public long getLastBlockingActionStartTime() {
		return lastBlockingActionStartTime;
	}

	protected ArrayList getProxyMedias() {
		return proxyMedias;
	}
	
	/**
	 * False when no media holds the session; a live holder is checked first, then an old one.
	 */
	protected boolean isSessionCanBeUsed(String sessionId) {
		boolean result = false;
		boolean foundMedia = false;
		TelShManager proxyMedia = null;
		synchronized (proxyMedias){
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				if (proxyMedia.containsSession(sessionId)) {
					foundMedia = true;
					break;
				}
				else {
					proxyMedia = null;
				}	
			}
		}
		if (proxyMedia != null) {
			result = proxyMedia.isConnected() && proxyMedia.isSshClientConnected();
		}		
		if (!foundMedia) {
			synchronized (oldProxyMedias){
				for (int i = 0; i < oldProxyMedias.size(); i++) {
					proxyMedia = (TelShManager)oldProxyMedias.get(i);
					if (proxyMedia.containsSession(sessionId)) {
						break;
					}
					else {
						proxyMedia = null;
					}
				}
			}
			if (proxyMedia != null) {
				result = proxyMedia.isConnected() && proxyMedia.isSshClientConnected();
			}		
		}
		return result;
	}

	public Properties getRemoteEnv() {
		return remoteEnv;
	}

	public void setRemoteEnv(Properties remoteEnv) {
		this.remoteEnv = remoteEnv;
	}

	public SshUtil getSshUtil() {
		return sshUtil;
	}

	public void setSshUtil(SshUtil sshUtil) {
		this.sshUtil = sshUtil;
	}

	public boolean isMarkedForClose() {
		return markedForClose;
	}

	public void setMarkedForClose(boolean markedForClose) {
		this.markedForClose = markedForClose;
	}

	/**
	 * Removal and forceClose(2) run on a new thread, so the caller never waits for the proxyMedias
	 * lock or the disconnect.
	 */
	public void onDisconnect(final TelShManager proxyMedia) {
		new Thread(new Runnable() {public void run() {
			synchronized (proxyMedias){
				proxyMedia.handleMarkedForClose(true);
				proxyMedias.remove(proxyMedia);
			}
			proxyMedia.forceClose(2);
		}}).start();
	}

	public boolean isSupportAgent() {
		return supportAgent;
	}

	public void setSupportAgent(boolean supportAgent) {
		this.supportAgent = supportAgent;
	}

	public Properties getAgentInfo() {
		return agentInfo;
	}

	public void setAgentInfo(Properties agentInfo) {
		this.agentInfo = agentInfo;
	}
}
