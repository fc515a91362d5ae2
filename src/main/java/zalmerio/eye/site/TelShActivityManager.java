package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Singleton that tracks the last activity of each log, per user session. A background thread
 * disposes data sources left idle past their account's session timeout plus POST_TIMEOUT_INTERVAL.
 */
public class TelShActivityManager {
	
static Logger log = Logger.getLogger(TelShActivityManager . class);
	
	/**
	 * Read once at class load, in milliseconds. This one is the handler's sleep between scans.
	 */
	public static final long TIMEOUT_HANDLER_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.timeoutHandlerCheckInterval", 60 * 1000);
	public static final long MINIMUM_SESSION_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.minimumSessionTimeoutInterval", 300 * 1000);
	public static final long POLL_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.pollInterval", 60 * 1000);
	public static final long PRE_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.preTimeoutInterval", 90 * 1000);
	public static final long POST_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.postTimeoutInterval", 60 * 1000);
	
	/**
	 * These are applied only when the policy file cannot be read or parsed.
	 */
	public static final long DEFAULT_POOL_TIMEOUT_INTERVAL = 300 * 1000;
	public static final String DEFAULT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE = "min";
	public static final long DEFAULT_SESSION_TIMEOUT_INTERVAL = -1;
	public static final String DEFAULT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE = "min";
	public static final int DEFAULT_MAX_CONNECTIONS = -1;
	public static final int DEFAULT_MAX_SESSIONS_PER_CONNECTION = 7;	

	public static TelShActivityManager current = null;

	private TelnetAccountPolicy defaultTelnetAccountPolicy = null;
	private FileWatcher fileWatcher = new FileWatcher(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH);
	
	/**
	 * Shape is sessionId to (logId to TelShSessionActivityData).
	 */
	private HashMap sessionActivitiesData;		//sessionID|TelShSessionActivity*
	
	private Thread timeoutHandlerThread = null;
	private TelShTimeoutHandler timeoutHandler = null;

	/**
	 * The map must exist before the handler thread starts, because run() locks and iterates it
	 * straight away.
	 */
	private TelShActivityManager() {
		initDefaultAccountPolicy();
		sessionActivitiesData = new HashMap();
		startTimeoutHandler();
	}

	private void initDefaultAccountPolicy() {
		initDefaultAccountPolicy(loadDefaultTelnetAccountPolicy());
	}

	private void initDefaultAccountPolicy(TelnetAccountPolicy defaultAccountPolicy) {
		this.defaultTelnetAccountPolicy = defaultAccountPolicy;
	}

	/**
	 * Runs under the manager lock, so at most one handler thread exists while timeoutHandler is
	 * set.
	 */
	private synchronized void startTimeoutHandler() {
		if(timeoutHandler == null) {
			timeoutHandler = new TelShTimeoutHandler();
			timeoutHandlerThread = new Thread(timeoutHandler);
			timeoutHandlerThread.start();
		}
	}
	
	/**
	 * The flag stops the loop and the interrupt cuts its sleep short. Clearing timeoutHandler lets
	 * a later start create a fresh thread.
	 */
	private synchronized void stopTimeoutHandler() {		
		if(timeoutHandler != null) {
			timeoutHandler.dispose();
			timeoutHandlerThread.interrupt();
			timeoutHandler = null;
		}
	}
	
	/**
	 * The first call creates the manager and so starts the handler thread.
	 */
	public static synchronized TelShActivityManager getInstance() {
		if(current == null) {
			current = new TelShActivityManager();
		}
		return current;
	}

	/**
	 * marks activity on a user session
	 * @param sessionId user session id
	 * @param logId telnet session log id
	 * @param mfds telnet session multi files data source
	 */
	public void markSessionActivity(String sessionId, String logId, SshMediaMultiFilesDataSource mfds) {
		// The whole update runs under the outer map lock so it cannot interleave with the
		// handler's scan. Only the first call for a logId records the data source; later calls
		// refresh the timestamp alone.
		synchronized (sessionActivitiesData) {
			HashMap sessionActivites = getSessionActivitiesData(sessionId);
			if(sessionActivites == null) {
				sessionActivites = new HashMap();
				sessionActivitiesData.put(sessionId, sessionActivites);
			}

			TelShSessionActivityData sessionActivityData = (TelShSessionActivityData)sessionActivites.get(logId);
			if(sessionActivityData == null) {
				sessionActivityData = new TelShSessionActivityData();
				sessionActivityData.setLogId(logId);
				sessionActivityData.setDataSource(mfds);
				
				sessionActivites.put(logId, sessionActivityData);
			}

			// New activity also clears any timeout-candidate mark for this log.
			sessionActivityData.setLastActivity(System.currentTimeMillis());
			
			//new activity clears the timeout candidate mark
			this.removeTimeoutCandidate(sessionId, logId);
			
			/*
			 * check if we need to start or not timeout mechanism
			 */
			if(sessionActivitiesData.size() > 0) {
				// Restarts the handler if an earlier removal stopped it when the map emptied. Does
				// nothing while it runs.
				startTimeoutHandler();
			}
		}
	}

