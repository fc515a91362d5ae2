/*
 * Wraps one DataSource so that a reader adapter can collect from it. The static factory looks up a
 * subclass name by the source's class name, creates that subclass through Configurator and
 * attaches the source. update and gotoStart pass through to the source and log failures instead of
 * throwing them. getNextDataSource hands out the single source once, so iterating yields it and
 * then null. Subclasses supply packet reading, metadata caching and file-name mapping.
 */
package com.zalmerio.logcollection.collection.adapters.reader.datasources;

import com.zalmerio.logcollection.collection.CollectionDataSource;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.DataSource;
import com.zalmerio.logcollection.data.DataSourceMetaData;
import com.zalmerio.logcollection.data.DataSourceResult;
import com.zalmerio.logcollection.data.writers.FileWriterInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

public abstract class ReaderCollectionDataSource extends CollectionDataSource
{
	protected static final Logger log = Logger.getLogger (ReaderCollectionDataSource.class);
	
	protected DataSource ds;
	protected boolean updated = false;
	protected boolean dataSourceUsed = false;
	
	protected long count 	= 0;

	/**
	 * Maps a DataSource class name to the name of the ReaderCollectionDataSource subclass that
	 * handles it. It is public and non-final, so other code can add entries.
	 */
	public static HashMap collectionDataSourceClassKeys;
	static {
		collectionDataSourceClassKeys = new HashMap ();
		collectionDataSourceClassKeys.put ("zalmerio.eye.data.log.files.MultiFilesDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");
		collectionDataSourceClassKeys.put ("zalmerio.eye.data.log.db.OnlineDBDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDBOnlineDataSource");
	}
	
	public static ReaderCollectionDataSource createInstanceByDataSource (DataSource ds)
	{
		if (ds == null) return null;
		
		// The lookup uses the exact runtime class name, so a subclass of a mapped source class
		// finds no entry and gets null.
		String className = (String) collectionDataSourceClassKeys.get (ds.getClass ().getName ());
		if (className == null || className.length () == 0) return null;
		
		ReaderCollectionDataSource cds = (ReaderCollectionDataSource) Configurator.createInstance (className);
		// The instance is created without a source, so the source is attached here.
		cds.setDs (ds);
		return cds;
	}
	
	public ReaderCollectionDataSource (DataSource ds)
	{
		super ();
		this.ds = ds;
	}
	
	public 	ReaderCollectionDataSource ()
	{
		super ();
	}
	
	public void update () 
	{
		update (false);
	}
	
	//update (check if update needed)
	public void update (boolean checkIfUpdated) 
	{
		// With checkIfUpdated true, this returns early once an update has succeeded, because
		// needToUpdate is just !updated. With false, it updates every time.
		if (checkIfUpdated && !needToUpdate ()) return; 
		if (ds != null) {
			try {
				ds.update ();
				// Set only after ds.update returns normally, so a failed update leaves the flag
				// false and the next checked update tries again.
				updated = true;
			} catch (Exception exc) {
				log.error ("Failed to update data source " + ds, exc);
			}
		}
	}

	public void gotoStart () 
	{
		if (ds != null) {
			try {
				ds.goStart ();
			} catch (Exception exc) {
				log.error ("Failed to goto start " + ds, exc);
			}
		}
	}

	public boolean useMetaData () 
	{
		return false;
	}
	
	public boolean needToUpdate () 
	{
		return !updated; 
	}
	
	public abstract void setCompleteDataRefInfo ();
	
	public abstract DataPacket getNextPacket (DataSource ds, DataSourceResult dsRes);
	
	public abstract boolean useFileNamesMapper ();
	
	public abstract boolean setFileDataSourceCacheMetadata (boolean cacheMetadata);
	
	public DataSource getDataSourceByMetaData (DataSourceMetaData meta, HashSet mappedDataSources)
	{
		// Both arguments are ignored; the result is always the wrapped source.
		return getDataSource ();
	}

	
	public DataSource getNextDataSource ()
	{
		// One-shot: the first call returns the source, even if it is null, and every later call
		// returns null, since nothing shown resets the flag.
		if (dataSourceUsed) return null;
		dataSourceUsed = true;

		return getDataSource ();
	}
	
	public DataSource getDataSourceByName (String dsName)
	{
		return null;
	}

	public long getTotalSize () 
	{
		// With no source attached, the size is 0.
		return ds==null ? 0 : ds.getSize ();
	}
	
	public DataSource getDataSource () 
	{
		return getDs ();
	}

	public DataSource getDs() 
	{
		return ds;
	}

	public void setDs(DataSource ds) 
	{
		this.ds = ds;
	}
	
	public long getPosition (DataSourceResult dsr)
	{
		if (dsr != null)
			return dsr.getTotalPosition ();
		// A null result counts as position 0.
		return 0;
	}
	
	protected FileLocationInfoQuery createFileLocationInfoQuery ()
	{
		FileLocationInfoQuery q = new FileLocationInfoQuery ();
		// Each query is stamped with the time it was created.
		q.setTime (System.currentTimeMillis ());
		return q;
	}
	
	public WriterInfo getWriterInfo ()
	{
		// Each call builds a new FileWriterInfo with a fresh time-stamped query.
		FileWriterInfo fwi = new FileWriterInfo ();
		FileLocationInfoQuery q = createFileLocationInfoQuery ();
		fwi.setFileLocInfoQuery (q);
		
		return fwi;
	}
	
}
