/*
 * Static accessors that dig through a log's object graph and read or change one setting at a time;
 * none keeps state of its own. Each lookup climbs from the manager through getLinearDataSource or
 * getLinearRecordsBuilder. When a level is missing or of another type it returns a default
 * instead: null, false, 0, an empty value, or true for two flags. An XML log is reached through
 * its XMLElementDataSource's inner file source, so file settings apply to it as well. Setters
 * change the live objects in place, and only the updateLogDirectory methods then ask the data
 * source to update.
 */
package zalmerio.eye.admin.helpers;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * Reads and changes the settings of a file log (its multi-file data source, record builder and
 * patterns) through its LogBrowsingManager, for the admin pages and builders. A log is made of a
 * DefaultLinearDataBuilder whose records builder holds a LogRecordBuilder (the record patterns)
 * over a MultiFilesDataSource (the directories and file name patterns).
 */
public class LogAdminHelper {

	private static Logger log = Logger.getLogger(LogAdminHelper.class);

	/**
	 * The log's multi-file data source, or null when the log reads another kind of source.
	 */
	public static MultiFilesDataSource getMultiFilesDataSource(LinearBrowsingManager manager) {
		LinearDataSource ds = getLinearDataSource(manager);
		if (ds instanceof MultiFilesDataSource) {
			return (MultiFilesDataSource) ds;
		}
		// An XML log wraps a file source, so that inner source is returned instead; any other kind
		// of source gives null.
		return ds instanceof XMLElementDataSource ? ((XMLElementDataSource) ds).getDataSource() : null;
	}

	protected static LinearDataSource getLinearDataSource(LinearBrowsingManager manager) {
		if (manager == null) {
			return null;
		}
		LinearDataBuilder builder = manager.getLinearDataBuilder();
		if (builder == null) {
			return null;
		}
		// A DefaultLinearDataBuilder is asked for its data source directly, and other builders for
		// their linear data source. Either way only a LinearDataSource is returned, otherwise
		// null.
		DataSource ds = builder instanceof DefaultLinearDataBuilder ? ((DefaultLinearDataBuilder) builder).getDataSource()
				: builder.getLinearDataSource();
		return ds instanceof LinearDataSource ? (LinearDataSource) ds : null;
	}

	public static LinearRecordsBuilder getLinearRecordsBuilder(LinearBrowsingManager manager) {
		// Uses getDefaultLinearDataBuilder, a different getter from the getLinearDataBuilder used
		// by getLinearDataSource.
		LinearDataBuilder builder = manager != null ? manager.getDefaultLinearDataBuilder() : null;
		if (builder instanceof DefaultLinearDataBuilder) {
			return ((DefaultLinearDataBuilder) builder).getLinearRecordsBuilder();
		}
		return null;
	}

	public static LogRecordBuilder getLogRecordBuilder(LinearBrowsingManager manager) {
		LinearRecordsBuilder recordsBuilder = getLinearRecordsBuilder(manager);
		LinearRecordBuilder recordBuilder = recordsBuilder != null ? recordsBuilder.getLinearRecordBuilder() : null;
		if (recordBuilder instanceof LogRecordBuilder) {
			return (LogRecordBuilder) recordBuilder;
		}
		return null;
	}

	public static MultiPatternsParser getPatternsParser(LinearBrowsingManager manager) {
		LogRecordBuilder builder = getLogRecordBuilder(manager);
		return builder != null ? builder.getPatternsParser() : null;
	}

	/**
	 * The record pattern(s) of the log in the product's pattern syntax; several patterns are
	 * joined with new lines (the form SimpleLogBrowserBuilder.setRecordPattern splits).
	 */
	public static String getZalmerioPattern(LinearBrowsingManager manager) {
		return getLogRecordBuilderPattern(getLogRecordBuilder(manager));
	}