	/**
	 * removes session activity data for a given user session
	 * @param sessionId user session id
	 * @param logId telnet session id
	 */
	public void removeSessionActivityData(String sessionId, String logId) {
		// Removing the last log drops the user session. Removing the last session stops the
		// handler thread.
		synchronized (sessionActivitiesData) {
			HashMap sessionActivites = getSessionActivitiesData(sessionId);
			if(sessionActivites != null) {
				sessionActivites.remove(logId);
				if(sessionActivites.size() == 0) {
					sessionActivitiesData.remove(sessionId);
					
					/*
					 * check if we need to start or not timeout mechanism
					 */
					if(sessionActivitiesData.size() == 0) {
						// When this runs on the handler thread itself, the interrupt makes its
						// next sleep throw at once, so the loop ends without waiting a full
						// interval.
						stopTimeoutHandler();
					}
				}
			}
		}
	}

	/**
	 * Returns all telnet session activity data for a given user session
	 * @param sessionId user session id
	 * @return HashMap containing telnet session activity data
	 */
	public HashMap getSessionActivitiesData(String sessionId) {		
		// Returns the live inner map, not a copy. This read takes no lock.
		return (HashMap)sessionActivitiesData.get(sessionId);
	}

	/**
	 * Returns telnet session activity data for a specific telnet session of a user session
	 * @param sessionId user session id
	 * @param logId telnet session id
	 * @return session activity data for the specific telnet session
	 */		
	public TelShSessionActivityData getSessionActivityData(String sessionId, String logId) {
		TelShSessionActivityData sessionActivityData = null;
		HashMap sessionActivites = getSessionActivitiesData(sessionId);		
		if(sessionActivites != null) {
			sessionActivityData = (TelShSessionActivityData)sessionActivites.get(logId);
		}		
		return sessionActivityData;
	}

