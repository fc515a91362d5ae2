/*
 * Holds the settings shared by a multi-file data source as one serializable object: a browser id,
 * a data source count, a flag for updating lines, a file type, an encoding, a data source factory
 * and a view mode. Every accessor is synchronized on the instance. Apart from fileType, which
 * starts as null, no field has a starting value here, so each must be set before it is read.
 */
package zalmerio.eye.data.log.files;

import java.io.Serializable;

import zalmerio.eye.data.source.DataSourceFactory;

public class MultiFilesDataSourceCommon implements Serializable
{
	
	private static final long serialVersionUID = -1588703033951125507L;

	protected String logBrowserId;

	protected int totalDataSource;

	protected boolean isUpdateLines;

	protected String	fileType		= null;

	protected String	encoding;

	protected DataSourceFactory dataSourceFactory;

	protected int dataViewMode;

	/**
	 * Synchronizing each getter and setter makes a value written by one thread visible to another
	 * that reads it through these methods. A sequence of calls is not atomic, though, so reading
	 * two fields one after the other can mix values from different updates.
	 */
	public synchronized String getEncoding()
	{
		return encoding;
	}

	public synchronized String getLogBrowserId()
	{
		return logBrowserId;
	}

	public synchronized void setLogBrowserId(
	    String logBrowserId)
	{
		this.logBrowserId = logBrowserId;
	}

	public synchronized int getTotalDataSource()
	{
		return totalDataSource;
	}

	public synchronized void setTotalDataSource(
	    int totalDataSource)
	{
		this.totalDataSource = totalDataSource;
	}

	public synchronized boolean isUpdateLines()
	{
		return isUpdateLines;
	}

	public synchronized void setUpdateLines(
	    boolean isUpdateLines)
	{
		this.isUpdateLines = isUpdateLines;
	}

	public synchronized String getFileType()
	{
		return fileType;
	}

	public synchronized void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public synchronized void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public synchronized DataSourceFactory getDataSourceFactory()
	{
		return dataSourceFactory;
	}

	public synchronized void setDataSourceFactory(
	    DataSourceFactory dataSourceFactory)
	{
		this.dataSourceFactory = dataSourceFactory;
	}

	public synchronized int getDataViewMode()
	{
		return dataViewMode;
	}

	public synchronized void setDataViewMode(int dataViewMode)
	{
		this.dataViewMode = dataViewMode;
	}

}
