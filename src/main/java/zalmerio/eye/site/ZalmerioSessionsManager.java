/*
 * Keeps one process-wide registry of live HTTP sessions and the users bound to them, and limits
 * how many distinct hosts may hold sessions for one user at the same time. Two maps share state:
 * activeSessions maps a session id to its SessionInfo, and usersToSessions maps a user to that
 * user's session ids. updateSessionUser writes to both maps, removeSession clears both, and
 * getUserSessionInfosByHosts joins them to count hosts. Every method that touches the maps is
 * synchronized on the singleton, so the two maps change together under one lock. The limits are
 * read from configuration once, when the class is loaded.
 */
package zalmerio.eye.site;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import zalmerio.config.Configuration;

/**
 * This class manages the user sessions of the system
 * 
 * The maximun number of sessions by host can be configured through the
 * "maximumNumberOfUserSessions" property.
 * 
 */
public class ZalmerioSessionsManager {
	/**
	 * Lazily created singleton, assigned only inside the synchronized getInstance.
	 */
	private static ZalmerioSessionsManager current = null;

	protected HashMap/* <String sessionId, SessionInfo> */activeSessions = new HashMap();

	protected HashMap/* <String user, Set<String sessionId> > */usersToSessions = new HashMap();

	protected static final SessionInfosComparator sessionInfosComparator = new SessionInfosComparator();

	/**
	 * Cap on distinct hosts per user. Any value of zero or below, including the -1 default, skips
	 * both the host check and the user indexing in updateSessionUser.
	 */
	public static final int MAXIMUN_NUMBER_OF_USER_SESSIONS;

	/**
	 * When true, which is the default, calls with isAdmin set skip the host cap.
	 */
	public static final boolean ALLOW_MULTIPLE_ADMIN_SESSIONS;

	static {
		MAXIMUN_NUMBER_OF_USER_SESSIONS = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("maximumNumberOfUserSessions", -1); //$NON-NLS-1$
		ALLOW_MULTIPLE_ADMIN_SESSIONS = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("allowMultipleAdminSessions", true); //$NON-NLS-1$
	}

	public static synchronized ZalmerioSessionsManager getInstance() {
		if (current == null)
			current = new ZalmerioSessionsManager();
		return current;
	}

	private ZalmerioSessionsManager() {
	}

	public synchronized void addSessionInfo(SessionInfo sessionInfo) {
		activeSessions.put(sessionInfo.getSessionId(), sessionInfo);
	}

	/**
	 * Updates a session updating its user name.
	 * 
	 * @param session
	 *            the session to be updated
	 * @param user
	 *            user name
	 * @param isAdmin
	 *            <code>true</code> if is related to an user ADM_ROLE
	 * @param userIp
	 *            the user ip
	 * @param host
	 *            the user host
	 * @return <code>true</code> if the system is ok for the request or <code>false</code> if
	 *         maximum number of users session by host-IP reached limit
	 */
	public synchronized boolean updateSessionUser(HttpSession session, String user, boolean isAdmin,
			String userIp, String host) {
		// Without a user name there is nothing to index or limit, so the request is accepted and
		// the session is left unchanged.
		if (user == null || user.length() == 0)
			return true;

		String sessionId = session.getId();
		SessionInfo sessionInfo = getSessionInfo(sessionId);
		boolean addSession = false;
		// A session that is not yet known gets a fresh SessionInfo carrying the caller's IP and
		// host. It is stored only inside the branch below, after the limit check lets it through.
		if (sessionInfo == null) {
			sessionInfo = new SessionInfo(session);

			sessionInfo.setUserIp(userIp);
			sessionInfo.setHost(host);
			addSession = true;
		}
		if (MAXIMUN_NUMBER_OF_USER_SESSIONS > 0) {
			// if multiple admin sessions are allowed, admins are not limited
			if (!isAdmin || !ALLOW_MULTIPLE_ADMIN_SESSIONS) {
				HashMap userSessionsByHost = getUserSessionInfosByHosts(user);
				if (userSessionsByHost != null) {
					// The cap counts hosts, not sessions. Example: with a cap of 2 and existing
					// sessions on hosts A and B, a request from A sees size 2, which is not above
					// 2, so it passes. A request from C sees size 2, which is at least 2, so it is
					// refused because it would add a third host.
					if (userSessionsByHost.containsKey(host)) {
						if (userSessionsByHost.size() > MAXIMUN_NUMBER_OF_USER_SESSIONS)
							return false;
					} else if (userSessionsByHost.size() >= MAXIMUN_NUMBER_OF_USER_SESSIONS)
						return false;
				}
			}
			if (addSession)
				addSessionInfo(sessionInfo);

			// Indexes the session id under the user. The set is a HashSet, so updating the same
			// session again adds no duplicate.
			Set userSessions = (Set) usersToSessions.get(user);
			if (userSessions == null) {
				userSessions = new HashSet();
				usersToSessions.put(user, userSessions);
			}
			userSessions.add(sessionId);
		}
		// The name is stored on the SessionInfo so that removeSession can later find the user's id
		// set through it.
		sessionInfo.setUserName(user);
		return true;
	}

