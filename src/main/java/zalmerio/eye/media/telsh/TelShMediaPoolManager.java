package zalmerio.eye.media.telsh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * A Telnet/SSH media pool manager.
 *
 */
public class TelShMediaPoolManager {

	/**
	 * The intervals below are read in milliseconds once, when the class is initialized, so later
	 * property changes have no effect on them.
	 */
	static Logger log = Logger.getLogger(TelShMediaPoolManager.class);
	
	/** The pool timeout check interval. Defaults to 30 seconds. */
	public static final long POOL_TIMEOUT_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.poolTimeoutCheckInterval", 30000);
	/** The default timeout for unused pools. Defaults to 5 minutes. */
	public static final long EMPTY_POOL_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.emptyPoolTimeout", 300000);
	/** The default timeout for blocking pools. Defaults to 1 minute. Disabled if set to -1. */
	public static final long BLOCKING_POOL_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.blockingPoolTimeout", 60000);
	/** The pool keep alive interval. Defaults to 5 minutes. Disabled if set to -1. */
	public static final long POOL_KEEP_ALIVE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.poolKeepAliveInterval", 300000);
	
	/** The current manager instance. We expect a single instance of this class. */
	public static TelShMediaPoolManager current = null;
	
	/** Pools cache. */
	private HashMap mediaPools = null;
	/** Pool timestamps cache. */
	private HashMap mediaPoolTimestamps = null;
	/** The cleaner thread that closes timed-out pools. */
	private Thread cleanerThread = null;
	/** The keep alive thread that pings pools at the keep alive interval. */
	private Thread keepAliveThread = null;
	/** The cleaner runnable. */
	private TelShMediaPoolCleaner cleaner = null;
	/** The keep alive runnable. */
	private TelShMediaPoolKeepAlive keepAlive = null;
	
	/** The class cache */
	static Class classCache;
	
	
	/**
	 * Constructor.
	 */
	private TelShMediaPoolManager() {
		mediaPools = new HashMap();
		mediaPoolTimestamps = new HashMap();
		cleaner = new TelShMediaPoolCleaner();
		cleanerThread = new Thread(cleaner);
		cleanerThread.start();
		
		// Only a negative interval skips the keep alive thread. keepAlive then stays null, which
		// dispose checks for.
		if(POOL_KEEP_ALIVE_INTERVAL > -1) {
			keepAlive = new TelShMediaPoolKeepAlive();
			keepAliveThread = new Thread(keepAlive);
			keepAliveThread.start();
		}
	}
	
	
	/**
	 * Returns the current instance of this manager.
	 * 
	 * @return A TelShMediaPoolManager.
	 */
	synchronized public static TelShMediaPoolManager getInstance() {
		// The method is synchronized, so only one manager and one pair of background threads are
		// ever created through here.
		if(current == null) {
			current = new TelShMediaPoolManager();
		}
		return current;
	}
	
	/**
	 * Gets the pool of a specified account. Creates it if it isn't available.
	 * 
	 * @param account The account of the pool.
	 * @return A TelShMediaPool.
	 */
	public TelShMediaPool getPool(TelnetAccount account) {
		TelShMediaPool pool = null;
		synchronized(mediaPools) {
			pool = (TelShMediaPool)mediaPools.get(account.getId());
			// A pool marked for close is replaced with a new one under the same id rather than
			// handed out.
			if(pool == null || pool.isMarkedForClose()) {
				if(log.isDebugEnabled()) {
					log.debug("Creating pool for account " + account.getAccountName());
				}
				pool = new TelShMediaPool(account);
				if(log.isDebugEnabled()) {
					log.debug("Created pool for account " + account.getAccountName());
				}
				mediaPools.put(account.getId(), pool);
			}	
		}
		return pool;
	}
	
