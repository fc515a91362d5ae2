/*
 * Static helpers that take a CollectionAdapter, unwrap it to a DataSourceCollectionAdapter, then
 * to its DataSourceLocationInfo, then to its linear data source, and read or change settings on
 * that source. Most methods go through getMultiFilesDataSource and act only when the source is a
 * MultiFilesDataSource. Otherwise getters fall back to an empty string, an empty list, null or a
 * fixed boolean, and setters do nothing. Nothing is kept between calls except the shared logger.
 * readLines is the one method that moves the source's read position, and it saves and restores
 * that position around its reads.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;

public class DsColAdapterAdminHelper {

	static Logger log = Logger.getLogger(DsColAdapterAdminHelper.class);

	/**
	 * A null adapter and any adapter of another type both give null, so every other helper can
	 * test a single value.
	 */
	public static DataSourceCollectionAdapter getDsColAdapter(
			CollectionAdapter ca) {
		if (ca != null && (ca instanceof DataSourceCollectionAdapter)) {
			return (DataSourceCollectionAdapter) ca;
		} else {
			return null;
		}

	}

	/**
	 * Follows the chain adapter, location info, data source, and returns null as soon as a link is
	 * missing or the source is not a MultiFilesDataSource.
	 */
	public static final MultiFilesDataSource getMultiFilesDataSource(
			CollectionAdapter ca) {
		DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
		if (dsca != null) {
			DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
			if (dsci != null) {
				DataSource ds = dsci.getLds();
				if (ds != null && (ds instanceof MultiFilesDataSource))
					return ((MultiFilesDataSource) ds);
			}
		}
		return null;
	}

	/**
	 * Unlike getMultiFilesDataSource, returns the linear source whatever its concrete type.
	 */
	public static final LinearDataSource getDataSource(CollectionAdapter ca) {
		DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
		if (dsca != null) {
			DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
			if (dsci != null)
				return dsci.getLds();
		}
		return null;
	}

	/**
	 * A new empty list is returned only when there is no multi-file source; otherwise the source's
	 * getLocationsInfoList result is passed through as it is.
	 */
	public static final ArrayList getLogLocations(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.getLocationsInfoList();
		return new ArrayList();
	}

	public static final ArrayList getLogNerxprList(CollectionAdapter ca) {

		ArrayList nexprList = new ArrayList();

		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList locationInfo = ds.getLocationsInfoList();
			// Copies each location's NameExpression in the same order, so index i here matches
			// index i of getLogLocations; a null location list leaves the result empty.
			for (int i = 0; locationInfo != null && i < locationInfo.size(); i++)
				nexprList.add(i, ((MultiFileLocationInfo) locationInfo.get(i))
						.getNexpr());

			return nexprList;

		} else
			return nexprList;

	}

	/**
	 * Has the same effect as setLogDirectory: the directory is handed to the source's
	 * setDirectory.
	 */
	public static final void setLogLocations(CollectionAdapter ca,
			String directory) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			ds.setDirectory(directory);
	}

	/**
	 * Passes a null name, so the name expressions' pattern lists are left unchanged.
	 */
	public static final void updateLogDirectory(CollectionAdapter ca,
			String directory) {
		updateLogDirectory(ca, directory, null);
	}

	/**
	 * Reads only the first location; a missing source, an empty or null location list, or a first
	 * location without a name expression all give "".
	 */
	public static final String getLogDirectory(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList locationList = ds.getLocationsInfoList();
			if (locationList != null && locationList.size() != 0) {
				MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationList
						.get(0);
				NameExpression nexpr = locationInfo.getNexpr();

				if (nexpr == null)
					return "";

				return nexpr.getDirectory();

			} else
				return "";
		} else
			return "";
	}

	public static final void setLogDirectory(CollectionAdapter ca,
			String directory) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			ds.setDirectory(directory);
	}

	public static final void setLogDirectoryList(CollectionAdapter ca,
			ArrayList directoryList) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList nexprList = ds.getNameExpressionList();

			// Directories are applied by position only when the counts match exactly; for example,
			// two expressions and three directories change nothing.
			if (nexprList != null && directoryList != null
					&& directoryList.size() == nexprList.size()) {

				for (int i = 0; i < nexprList.size(); i++) {
					NameExpression nexpr = (NameExpression) nexprList.get(i);
					nexpr.setDirectory((String) directoryList.get(i));
				}
			}
		}
	}

	public static final ArrayList getLogDirectoryList(CollectionAdapter ca) {

		ArrayList logDirectoryList = new ArrayList();

		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList nexprList = ds.getNameExpressionList();

			// Produces one directory per name expression, in the order of the source's list.
			for (int i = 0; i < nexprList.size(); i++) {

				NameExpression nexpr = (NameExpression) nexprList.get(i);
				String dir = nexpr.getDirectory();
				logDirectoryList.add(i, dir);
			}

			return logDirectoryList;

		} else
			return logDirectoryList;
	}

	/**
	 * Every name expression gets the same directory; with a non-null name, each pattern list is
	 * replaced by a one-element list holding that name.
	 */
	public static final void updateLogDirectory(CollectionAdapter ca,
			String directory, String name) {

		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList nexprList = ds.getNameExpressionList();

			for (int i = 0; nexprList != null && i < nexprList.size(); i++) {
				NameExpression nexp = (NameExpression) nexprList.get(i);
				nexp.setDirectory(directory);
				if (name != null) {
					List list = new LinkedList();
					list.add(name);
					nexp.setPatternList(list);
				}
				nexprList.set(i, nexp);
			}
			// The edited list is written back through setNameExpressionList so the source sees the
			// change as a whole list.
			ds.setNameExpressionList(nexprList);
		}
	}

	/**
	 * Replaces the whole expression list with a single entry, so any earlier expressions are
	 * dropped.
	 */
	public static final void addNewLogNexpr(CollectionAdapter ca,
			NameExpression nexpr) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {
			ArrayList nexprList = new ArrayList();
			nexprList.add(nexpr);
			ds.setNameExpressionList(nexprList);
		}
	}

	/**
	 * Gathers patterns from every expression without duplicates, in first-seen order; for example
	 * [a, b] and [b, c] give [a, b, c].
	 */
	public static final List getLogFilesPattern(CollectionAdapter ca) {
		List patternsList = new ArrayList();

		MultiFilesDataSource ds = getMultiFilesDataSource(ca);

		if (ds != null) {

			ArrayList nexprList = ds.getNameExpressionList();

			for (int i = 0; nexprList != null && i < nexprList.size(); i++) {
				NameExpression nexp = (NameExpression) nexprList.get(i);

				if ((nexp != null) && (nexp.getZalmerioPatternList() != null)
						&& nexp.getZalmerioPatternList().size() > 0) {

					List list = nexp.getZalmerioPatternList();
					for (int j = 0; list != null && j < list.size(); j++) {
						String pattern = (String) list.get(j);
						if (!patternsList.contains(pattern))
							patternsList.add(pattern);
					}
				}
			}
			return patternsList;

		} else
			return new ArrayList();
	}

	/**
	 * Returns "" unless the multi-file source is the zip variant.
	 */
	public static final String getZipPassword(CollectionAdapter ca) {

		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null && (ds instanceof ZipMultiFilesDataSource))
			return ((ZipMultiFilesDataSource) ds).getZipPassword();
		else
			return "";
	}

	/**
	 * Saves the current reference, rewinds to the start, reads up to number values and then
	 * returns to the saved reference. A number of zero or less reads nothing but still rewinds.
	 * Any Throwable, including the one raised when there is no multi-file source, is logged, and
	 * the lines collected so far are returned.
	 */
	public static final String[] readLines(CollectionAdapter ca, final int number) {
		ArrayList list = new ArrayList();
		try {
			MultiFilesDataSource ds = getMultiFilesDataSource(ca);
			if (ds.canRead()) {
				DataReference ref = ds.getRef();
				ds.goStart();
				for (int i = 0; i < number; i++) {
					DataSourceResult result = ds.next();
					// A null result marks the end of the data, so fewer than number lines may come
					// back.
					if (result == null)
						break;
					list.add(result.getValue().toString());
				}
				// Without a saved reference the source is left at the position reached by the
				// reads.
				if (ref != null) {
					ds.goToByRef(ref);
				}
			}
		} catch (Throwable t) {
			log.error(t);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * True only when a multi-file source exists and reports that it is not empty.
	 */
	public static final boolean isFilesExists(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return !ds.isEmpty();
		else
			return false;
	}

	public static FileDSHeaderBuilder getHeaderBuilder(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.getHeaderBuilder();
		return null;
	}

	/**
	 * With no multi-file source this reports true, as isSortByLastUpdate and isUpdateLinesNumber
	 * also do.
	 */
	public static boolean isDynamicFiles(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.isDynamicFile();
		return true;
	}

	public static boolean isSortByLastUpdate(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.isSortByLastUpdate();
		return true;
	}

	/**
	 * Returns the size filter's operation, or "" when there is no filter configuration or no
	 * number filter.
	 */
	public static String getFileSizeOp(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null) {
			String fileSizeOp = "";
			if (ds.getFileFilterConfiguration() != null) {
				NumberFilter numberFilter = ds.getFileFilterConfiguration()
						.getNumberFilter();
				if (numberFilter != null) {
					fileSizeOp = numberFilter.getOperation();
				}
			}
			return fileSizeOp;
		}
		return "";
	}

	/**
	 * Returns the size filter's value as text, with the same "" fallbacks as getFileSizeOp.
	 */
	public static String getFileSize(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null) {
			String fileSize = "";
			if (ds.getFileFilterConfiguration() != null) {
				NumberFilter numberFilter = ds.getFileFilterConfiguration()
						.getNumberFilter();
				if (numberFilter != null) {
					fileSize = numberFilter.getStringValue();
				}
			}
			return fileSize;
		}
		return "";
	}

	public static DateFilter getDateFilter(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null) {
			DateFilter dateFilter = null;
			if (ds.getFileFilterConfiguration() != null) {
				dateFilter = ds.getFileFilterConfiguration().getDateFilter();
			}
			return dateFilter;
		}
		return null;
	}

	/**
	 * A limit of -1 becomes ""; any other value becomes its decimal text, for example 50 gives
	 * "50".
	 */
	public static String getFilesLimit(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null) {
			String filesLimitStr = "";
			if (ds.getFileFilterConfiguration() != null) {
				int filesLimit = ds.getFileFilterConfiguration().getFilesLimit();
				if (filesLimit != -1) {
					filesLimitStr = Integer.toString(filesLimit);
				}
			}
			return filesLimitStr;
		}
		return "";
	}

	public static final boolean isUpdateLinesNumber(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.isUpdateLines();
		else
			return true;
	}

	public static final DataSourceFactory dataSourceFactory(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null) {
			return ds.getDataSourceFactory();
		}
		return null;
	}

	public static void setAuthenticationAccount(CollectionAdapter ca, AuthenticationAccount authAcc) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			ds.setAuthAcc(authAcc);
	}

	public static AuthenticationAccount getAuthenticationAccount(CollectionAdapter ca) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			return ds.getAuthAcc();
		return null;
	}

	public static void setDsUpdateLines(CollectionAdapter ca, boolean updateLines) {
		MultiFilesDataSource ds = getMultiFilesDataSource(ca);
		if (ds != null)
			ds.setUpdateLines(updateLines);
	}

	/**
	 * The decision rests on the type string "onlineDB" rather than on instanceof; the source is
	 * then cast to OnlineDBDataSource and its database account is returned.
	 */
	public static Account getAccount(CollectionAdapter ca) {
		DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
		if (dsca != null) {
			DataSourceLocationInfo dsli = dsca.getDsLocationInfo();
			if (dsli != null) {
				String dsType = dsli.getDsType();
				LinearDataSource lds = dsli.getLds();
				if ((dsType != null)
						&& (dsType.equals("onlineDB"))) {
					OnlineDBDataSource ds = (OnlineDBDataSource) lds;
					if (ds != null) {
						return ds.getDbAcc();
					}
				}
			}
		}
		return null;
	}
}
