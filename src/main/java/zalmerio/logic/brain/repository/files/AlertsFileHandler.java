/*
 * Prepares new alerts by stamping the current time, attaching the session's data repository and
 * giving each alert an id made of a class-wide prefix and a per-handler counter. The lookup, count
 * and delete operations return null, zero or an empty array, or do nothing.
 */
package zalmerio.logic.brain.repository.files;

import java.util.Date;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class AlertsFileHandler extends AlertsHandler {

//  ========== Constants ==========

  protected final static String globalPrefix = String.valueOf( System.currentTimeMillis() );

//  ========== Functions ==========

  public AlertsFileHandler( DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
    super(sessionRuntime, sessionConfigRep);
  }

  public AlertsFileHandler( DataSessionRuntime sessionRuntime) {
    super(sessionRuntime);
  }

  protected long alertCounter = 0;
  /**
   * The counter is incremented and read under the handler's lock, so concurrent callers get
   * distinct numbers. The prefix is the class-load time in milliseconds and is shared by every
   * handler, so the third alert of one handler gets P_3, where P is that time.
   */
  protected synchronized String createAlertId() {
    alertCounter++;
    return globalPrefix + "_" + alertCounter;
  }

  public boolean createNewAlert( LogicAlert alert) {
    alert.setTimestamp( System.currentTimeMillis());
    // Binds the alert to the data repository fetched for this handler's session runtime and
    // configuration.
    alert.setBrainDataSesRep( BrainDataRepository.getRepository( getDataSessionRuntime(), true, getSessionConfigRep()));

    // This runs before setId, so the logged id is whatever the alert carried on entry.
    if (log.isInfoEnabled()) log.info( "create alert [ " + alert.getId() + " , " + alert.getType() + " , " + new Date( alert.getTimestamp()) + " , " + alert.getDataAsString() + " ]");

    alert.setId( createAlertId());
    // Every call that gets here returns true.
    return true;
  }

  public void deleteAlert( String alertId) {
  }

  public LogicAlert getAlertById( String id) {
    return null;
  }

  public LogicAlert[] getAllAlerts( ) {
    return new LogicAlert[0];
  }

  public long getAlertsCount(long intervalFrom, long intervalTo) {
    return 0;
  }

  public LogicAlert[] getAllAlerts(long intervalFrom, long intervalTo, long maxCount) {
    return null;
  }
}