	/**
	 * Updates the account of an existing pool.
	 * 
	 * @param account The account to update in the pool.
	 */
	public void updatePool(TelnetAccount account) {
		TelShMediaPool pool = null;
		synchronized(mediaPools) {
			pool = (TelShMediaPool)mediaPools.get(account.getId());
			if(pool != null) {
				pool.updateAccount(account);
				// The same pool object is stored again under the id, so the map entry is unchanged
				// apart from the account update.
				mediaPools.put(account.getId(), pool);
			}	
		}
	}
	
	/**
	 * Destroys the pool of a specified account.
	 * 
	 * @param poolAccountId The account id of the pool.
	 */
	public void destroyPool(String poolAccountId) {
		TelShMediaPool pool = null;
		synchronized(mediaPools) {
			pool = (TelShMediaPool)mediaPools.get(poolAccountId);
			// The timestamp is dropped as well, so a new pool for this id starts with fresh idle
			// tracking.
			mediaPools.remove(poolAccountId);
			mediaPoolTimestamps.remove(poolAccountId);
		}
		if(pool != null) {
			pool.close(true);
		}
	}
	
	/**
	 * Returns true if a pool is currently active for a specified account.
	 * 
	 * @param poolAccountId The account id of the pool.
	 * @return True if the pool exists.
	 */
	public boolean isPoolActive(String poolAccountId) {
		return mediaPools.containsKey(poolAccountId);
	}
	
	/**
	 * Returns the currently active media pools (NOT thread safe).
	 * 
	 * @return A Map.
	 */
	public HashMap getMediaPools() {
		return mediaPools;
	}
	
	/**
	 * Returns the number of currently active pools.
	 * 
	 * @return An int.
	 */
	public int getNumberOfPools() {
		return mediaPools.size();
	}
		
	/**
	 * Destroys the current pool manager if any.
	 */
	public static void destroy() {
		if(current != null) {
			current.dispose();
		}
	}
	
	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	/**
	 * Stops the pool cleaner and the keep alive.
	 */
	public void dispose() {
		// The stop flag is set before the interrupt, so the woken thread sees it and leaves its
		// loop.
		cleaner.dispose();
		cleanerThread.interrupt();
		if(keepAlive != null) {
			keepAlive.dispose();
			keepAliveThread.interrupt();
		}
	}
	
	/**
	 * The cleaner runnable. Checks every POOL_TIMEOUT_CHECK_INTERVAL msecs. Removes pools without client medias
	 * whose account policy timeout is -1 or has passed, or that have no proxy medias left. Also force closes
	 * medias that seem stuck for more than BLOCKING_POOL_TIMEOUT msecs.
	 * 
	 */
	class TelShMediaPoolCleaner implements Runnable {
		
		private boolean isStopped = false;
		
