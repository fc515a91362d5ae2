/*
 * Each operation runs the SQL stored under its own key in the alert module of SQLManager. Ids come
 * from a process-wide counter that is seeded from the database the first time it is needed, so all
 * handler instances share one sequence. Each public method opens the media, runs one statement and
 * closes the media in a finally block. Every failure is logged and answered with false, zero, null
 * or the rows read so far.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Keeps the alerts of a session in the database (SQL module "alert"): the alert class, entity,
 * event and the alert data as a string, from which the alert is made again when read.
 */
public class AlertsDBHandler extends AlertsHandler {

	protected static final String ALERT_SQL_MODULE = "alert";

	/**
	 * This counter is shared by all instances. Zero or less means the next id must first be seeded
	 * through getMaxId.
	 */
	protected static long generalAlertCounter = 0;

	public AlertsDBHandler(DataSessionRuntime dataSessionRuntime) {
		super(dataSessionRuntime);
	}

	public AlertsDBHandler(DataSessionRuntime dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(dataSessionRuntime, sessionConfigRep);
	}

	/**
	 * Forces the next nextAlertId call to seed again through getMaxId.
	 */
	public static synchronized void resetCounters() {
		generalAlertCounter = 0;
	}

	/**
	 * The method is synchronized on the class, so concurrent handlers get distinct ids. If the
	 * seed is 41, the first alert gets 42 and the next gets 43.
	 */
	protected static synchronized long nextAlertId(DBMedia db) {
		if (generalAlertCounter <= 0) {
			generalAlertCounter = getMaxId(db, ALERT_SQL_MODULE);
		}
		return ++generalAlertCounter;
	}

	public boolean createNewAlert(LogicAlert alert) {
		if (alert == null) {
			return false;
		}
		// A timestamp of 0 counts as unset and is replaced by the current time before the alert is
		// stored.
		if (alert.getTimestamp() == 0) {
			alert.setTimestamp(System.currentTimeMillis());
		}
		DBMedia db = getMedia();
		if (db == null) {
			return false;
		}
		try {
			long id = nextAlertId(db);
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "createNewAlert"));
			// Returning here still runs the finally block, so the media is closed.
			if (stat == null) {
				return false;
			}
			// The bind order matches the columns queryAlerts reads back. getType goes in the
			// class-name column, so it must name a class ClassResourceManager can make.
			stat.setLong(1, id);
			stat.setString(2, alert.getType());
			stat.setString(3, alert.getEntityType());
			stat.setString(4, alert.getEntityParadigmId());
			stat.setString(5, alert.getEventType());
			stat.setLong(6, alert.getTimestamp());
			stat.setString(7, alert.getDataAsString());
			int result = stat.executeUpdate();
			stat.close();
			// Only a row that was actually written gives the alert its id.
			if (result > 0) {
				alert.setId(String.valueOf(id));
				return true;
			}
		} catch (Exception e) {
			log.error("Failed to create alert " + alert, e);
		} finally {
			db.close();
		}
		return false;
	}

	public void deleteAlert(String alertId) {
		if (alertId == null) {
			return;
		}
		DBMedia db = getMedia();
		if (db == null) {
			return;
		}
		try {
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "deleteAlert"));
			// Ids are stored as longs, so the string id is parsed back here.
			stat.setLong(1, Long.parseLong(alertId));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to delete alert " + alertId, e);
		} finally {
			db.close();
		}
	}

	public LogicAlert getAlertById(String id) {
		if (id == null) {
			return null;
		}
		// The read is limited to one row, and no match gives null.
		LogicAlert[] alerts = queryAlerts("getAlertById", new Object[] { Long.valueOf(id) }, 1);
		return alerts.length == 0 ? null : alerts[0];
	}

	public LogicAlert[] getAllAlerts() {
		// -1 lifts the row limit in queryAlerts.
		return queryAlerts("getAllAlerts", new Object[0], -1);
	}

	public LogicAlert[] getAllAlerts(long intervalFrom, long intervalTo, long maxCount) {
		// The two bounds become the statement's first and second parameters, in that order.
		return queryAlerts("getAlertsByTime", new Object[] { Long.valueOf(intervalFrom), Long.valueOf(intervalTo) },
				maxCount);
	}

	public long getAlertsCount(long intervalFrom, long intervalTo) {
		DBMedia db = getMedia();
		if (db == null) {
			return 0;
		}
		try {
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "getAlertsCount"));
			stat.setLong(1, intervalFrom);
			stat.setLong(2, intervalTo);
			ResultSet rs = stat.executeQuery();
			// An empty result counts as 0, the same value returned for a missing media or a
			// failure.
			long result = rs.next() ? rs.getLong(1) : 0;
			rs.close();
			stat.close();
			return result;
		} catch (Exception e) {
			log.error("Failed to count alerts", e);
			return 0;
		} finally {
			db.close();
		}
	}

	/**
	 * Rows are (id, type, entity type, entity paradigm id, event type, timestamp, data). Rows
	 * whose alert class cannot be made are skipped.
	 */
	protected LogicAlert[] queryAlerts(String sqlKey, Object[] params, long maxCount) {
		ArrayList list = new ArrayList();
		DBMedia db = getMedia();
		if (db == null) {
			return new LogicAlert[0];
		}
		try {
			PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, sqlKey));
			for (int i = 0; i < params.length; i++) {
				// Every parameter must be a Long, because each is bound with setLong in order.
				stat.setLong(i + 1, ((Long) params[i]).longValue());
			}
			ResultSet rs = stat.executeQuery();
			// A negative maxCount reads every row. Otherwise reading stops once that many alerts
			// are built. Skipped rows do not count: with maxCount 2 and a bad second row, rows one
			// and three are returned.
			while (rs.next() && (maxCount < 0 || list.size() < maxCount)) {
				Object obj = ClassResourceManager.createObject(rs.getString(2));
				if (!(obj instanceof LogicAlert)) {
					continue;
				}
				LogicAlert alert = (LogicAlert) obj;
				// Each alert gets the session data repository, looked up with this handler's
				// runtime and configuration repository.
				alert.setBrainDataSesRep(BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep()));
				alert.setId(String.valueOf(rs.getLong(1)));
				alert.setEntityType(rs.getString(3));
				alert.setEntityParadigmId(rs.getString(4));
				alert.setEventType(rs.getString(5));
				alert.setTimestamp(rs.getLong(6));
				alert.initDataFromString(rs.getString(7));
				list.add(alert);
			}
			rs.close();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to read alerts", e);
		} finally {
			db.close();
		}
		// Alerts read before a failure are still returned.
		return (LogicAlert[]) list.toArray(new LogicAlert[list.size()]);
	}
}
