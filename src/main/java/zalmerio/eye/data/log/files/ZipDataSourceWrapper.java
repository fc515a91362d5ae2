/*
 * Builds a file data source for one entry inside a zip archive, named by a key of the form
 * "zipFileName?entryName". getDataSource returns the cached source if there is one. Otherwise,
 * when a log browser id is set, it tries a serialized entry index saved as the zip name plus
 * ".ser", looking the entry up first by position and then by name. Failing that, it opens the zip
 * under zipFilePath and scans its entries for the name. Encoding, file type, factory, view mode
 * and similar settings are read from and written to the common object given to the constructor,
 * with fixed defaults when there is none.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.data.util.ZalmeRioZipEntry;

public class ZipDataSourceWrapper extends DataSourceWrapper {

	/**
	 * Index of the entry in the serialized entry list; -1 means look the entry up by name only.
	 */
	protected int position;
	/**
	 * Reported as the length in getMetaData; it is only set through setSize and is never computed
	 * from the entry.
	 */
	protected long size;
	protected String zipFilePath;

	protected MultiFilesDataSourceCommon common;

	protected static final Logger log = Logger
			.getLogger(ZipDataSourceWrapper.class);

	private static final long serialVersionUID = -1172347104715242467L;
	
	public ZipDataSourceWrapper(){

	}	
	public ZipDataSourceWrapper(MultiFilesDataSourceCommon common){
		this();
		this.common = common;
	}	
	
	@Override
	public void setDataSource(DataSource ds, String key) {
		// The given source is dropped and null is passed up, so getDataSource builds the source
		// itself from the key.
		super.setDataSource(null, key);
	}

	@Override
	public DataSource getDataSource() {
		ZalmeRioZipEntries zalmerioZipEntries = null;
		DataSource ds = super.getDataSource();
		if (ds != null) {
			return ds;
		}

		String fileName = getZipFileName();
		
		// A key without '?' yields no zip name, so there is nothing to open.
		if (fileName == null) {
			return null;
		}
		String zipEntryName = getZipEntryName();
		if(getLogBrowserId() != null && getLogBrowserId().length()>0){
			String serializedFileName = fileName + ".ser";
			zalmerioZipEntries = ZalmeRioZipEntries.loadSerializedZalmeRioZipEntries(getLogBrowserId(), serializedFileName);
			if(zalmerioZipEntries != null){
				ZalmeRioZipEntry zalmerioZipEntry = null;
				int pos = getPosition();
				if(pos != -1){
					zalmerioZipEntry = zalmerioZipEntries.getEntry(pos);
				}
				
				if(zalmerioZipEntry == null){
					// Falls back to the name when the position is -1 or finds no entry.
					zalmerioZipEntry = zalmerioZipEntries.getEntry(zipEntryName);
				}
				if(zalmerioZipEntry != null){
					ZipEntry entry = zalmerioZipEntry.createZipEntry();
					InnerZipFile innerZipFile = new InnerZipFile(zalmerioZipEntries.getZipFilePath(), entry);
					try {
						ds = createDataSource(innerZipFile);
					} catch (Exception e) {
						log.error(
								"Failed to create data source from zip entry "
										+ innerZipFile.getName(), e);
					}
				}
			}
		}

		// Reached when there is no browser id, no serialized index, no matching entry, or creation
		// from the index failed.
		if(ds == null){
			ds = createDataSource();
		}
		
		// Cached so later calls return it early; dispose clears it, and a null result is simply
		// retried on the next call.
		this.ds = ds;

		return ds;
	}
	
	protected FileDataSource createDataSource(File f) throws Exception{
		DataSourceFactory dataSourceFactory = getDataSourceFactory();
		if (dataSourceFactory == null) {
			dataSourceFactory = MultiFilesDataSource.defaultDataSourceFactory;
		}

		// The factory must produce a FileDataSource, otherwise the cast throws and the exception
		// goes to the caller.
		FileDataSource fds = (FileDataSource) dataSourceFactory
				.createDataSource();
		fds.setUpdateLines(isUpdateLines());
		fds.setTotalDataSource(getTotalDataSource());
		fds.setDataViewMode(getDataViewMode());
		fds.setDynamicFile(false);
		fds.setFile(f, getEncoding(), getFileType());
		return fds;
	}

	/**
	 * Returns null when no entry has exactly the key's entry name, or when opening or reading the
	 * zip fails; any Throwable is logged, not thrown.
	 */
	protected FileDataSource createDataSource() {
		File f = new File(zipFilePath, getZipFileName());
		ZipFile zipFile = null;
		try {
			String entryName = getZipEntryName();
			zipFile = new ZipFile(f, ZipFile.OPEN_READ);
			ZipEntry entry = null;
			for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
				entry = (ZipEntry) e.nextElement();
				if (entry != null && entry.getName().equals(entryName)) {
					break;
				} else {
					// Cleared on each mismatch so that after the loop a non-null entry always
					// means a match.
					entry = null;
				}
			}
			if (entry == null) {
				return null;
			}
			InnerZipFile innerZipFile = new InnerZipFile(f.getAbsolutePath(),
					entry);
			return createDataSource(innerZipFile);
		} catch (Throwable e) {
			log.error("Failed to getFileListFromZip from file " + f, e);
		} finally {
			// The archive is closed on every path, including after a successful return.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Splits at the first '?': "logs.zip?app/server.log" gives "logs.zip"; with no '?' or no key
	 * the result is null.
	 */
	protected String getZipFileName() {
		if (key != null) {
			int index = key.indexOf("?");
			if (index != -1) {
				return key.substring(0, index);
			}
		}
		return null;
	}

	/**
	 * Everything after the first '?': "logs.zip?app/server.log" gives "app/server.log".
	 */
	protected String getZipEntryName() {
		if (key != null) {
			int index = key.indexOf("?");
			if (index != -1) {
				return key.substring(index + 1);
			}
		}
		return null;
	}

	@Override
	public void dispose() {
		super.dispose();
		ds = null;
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder() {
		FileDataReferenceBuilder result = new FileDataReferenceBuilder();
		result.setVisible(isUpdateLines());
		result.setUpdateLines(isUpdateLines());
		return result;
	}

	public String getLogBrowserId() {
		return common != null ? common.getLogBrowserId() : null;
	}

	public void setLogBrowserId(String logBrowserId) {
		if (common != null) {
			common.setLogBrowserId(logBrowserId);
		}
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Without a common object the wrapper counts as a single data source.
	 */
	public int getTotalDataSource() {
		return common != null ? common.getTotalDataSource() : 1;
	}

	public void setTotalDataSource(int totalDataSource) {
		if (common != null) {
			common.setTotalDataSource(totalDataSource);
		}
	}

	public int getDataViewMode() {
		return common != null ? common.getDataViewMode() : 0;
	}

	/**
	 * Also pushes the mode to the current source if it is already built and linear.
	 */
	public void setDataViewMode(int dataViewMode) {
		if (common != null) {
			common.setDataViewMode(dataViewMode);
		}
		if (ds instanceof LinearDataSource) {
			((LinearDataSource) ds).setDataViewMode(dataViewMode);
		}
	}

	public String getEncoding() {
		return common != null ? common.getEncoding() : null;
	}

	public void setEncoding(String encoding) {
		if (common != null) {
			common.setEncoding(encoding);
		}
	}

	public DataSourceFactory getDataSourceFactory() {
		DataSourceFactory factory = null;
		if (common != null) {
			factory = common.getDataSourceFactory();
		}
		if (factory == null) {
			factory = MultiFilesDataSource.defaultDataSourceFactory;
		}
		return factory;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		if (common != null) {
			common.setDataSourceFactory(dataSourceFactory);
		}
	}

	public boolean isUpdateLines() {
		return common != null ? common.isUpdateLines() : false;
	}

	public String getFileType() {
		return common != null ? common.getFileType() : null;
	}

	public String getID() {
		return key;
	}

	/**
	 * Reports the whole archive file, not the entry; without a zip name or path it defers to the
	 * superclass.
	 */
	public File[] getDataAsFiles() {
		String zipFileName = getZipFileName();
		if (zipFileName == null || zipFilePath == null) {
			return super.getDataAsFiles();
		} else {
			return new File[] { new File(zipFilePath, zipFileName) };
		}
	}

	/**
	 * File metadata matches only when its name equals this wrapper's key exactly.
	 */
	public boolean metaDataMatches(DataSourceMetaData dsMeta) {
		if (dsMeta instanceof FileDataSourceMetaData) {
			FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData) dsMeta;
			String dsName = fdsMeta.getDsName();
			if (dsName == null || !dsName.equals(getKey())) {
				return false;
			} else {
				return true;
			}
		}
		return super.metaDataMatches(dsMeta);
	}

	public DataSourceMetaData getMetaData() {
		FileDataSourceMetaData meta = new FileDataSourceMetaData();
		meta.setDsName(getKey());
		meta.setLength(getSize());
		return meta;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	public String getZipFilePath() {
		return zipFilePath;
	}
	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}
	
}