		public void run() {
			Collection pools = null;
			HashMap removedPools = new HashMap();
			HashSet mediasToClose = new HashSet();
			TelShMediaPool pool = null;
			String poolAccountId = null;
			Iterator i = null;
			long timestamp = 0;
			long poolTimeoutInterval = 0;
			while(!isStopped) {
				try {
					removedPools.clear();
					mediasToClose.clear();
					synchronized(mediaPools) {
						pools = mediaPools.values();
						i = pools.iterator();
						while(i.hasNext()) {
							
							pool = (TelShMediaPool)i.next();
							poolAccountId = pool.getAccount().getId();
							
							// Any client media resets the idle clock, so idle time counts from the
							// last pass on which the pool was in use.
							if(pool.getNumberOfClientMedias() > 0) {
								// the used pool should not be marked as expired
								mediaPoolTimestamps.put(poolAccountId, new Long(System.currentTimeMillis()));
							}
							else if(mediaPoolTimestamps.get(poolAccountId)!=null) {
								 
								timestamp = ((Long)mediaPoolTimestamps.get(poolAccountId)).longValue();
								poolTimeoutInterval = ((TelnetAccountPolicy)pool.getAccount().getAccountPolicy()).getPoolTimeoutInterval();
								
								// A pool with no client medias is closed when its policy timeout
								// is -1, when it has been idle longer than that timeout, or when
								// it has no proxy medias at all. For example, with a timestamp of
								// 1000 and a timeout of 300000, it is closed on the first check
								// after 301000.
								if(poolTimeoutInterval==-1 || System.currentTimeMillis() - timestamp > poolTimeoutInterval || (pool.getNumberOfProxyMedias() == 0 && pool.getNumberOfOldProxyMedias() == 0)) {
									if(log.isDebugEnabled()) {
										log.debug("Marking pool for close for account " + pool.getAccount().getAccountName());
									}
									pool.setMarkedForClose(true);
									if(log.isDebugEnabled()) {
										log.debug("Marked pool for close for account " + pool.getAccount().getAccountName());
									}
									
									removedPools.put(poolAccountId, pool);
								}
								
							}
							else {
								// The first time an idle pool is seen, only its timestamp is
								// recorded. Closing is decided on a later pass, so even a pool
								// with timeout -1 lives for at least one check interval.
								mediaPoolTimestamps.put(poolAccountId, new Long(System.currentTimeMillis()));
							}
							
							// cleanup media that blocked a pool
							
							if(BLOCKING_POOL_TIMEOUT > -1 && pool.getLastBlockingActionStartTime() != -1 && System.currentTimeMillis() - pool.getLastBlockingActionStartTime() > BLOCKING_POOL_TIMEOUT) {
								TelShManager current = pool.getCurrentMedia();
								if(current != null) {
									try {
										// The media is marked and queued before the pool releases
										// it as current. The actual forceClose runs later, off the
										// lock.
										current.handleMarkedForClose(true);
										mediasToClose.add(current);
										pool.closeCurrentMedia(false);
									}
									catch(Exception e) {
										log.error("Failed to closeCurrentMedia", e);
									}
								}
							}
							
							// This check runs on every pool, including ones just marked for close
							// in this pass.
							if(BLOCKING_POOL_TIMEOUT > -1) {
								try {
									
									List proxyMedias = pool.getProxyMedias();
									for(int j=0;j<proxyMedias.size();j++) {
										TelShManager proxyMedia = (TelShManager)proxyMedias.get(j);
										
										// media may be available in pool but still seems to hold a global session
										
										long globalSessionLastActivity = proxyMedia.getGlobalSessionLastActivity();
										
										// and/or an ssh client instance
										
										long sshcLastActivity = proxyMedia.getSshcLastActivity();
										
										// and/or an sftp client instance
										
										long sftpLastActivity = proxyMedia.getSftpLastActivity();
										
										// Only the first stuck indicator found for a media is
										// logged. The HashSet keeps a media that is both current
										// and a proxy from being queued twice.
										if(globalSessionLastActivity != -1 && System.currentTimeMillis() - (globalSessionLastActivity) > BLOCKING_POOL_TIMEOUT) {
											log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the global session seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
											proxyMedia.handleMarkedForClose(true);
											mediasToClose.add(proxyMedia);
										}
										else if(sshcLastActivity != -1 && System.currentTimeMillis() - (sshcLastActivity) > BLOCKING_POOL_TIMEOUT) {
											log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the ssh client seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
											proxyMedia.handleMarkedForClose(true);
											mediasToClose.add(proxyMedia);
										}
										else if(sftpLastActivity != -1 && System.currentTimeMillis() - sftpLastActivity > BLOCKING_POOL_TIMEOUT) {
											log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the sftp client seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
											proxyMedia.handleMarkedForClose(true);
											mediasToClose.add(proxyMedia);
										}
									}
								}
								catch(Exception e) {
									// ignored
								}
							}

						};
						// Removal waits until the iteration ends, because removing from values()
						// while iterating would throw ConcurrentModificationException. It stays
						// inside the same lock, so getPool never sees a pool between marking and
						// removal.
						if(removedPools.size() > 0) {
							i = removedPools.keySet().iterator();
							while(i.hasNext()) {
								poolAccountId = (String)i.next();
								mediaPools.remove(poolAccountId);
								mediaPoolTimestamps.remove(poolAccountId);
							}	
						}
					}
					// Pools are closed on a separate thread after the lock is released, so a slow
					// close does not block getPool or delay the next check.
					if(removedPools.size() > 0) {
						(new Thread(new Runnable() {
							public void run() {
								HashSet tmp = new HashSet();
								tmp.addAll(removedPools.values());
								Iterator i = tmp.iterator();
								TelShMediaPool pool = null;
								while(i.hasNext()) {
									pool = (TelShMediaPool)i.next();	
									pool.close();
								}
								
							}
						})).start();
					}
					if(mediasToClose.size() > 0) {
						(new Thread(new Runnable() {
							public void run() {
								HashSet tmp = new HashSet();
								tmp.addAll(mediasToClose);
								Iterator i = tmp.iterator();
								TelShManager proxyMedia = null;
								while(i.hasNext()) {
									proxyMedia = (TelShManager)i.next();
									proxyMedia.forceClose();
								}
								
							}
						})).start();
					}
					try {
						// dispose interrupts this sleep, so the loop rechecks isStopped at once
						// instead of after a full interval.
						Thread.sleep(POOL_TIMEOUT_CHECK_INTERVAL);
					}
					catch(InterruptedException e) {
						// pass
					}
				}
				catch(Exception e) {
					log.error("an error occured in media pool cleaner", e);
				}
			}
		}
		
