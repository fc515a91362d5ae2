/*
 * Declares a query-parser char stream that also reports its source file, start and current
 * reference keys, position, source length, end-of-file and error state, start and end times, and
 * record and column counts.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;

import org.apache.lucene.queryParser.CharStream;

public interface ZalmerioCharStream extends CharStream{
	public File getFile();
	
	public String getStartRefKey();
	
	public long getDataSourceLength();
	
	public long getPosition();
	
	public void resetEob();
	
	public boolean isEof();
	
	public boolean isError();
	
	public void update();
	
	public long getStartTime();
	
	public long getEndTime();
	
	public String getRefKey();
	
	public int getNumberOfRecords();
	
	public int getNumberOfColumns();
}
