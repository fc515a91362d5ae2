/*
 * Builds a log browser over files reached through an SSH account. When downloadFiles is set, it
 * uses the FTP builder's download path; otherwise it reads remotely through SSH media data
 * sources. createLogDataSource() turns each configured name expression into a primary expression
 * of parsed file-name patterns. Patterns that name an entry inside a zip also yield a secondary
 * expression for the inner path, and any such entry switches construction to the zip variant.
 * Built sources are cached in logDataSource or result, and later calls only refresh them through
 * updateUsedDataSource. updateBuilder picks the data source factory from downloadFiles, delegates,
 * and then calls doFinished.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaZipMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.site.UserContext;

public class SshSimpleBuilder extends FTPSimpleBuilder {
	public static final String SSH_LOG_TYPE = "SSH_LOG_TYPE";
	/**
	 * Holds the last SSH source built; both the plain and the zip creation methods assign it, and
	 * the plain list-based method returns it again instead of rebuilding.
	 */
	SshMediaMultiFilesDataSource result = null;

	/**
	 * When true, both createLogDataSource overloads hand off to the FTPSimpleBuilder
	 * implementation.
	 */
	protected boolean downloadFiles = false;

	public SshSimpleBuilder() { setType(SSH_LOG_TYPE); }

	@Override
	protected LogDataSource createLogDataSource() throws Exception {
		if (downloadFiles) return super.createLogDataSource();
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource; // don't recreate datasource
		}

		boolean isZipFileDataSuorce = false;
		NameExpression exp = null, secendoryExp = null;
		ArrayList l1, l2, zalmerioPatterns1, zalmerioPatterns2;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();

		for (int indx = 0; indx < nameExprList.size(); indx++) {
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(
					tmpExp.getZalmerioNamePatternsStr());
			l1 = new ArrayList();
			l2 = new ArrayList();
			zalmerioPatterns1 = new ArrayList();
			zalmerioPatterns2 = new ArrayList();
			String filePattern = null, innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			String logPattern;
			for (int i = 0; i < logsPatternArr.length; i++) {
				logPattern = logsPatternArr[i].trim();
				// Every pattern contributes its outer file part, parsed, to l1 and its full text
				// to zalmerioPatterns1, whether or not it names a zip entry.
				filePattern = InnerZipFile.getZipPathName(logPattern);

				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l1.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns1.add(logPattern);
				// The null check means patterns without an inner entry appear only in the primary
				// lists.
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				if (innerFilePattern != null) {
					parser = new DefaultZalmerioParser(innerFilePattern);
					parser.parse();
					l2.add(parser.getHead().getPatternToEnd());
					zalmerioPatterns2.add(logPattern);
				}
			}
			String sshDirectory = tmpExp.getDirectory();
			if (sshDirectory != null) {
				// The regex "\\\\" matches one backslash, so a Windows-style path such as logs\app
				// becomes logs/app for the remote side.
				sshDirectory = sshDirectory.replaceAll("\\\\", "/");
			}
			exp = new NameExpression(sshDirectory, l1, zalmerioPatterns1,
					tmpExp.getLogDynamicType(),
					tmpExp.getLogDynamicTypeToDisplay());
			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			_nameExprList.add(exp);
			// Indexes in the secondary list mirror those in the name list. If expressions 0 and 1
			// are plain and 2 is zipped, two nulls are added first, giving [null, null, exp]; a
			// plain expression 3 then adds null through the else branch.
			if (zalmerioPatterns2.size() > 0) {
				isZipFileDataSuorce = true;
				secendoryExp = new NameExpression(sshDirectory, l2, zalmerioPatterns2);
				// pad so the secondary list stays aligned with the name expression index
				while (indx > _secenderyExprList.size()) {
					// The inner loop fills the whole gap in one pass, so the while condition is
					// false after one iteration.
					for (int j = _secenderyExprList.size(); j < indx; j++) {
						_secenderyExprList.add(null);
					}
				}
				_secenderyExprList.add(secendoryExp);
			} else if (isZipFileDataSuorce) _secenderyExprList.add(null);
		}

		// One zipped expression anywhere is enough to build the zip variant for all expressions.
		return isZipFileDataSuorce ? createZipLogDataSource(_nameExprList,
				_secenderyExprList, fileFilterConfiguration) : createLogDataSource(_nameExprList,
				fileFilterConfiguration);
	}

	@Override
	protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (downloadFiles)
			return super.createLogDataSource(	nameExpList, fileFilterConfiguration);
		// Only result is checked here, not logDataSource.
		if (result != null) {
			updateUsedDataSource(result);
			return result; // don't recreate datasource
		}
		result = new SshMediaMultiFilesDataSource();
		result.setAccount(account);
		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		// When isIgnoreDSUpdate is true, the source is returned without its initial update.
		if (!this.isIgnoreDSUpdate()) {
			result.update();
		}
		logDataSource = result;
		return result;
	}

	@Override
	protected LogDataSource createZipLogDataSource(ArrayList nameExpList,
			ArrayList seconderyExpList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource; // don't recreate datasource
		}
		result = new SshMediaZipMultiFilesDataSource();
		result.setAccount(account);
		updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
		result.setDataViewMode(1);
		((SshMediaZipMultiFilesDataSource) result).updateSeconderyLocationsInfoList(seconderyExpList);
		if (!this.isIgnoreDSUpdate()) { 
			result.update();
		}
		return result;
	}

	@Override
	public void updateBuilder() throws ZalmerioBuilderException {
		// Downloading clears the factory; otherwise the factory creates SshMediaFileDataSource
		// instances by class name.
		if (downloadFiles)
			this.setDataSourceFactory(null);
		else
			this.setDataSourceFactory(new SimpleDataSourceFactory(
					"zalmerio.eye.data.log.files.SshMediaFileDataSource"));

		super.updateBuilder();
		// doFinished runs after every update, in both modes.
		doFinished();
	}

	public void setDownloadFiles(boolean isDownloadFiles) { downloadFiles = isDownloadFiles; }

	public boolean isDownloadFiles() { return downloadFiles; }

	@Override
	public void saveLogBrowserHandle(LogBrowsingManager lbromang,Module module, UserContext userContext) throws Exception {
		// Only interval sources are saved; for any other source nothing is saved.
		if (logDataSource instanceof IntervalDataSource) {
			super.saveLogBrowserHandle(lbromang, module, userContext);
		}
	}
	
	@Override
	public void updateFromLogBrowserManager() {
		if (logBrowser != null) {
			super.updateFromLogBrowserManager();
			// The account is re-read from the AddressBook by the id stored in the browser; the
			// media is then derived from that account.
			Account acc = AddressBook.getInstance().getAccountById(SshAdminHelper.getAccount(logBrowser).getId());
			setAccount(acc);
			Media med = MediaManager.newInstace().getMediaByAccount(acc);
			setMedia(med);
			setSourceLocationList(LogAdminHelper.getLogLocations(logBrowser));
		}  
	}

}