	/**
	 * Groups the user's live sessions by host. Ids whose SessionInfo is gone or not ok, or whose
	 * host is null or empty, are skipped. The result is an empty map, never null, when nothing
	 * qualifies.
	 */
	protected synchronized HashMap getUserSessionInfosByHosts(String user) {
		HashMap userSessionsByHost = new HashMap();
		SessionInfo info;
		List userSessionInfos = null;
		Set userSessionIds = (Set) usersToSessions.get(user);
		if (userSessionIds != null && userSessionIds.size() > 0) {
			userSessionInfos = new LinkedList();
			String sessionId;
			String infoHost;
			for (Iterator it = userSessionIds.iterator(); it.hasNext();) {
				sessionId = (String) it.next();
				info = getSessionInfo(sessionId);
				if (info == null || !info.isOk())
					continue;
				infoHost = info.getHost();
				if (infoHost == null || infoHost.length() <= 0)
					continue;
				userSessionInfos = (List) userSessionsByHost.get(infoHost);
				if (userSessionInfos == null) {
					userSessionInfos = new LinkedList();
					userSessionsByHost.put(infoHost, userSessionInfos);
				}
				userSessionInfos.add(info);
			}
		}
		return userSessionsByHost;
	}

	public synchronized SessionInfo[] getAllSessionInfos() {
		// Copies the values so that sorting and the returned array do not touch the live map.
		LinkedList sessionInfosList = new LinkedList(activeSessions.values());
		Collections.sort(sessionInfosList, sessionInfosComparator);
		return (SessionInfo[]) sessionInfosList.toArray(new SessionInfo[sessionInfosList.size()]);
	}

	public synchronized SessionInfo getSessionInfo(String sessionId) {
		return (SessionInfo) activeSessions.get(sessionId);
	}

	public synchronized boolean checkSession(HttpSession session) {
		return true;
	}

	public synchronized void removeSession(HttpSession session) {
		if (session != null) {
			// Removes the session from both maps. The user's entry is dropped when its last
			// session id goes, so an empty set never lingers.
			SessionInfo sessionInfo = (SessionInfo) activeSessions.remove(session.getId());
			if (sessionInfo != null) {
				String user = sessionInfo.getUserName();
				if (user != null) {
					HashSet set = (HashSet) usersToSessions.get(user);
					if (set != null) {
						set.remove(session.getId());
						if (set.isEmpty())
							usersToSessions.remove(user);
					}
				}
			}
		}
	}

	public synchronized void markSessionForDesctruction(String sessionId) {
		if (sessionId != null) {
			SessionInfo sessionInfo = (SessionInfo) activeSessions.get(sessionId);
			// The entry stays in both maps; only the SessionInfo itself is told to invalidate.
			if (sessionInfo != null)
				sessionInfo.invalidate();
		}
	}

	/**
	 * Orders SessionInfo objects by user name, then by host. Null objects and null strings sort
	 * before non-null ones, and identical references, including two nulls, compare equal.
	 */
	protected static final class SessionInfosComparator implements Comparator {

		/** Orders session infos by user name and then by host */
		public int compare(Object first, Object second) {
			if (first == second)
				return 0;
			if (first == null)
				return -1;
			if (second == null)
				return 1;

			int result = 0;
			SessionInfo firstInfo = (SessionInfo) first, secondInfo = (SessionInfo) second;
			String firstUser = firstInfo.getUserName();
			String secondUser = secondInfo.getUserName();
			// The reference check short-cuts identical or both-null names. Only when the names
			// differ is a null one placed first; otherwise compareTo decides.
			if (firstUser != secondUser) {
				if (firstUser == null)
					return -1;
				if (secondUser == null)
					return 1;
				result = firstUser.compareTo(secondUser);
			}
			if (result != 0)
				return result;

			String firstHost = firstInfo.getHost();
			String secondHost = secondInfo.getHost();
			if (firstHost != secondHost) {
				if (firstHost == null)
					return -1;
				if (secondHost == null)
					return 1;
				result = firstHost.compareTo(secondHost);
			}
			return result;
		}

	}

}
