/*
 * Background task that periodically asks the search model to dispose of searched log managers that
 * have been idle too long. Each pass reads the model's map, collects the ids whose last use is
 * older than the inactivity threshold, and disposes them through the model, then sleeps. The loop
 * ends when stop is set or the map is empty, and the finally block then calls clearDisposer on the
 * model. When the interval is zero or less, run returns at once without clearing.
 */
package zalmerio.eye.search;

import zalmerio.eye.search.resources.SearchedLbm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;

public class SearchedLbmsDisposer implements Runnable {

  //disposer functionality
  final public int SEARCHED_LBMS_DISPOSER_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmsDisposerInterval", 60000);
  /**
   * Idle threshold in milliseconds, default 300000. It is also passed to disposeSearchedLbm.
   */
  final public int SEARCHED_LBM_INACTIVE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmInactiveInterval", 300000);

  protected SearchModel model;

  public SearchedLbmsDisposer(SearchModel model) {
    this.model = model;
  }

  protected boolean stop;

  public void run() {

    if (SEARCHED_LBMS_DISPOSER_INTERVAL > 0) {
      try {
        while (!isStop()) {

          HashMap searchedLbms = model.getDisposerSearchedLbms();
          // An empty map ends the thread instead of waiting, after which the finally block clears
          // the disposer.
          if (searchedLbms.size() <= 0) {
            break;
          }

          Iterator it = searchedLbms.entrySet().iterator();
          Map.Entry entry = null;
          String logId = null;
          SearchedLbm searchedLbm = null;

          // Ids are gathered first and disposed in a second pass, keeping the disposal calls out
          // of the iteration over the map.
          List searchedLbmsToDispose = new ArrayList();
          while (it.hasNext() && !isStop()) {
            entry = (Map.Entry) it.next();
            logId = (String) entry.getKey();
            searchedLbm = (SearchedLbm) entry.getValue();

            // Example: an entry last used 400000 ms ago exceeds 300000 and is disposed; one used
            // 100000 ms ago is kept.
            if (System.currentTimeMillis() - searchedLbm.getLastUsageTimestamp() > SEARCHED_LBM_INACTIVE_INTERVAL) {
              searchedLbmsToDispose.add(logId);
            }
          }

          for (int i = 0; i < searchedLbmsToDispose.size() && !isStop(); i++) {
            logId = (String) searchedLbmsToDispose.get(i);
            model.disposeSearchedLbm(logId, SEARCHED_LBM_INACTIVE_INTERVAL);
          }

          try {
            // Interrupts and other exceptions during the sleep are ignored, so only the stop flag
            // or an empty map ends the loop.
            Thread.sleep(SEARCHED_LBMS_DISPOSER_INTERVAL);
          } catch (Exception e) {
            //do nothing
          }
        }
      } finally {
        if (model != null) {
          model.clearDisposer();
        }
      }
    }
  }

  public void stop() {
    // Checked between entries and passes, so a running pass stops at its next check.
    stop = true;
  }

  public boolean isStop() {
    return stop;
  }

  public void setStop(boolean stop) {
    this.stop = stop;
  }

}
