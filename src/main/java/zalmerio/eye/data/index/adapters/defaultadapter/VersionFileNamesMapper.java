package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps, for each indexing version, the file renames made when that version was created. It
 * resolves an old file name to its name in the latest version and is persisted as
 * fileNamesMapping.xml in indexingDir.
 */
public class VersionFileNamesMapper {
	
	public static final String FILE_NAMES_MAPPING_ELE   = "FileNamesMapping"; 
	public static final String INDEXING_VERSION_ELE     = "IndexingVersion";
	public static final String INDEXING_VERSION_NUMBER_ATT = "versionNumber"; 
	public static final String FILE_NAME_MAPPING_ELE    ="FileNameMapping";  
	public static final String FROM_FILE_NAME_ATT = "fromFileName";
	public static final String TO_FILE_NAME_ATT = "toFileName";		
	static Logger log = Logger.getLogger(VersionFileNamesMapper.class);
	
	// mapping for search engine indexing version => Map<String,String> mapping 
	// of file names from previous indexing version,to file names in the current 
	// indexing version. 
	
	// Note: such a mapping is required only if the dynamic index did not occurred   
	// but just merging. In regular dynamic indexing case an index searcher should 
	// be reload by the search engine. If we didn't use this mapping ,than the 
	// index searcher won't be able to "find" the already existing docments,as the
	// searching is performed based on the file name, and the file name is still
	// the old one,even if the file has been merged and it name has changed.     
	protected HashMap indexingVersionFileMapping = new HashMap();

	protected String indexingDir;
	
	private int    firstVersionInMapper			   = -1;
	
	private int    currentFileNamesMappingVersion  = 0;
	
	//This mapping holds the mapping between the file names of 
	//every indexing version and the file names in the current indexing version.
	//Note: this mapping is required just to make the mapping from one indexing
	//version to the current indexing version more efficiant , in order to avoid 
	//re-calculating the new file names for a specified version on demand . 
    //Changes to this mapping should be syncronized with "indexingVersionFileMapping" mapping.
	
	//this mapping is a linear list in fact of: 
	//"version*;*versionFileName"
	//to the file name in the current indexing version
	private HashMap  fileNamesMapping = new HashMap();	
	
	public VersionFileNamesMapper(){		
	}
	
	public VersionFileNamesMapper(String indexingDir){
		this.indexingDir = indexingDir;
		loadFileNamesMapping();
	}
	
	public void init(){
		loadFileNamesMapping();
	}
	
	/*
	 * Maps a file name of the given indexing version to its name in the latest available indexing version
	 */
	public String getFileNameInLastIndexingVersion(String fileName,int fromVersion){
		String fn = (String)fileNamesMapping.get(String.valueOf(fromVersion) + "*;*" + fileName);
		if (fn != null)
			return fn;
		
		return getFileNameInLastVersion(fileName,fromVersion + 1);		
	}
	
	protected String getFileNameInLastVersion(String fileName,int fromVersion){
		return getFileNameInVersion(fileName,fromVersion,-1);
	}
	
    /**
     * Applies each version's map from fromVersion to toVersion, inclusive, in ascending order. So
     * a.log to b.log followed by b.log to c.log yields c.log. A toVersion of -1 means the latest
     * version. Out-of-range versions or no maps return the name unchanged, and a null or empty
     * name returns null.
     */
    protected String getFileNameInVersion(String fileName,int fromVersion,int toVersion){
    	if (fileName == null || fileName.length() == 0)
    		return null;
    	String result = fileName;
    	if (fromVersion < firstVersionInMapper || fromVersion > currentFileNamesMappingVersion || toVersion > currentFileNamesMappingVersion  ){
    		return fileName;    		
    	}else if (indexingVersionFileMapping == null || indexingVersionFileMapping.size() == 0  ){
    		return fileName;
    	}else if (toVersion != -1 && fromVersion > toVersion ){
    		return getFileNameInSmallerVersion(fileName, fromVersion, toVersion);
    	}

    	
    	
    	Integer []versions = getVersions();
    	// Array positions are taken as version - firstVersionInMapper, which matches only while
    	// the stored versions are contiguous. Example: with first 2, fromVersion 3 starts at
    	// versions[1].
    	fromVersion -= firstVersionInMapper;
    	int end  = toVersion == -1 ? versions.length : toVersion - firstVersionInMapper + 1;
    	
    	
        for(int i=fromVersion;i<end;i++){
        	HashMap map = (HashMap)indexingVersionFileMapping.get(versions[i]);
        	if (map == null) //if no map for this version it means that no file mapping done and the result must be the input result
        		continue;
        	String tmp = (String)map.get(result);
        	if (tmp != null)
        		result = tmp;
        }
        
        return result;            	
	}
	
