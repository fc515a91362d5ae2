package zalmerio.eye.merge;

import zalmerio.eye.LogBrowsingManager;

/**
 * The logs of a merged log: their ids and, once opened, their browsing managers.
 */
public class MergeBrowsingInfo {

	protected String[] logBrowsingIds = new String[0];

	protected LogBrowsingManager[] logBrowsingManagers;

	public String[] getLogBrowsingIds() {
		return logBrowsingIds;
	}

	public void setLogBrowsingIds(String[] logBrowsingIds) {
		this.logBrowsingIds = logBrowsingIds == null ? new String[0] : logBrowsingIds;
	}

	public LogBrowsingManager[] getLogBrowsingManagers() {
		return logBrowsingManagers;
	}

	public void setLogBrowsingManagers(LogBrowsingManager[] logBrowsingManagers) {
		this.logBrowsingManagers = logBrowsingManagers;
	}

	/**
	 * Disposes the opened managers.
	 */
	public void dispose() {
		if (logBrowsingManagers != null) {
			for (int i = 0; i < logBrowsingManagers.length; i++) {
				if (logBrowsingManagers[i] != null)
					logBrowsingManagers[i].dispose();
			}
			logBrowsingManagers = null;
		}
	}
}
