/*
 * Keeps reports prepared through the API in memory, keyed by a session key, until they are taken
 * out or expire. Every read and write of `sessionsMap` is synchronized on the map itself, so
 * callers on different threads see one consistent map. `removeunUsedReports` must be called from
 * outside to drop slots older than their keep time.
 */
package zalmerio.eye.reports.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.Report;

public class ReportsSessionManager {

	private static final ReportsSessionManager current = new ReportsSessionManager();

	/**
	 * Keep time in milliseconds; the default is 1000*60*60*24, that is one day.
	 */
	protected long defaultTimeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("reports.session.defaultTimeToKeep", 1000 * 60 * 60 * 24);

	protected HashMap sessionsMap = new HashMap();

	/**
	 * One stored report with its key and timing; a `timeToKeep` of -1 means `defaultTimeToKeep`
	 * applies.
	 */
	static class SessionSlot {
		Report report = null;
		long createdTime = -1;
		long lastUpdateTime = -1;
		String key = null;
		long timeToKeep = -1;
	}

	public static synchronized ReportsSessionManager getInstance() {
		if (current == null) {
			return new ReportsSessionManager();
		}
		return current;
	}

	public void addSessionReport(Report report, String key, long timeToKeep) {
		SessionSlot slot = new SessionSlot();
		slot.report = report;
		slot.key = key;
		slot.createdTime = System.currentTimeMillis();
		slot.lastUpdateTime = slot.createdTime;
		slot.timeToKeep = timeToKeep;
		synchronized (sessionsMap) {
			sessionsMap.put(key, slot);
		}
	}

	public Report getReportFromSession(String key) {
		SessionSlot slot;
		synchronized (sessionsMap) {
			slot = (SessionSlot) sessionsMap.get(key);
		}
		return slot == null ? null : slot.report;
	}

	public void removeReportFromSession(String key) {
		synchronized (sessionsMap) {
			sessionsMap.remove(key);
		}
	}

	public void removeunUsedReports() {
		synchronized (sessionsMap) {
			List list = new ArrayList();
			long now = System.currentTimeMillis();
			for (Iterator iterator = sessionsMap.values().iterator(); iterator.hasNext();) {
				SessionSlot slot = (SessionSlot) iterator.next();
				// `lastUpdateTime` is set only when the slot is created, so age is counted from
				// creation. With the one-day default, a slot is dropped by the first sweep that
				// runs more than a day later.
				long timeToKeep = (slot.timeToKeep == -1) ? defaultTimeToKeep : slot.timeToKeep;
				if (now - slot.lastUpdateTime > timeToKeep)
					list.add(slot);
			}
			// Expired slots are collected first and removed afterwards, since removing from the
			// map during iteration would break the iterator. Calling `removeReportFromSession`
			// while already holding the lock works because Java monitors are reentrant.
			for (int i = 0; i < list.size(); i++) {
				SessionSlot slot = (SessionSlot) list.get(i);
				removeReportFromSession(slot.key);
			}
		}
	}

}