	private String getFileNameInSmallerVersion(String fileName,int fromVersion,int toVersion){
		if (fileName == null || fileName.length() == 0)
    		return null;
    	String result = fileName;
    	if 	(fromVersion > currentFileNamesMappingVersion || toVersion < 0 || fromVersion < toVersion  ){
    		return fileName;    		
    	}else if (indexingVersionFileMapping == null || indexingVersionFileMapping.size() == 0  ){
    		return fileName;
    	}

    	
    	Integer []versions = getVersions();
    	
    	
        for(int i=fromVersion - firstVersionInMapper;i>=Math.max(toVersion - firstVersionInMapper,0);i--){
        	HashMap map = (HashMap)indexingVersionFileMapping.get(versions[i]);
        	if (map == null) //if no map for this version it means that no file mapping done and the result must be the input result
        		continue;
        	String tmp = getFromFileName(map, result);
        	if (tmp != null)
        		result = tmp;
        }
        
        return result;      
	}
	
	private String getFromFileName(HashMap map,String toFileName){
		Iterator it = map.keySet().iterator();
		String from;
		while(it.hasNext()){
			from = (String)it.next();
			if (toFileName.equals(map.get(from)))
				return from;
		}
		return null;
	}
	
	/**
	 * Records a rename for every data source whose file name differs from its metadata's. The
	 * renames go under the incremented version, while the cache key uses the version before it.
	 * Example: at version 2, a.log renamed to b.log is stored as {a.log=b.log} under 3 and cached
	 * as "2*;*a.log". The cache is rebuilt whether or not anything changed.
	 */
	public boolean updateMapper(HashMap metaDataToDataSource){
		Iterator it = metaDataToDataSource.keySet().iterator();
		FileDataSourceMetaData meta;
		FileDataSource ds;
		DataSourceWrapper dsw;
		boolean foundNewMapping = false;
		String metaDataFileName;
		String dsFileName;
		HashMap mapping = new HashMap();
		while(it.hasNext()){
			meta = (FileDataSourceMetaData)it.next();
			dsw = (DataSourceWrapper)metaDataToDataSource.get(meta);
			ds = dsw == null ? null : (FileDataSource)dsw.getDataSource();
			if (ds == null){
				continue;
			}
			metaDataFileName = meta.getFileName();
			dsFileName = ds.getFile().getName();
			if (!metaDataFileName.equals(dsFileName)){
				mapping.put(metaDataFileName, dsFileName);
				fileNamesMapping.put(String.valueOf(currentFileNamesMappingVersion) + "*;*" + metaDataFileName, dsFileName); ;
				foundNewMapping = true;
			}
		}
		if (foundNewMapping){
			currentFileNamesMappingVersion++;
			if (firstVersionInMapper == -1)
				firstVersionInMapper = currentFileNamesMappingVersion;
			indexingVersionFileMapping.put(new Integer(currentFileNamesMappingVersion), mapping);
		}
		updateFileNamesMapping();
		return foundNewMapping;
	}
	public void removeStaleDocuments(HashSet staleVersionFileNamesSet){
		String fileName;
		Iterator it = staleVersionFileNamesSet.iterator();
		while(it.hasNext()){
		    fileName = (String)it.next();
		    removeFileNameFromVersions(fileName);
		}
		updateFirstVersionInMapper();
	}
	
