/*
 * A mutable holder for the arguments of one fetch. Every field starts null and dataToFetch starts
 * at -1. Callers fill it through the full constructor or one setter at a time. To continue an
 * incremental fetch, lastDataProp is set from the previous MediaFileLocationResult's
 * getLastDataProp.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.Properties;

import zalmerio.eye.data.filters.FilterCollection;

/**
 * The arguments of Media.putFileAtLocation(MediaFileLocationQuery): what to fetch (source, file name),
 * where to put it, the filter, how much data, and the properties of the last fetched data (used by
 * media that fetch incrementally, for example the [LAST...] variables of a DB query).
 */
public class MediaFileLocationQuery
{
	protected String source = null;
	protected String fileName = null;
	protected File targetFile = null;
	protected FilterCollection filterCol = null;
	/**
	 * -1 is the value the empty constructor leaves.
	 */
	protected long dataToFetch = -1L;
	/**
	 * The Properties object is stored as given, so changes the caller makes to it after building
	 * the query are seen by the medium.
	 */
	protected Properties lastDataProp = null;

	public MediaFileLocationQuery() {
	}

	public MediaFileLocationQuery(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch, Properties lastDataProp) {
		this.source = source;
		this.fileName = fileName;
		this.targetFile = targetFile;
		this.filterCol = filterCol;
		this.dataToFetch = dataToFetch;
		this.lastDataProp = lastDataProp;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}

	public FilterCollection getFilterCol() {
		return filterCol;
	}

	public void setFilterCol(FilterCollection filterCol) {
		this.filterCol = filterCol;
	}

	public long getDataToFetch() {
		return dataToFetch;
	}

	public void setDataToFetch(long dataToFetch) {
		this.dataToFetch = dataToFetch;
	}

	public Properties getLastDataProp() {
		return lastDataProp;
	}

	public void setLastDataProp(Properties lastDataProp) {
		this.lastDataProp = lastDataProp;
	}
}