		/**
		 * Stops the cleaner.
		 */
		public void dispose() {
			isStopped = true;
		}
		
	}
	
	/**
	 * The keep alive runnable. Pings all managed medias according to the keep alive interval.
	 * 
	 */
	class TelShMediaPoolKeepAlive implements Runnable {
		
		private boolean isStopped = false;
		
		public void run() {
			Collection pools = null;
			TelShMediaPool pool = null;
			ArrayList poolsList = null;
			ArrayList proxyMedias = null;
			TelShManager proxyMedia = null;
			boolean sent = false;
			while(!isStopped) {
				
				try {
					synchronized(mediaPools) {
						pools = mediaPools.values();
						poolsList = new ArrayList();
						// The pools are copied under the lock so that pinging, which goes over the
						// network, runs without holding mediaPools.
						poolsList.addAll(pools);
					};
					if(poolsList != null) {
						for(int i=0;i<poolsList.size();i++) {
							pool = (TelShMediaPool)poolsList.get(i);
							proxyMedias = pool.getProxyMedias();
							if(proxyMedias != null) {
								for(int j=0;j<proxyMedias.size();j++) {
									proxyMedia = (TelShManager)proxyMedias.get(j);
									// check the conditions just to be sure that we can really send a keep alive
									if(proxyMedia.isConnected() && proxyMedia.isSshClientConnected() && proxyMedia.isUsePseudoTerminal() && !proxyMedia.isMarkedForClose()) {
										if(log.isDebugEnabled()) {
											log.debug("Sending keep alive for account " + pool.getAccount().getAccountName());
										}
										sent = proxyMedia.sendKeepAlive();
										if(sent) {
											if(log.isDebugEnabled()) {
												log.debug("Sent keep alive for account " + pool.getAccount().getAccountName());
											}
										}
									}
								}
							}
						}
					}
					try {
						// An interrupt from dispose ends this wait early.
						Thread.sleep(POOL_KEEP_ALIVE_INTERVAL);
					}
					catch(InterruptedException e) {
						// pass
					}
				}
				catch(Exception e) {
					log.error("an error occured in media pool keep alive", e);
				}
			}
		}
		
		/**
		 * Stops the keep alive.
		 */
		public void dispose() {
			isStopped = true;
		}
		
	}
	
}
