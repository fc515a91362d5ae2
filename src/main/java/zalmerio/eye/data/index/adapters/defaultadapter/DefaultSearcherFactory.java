/*
 * Opens Lucene searchers over per-log index directories located through DefaultIndexingHelper,
 * warms them, tracks their maxDoc on SearchManager wrappers, and closes them. createSearcher goes
 * through getIndexSearcher and getIndexReader, which return null when the directory is missing or
 * marked for deletion. initSearcher then runs one throwaway query, and updateSearcher refreshes
 * maxDoc. A document count can also be read from an "indexMaxRef" properties file kept in the
 * index directory.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchManager;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.SearcherFactory;

public class DefaultSearcherFactory extends SearcherFactory{
	
	protected static final Logger log = Logger.getLogger(DefaultSearcherFactory.class); 
	
	/**
	 * Per instance: read from configuration when the factory is created; defaults to false.
	 */
	protected boolean writeToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.logCloseSearcher",false);
	
	/**
	 * Read once when the class loads; defaults to true.
	 */
	public static final boolean AUTO_WARM_UP_READER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.autoWarmUpReader", true);
	
	@Override
	public Object createSearcher(String lbmId) {
		return getIndexSearcher(lbmId);
	}
	
	/**
	 * Opens with the no-lock factory and takes the read-only flag from configuration, default
	 * false.
	 */
	public static IndexSearcher getIndexSearcher(String lbmId){
		
		boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
		
		return getIndexSearcher(lbmId,true,openReaderInReadOnly);
	}
	
	public static IndexSearcher getIndexSearcher(String lbmId,boolean useNoLockFactory,boolean openReaderInReadOnly){
		
		String path = DefaultIndexingHelper.getIndexDirectory(lbmId);
		// A null or empty path is treated as no index.
		File dir = (path != null && path.length() > 0) ? new File(path) : null;
		
		if(dir == null || !dir.exists())
			return null;
		
		IndexSearcher searcher = null;
		
		try {
			
			IndexReader indexReader = getIndexReader(lbmId,useNoLockFactory,openReaderInReadOnly);
			
			if(indexReader != null){
			
				//read all the docs in the reader in order to warm up it's values
				if(AUTO_WARM_UP_READER){
					
					// Loads every non-deleted stored document once, so the cost grows with the
					// index size.
					int maxDoc = indexReader.maxDoc();
					
					for(int i=0; i < maxDoc; i++){
						if(!indexReader.isDeleted(i))
							indexReader.document(i);
					}
				}
				searcher = new IndexSearcher(indexReader);
			}
		} catch (Exception e) {
			log.error("Failed to get index searcher for " + path,e);
		}
		
		return searcher;
	}
	
	public static IndexReader getIndexReader(String lbmId,boolean useNoLockFactory,boolean openReaderInReadOnly) throws Exception{
		
		String path = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = (path != null && path.length() > 0) ? new File(path) : null;
		
		if(dir == null || !dir.exists())
			return null;
		
		//do not open an index reader if index is marked for deletion
		if(DefaultIndexingHelper.isMarkedForDeletion(path))
			return null;
		
		Directory directory = null;
		
		// NoLockFactory skips Lucene's directory locking; the plain open uses the default lock
		// factory.
		if(useNoLockFactory == true)
			directory = FSDirectory.open(new File(path), NoLockFactory.getNoLockFactory());
		else
			directory = FSDirectory.open(new File(path));
		
		return DefaultIndexingHelper.openIndexReader(lbmId,directory,openReaderInReadOnly);
	}
	
	/**
	 * Returns -1 when the properties file or its numDocs key is missing, empty, or not an integer.
	 */
	protected static int getNumDocs(String lbmId){
		Properties prop = getIndexProprties(lbmId);
		
		int numDocs = -1;
		
		if(prop != null){
			String numDocsStr = prop.getProperty("numDocs");
			
			if(numDocsStr != null && numDocsStr.length()> 0){
				try{
					numDocs = Integer.parseInt(numDocsStr);
				}
				catch(Throwable e){
					log.error("Failed to parse numDocs " + numDocsStr,e);
				}
			}
		}
		
		return numDocs;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read. The stream is closed in finally,
	 * and close errors are ignored.
	 */
	protected static Properties getIndexProprties(String lbmId){
		
		Properties prop = new Properties();
		FileInputStream in = null;
		
		try {
			File indexMaxRefFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId), "indexMaxRef");
			if(!indexMaxRefFile.exists())
				return null;
			
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
			
			return prop;
		} catch (Exception e) {
			log.error("failed to read index max ref file",e);
			return null;
		}
		finally{			
			if(in != null){
				try{
					in.close();
				}
				catch (Exception e) {					
				}
			}
		}
	}

	@Override
	public void initSearcher(SearchManager.SearcherWrapper wrapper) {
		
		if(wrapper == null)
			return;
		
		Object searcher = wrapper.getSearcher();
		
		//warm up searcher
		if(!DISABLE_SEARCHER_INITIALIZATION && searcher instanceof IndexSearcher){
			IndexSearcher indexSearcher = (IndexSearcher)searcher;
			
			IndexReader reader = indexSearcher.getIndexReader();
			
			//run a dummy search to warm up the searcher
			QueryParser parser = new QueryParser(Version.LUCENE_29,"contents",new ZalmerioAnalyzer());
			
			// An AlreadyClosedException is swallowed without logging; other failures are logged.
			try {
				Query query = parser.parse("\"qzxQZXui_DUMMY_SEARCH\"");
				// Asks for a single hit; the search only serves to exercise the searcher.
				indexSearcher.search(query, 1);
			
				// maxDoc is recorded only when the search succeeded.
				if(reader!=null)
					wrapper.setMaxDoc(reader.maxDoc());
				
			}catch(AlreadyClosedException e){
			}
			catch (Exception e) {
				log.error("Failed to open index " + indexSearcher,e);
			}
		}
	}

	@Override
	public void updateSearcher(SearchManager.SearcherWrapper wrapper) {
		
		if(wrapper == null)
			return;
		
		Object searcher = wrapper.getSearcher();
		
		//refresh the max doc of the wrapper from the reader
		if(searcher instanceof IndexSearcher){
			IndexSearcher indexSearcher = (IndexSearcher)searcher;
			
			IndexReader reader = indexSearcher.getIndexReader();
			if(reader!=null)
				wrapper.setMaxDoc(reader.maxDoc());
		}
	}

	/**
	 * Closes the reader before the searcher. Returns false only when that throws an IOException,
	 * and true for objects that are not IndexSearchers, since there is nothing to close.
	 */
	@Override
	public boolean closeSearcher(String lbmId,Object searcher) {
		
		if(searcher instanceof IndexSearcher){
			IndexSearcher indexSearcher = (IndexSearcher)searcher;
			
			try {
				IndexReader reader = indexSearcher.getIndexReader();
				if(reader != null)
					reader.close();
				
				indexSearcher.close();
				
				if(writeToLog)
					log.info("Closing searcher for log " + lbmId);
				
				return true;
			} catch (IOException e) {
				Directory dir = indexSearcher.getIndexReader().directory();
				log.error("Failed to close searcher for " + dir,e);
				
				return false;
			}
		}
		
		return true;
	}

	@Override
	public IndexInformation getIndexInformation(String lbmId) {
		return DefaultIndexingHelper.getIndexInformation(lbmId);
	}

	@Override
	public IndexInformation getIndexInformation(String lbmId,IndexInformationQuery query) {
		return DefaultIndexingHelper.getIndexInformation(lbmId,query);
	}

}