	/**
	 * Walks the versions newest first. In each one it removes the entry that renamed to the
	 * current name, then follows that entry back to its source, so a whole chain goes. Example:
	 * removing c.log with v2 {a.log=b.log} and v3 {b.log=c.log} clears both entries.
	 */
	private void removeFileNameFromVersions(String fileName){
		Integer []versions = getVersions();
		HashMap map;
		String fn = fileName;
		String from,to;
		for(int i= versions.length -1;i>= 0;i--){
			map = (HashMap)indexingVersionFileMapping.get(versions[i]);
			if (map == null)
				continue;
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				from = (String)it.next();
				to = (String)map.get(from);
				if (to.equals(fn)){
					map.remove(from);
					//remove stale mapping
					fileNamesMapping.remove( String.valueOf(versions[i] - 1) + "*;*" + from);								
					fn = from;
					// Leaving the loop right after map.remove also avoids advancing a HashMap key
					// iterator after a modification, which would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}
	
	/**
	 * Moves firstVersionInMapper to the lowest version with a non-empty map. If every map is
	 * empty, the value stays unchanged.
	 */
	private void updateFirstVersionInMapper(){
		int temp = -1;
		Integer []versions = getVersions();
		HashMap map;
		for(int i = 0;i<versions.length;i++){
			map = (HashMap)indexingVersionFileMapping.get(versions[i]);
			if (!(map.isEmpty()) && temp == -1){
				firstVersionInMapper = versions[i];
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the whole cache from scratch, resolving every stored name to its latest-version
	 * name under the key "(version - 1)*;*from".
	 */
	private void updateFileNamesMapping(){
		fileNamesMapping = new HashMap();
		Integer[] versions = getVersions();
		
		HashMap mapping;
		String from,to;
		for(int i= 0;i<versions.length;i++){
			mapping = (HashMap)indexingVersionFileMapping.get(versions[i]);
			Iterator it = mapping.keySet().iterator();
			while(it.hasNext()){
				from = (String)it.next();
				to = (String)mapping.get(from);
				to = getFileNameInLastVersion(from, versions[i]);
				fileNamesMapping.put(String.valueOf(versions[i] - 1) + "*;*" + from, to);
			}
		}
	}
	
	private Integer[] getVersions(){
		List verList = new LinkedList( (Collection)indexingVersionFileMapping.keySet());
    	Collections.sort(verList);
    	return (Integer[]) verList.toArray(new Integer[verList.size()]);		
	}
	
	/**
	 * Does nothing when indexingDir or the file is missing. Failures are logged and the current
	 * mapping is kept. Only the first FileNamesMapping element is read.
	 */
	public void loadFileNamesMapping(){
		if (indexingDir == null || indexingDir.length() == 0)
			return;   
		try{
			Document doc;
			NodeList nl;
		      File mappingFile =  new File(indexingDir,"fileNamesMapping.xml");
		      if (!mappingFile.exists())
		    	  return;
		      doc =  XMLUtil.parseXML(mappingFile.getAbsolutePath());
		      nl = doc.getElementsByTagName(FILE_NAMES_MAPPING_ELE);
		      setFileVersionMapping((Element)nl.item(0));
		}catch(Exception e){
		      log.error("failed to load file names mapping",e);
		}
	}
      
	/**
	 * Replaces the version maps, but only raises currentFileNamesMappingVersion and only lowers
	 * firstVersionInMapper, so values from earlier state survive. A non-numeric version attribute
	 * throws NumberFormatException.
	 */
	public void setFileVersionMapping(Element elem){
		indexingVersionFileMapping = new HashMap();
		NodeList versions = elem.getElementsByTagName(INDEXING_VERSION_ELE);
		String vstr,from,to;
		Integer v;
		Element ve,mapElem;
		NodeList fileNamesMappings;
		for(int i=0;i<versions.getLength();i++){
			ve = (Element)versions.item(i);
			vstr = ve.getAttribute(INDEXING_VERSION_NUMBER_ATT);
			v = new Integer(vstr);
			if (v.intValue() >currentFileNamesMappingVersion )
				currentFileNamesMappingVersion = v.intValue();
			if (firstVersionInMapper == -1 ||  v.intValue() < firstVersionInMapper)
				firstVersionInMapper = v.intValue();
			
			fileNamesMappings = ve.getElementsByTagName(FILE_NAME_MAPPING_ELE);
			Map mapping = new HashMap();
			for(int j=0;j<fileNamesMappings.getLength();j++){
			    mapElem = (Element)fileNamesMappings.item(j);
			    from = mapElem.getAttribute(FROM_FILE_NAME_ATT);
			    to   = mapElem.getAttribute(TO_FILE_NAME_ATT);
			    mapping.put(from, to);
			}
			indexingVersionFileMapping.put(v, mapping);
		}
		updateFileNamesMapping();
	}
	
	public void saveFileNamesMapping(){
		try{
		    Document doc = XMLUtil.buildXml();
		    Element elem = getFileVersionMapping(doc);
		    if (elem != null){
		      doc.appendChild(elem);
		      XMLUtil.saveXml(doc, new File(indexingDir,"fileNamesMapping.xml"));  
		    }
		}catch(Exception e){
		  log.error("Failed to save file names mapping",e);
		}
	}	
	
	public Element getFileVersionMapping(Document doc){
		if (indexingVersionFileMapping == null)
			return null;
		Element elem = doc.createElement(FILE_NAMES_MAPPING_ELE);
		Integer v;
		Map mapping;
		Element ve  ,mapElem;
		String from,to;
		Iterator mi;
		Integer[] versions = getVersions();
		
		for(int vi=0;vi<versions.length;vi++){
			v = versions[vi];
			ve = doc.createElement(INDEXING_VERSION_ELE);
			ve.setAttribute(INDEXING_VERSION_NUMBER_ATT, v.toString());
			mapping = (Map)indexingVersionFileMapping.get(v);
			// Versions without renames are not written. After a reload they are absent and do not
			// count toward the current or first version.
			if (mapping != null && !mapping.isEmpty()){
				mi = mapping.keySet().iterator();
			    while(mi.hasNext()){
				    from = (String)mi.next();
				    to = (String)mapping.get(from);
				    mapElem = doc.createElement(FILE_NAME_MAPPING_ELE);
				    mapElem.setAttribute(FROM_FILE_NAME_ATT,from);
				    mapElem.setAttribute(TO_FILE_NAME_ATT,to);
				    ve.appendChild(mapElem);
			    }
			    elem.appendChild(ve);
			}
		}
		return elem;
	}

	public String getIndexingDir() {
		return indexingDir;
	}

	public void setIndexingDir(String indexingDir) {
		this.indexingDir = indexingDir;
	}

	public int getCurrentFileNamesMappingVersion() {
		return currentFileNamesMappingVersion;
	}
}
