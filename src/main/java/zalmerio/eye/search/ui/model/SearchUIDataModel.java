/*
 * Base UI model that pairs a search data model with display settings and hands out a cached UI
 * result built from it. Callers set the data model and UI information before init(), which passes
 * the information to the initInformation hook. update() then runs runUpdate either on the caller's
 * thread or on a new thread. getCurrentUISearchDataResult() rebuilds the cached result through
 * createCurrentResultSet when it is missing or stale.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;

public class SearchUIDataModel extends SearchUIResultModel {
	protected SearchDataResult dataResult = null;
	protected SearchResultDataModel dataModel = null;
	protected SearchUIInformation uiInformation = null;
	
	protected UISearchDataResult currentUIResult = null;
	/**
	 * Timestamp of the result last built, or -1 when no search result is held; a cached result
	 * counts as current only when its own timestamp matches this value.
	 */
	protected long lastUpdateResult = -1;
	protected Object updateResultLock = new Object();	
	/**
	 * Set while a background update runs and reset to null in runUpdateOnBackground's finally
	 * block, even when runUpdate throws.
	 */
	protected Thread updateThread = null;
	
	/**
	 * Checked by fetch loops such as SearchUITableDataModel.runUpdate between events, so setting
	 * it ends an update early.
	 */
	protected boolean isStop = false;
	
	public SearchUIDataModel() {
	}
	
	public void init() {
		super.init();
		initInformation(this.uiInformation);
	}
	
	protected void initInformation(SearchUIInformation uiInformation) {
	}	
	
	public UISearchDataResult getCurrentUISearchDataResult() {
		UISearchDataResult result = null;
		
		synchronized (updateResultLock) {
			// Rebuild under the lock when nothing is cached or when the cached result's timestamp
			// differs from the one recorded at its build.
			if (this.currentUIResult==null || this.currentUIResult.getResultTimestamp()!=this.lastUpdateResult) {
				updateCurrentResultSet();
			}
			result = this.currentUIResult;
		}
		
		return result;
	}
	
	protected UISearchDataResult createCurrentResultSet() {
		return new UISearchDataResult();
	}
	
	protected void updateCurrentResultSet() {
		synchronized (this.updateResultLock) {
			this.currentUIResult = createCurrentResultSet();
			if (this.searchResult!=null) {
				this.lastUpdateResult = this.currentUIResult.getResultTimestamp();
			} else {
				this.lastUpdateResult = -1;
			}
		}
	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}
	
	public SearchResultDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(SearchResultDataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	public void update(final SearchUIQuery query, boolean onBackground) {
		if (onBackground) {
			this.updateThread = new Thread(new Runnable() {
				public void run() {
					runUpdateOnBackground(query);
				}
			});
			this.updateThread.start();
		} else {
			runUpdate(query);
		}
	}
	
	protected void runUpdateOnBackground(SearchUIQuery query) {
		try {
			runUpdate(query);
		} finally {
			this.updateThread = null;
		}
	}
	
	protected void runUpdate(SearchUIQuery query) {
	}
	
	public SearchUIInformation getUiInformation() {
		return uiInformation;
	}

	public void setUiInformation(SearchUIInformation uiInformation) {
		this.uiInformation = uiInformation;
	}
	
	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
	
	public void dispose() {
		if (dataModel!=null) {
			dataModel.dispose();
		}
	}	

}
