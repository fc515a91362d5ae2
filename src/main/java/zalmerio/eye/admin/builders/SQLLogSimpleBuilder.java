/*
 * Builds a log browser whose records come from an SQL query that a SQLogPumperManager pumps into
 * tables, read back through an IntervalDataSource. updateBuilder disposes any earlier source and
 * derives the record pattern. With the default pattern it does so by connecting to the media and
 * creating the data tables; otherwise it builds the pattern from the configured columns. It then
 * delegates to the superclass and applies the auto-update flag to the resulting interval source.
 * The pumper is shared state: setQuery and setLogsInfo write into it, and createLogDataSource
 * reconfigures it before attaching it to a new source.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.site.UserContext;

public class SQLLogSimpleBuilder extends AbstractDBSimpleLogBuilder {
	public static final String SQL_LOG_TYPE = "SQL_LOG_TYPE";
	/**
	 * Created in the constructor and kept across rebuilds, so the query, log ids and filter ids
	 * set on it survive each updateBuilder call.
	 */
	protected SQLogPumperManager pumper = null;
	/**
	 * Passed unchanged to the pumper's max log record setting each time createLogDataSource runs.
	 */
	protected int maxRecordsToUse = -1;
	/**
	 * Applied in updateBuilder only when the built source is an IntervalDataSource.
	 */
	protected boolean autoUpdate = false;

	public SQLLogSimpleBuilder() {
		setType(SQL_LOG_TYPE);
		pumper = new SQLogPumperManager();
	}

	@Override
	public void updateBuilder() throws ZalmerioBuilderException {
		// The old source is disposed before a new pattern and source are built; the cast holds
		// when the field was set by createLogDataSource.
		if (logDataSource != null) {
			((IntervalDataSource) logDataSource).dispose();
			logDataSource = null;
		}
		String pattern = null;
		String sql = query;
		if (this.isDefaultPattern()) {
			// A failed connection aborts the update with the media's last error message.
			if (!media.connect()) {
				throw new ZalmerioBuilderException(media.getLastErrorMessage());
			}
			// suc records whether table creation worked; on failure the message is logged and the
			// pattern falls back to "{string}" below.
			boolean suc = true;
			try {
				sql = pumper.createDataTables(media);
			} catch (Exception e) {
				log.error(e.getMessage());
				suc = false;
			}
			// The pattern is derived from the created tables only when the media asks for update
			// verification; the tables are then dropped and any drop error is ignored.
			if (suc && media.isUpdateVerification()) {
				pattern = createDefaultZalmerioPattern(media, sql);
				try {
					pumper.dropTables();
				} catch (Exception e) {
				} // ignore
			}
			if (pattern == null) {
				pattern = "{string}";
			}
			// Reached on both the success and fallback paths, but not when connect fails, because
			// that throws first.
			media.close();
		} else {
			pattern = BuildColumnsPattern();
		}
		this.setRecordPattern(pattern);
		super.updateBuilder();
		// Checked with instanceof because the superclass may leave the field null or of another
		// type.
		if (logDataSource instanceof IntervalDataSource) {
			((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
		}
		logBrowser.setUsingProxy(false);
	}

	public void setLogsInfo(String[] lbmIds, String[] filterIds) {
		pumper.setLbmIds(lbmIds);
		pumper.setFilterIds(filterIds);
	}

	public String[] getLbmIds() { return pumper.getLbmIds(); }

	public String[] getFilterIds() { return pumper.getFilterIds(); }

	@Override
	public void setQuery(String query) {
		super.setQuery(query);
		pumper.setQuery(query);
	}

	@Override
	protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		// An existing pumper is reused but stopped first, so the new source never attaches to a
		// pump that is still running.
		if (pumper == null)
			pumper = new SQLogPumperManager();
		else pumper.stopPumpingData();
		pumper.setAccount(account);
		// The media is looked up from the account, not taken from the builder's media field.
		pumper.setMedia(MediaManager.newInstace().getMediaByAccount(account));
		pumper.setQuery(query);
		pumper.setMaxLogRecord(getMaxRecordsToUse());
		pumper.setUseData(true);
		pumper.setWorkOnBackground(false);
		pumper.setDuringAdministration(true);

		IntervalDataSource result = new IntervalDataSource();
		result.setAllowUseInBackground(false);

		NameExpression exp;
		// Every name expression in the caller's list is mutated in place to point at the single
		// pattern logBrowserName + ".tbl"; for a browser named "orders" that is "orders.tbl".
		for (int i = 0; i < expList.size(); i++) {
			exp = (NameExpression) expList.get(i);
			exp.getZalmerioPatternList().clear();
			exp.getZalmerioPatternList().add(logBrowserName+".tbl");
			expList.set(i, exp);
		}
		updateMultiFilesDataSource(result, expList, fileFilterConfiguration);
		result.setPumperManager(pumper);

		result.setDataViewMode(1);
		result.startDataSource(false);
		logDataSource = result;
		return result;
	}

	/**
	 * A throwaway IntervalDataSource is created only to compute the location.
	 */
	public String createUniqueDirLocation() {
		IntervalDataSource result = new IntervalDataSource();
		return result.createUniqueDirLocation();
	}

	@Override
	public boolean isLogCanBeUsed() {
		return false;
	}

	public int getMaxRecordsToUse() { return maxRecordsToUse; }

	public void setMaxRecordsToUse(int maxRecordsToUse) { this.maxRecordsToUse = maxRecordsToUse; }

	public void setAutoUpdate(boolean autoUpdate) { this.autoUpdate = autoUpdate; }

	@Override
	public void doFinished() {
		super.doFinished();
		if (logDataSource != null) {
			try {
				((IntervalDataSource) logDataSource).resetNameExp(directory);
			} catch (Exception e) {
				log.error("Failed to do finished in sql log builder", e);
			}
		}
	}

	@Override
	public boolean saveLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext) throws Exception {
		((IntervalDataSource) logDataSource).setLogBrowserId(logBrowserID);
		return super.saveLogBrowser(lbromang, module, userContext);
	}
}