	/**
	 * returns last activity time for a given user session
	 * @param sessionId user session id
	 * @param logId telnet session log id
	 * @return time stamp in milliseconds of the last known activity or -1 if there is no info for sessionId-logId pair
	 */	
	public long getLastSessionActivity(String sessionId, String logId) {
		long lastSessionActivity = -1;
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {			
				lastSessionActivity = sessionActivityData.getLastActivity();		
			}
		}
		return lastSessionActivity;
	}
	
	/**
	 * mark a session as a time out candidate
	 * @param sessionId user session id
	 * @param logId telnet session id
	 */
	public void markTimeoutCandidate(String sessionId, String logId) {
		// The flag and its timestamp change together under the record's own lock.
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				sessionActivityData.setTimeoutCandidate(true);
				sessionActivityData.setTimeoutCandidateTimestamp(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * removes telnet session id from time out candidates
	 * @param sessionId user session id
	 * @param logId telnet session id
	 */
	public void removeTimeoutCandidate(String sessionId, String logId) {
		// Resets the timestamp to -1 along with the flag.
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				sessionActivityData.setTimeoutCandidate(false);
				sessionActivityData.setTimeoutCandidateTimestamp(-1);
			}
		}
	}
	
	/**
	 * check if a telnet session of a user session is mark as time out candidate
	 * @param sessionId user session id
	 * @param logId telnet session id
	 * @return true if sessionData for the given session-telsh id pair is marked as time out candidate, false otherwise
	 */
	public boolean isTimeoutCandidate(String sessionId, String logId) {
		boolean isTimeoutCandidate = false;
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				isTimeoutCandidate = sessionActivityData.isTimeoutCandidate();
			}
		}
		return isTimeoutCandidate;
	}
	
	/**
	 * removes all time out candidates from a user session
	 * @param sessionId user session id
	 */
	public void removeAllTimeoutCandidates(String sessionId) {
		// Clears flags only. No entries are removed.
		HashMap sessionActivites = getSessionActivitiesData(sessionId);
		if(sessionActivites != null) {
			for (Iterator it = sessionActivites.values().iterator(); it.hasNext();) {
				TelShSessionActivityData sessionActivityData = (TelShSessionActivityData) it.next();
				synchronized (sessionActivityData) {
					sessionActivityData.setTimeoutCandidate(false);
					sessionActivityData.setTimeoutCandidateTimestamp(-1);
				}
			}
		}
	}
		
	/**
	 * Callers get a clone, not the held default. If cloning fails, the file is read again, which
	 * may yield the fallback values.
	 */
	public TelnetAccountPolicy getDefaultTelnetAccountPolicy() {
		TelnetAccountPolicy cloned = null;
		try {
			cloned = (TelnetAccountPolicy)defaultTelnetAccountPolicy.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone default telnet account policy", e);
			
			cloned = loadDefaultTelnetAccountPolicy();
		}
		return cloned;
	}

	/**
	 * The document's first child is taken as the policy root. Any failure, including a cast
	 * failure when that child is not an element, yields a policy built from the constants above
	 * and marked default.
	 */
	private TelnetAccountPolicy loadDefaultTelnetAccountPolicy() {
		TelnetAccountPolicy accountPolicy = null;
		
			FileInputStream fi = null;
		    try {
		    	fi = new FileInputStream(new File(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH));
		    	DocumentBuilder builder = XMLUtil.createDocumentBuilder();
		    	Document doc = builder.parse(fi);
		    	if(doc != null) {
		    		Element e = (Element)doc.getFirstChild();
					accountPolicy = new TelnetAccountPolicy();
					accountPolicy.setConfiguration(e);
		    	} 
		    } catch (Exception e) {
		    	log.error("Failed to load default telnet account policy, populating policy with default values", e);
		    	
		    	//populate policy with default values
		    	accountPolicy = new TelnetAccountPolicy();
		    	accountPolicy.setDefault(true);
		    	accountPolicy.setPoolTimeoutInterval(DEFAULT_POOL_TIMEOUT_INTERVAL);
		    	accountPolicy.setPoolTimeoutIntervalValueType(DEFAULT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE);
		    	accountPolicy.setSessionTimeoutInterval(DEFAULT_SESSION_TIMEOUT_INTERVAL);		    	
		    	accountPolicy.setSessionTimeoutIntervalValueType(DEFAULT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE);
		    	accountPolicy.setMaxConnections(DEFAULT_MAX_CONNECTIONS);
		    	accountPolicy.setMaxSessionsPerConnection(DEFAULT_MAX_SESSIONS_PER_CONNECTION);
		    	
		    } finally {
		    	// Close errors are ignored so they cannot replace the policy already loaded.
		    	try {
		    		if(fi != null) {
		    			fi.close();
		    		}
		    	} catch(Exception e) {}
		    }
			    
		    return accountPolicy;
	}

	/**
	 * Null is ignored. The held default is replaced only after the file is written, so a failed
	 * save leaves it as it was.
	 */
	public void saveDefaultTelnetAccountPolicy(TelnetAccountPolicy defaultTelnetAccountPolicy) {
		if(defaultTelnetAccountPolicy == null) {
			return;
		}
		
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = defaultTelnetAccountPolicy.getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH));
			this.defaultTelnetAccountPolicy  = defaultTelnetAccountPolicy;
		} catch(Exception e) {
			log.error("Faild to save default telnet account policy", e);
		}
		
	}

	/**
	 * Reloads the default policy when the watched policy file has changed.
	 */
	public synchronized void checkForChanged() {
		if(fileWatcher.isFileChanged(true)) {
			initDefaultAccountPolicy();
		}
	}

	protected void finalize() {		
		stopTimeoutHandler();
	}
	
	class TelShTimeoutHandler implements Runnable {
		
		private boolean isStopped;
		
		public TelShTimeoutHandler() {
			isStopped = false;
		}
		
		public void run() {
		
			HashMap sessionActivites = null;
			Iterator it1 = null;
			Iterator it2 = null;
			Map.Entry entry1 = null;
			String sessionId = null;
			String logId = null;
			TelShSessionActivityData sessionActivityData = null;
			SshMediaMultiFilesDataSource mfds = null;
			List disposeMfds = new ArrayList();
			HashMap removeSessionActivities = new HashMap();
			HashSet tmp = null;
			
			// Each pass collects expired entries under the lock, disposes them outside it, removes
			// them through removeSessionActivityData, then sleeps.
			while(!isStopped) {
				try {

					HashMap sessionActivitiesData = TelShActivityManager.this.sessionActivitiesData;
					
					/*
					 * collect data sources of sessions that were inactive
					 * longer than their session timeout
					 */
					synchronized (sessionActivitiesData) {
						it1 = sessionActivitiesData.entrySet().iterator();
						
						while(it1.hasNext() && !isStopped) {
							entry1 = (Map.Entry)it1.next();
							sessionId = (String)entry1.getKey();
							sessionActivites = (HashMap)entry1.getValue();
							it2 = sessionActivites.values().iterator();
							
							while(it2.hasNext() && !isStopped) {
								sessionActivityData = (TelShSessionActivityData)it2.next();
								
								// Entries with no data source never time out.
								if(sessionActivityData.getDataSource() == null) {
									continue;
								}
								
								mfds = sessionActivityData.getDataSource();
								
								long sessionTimeoutInterval = ((TelnetAccountPolicy)mfds.getAccount().getAccountPolicy()).getSessionTimeoutInterval();
								long inactivityPeriod = System.currentTimeMillis() - sessionActivityData.getLastActivity();
											
								// Candidates are skipped. E.g. a 600000 ms session timeout gives
								// disposal after more than 660000 ms idle. The fallback -1 gives
								// 59999 ms.
								if(!sessionActivityData.isTimeoutCandidate() &&
										inactivityPeriod > (sessionTimeoutInterval + POST_TIMEOUT_INTERVAL)) {
																											
									if(log.isDebugEnabled()) {
										log.debug("Adding data source of log " + sessionActivityData.getLogId() + " to list");
									}
									
									//dispose later, outside the lock
									disposeMfds.add(mfds);
									
									//mark sessionActivityData for removal
									tmp = (HashSet)removeSessionActivities.get(sessionId);
									if(tmp == null) {
										tmp = new HashSet();
										removeSessionActivities.put(sessionId, tmp);
									}
									tmp.add(sessionActivityData.getLogId());
								}
							}	
						}
					}
					
					
					/*
					 * dispose collected data sources
					 */
					for (int i = 0; i < disposeMfds.size() && !isStopped; i++) {
						mfds = (SshMediaMultiFilesDataSource)disposeMfds.get(i);
						if(log.isDebugEnabled()) {
							log.debug("Disposing data source of log " + sessionActivityData.getLogId());
						}
						mfds.dispose();
						mfds.setClosed(true);
						if(log.isDebugEnabled()) {
							log.debug("Disposed data source of log " + sessionActivityData.getLogId());
						}
					}
										
					/*
					 * remove session activity data
					 */
					it1 = removeSessionActivities.entrySet().iterator();
					
					// A removal may stop this thread, and isStopped then ends these loops early.
					while(it1.hasNext() && !isStopped) {
						entry1 = (Map.Entry)it1.next();
						sessionId = (String)entry1.getKey();
						tmp = (HashSet)entry1.getValue();
						it2 = tmp.iterator();
						
						while(it2.hasNext() && !isStopped) {
							logId = (String)it2.next();
							removeSessionActivityData(sessionId, logId);
						}
					}
					
					// Both collections are reused across passes, so they are emptied before
					// sleeping.
					disposeMfds.clear();
					removeSessionActivities.clear();
					
					Thread.sleep(TIMEOUT_HANDLER_CHECK_INTERVAL);
					
				} catch (InterruptedException e) {
				//interruption only wakes the loop, which then checks isStopped
				} catch (Exception e) {
					log.error("An error occured in timeout handler", e);
					disposeMfds.clear();
					removeSessionActivities.clear();
					try {
						Thread.sleep(TIMEOUT_HANDLER_CHECK_INTERVAL);
					} catch (InterruptedException ie) {
						//interruption only wakes the loop, which then checks isStopped
					}
				}
			}
		}
		
		/**
		 * Only sets the flag. The caller interrupts the thread to cut its sleep short.
		 */
		public void dispose() {
			isStopped = true;
		}
	}
	

	/**
	 * Per-log record. The manager changes the candidate flag and timestamp together under this
	 * object's lock.
	 */
	public class TelShSessionActivityData {
		
		private String logId;
		private long lastActivity;
		private boolean isTimeoutCandidate;
		private long timeoutCandidateTimestamp;
		private SshMediaMultiFilesDataSource dataSource;
		
		public String getLogId() {
			return logId;
		}

		public void setLogId(String logId) {
			this.logId = logId;
		}

		public long getLastActivity() {
			return lastActivity;
		}
		
		public void setLastActivity(long lastActivity) {
			this.lastActivity = lastActivity;
		}
		
		public boolean isTimeoutCandidate() {
			return isTimeoutCandidate;
		}

		public void setTimeoutCandidate(boolean isTimeoutCandidate) {
			this.isTimeoutCandidate = isTimeoutCandidate;
		}

		public long getTimeoutCandidateTimestamp() {
			return timeoutCandidateTimestamp;
		}

		public void setTimeoutCandidateTimestamp(long timeoutCandidateTimestamp) {
			this.timeoutCandidateTimestamp = timeoutCandidateTimestamp;
		}

		public SshMediaMultiFilesDataSource getDataSource() {
			return dataSource;
		}

		public void setDataSource(SshMediaMultiFilesDataSource dataSource) {
			this.dataSource = dataSource;
		}	
	}

}
