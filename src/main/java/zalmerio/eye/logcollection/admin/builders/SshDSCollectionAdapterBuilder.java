/*
 * Variant of the file builder that reads over SSH: it creates an SshMediaMultiFilesDataSource with
 * the builder's account. Its files come from an SshMediaFileDataSource factory unless a factory
 * was already set, and directories get their backslashes turned into slashes. The data source type
 * is "ssh" from construction on.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;

import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

/**
 * Builds a data source collection adapter over files of an SSH host, read in place through the
 * SSH account (directories given with "/").
 */
public class SshDSCollectionAdapterBuilder extends DefaultDSCollectionAdapterBuilder {

	protected Account account;
	protected Media media;
	protected boolean downloadFiles = false;
	protected long refreshInterval = -1;
	protected boolean autoUpdate = false;
	protected ArrayList sourceLocationList;

	public SshDSCollectionAdapterBuilder() {
		super();
		setDsType("ssh");
	}

	public SshDSCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
		setDsType("ssh");
	}

	protected MultiFilesDataSource createMultiFilesDataSource() {
		SshMediaMultiFilesDataSource ds = new SshMediaMultiFilesDataSource();
		// The account must be set before the data source is built; this is the only place it is
		// handed over.
		ds.setAccount(account);
		// Sets the factory only when none is given; createLogDataSource applies dsFactory after
		// this call, so this default reaches the data source.
		if (dsFactory == null) {
			setDataSourceFactory(new SimpleDataSourceFactory("zalmerio.eye.data.log.files.SshMediaFileDataSource"));
		}
		return ds;
	}

	protected String getDirectory(NameExpression exp) {
		String dir = exp.getDirectory();
		// The pattern matches a single backslash, so C:\logs\app becomes C:/logs/app; a null
		// directory stays null.
		return dir != null ? dir.replaceAll("\\\\", "/") : null;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public boolean isDownloadFiles() {
		return downloadFiles;
	}

	public void setDownloadFiles(boolean downloadFiles) {
		this.downloadFiles = downloadFiles;
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public ArrayList getSourceLocationList() {
		return sourceLocationList;
	}

	public void setSourceLocationList(ArrayList sourceLocationList) {
		this.sourceLocationList = sourceLocationList;
	}
}
