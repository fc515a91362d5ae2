/*
 * Turns the builder's name expressions into a MultiFilesDataSource. Each expression's patterns are
 * parsed into file patterns, the builder's settings are applied, and the data source is updated.
 * Subclasses change the data source created and the directory used through
 * createMultiFilesDataSource and getDirectory.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.util.NameExpression;

/**
 * Builds a data source collection adapter over local files: the name expressions (directory and
 * file name patterns such as "app{string}.log") become a MultiFilesDataSource.
 */
public class DefaultDSCollectionAdapterBuilder extends DSCollectionAdapterBuilder {

	public DefaultDSCollectionAdapterBuilder() {
		super();
	}

	public DefaultDSCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}

	protected LogDataSource createLogDataSource() throws Exception {
		// An existing data source is returned as it is, without applying the settings again.
		if (logDataSource != null) {
			return logDataSource;
		}
		// Created before the settings are read, so a subclass may set dsFactory inside
		// createMultiFilesDataSource and still have it applied below.
		MultiFilesDataSource result = createMultiFilesDataSource();
		result.updateLocationsInfoList(createNameExpressions());
		result.setEncoding(charset);
		result.setUpdateLines(isUpdateLinesNumber());
		result.setDataSourceFactory(dsFactory);
		result.setDynamicFile(isDynamicFiles());
		result.setSortByLastUpdate(isSortByLastUpdate());
		if (fileFilterConfiguration != null) {
			result.setFileFilterConfiguration(fileFilterConfiguration);
		}
		result.setDataViewMode(1);
		// update() runs last so that it sees every setting above.
		result.update();
		return result;
	}

	protected MultiFilesDataSource createMultiFilesDataSource() {
		return new MultiFilesDataSource();
	}

	/**
	 * Each expression's product patterns, such as "app{string}.log", turned into the file
	 * patterns the data source matches file names with.
	 */
	protected ArrayList createNameExpressions() throws Exception {
		ArrayList result = new ArrayList();
		for (int indx = 0; nameExprList != null && indx < nameExprList.size(); indx++) {
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			// Patterns are trimmed and blank ones skipped; l gets the parsed file pattern and
			// zalmerioPatterns the original, at the same index.
			for (int i = 0; i < logsPatternArr.length; i++) {
				String logPattern = logsPatternArr[i].trim();
				if (logPattern.length() == 0) {
					continue;
				}
				DefaultZalmerioParser parser = new DefaultZalmerioParser(logPattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
			}
			NameExpression exp = new NameExpression(getDirectory(tmpExp), l, zalmerioPatterns,
					tmpExp.getLogDynamicType(), tmpExp.getLogDynamicTypeToDisplay());
			// The original pattern string is carried over only when the source expression has one.
			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			result.add(exp);
		}
		return result;
	}

	protected String getDirectory(NameExpression exp) {
		return exp.getDirectory();
	}
}