	public static String getLogRecordBuilderPattern(LogRecordBuilder builder) {
		// No builder or no parser gives the empty string, never null.
		MultiPatternsParser parsers = builder != null ? builder.getPatternsParser() : null;
		if (parsers == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parsers.getPatternsParsersCount(); i++) {
			PatternsParser parser = parsers.getPatternsParserAt(i);
			// Null parsers and parsers without a pattern are skipped without leaving blank lines.
			// For patterns A, null and B the result is A, a newline, then B.
			if (parser == null || parser.getZalmerioPattern() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(parser.getZalmerioPattern());
		}
		return sb.toString();
	}

	public static MergeIndexing getMergeIndexing(LinearBrowsingManager manager) {
		LogRecordBuilder builder = getLogRecordBuilder(manager);
		return builder != null ? builder.getMergeIndexing() : null;
	}

	public static void setMergeIndexing(LinearBrowsingManager manager, MergeIndexing indexing) {
		LogRecordBuilder builder = getLogRecordBuilder(manager);
		// Logs without a LogRecordBuilder are left unchanged; the setters below follow the same
		// rule for their own missing part.
		if (builder != null) {
			builder.setMergeColumns(indexing);
		}
	}

	public static boolean isIgnoreUnparsedRecords(LinearBrowsingManager manager) {
		LinearRecordsBuilder builder = getLinearRecordsBuilder(manager);
		// False when there is no records builder, the same as when unparsed records are kept.
		return builder != null && builder.isIgnoreUnParsedRecords();
	}

	public static void setIgnoreUnparsedRecords(LinearBrowsingManager manager, boolean ignore) {
		LinearRecordsBuilder builder = getLinearRecordsBuilder(manager);
		if (builder != null) {
			builder.setIgnoreUnParsedRecords(ignore);
		}
	}

	/**
	 * Whether the data source counts line numbers.
	 */
	public static boolean isUpdateLinesNumber(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		// False for logs without a multi-file source.
		return ds != null && ds.isUpdateLines();
	}

	public static void setDsUpdateLines(LinearBrowsingManager manager, boolean updateLines) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			ds.setUpdateLines(updateLines);
		}
	}

	public static DataSourceFactory dataSourceFactory(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		return ds != null ? ds.getDataSourceFactory() : null;
	}

	public static boolean isDynamicFiles(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		// A log without a multi-file source counts as dynamic, and isSortByLastUpdate below
		// likewise answers true for it, so other log kinds get true, not false.
		return ds == null || ds.isDynamicFile();
	}

	public static boolean isSortByLastUpdate(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		return ds == null || ds.isSortByLastUpdate();
	}

	public static int fileBehavior(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		// 0 is returned both for other log kinds and when the source itself reports 0.
		return ds != null ? ds.getFileBehavior() : 0;
	}

	public static void setFileBehaviorStatus(LinearBrowsingManager manager, int fileBehavior) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			ds.setFileBehavior(fileBehavior);
		}
	}

	public static AuthenticationAccount getAuthenticationAccount(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		return ds != null ? ds.getAuthAcc() : null;
	}

	public static void setAuthenticationAccount(LinearBrowsingManager manager, AuthenticationAccount authAcc) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			ds.setAuthAcc(authAcc);
		}
	}

	public static FileDSHeaderBuilder getHeaderBuilder(LinearBrowsingManager manager) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		return ds != null ? ds.getHeaderBuilder() : null;
	}

	/**
	 * The locations (MultiFileLocationInfo) of the log's files; empty for other sources.
	 */
	public static ArrayList getLogLocations(LinearBrowsingManager manager) {
		// Locations come from getLinearDataSource directly rather than through
		// getMultiFilesDataSource.
		return getLogLocations(getLinearDataSource(manager));
	}

	public static ArrayList getLogLocations(LinearDataSource ds) {
		// Never returns null: no file source, or a source with no list, gives a new empty list.
		if (ds instanceof MultiFilesDataSource && ((MultiFilesDataSource) ds).getLocationsInfoList() != null) {
			return ((MultiFilesDataSource) ds).getLocationsInfoList();
		}
		return new ArrayList();
	}

	/**
	 * The name expressions (directory and file name patterns) of the log, in order.
	 */
	public static ArrayList getLogNerxprList(LinearBrowsingManager manager) {
		ArrayList result = new ArrayList();
		ArrayList locations = getLogLocations(manager);
		for (int i = 0; i < locations.size(); i++) {
			Object o = locations.get(i);
			// Entries of another type and locations without a name expression are skipped.
			if (o instanceof MultiFileLocationInfo && ((MultiFileLocationInfo) o).getNexpr() != null) {
				result.add(((MultiFileLocationInfo) o).getNexpr());
			}
		}
		// Falls back to the source's own name expression list only when no location supplied one.
		if (result.isEmpty()) {
			MultiFilesDataSource ds = getMultiFilesDataSource(manager);
			if (ds != null && ds.getNameExpressionList() != null) {
				result.addAll(ds.getNameExpressionList());
			}
		}
		return result;
	}

	/**
	 * The directory of the log's first name expression, or "".
	 */
	public static String getLogDirectory(LinearBrowsingManager manager) {
		ArrayList list = getLogNerxprList(manager);
		// Only the first expression is consulted; a null directory there gives the empty string
		// even if later ones have a directory.
		if (list.size() > 0 && ((NameExpression) list.get(0)).getDirectory() != null) {
			return ((NameExpression) list.get(0)).getDirectory();
		}
		return "";
	}

	public static void setLogDirectory(LinearBrowsingManager manager, String directory) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			ds.setDirectory(directory);
		}
	}

	/**
	 * Gives the name expressions the directories in order; nothing changes when the counts
	 * differ.
	 */
	public static void setLogDirectoryList(LinearBrowsingManager manager, ArrayList directoryList) {
		ArrayList nexprList = getLogNerxprList(manager);
		// Directory i goes to name expression i. The expressions are changed in place, and the
		// data source is not asked to update.
		if (directoryList != null && directoryList.size() == nexprList.size()) {
			for (int i = 0; i < nexprList.size(); i++) {
				((NameExpression) nexprList.get(i)).setDirectory((String) directoryList.get(i));
			}
		}
	}

	/**
	 * The product file name patterns of all name expressions, without duplicates.
	 */
	public static List getLogFilesPattern(LinearBrowsingManager manager) {
		// Keeps the order of first appearance, so a pattern used by two expressions appears once;
		// contains compares with equals.
		List patternsList = new ArrayList();
		ArrayList nexprList = getLogNerxprList(manager);
		for (int i = 0; i < nexprList.size(); i++) {
			List list = ((NameExpression) nexprList.get(i)).getZalmerioPatternList();
			for (int j = 0; list != null && j < list.size(); j++) {
				if (!patternsList.contains(list.get(j))) {
					patternsList.add(list.get(j));
				}
			}
		}
		return patternsList;
	}

	/**
	 * A name expression for the directory and a product file name pattern (a plain file name is a
	 * pattern too).
	 */
	public static NameExpression createNameExpression(String directory, String zalmerioPattern) throws Exception {
		// The pattern is parsed into a converter chain. The chain's generated pattern becomes the
		// match pattern, and the text as given is kept beside it as the written pattern.
		DefaultZalmerioParser parser = new DefaultZalmerioParser(zalmerioPattern);
		parser.parse();
		ArrayList patterns = new ArrayList();
		// Each list holds exactly one entry, so the expression matches by this single pattern.
		patterns.add(parser.getHead().getPatternToEnd());
		ArrayList zalmerioPatterns = new ArrayList();
		zalmerioPatterns.add(zalmerioPattern);
		NameExpression nexpr = new NameExpression(directory, patterns, zalmerioPatterns);
		nexpr.setZalmerioNamePatternsStr(zalmerioPattern);
		return nexpr;
	}

	/**
	 * Points every name expression of the log at the directory and reads the files again.
	 */
	public static void updateLogDirectory(LinearBrowsingManager manager, String directory) {
		// Sets the directory on each expression in place, then sets the same list back on the
		// source so that update runs with the new directories.
		ArrayList nexprList = getLogNerxprList(manager);
		for (int i = 0; i < nexprList.size(); i++) {
			((NameExpression) nexprList.get(i)).setDirectory(directory);
		}
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			try {
				ds.setNameExpressionList(nexprList);
				ds.update();
			} catch (Exception e) {
				log.error("Failed to update log directory " + directory, e);
			}
		}
	}

	/**
	 * Makes the log read the one file (or file name pattern) in the directory.
	 */
	public static void updateLogDirectory(LinearBrowsingManager manager, String directory, String fileName) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds == null) {
			return;
		}
		try {
			// If createNameExpression throws, the old expressions are kept, because the
			// replacement has not happened yet. Otherwise all expressions are replaced by this
			// single one before the update.
			addNewLogNexpr(ds, createNameExpression(directory, fileName));
			ds.update();
		} catch (Exception e) {
			log.error("Failed to update log directory " + directory + " and file " + fileName, e);
		}
	}

	/**
	 * Replaces the log's name expressions with the one given.
	 */
	public static void addNewLogNexpr(LinearBrowsingManager manager, NameExpression nexpr) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			addNewLogNexpr(ds, nexpr);
		}
	}

	public static void addNewLogNexpr(MultiFilesDataSource ds, NameExpression nexpr) {
		ArrayList list = new ArrayList();
		list.add(nexpr);
		// The source is not asked to update here; the caller decides when, as updateLogDirectory
		// does.
		ds.setNameExpressionList(list);
	}

	/**
	 * Adds a name expression to the log's name expressions.
	 */
	public static void addLogNexpr(LinearBrowsingManager manager, NameExpression nexpr) {
		MultiFilesDataSource ds = getMultiFilesDataSource(manager);
		if (ds != null) {
			ArrayList list = new ArrayList();
			list.add(nexpr);
			// Unlike addNewLogNexpr, it hands the one-entry list to updateLocationsInfoList
			// instead of setNameExpressionList, and it triggers no update.
			ds.updateLocationsInfoList(list);
		}
	}

	/**
	 * The first lines of the log's data, read from its start; its position is kept.
	 */
	public static String[] readLines(LinearBrowsingManager manager, int number) {
		ArrayList list = new ArrayList();
		LinearDataSource ds = getLinearDataSource(manager);
		if (ds == null) {
			return new String[0];
		}
		try {
			// Saves the current position first and restores it afterwards, so reading a sample
			// does not move a log that is being browsed.
			DataReference ref = ds.getRef();
			ds.goStart();
			// Stops early at the end of data, so fewer lines than number may come back; a zero or
			// negative number gives none.
			for (int i = 0; i < number; i++) {
				DataSourceResult result = ds.next();
				if (result == null || result.getValue() == null) {
					break;
				}
				list.add(result.getValue().toString());
			}
			if (ref != null) {
				// Without a saved reference, the source is left where the reading ended.
				ds.goToByRef(ref);
			}
		} catch (Throwable t) {
			log.error("Failed to read lines of " + manager.getId(), t);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * The log's configuration element from its file under conf/logsconf/.
	 */
	public static Element getBrowserElem(String lbmId) {
		// Goes through the site's plain instance, while LogBrowserBuilder.saveLogBrowser uses the
		// admin instance.
		return SiteManagment.getInstance().getBrowserElem(lbmId);
	}

	/**
	 * The data source element of a log configuration element.
	 */
	public static Element getDataSourceElement(Element lbmElem) {
		// A null log element gives null; otherwise the result is whatever XMLUtil finds for the
		// DataSource tag.
		return lbmElem != null ? XMLUtil.getElementByTagName(lbmElem, "DataSource") : null;
	}
}
