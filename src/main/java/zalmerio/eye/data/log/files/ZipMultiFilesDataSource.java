/*
 * Builds the file list of a log source whose inputs are zip archives, turning each archive entry
 * accepted by a secondary location's filter into an InnerZipFile. getFileList0 takes the archives
 * found by the parent class and trims them in admin mode. It then decrypts password-protected
 * archives, caching the decrypted copies by path and timestamp. Next it either hands each archive
 * to a ZipFileListGetter that a thread pool runs into a shared ZipFilesContainer, or scans the
 * archives one by one. For static archives with a log browser id, getFileListFromZip reads or
 * writes a serialized entry list instead of reopening the archive. Entry sizes add up into
 * totalZipEntriesLength, which replaces the parent's length, and the per-archive dynamic flags
 * fold into allLocationsLogDynamicType, which drives caching and update behaviour.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.FileDateComparator;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.util.FileExtend;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.data.util.ZalmeRioZipEntry;
import zalmerio.eye.util.WinZipCryptUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ZipMultiFilesDataSource extends MultiFilesDataSource {
  
    private static final long serialVersionUID = 1523172830623481106L;

    public static final String ZIP_CONFIG_ELE = "ZipConfig";
    
    public static final String ZIP_PWD_ATT = "zipPassword";
    
    public static final String CORRELATE_NAMEEXP_INDX = "correleateNexprIndx";
    
    public static final String SECONDERY_LIST_SIZE = "seconderyListSize";
    
    public static final String LOG_BROWSER_ID_ATT = "logBrowserId";
    
    public static final String ALLOW_IDENTICAL_FILE_NAMES_ATT = "allowIdenticalFileNames";
    
    /**
     * Number of pool threads used to list archives; zero or less makes getFileList0 take the
     * serial path instead.
     */
    public final int ZIP_FILE_LIST_READER_THREADS = Configuration.getInstance().getPropertiesManager()
                                                                 .getPropertyAsInt("dataSource.inputs.io.ZipMultiFilesDataSource.fileListReaderThreads",5);
    
    /**
     * Cap on archives listed in admin mode; zero or less disables the cap.
     */
    public final int MAX_FILES_IN_ADMIN_MODE = Configuration.getInstance().getPropertiesManager()
                                                            .getPropertyAsInt("dataSource.inputs.io.ZipMultiFilesDataSource.maxZipInAdminMode",5);
    
    /**
     * Threaded listings that produce more files than this are followed by a System.gc call.
     */
    public final int MIN_FILES_FOR_GC = Configuration.getInstance().getPropertiesManager()
                                                     .getPropertyAsInt("dataSource.inputs.io.ZipMultiFilesDataSource.minFilesForGC",10000);
    
    public final boolean ZIP_ALLOW_IDENTICAL_FILE_NAMES = Configuration.getInstance().getPropertiesManager()
                                                                       .getPropertyAsBoolean("dataSource.inputs.io.ZipMultiFilesDataSource.allowIdenticalFileNames",true);
    
    /**
     * States of allLocationsLogDynamicType: NA until the first archive is classified, then
     * ALL_STATIC or ALL_DYNAMIC, and PARTIAL once both kinds have been seen.
     */
    protected static final int DYNAMIC_TYPE_NA = 0;
    
    protected static final int ALL_STATIC_TYPE = 1;
    
    protected static final int ALL_DYNAMIC_TYPE = 2;
    
    protected static final int PARTIAL_DYNAMIC_TYPE = 3;
    
    /**
     * Archive listings as ZipFilesInfo keyed by absolute path, filled by the serial path of
     * getFileList0.
     */
    protected HashMap zipsList = new HashMap();
    
    /**
     * Secondary locations indexed by the location class index carried by ZalmeRioFileWrapper
     * archives; slots may hold null so that indices stay aligned with the configuration.
     */
    protected ArrayList seconderyLocationInfoList = new ArrayList();
    
    /**
     * Pool that exists only while getFileList0 runs a threaded listing; it is transient, so it is
     * not serialized.
     */
    protected transient ThreadsUtilization threadsUtilization = null;
    
    /**
     * -1 means no entry sizes have been counted since the last reset in getFileList0; any other
     * value is the sum of accepted entry sizes.
     */
    protected long totalZipEntriesLength = -1;
    
    /**
     * Empty means the archives are read as they are; a non-empty value makes getFileList0 decrypt
     * each archive first.
     */
    protected String zipPassword = ""; 
    
    protected String logBrowserId = null;
    
    protected int allLocationsLogDynamicType = DYNAMIC_TYPE_NA;
    
    /**
     * Set once a listing completes, so that needToPopulateFileList can skip relisting when every
     * archive is static.
     */
    protected boolean fileListPopulated = false;
    
    protected boolean allowIdenticalFileNames = ZIP_ALLOW_IDENTICAL_FILE_NAMES;
    
    /**
     * Built lazily by initCommon and shared by every ZipDataSourceWrapper created for static
     * entries.
     */
    protected MultiFilesDataSourceCommon common = null;

    /**
     * One key per concrete class, because the key is the runtime class name.
     */
    protected String getInstanceKey() {
        return this.getClass().getName();
    }
    
    /**
	 * Returns configuration.
	 *
	 * @param doc  Document.
	 *
	 * @return    Config element.
	 */
    @Override
    public Element getConfiguration(Document doc) {
    	// Writes the parent settings, then a ZipConfig child holding the password, one
    	// NameExpression per non-null secondary location tagged with its index, and the list size.
    	// For example, a list [A, null, C] writes two expressions with indices 0 and 2 and a size
    	// of 3.
    	Element e = super.getConfiguration(doc);
    	
    	if ( logBrowserId != null )
    		e.setAttribute(LOG_BROWSER_ID_ATT, logBrowserId);
    	
    	Element elem = doc.createElement(ZIP_CONFIG_ELE);
    	elem.setAttribute(ZIP_PWD_ATT,getZipPassword());
    	
    	MultiFileLocationInfo locationInfo = null;
    	NameExpression nexpr = null;
    	
    	for(int i=0;i<seconderyLocationInfoList.size();++i){
    		locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get(i);
    		if ( locationInfo != null ){
	    		nexpr = locationInfo.getNexpr();
	    		if ( nexpr != null ){
	    			Element nexprElem = nexpr.getConfiguration(doc);
	    			nexprElem.setAttribute(CORRELATE_NAMEEXP_INDX,String.valueOf(i));
	    			elem.appendChild(nexprElem);
	    		}
    		}
    	}
    	
    	// The size counts null slots, so setConfiguration can rebuild the gaps before placing
    	// expressions at their indices.
    	elem.setAttribute(SECONDERY_LIST_SIZE,Integer.toString(seconderyLocationInfoList.size()));
    	
    	e.appendChild(elem);
    	
    	return e;
    }
    
    /**
	 * Sets configuration.
	 *
	 * @param e    Config element.
	 */
    @Override
    public void setConfiguration(Element e) {
    	
    	Element elem = XMLUtil.getElementByTagName(e, ZIP_CONFIG_ELE);
    	setZipPassword(elem.getAttribute(ZIP_PWD_ATT));
    	
    	logBrowserId = XMLUtil.getAttribute(e, LOG_BROWSER_ID_ATT, null);
    	
    	// Saved so the flag can be restored after the forced update below.
    	boolean overrideDoUpdateOnInit = isOverrideDoUpdateOnInit();
    	
    	List nodeList = XMLUtil.getChildsElementsByTagName(elem,"NameExpression");
    	
    	// Returning here skips super.setConfiguration, so the parent settings are not applied when
    	// there are no expressions.
    	if ( nodeList == null ){
    		return;
    	}
    	
    	String secondeyListSizeStr = elem.getAttribute(SECONDERY_LIST_SIZE);
    	
    	// Pre-fills null slots so indexed set calls below land in place; a size of 3 yields [null,
    	// null, null], and an expression with index 2 then fills the last slot.
    	if ( secondeyListSizeStr != null && secondeyListSizeStr.length() > 0 ){
    		int seconderyListSize = Integer.parseInt(secondeyListSizeStr);
    		
    		for(int j=0;j<seconderyListSize;++j){
    			seconderyLocationInfoList.add(null);
    		}
    	}
    	
    	Element nexpElem = null;
    	NameExpression seconderyNexpr = null;
    	MultiFileLocationInfo locationInfo = null;
    	String  correlateIndxStr = "";
    	int correlateIndx = -1;
    	
    	for(int i=0;i<nodeList.size();++i){
    		nexpElem = (Element)nodeList.get(i);
    		
    		seconderyNexpr = new NameExpression ();
    		seconderyNexpr.setConfiguration(nexpElem);
    		
    		setUseFileFilterConfiguration(USE_FILE_FILTER_CONFIGURATION_FLAG);
    		
    		correlateIndxStr = nexpElem.getAttribute(CORRELATE_NAMEEXP_INDX);
    		if ( correlateIndxStr != null && correlateIndxStr.length() > 0 ){
    			try{
    				correlateIndx = Integer.parseInt(correlateIndxStr);
    			}catch(NumberFormatException exc){
    				correlateIndx = -1;
    			}
    		}
    		
    		//Creates MultiFileLocationInfo for each NameExp 
    		locationInfo = new MultiFileLocationInfo(seconderyNexpr);
    		
    		// An index of -1 or one beyond the pre-filled size appends instead; with size 3 and
    		// index 5, the location goes to position 3.
    		if ( correlateIndx != -1 && correlateIndx < seconderyLocationInfoList.size() ){
    			seconderyLocationInfoList.set(correlateIndx,locationInfo);
    		}else{
    			seconderyLocationInfoList.add(locationInfo);
    		}
    		
    		//set first name expression to be the dateCompare
            if ( i == 0 ){
                // The first expression in document order becomes the date comparator's name
                // expression.
                dateCompare.setNexp(seconderyNexpr);
            }
    		
    	}
    	
        // Forces an update during initialisation whenever secondary expressions were read.
        if (nodeList.size() > 0) {
            setUseFileFilterConfiguration(USE_FILE_FILTER_CONFIGURATION_FLAG);
            setOverrideDoUpdateOnInit(true);
        }
    	
    	// The parent configuration is applied only after the secondary list is built, so the
    	// update below sees both.
    	super.setConfiguration(e);
    	
    	if ( seconderyLocationInfoList != null && seconderyLocationInfoList.size() > 0 ){
	    	try {
				// Failures are logged rather than thrown, and the original override flag is
				// restored either way.
				update();
			} catch (Exception e1) {
				log.error("Failed to update Data Source", e1);
			}
			setOverrideDoUpdateOnInit(overrideDoUpdateOnInit);
    	}
    }
    
    /**
     * Collects the inner files of the zip files read by the list getter threads.
     */
    class ZipFilesContainer {
        /**
         * The input archives themselves; getFilesList appends any that are not already collected.
         */
        File[] files;
        
        public ZipFilesContainer(File[] files) {
            this.files = files;
        }
        
        /**
         * filesSet tracks membership, filesMap keeps the newest file per name when identical names
         * are disallowed, and filesList is the output order before sorting.
         */
        HashSet filesSet = new HashSet();
        HashMap filesMap = new HashMap();
        ArrayList filesList  = new ArrayList();
        ArrayList filesNamesList = new ArrayList();
        
        /**
         * Per-container listing cache with its own lock, separate from the outer zipsList and from
         * the container's monitor.
         */
        HashMap zipsList = new HashMap();
        
        
        protected  ZipFilesInfo getZipFilesInfo(File file){
            ZipFilesInfo zipFilesInfo = null;
            synchronized ( zipsList ) {
                zipFilesInfo = (ZipFilesInfo) zipsList.get(file.getAbsolutePath());
            }
            return zipFilesInfo;
        }
        
        protected void putZipFilesInfo(ZipFilesInfo zipFilesInfo, File file) {
            synchronized ( zipsList ) {
                zipsList.put(file.getAbsolutePath(), zipFilesInfo);
            }
        }
        
        /**
         * Synchronized because several getters add their entries concurrently. When identical
         * names are disallowed, the key is the entry name for an InnerZipFile and the absolute
         * path otherwise, and the newer lastModified wins. For example, app.log at time 100 and
         * app.log at time 200 leave the 200 one, while equal times keep the first one added.
         */
        protected synchronized void addAll(List list){
            for(int i=0;i<list.size();++i){
                File f = (File)list.get(i);
                
                if (ZipMultiFilesDataSource.this.isAllowIdenticalFileNames() ){
                    filesList.add(f);
                    filesSet.add(f);
                } else {
                    String path = f.getAbsolutePath();
                    if (f instanceof InnerZipFile) {
                        InnerZipFile izf = (InnerZipFile) f;
                        path = izf.getEntry().getName();
                    }
                    
                    long lastModified = f.lastModified();
                    File fileFromMap = (File) filesMap.get(path);
                    if (fileFromMap == null || fileFromMap.lastModified() <lastModified ) {
                        
                        filesMap.put(path, f);
                    }
                    // Every file, including one that lost to a newer one, goes into the set, so it
                    // is not appended again later.
                    filesSet.add(f);
                }
            }
        }
        
        /**
         * Appends without touching the set or map, so duplicates are not filtered.
         */
        protected synchronized void addAllToList(List list){
            for(int i=0;i<list.size();++i)  filesList.add(list.get(i));
        }
        
        /**
         * 
         * @return the collected files sorted by date.
         */
        public File[] getFilesList(){
            // Expects the getters to have finished adding entries; when names must be unique, the
            // newest file per name is moved into the list first.
            if (! ZipMultiFilesDataSource.this.isAllowIdenticalFileNames() )
                updateFilesList();
            
            // Each input archive not already collected is appended, so the result holds the
            // archives as well as their entries.
            for(int k=0;files!=null && k<files.length;++k){
                if ( !filesSet.contains(files[k]) ){
                   filesList.add(files[k]);   
                    filesSet.add(files[k]);
                }
            }
            
            files = (File[])filesList.toArray(new File[filesList.size()]);
            
            // Sorted with a fresh FileDateComparator, whereas the serial path sorts with
            // dateCompare.
            Arrays.sort(files, new FileDateComparator());
            return files;
        }
        
        protected void updateFilesList() {
            Iterator it = filesMap.values().iterator();
            while (it.hasNext() ){
                File f = (File) it.next();
                filesList.add(f);
                filesSet.add(f);
            }
        }
    }
    
    /**
     * Decrypted archive copies keyed by the encrypted archive's path, reused while its
     * lastModified matches.
     */
    HashMap map = new HashMap();
    public File[] getFileList0(){
    	 File[] files = super.getFileList0();
    	 
    	 // data view mode 1 is the admin mode
    	 if ( getDataViewMode() == 1 && (MAX_FILES_IN_ADMIN_MODE > 0) && files != null && files.length > MAX_FILES_IN_ADMIN_MODE ){
    		 // For example, with 8 archives and a cap of 5, only the first five in the parent's
    		 // order are kept.
    		 File[] tmp = new File[MAX_FILES_IN_ADMIN_MODE];
    		 System.arraycopy(files,0,tmp,0,MAX_FILES_IN_ADMIN_MODE);
    		 files = tmp;
    	 }
    	 
    	 // The shared common object must exist before any ZipDataSourceWrapper is created from
    	 // this list.
    	 initCommon();
    	 // Reset so the sizes are counted afresh by this listing.
    	 totalZipEntriesLength = -1;
    	 if ( getZipPassword().length() != 0 ){
    		 ArrayList list = new ArrayList();
    		 for(int i=0;i<files.length;++i){
    			 try{
    				 File tf = (File)map.get(files[i].getPath());
    				 
    				 // Reuses the decrypted copy only while the encrypted archive's timestamp
    				 // matches the one copied onto it earlier.
    				 if ( tf != null && tf.lastModified() == files[i].lastModified() ){
    					 list.add(tf);
    				 }else{
    					 // The copy gets the original's lastModified, so later cache checks and
    					 // date sorting use the original time. It also gets the original's
    					 // location index, so getFileListFromZip picks the same secondary
    					 // location.
    					 ZalmeRioFileWrapper f = new ZalmeRioFileWrapper(new File(WinZipCryptUtil.decryptArchive(files[i].getPath(), getZipPassword())));
    					 map.put(files[i].getPath(),f);
    					 f.setLastModified(files[i].lastModified());
    					 
    					 if ( files[i] instanceof ZalmeRioFileWrapper )
    						 f.setLocationClsIndx(((ZalmeRioFileWrapper) files[i]).getLocationClsIndx());
    					 list.add(f);
    				 }
    			 }catch(Exception e){
    				 // An archive that fails to decrypt is logged and dropped from the list.
    				 log.error("Failed to decrypt zip " + files[i], e);
    			 }
    		 }
    		 
    		 files = (File[])list.toArray(new File[list.size()]);
    	 }
    	 
    	 ZipFilesContainer container = new ZipFilesContainer(files);
    	 if ( ZIP_FILE_LIST_READER_THREADS > 0 ){
    	     File[] result = null;
    	     try {
    	         // One getter is queued per archive; the container gathers what they find.
    	         threadsUtilization = createThreadsUtilization(files, container);
    	         threadsUtilization.run();
    	         result = container.getFilesList();
    	         if ( result != null && result.length > MIN_FILES_FOR_GC )
    	             System.gc();
    	         
    	         fileListPopulated = true;
    	     } finally{
    	         // The pool is stopped even when listing throws, and the field is cleared so
    	         // dispose does not stop it again.
    	         if ( threadsUtilization != null ) {
    	             threadsUtilization.stop();
    	         }
    	         threadsUtilization = null;
    	     }
    	     
    	     return result;
    	 }
    	 
    	 // Serial path: each archive is listed on this thread; this path does not check the
    	 // identical-names setting.
    	 zipsList = new HashMap();
    	 
    	 ArrayList list = new ArrayList();
    	 ZipFilesInfo zipFilesInfo = null;
    	 HashSet set = new HashSet();
    	 
    	 if ( files != null ){
	    	 for(int i=0;i<files.length;++i){
	    		 zipFilesInfo = (ZipFilesInfo)zipsList.get(files[i].getAbsolutePath());
	    		 
	    		 // An archive is listed again when it has no cached info or its timestamp differs
	    		 // from the cached one.
	    		 if ( zipFilesInfo == null || zipFilesInfo.lastModified != files[i].lastModified()){
	    			 zipFilesInfo = new ZipFilesInfo(getFileListFromZip(files[i]),files[i]);
	    			 zipsList.put(files[i].getAbsolutePath(),zipFilesInfo);
	    		 }
	    		 
	    		 for(int j=0;j<zipFilesInfo.files.length;++j){
	    			 list.add(zipFilesInfo.files[j]);
	    			 set.add(zipFilesInfo.files[j]);
	    		 }
	    	 }
    	 }
    	 
    	 ArrayList allFiles = list;
    	 
    	 // As in the threaded path, archives not already present are appended after their entries.
    	 for(int k=0;files!=null && k<files.length;++k){
	    	if ( !set.contains(files[k]) ){
	    		allFiles.add(files[k]);
	    		set.add(files[k]);
	    	}
    	 }
    	 
    	 files = (File[])allFiles.toArray(new File[allFiles.size()]);
    	
    	 Arrays.sort(files,dateCompare);
    	 fileListPopulated = true;
    	 return files;
    }
    
    /**
     * Double-checked creation copies the current settings into common once; later changes reach it
     * only where a setter pushes them, as setUpdateLines does.
     */
    protected void initCommon() {
        if ( common == null ) {
            synchronized ( this ) {
                if ( common == null ) {
                    common = new MultiFilesDataSourceCommon();
                    common.setLogBrowserId(getLogBrowserId());
                    common.setTotalDataSource(totalDataSource);
                    common.setUpdateLines(isUpdateLines());
                    common.setFileType(getFileType());
                    common.setEncoding(getEncoding());
                    common.setDataSourceFactory(dataSourceFactory!=null?dataSourceFactory:defaultDataSourceFactory);
                }
            }
        }
    }
    
    /**
     * Relisting is skipped only when every archive is static and a listing has already completed.
     */
    protected boolean needToPopulateFileList() {
    	int dynamicType = getAllLocationsLogDynamicType();
    	if ( dynamicType == ALL_STATIC_TYPE && fileListPopulated ) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Builds one consumer per archive on a single queue and caps the threads at the archive count;
     * 3 archives with 5 configured threads give 3 threads. The pool is also stored in the field so
     * dispose can stop it.
     */
    protected ThreadsUtilization createThreadsUtilization(File[] files, ZipFilesContainer container) {
        int numThreads = ZIP_FILE_LIST_READER_THREADS;
        OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
        String queueId = "default";
     
        int numberOfFiles = 0;
        
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            ++numberOfFiles;
            ZipFileListGetter zipFileListGetter = new ZipFileListGetter(f,container);
            q.push(zipFileListGetter, queueId);
        }
        
        numThreads = Math.min(numThreads,numberOfFiles);
        ThreadsResourceRequest request = new ThreadsResourceRequest(ZIP_FILE_LIST_GETTER_TYPE, numThreads);
        request.setAllocateAllResources(true);
        threadsUtilization = new ThreadsUtilization(request, q);
        return threadsUtilization;
    }
    
    
    String ZIP_FILE_LIST_GETTER_TYPE = "ZipFileListGetterType";
    /**
     * Lists one archive into a container as a pool task; run clears its references, so each getter
     * can run only once.
     */
    class ZipFileListGetter implements ResourceConsumer {
        
        File file;
        ZipFilesContainer container;
        
        public ZipFileListGetter(File file, ZipFilesContainer container){
            this.file = file;
            this.container = container;
        }
        
        /*************************
         * 
         * Disposes this ZipListGetter
         * 
         ********************************
         */
        public void dispose(){
            file = null;
            container = null;
        }
        
        /**
         * Lists the archive only on a cache miss or timestamp change, then copies the entries into
         * a list for the container's merge.
         */
        public void run(ResourceConsumptionInfo info) throws Exception {
            ZipFilesInfo zipFilesInfo = container.getZipFilesInfo(file);
            if ( zipFilesInfo == null || zipFilesInfo.lastModified != file.lastModified()) {
                zipFilesInfo = new ZipFilesInfo(getFileListFromZip(file),file);
                container.putZipFilesInfo(zipFilesInfo,file);
            }
            
            ArrayList list = new ArrayList();
            for(int j=0;j<zipFilesInfo.files.length;++j) {
                list.add(zipFilesInfo.files[j]);
            }
            
            container.addAll(list);
            
            file = null;
            container = null;
        }
        
        /**
         * Nothing to interrupt: run does all its work in one pass.
         */
        public void stop(){
            
        }
    }
    
	/**
	 * Return the file list form zip.
	 * The zip file is provided as f
	 * 
	 * @param f - File .
	 * @return  array with zip files.
	 */
    protected File[] getFileListFromZip(File f){
    	
    	// The location index and dynamic type come only from a ZalmeRioFileWrapper; any other file
    	// keeps index -1, finds no location and gets an empty array.
    	int indx = -1;
    	int logDynamicType = DYNAMIC_TYPE_NA;
    	if ( f == null ){
    		return new File[0];
    	}
    	
    	if ( f instanceof ZalmeRioFileWrapper ){
    		ZalmeRioFileWrapper zalmeRioFile = (ZalmeRioFileWrapper)f;
    		indx = zalmeRioFile.getLocationClsIndx();
    		logDynamicType = zalmeRioFile.getLogDynamicType();
    	}
    	
    	// A file that is not an ZalmeRioFileWrapper keeps DYNAMIC_TYPE_NA and is treated as dynamic.
    	boolean isDynamic =  logDynamicType == DYNAMIC_TYPE_NA || logDynamicType == ALL_DYNAMIC_TYPE;
    	
    	MultiFileLocationInfo locationInfo = indx >= 0 ? (MultiFileLocationInfo)seconderyLocationInfoList.get(indx) : null;
    	
    	if ( locationInfo == null || locationInfo.getLogfilt() == null ){
    		return new File[0];
    	}
    	
    	LogFileFilter seconderyLogFilter = locationInfo.getLogfilt();
    	ArrayList filesList = new ArrayList();
    	ZipFile zipFile = null;
    	long totalEntriesSize = 0;
    	ZalmeRioZipEntries zalmerioZipEntries = null;
    	// key the file, if it will be new
    	String serializedFileName = null;
    	boolean zalmerioZipEntriesCreated = false;
    	
    	// data view mode 1 is the admin mode
    	if ( !isDynamic && getLogBrowserId() != null && getLogBrowserId().length() > 0 && getDataViewMode() != 1 ){
    		updateAllLocationsLogDynamicType(false);
    		serializedFileName = new StringBuilder(f.getName()).append(".ser").toString();
    		zalmerioZipEntries = ZalmeRioZipEntries.loadSerializedZalmeRioZipEntries(getLogBrowserId(),serializedFileName);
    						
    		if ( zalmerioZipEntries == null ) {
    			zalmerioZipEntries = new ZalmeRioZipEntries(f.getName());
    			zalmerioZipEntries.setZipFilePath(f.getAbsolutePath());
    			zalmerioZipEntriesCreated = true;
    		} else {
    			// A loaded cache with no entry array falls through to scanning the archive;
    			// entries are then added to the loaded object, but it is not saved because it was
    			// not newly created.
    			ZalmeRioZipEntry[] entries = zalmerioZipEntries.getEntriesArray();
    			if ( entries != null ) {
    				for(int i=0;i<entries.length;++i) {
    					// Builds offline entries straight from the cache without opening the
    					// archive, recording each entry's position in the serialized list for
    					// ZipDataSourceWrapper.
    					ZipEntry entry = entries[i].createZipEntry();
    					InnerZipFile innerZipFile = new InnerZipFile(f.getAbsolutePath(), entry);
    					innerZipFile.setExtLastModified(entries[i].getTime());
    					innerZipFile.setPositionInSerialized(i);
    					innerZipFile.setLogDynamicType(logDynamicType);
    					long entrySize = entry.getSize();
    					innerZipFile.setSize(entrySize);
    					innerZipFile.setOffline(true,false);
    					filesList.add(innerZipFile);
    					totalEntriesSize += entrySize;
    				}
    				updateTotalZipEntriesLength(totalEntriesSize);
    				return (File[])filesList.toArray(new File[filesList.size()]);
    			}
    		}
    		
    	}else{
    		// A dynamic archive, a missing log browser id or admin mode each count as dynamic in
    		// the combined state.
    		updateAllLocationsLogDynamicType(true);
    	}
    	
    	try {
    		zipFile = new ZipFile(f, ZipFile.OPEN_READ);
    		
    		ZipEntry entry = null;
    		ZalmeRioZipEntry zalmerioZipEntry = null;
    		
    		for(Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
    			entry = (ZipEntry) e.nextElement();
    			if (seconderyLogFilter.accept(entry) ) {
    				long entrySize = entry.getSize();
    				totalEntriesSize += entrySize;
    				InnerZipFile innerZipFile = new InnerZipFile(f.getAbsolutePath(), entry);
    				innerZipFile.setLogDynamicType(logDynamicType);
    				filesList.add(innerZipFile);
    				
    				// Entries are recorded for serialization only when the static path set up a
    				// cache object.
    				if ( zalmerioZipEntries != null ){
    					zalmerioZipEntry = ZalmeRioZipEntry.createFromZipEntry(entry);
    					zalmerioZipEntries.addZalmeRioZipEntry(zalmerioZipEntry);
    				}
    			}
    		}
    		updateTotalZipEntriesLength(totalEntriesSize);
    		
    		// Only a new, non-empty cache is saved, so an archive with no accepted entries is
    		// scanned again next time.
    		if ( zalmerioZipEntriesCreated && zalmerioZipEntries.getEntriesCount() > 0 ){
    			zalmerioZipEntries.save(getLogBrowserId());
    		}
    			
    	} catch (Throwable e) {
			 log.error("Failed to getFileListFromZip from file " + f, e);
			 return new File[0];
		}finally{
			if ( zipFile != null ){
				try {
					zipFile.close();
				} catch (Exception e) {
					// No Action Required
				}
			}
		}
		
		return (File[])filesList.toArray(new File[filesList.size()]);

    }
    
    /****************************************************************************
     * 
     * Returns all files of current data source 
     * 
     **************************
     */
    public File[] getDataAsFiles(){
    	
    	// Collects the distinct absolute files behind the manager's data sources, keeping the
    	// order in which they are first seen; each source is assumed to be a FileDataSource.
    	ArrayList list = new ArrayList();
    	File f = null;
    	
    	for(int i=0;i<manager.getDataSourceCount();++i){
    		f = ((FileDataSource)manager.getDataSourceAt(i)).getFile().getAbsoluteFile();
    		if ( !list.contains(f) ){
    			list.add(f);
    		}
    	}
    	
    	return (File[])list.toArray(new File[list.size()]);
    }
 
	/**
	 * Returns zipPassword.
	 * 
	 * @return the zipPassword.
	 */
	public String getZipPassword() {
		return zipPassword;
	}

	/**
	 * Sets new zipPassword.
	 * 
	 * @param _zipPassword zipPassword to set.
	 */
	public void setZipPassword(String _zipPassword) {
		// Null becomes an empty string, so getFileList0 can call length on it and treat the result
		// as "no decryption".
		if ( _zipPassword == null ){
			_zipPassword = "";
		}
		zipPassword = _zipPassword;
	}
	
	/**********************************************************************************************
	 * 
	 * Inner class for holding results from getFileListFromZip()
	 * 
	 *****************************
	 */
	static class ZipFilesInfo{
		/**
		 * A listing snapshot paired with the archive's lastModified at build time, which is later
		 * compared to detect a changed archive.
		 */
		File[] files; 
		long lastModified;
		
		public ZipFilesInfo(File[] files, File zipFile){
			this.files = files;
			lastModified = zipFile.lastModified();
		}
	}

	/**
	 * Returns seconderyLocationInfoList.
	 * 
	 * @return the seconderyLocationInfoList.
	 */
	public ArrayList getSeconderyLocationInfoList() {
		return seconderyLocationInfoList;
	}

	/**
	 * Sets new seconderyLocationInfoList.
	 * 
	 * @param seconderyLocationInfoList seconderyLocationInfoList to set.
	 */
	public void setSeconderyLocationInfoList(
			ArrayList seconderyLocationInfoList) {
		this.seconderyLocationInfoList = seconderyLocationInfoList;
	}

	public String getLogBrowserId() {
		return logBrowserId;
	}

	public void setLogBrowserId(String logBrowserId) {
		this.logBrowserId = logBrowserId;
	}
	
	/**
	 * Appends to the existing list without clearing it; a null expression still takes a null slot
	 * so indices stay aligned. The first expression sets the comparator's secondary expression,
	 * and every expression is added to the comparator.
	 */
	public void updateSeconderyLocationsInfoList(ArrayList seconderyNameExprList) {
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		for(int i=0;i<seconderyNameExprList.size();++i) {
			NameExpression expr = (NameExpression) seconderyNameExprList.get(i);
			if ( expr == null ) {
				seconderyLocationInfoList.add(null);
				continue;
			}
			File dir = new File(expr.getRootPath());
			
		    // The filter uses the shared file-filter configuration only when that flag is set.
		    if (useFileFilterConfiguration ) {
		          logFilter = new LogFileFilter(expr, fileFilterConfiguration);
		    } else {
		          logFilter = new LogFileFilter(expr);
		    }
		    
		    //set first name expression to be the dateCompare
		    if ( i == 0 ){
		        dateCompare.setSecondaryNexp(expr);
		    }
		    dateCompare.addSecondaryNexp(expr);
		    
			locationInfo = new MultiFileLocationInfo(dir,expr,logFilter);
			seconderyLocationInfoList.add(locationInfo);
		}
	}
	
	
	/**
	 * Returns <code>true</code> if the given file dynamic
	 * 
	 * @param f
	 */
	protected boolean isDynamic(File f){
		// A file is dynamic only when the source is dynamic and the file's own type is NA or
		// ALL_DYNAMIC; a file that is not a FileExtend follows the source.
		boolean isDynamic = isDynamicFile();
		if ( isDynamic && f instanceof FileExtend ){
			FileExtend fExtend = (FileExtend)f;
			int type = fExtend.getLogDynamicType();
			isDynamic = type == DYNAMIC_TYPE_NA || type == ALL_DYNAMIC_TYPE;
		}
		
		return isDynamic;
	}
	
	/**
	 * Returns <code>true</code> if the this data source has determined to be static
	 */
	protected boolean isStatic(){
			// PARTIAL and NA both count as not static.
			int currType =  getAllLocationsLogDynamicType();
			if ( currType == ALL_STATIC_TYPE ){
				return true;
			}
		 
		return false;
	}
	    
    public void dispose(){
    	
    	super.dispose();
    	
    	// Stops a pool left from a listing; exceptions from stopping are ignored, and the field is
    	// cleared either way.
    	if ( threadsUtilization != null ) {
    	    try {
                threadsUtilization.stop();
            } catch (Exception e) {} finally {
                threadsUtilization = null;
            }
    	}
    }
    
    /**
     * Create data source wrapper
     * @param f - File .
     * 
     * @return {@link DataSourceWrapper}.
     */
    protected DataSourceWrapper createDataSourceWrapper(File f )throws Exception{
    
    	// Dynamic files and admin mode get a data source opened now. Static entries get a
    	// ZipDataSourceWrapper with a null data source, carrying the serialized position, size and
    	// parent path so it can open the entry later.
    	FileDataSource fds = null;
    	DataSourceWrapper  wrapper = null;
    	
    	boolean isDynamic = isDynamicFile();
    	if ( isDynamic && f instanceof FileExtend ){
			FileExtend fExtend = (FileExtend)f;
			int type = fExtend.getLogDynamicType();
			isDynamic = type == DYNAMIC_TYPE_NA || type == ALL_DYNAMIC_TYPE;
		}
    	
    	// data view mode 1 is the admin mode
    	if ( isDynamic || getDataViewMode() == 1 ){
    		fds = createDataSource(f);
    		wrapper = new DataSourceWrapper();
    	}else{
    		ZipDataSourceWrapper zipWrapper = new ZipDataSourceWrapper(common);
    		zipWrapper.setDataViewMode(getDataViewMode());
    		zipWrapper.setTotalDataSource(totalDataSource);
        	
        	if ( f instanceof InnerZipFile ){
        		InnerZipFile innerZipFile = (InnerZipFile)f;
        		zipWrapper.setPosition(innerZipFile.getPositionInSerialized());
        		zipWrapper.setSize(innerZipFile.getSize());
        		zipWrapper.setZipFilePath(innerZipFile.getParentFile().getAbsolutePath());
        	}

        	wrapper = zipWrapper;
    	}
    	
    	wrapper.setDataSource(fds,f.getName());
    	return wrapper;
    }
    
    /**
     * Synchronized because pool threads add totals concurrently; the -1 sentinel is replaced by
     * the first value. For example, -1 plus 300 gives 300, and adding 200 then gives 500.
     */
    protected synchronized void updateTotalZipEntriesLength(long entrySize) {
    	if ( totalZipEntriesLength == -1 ){
    		totalZipEntriesLength = entrySize;
    	}else{
    		totalZipEntriesLength += entrySize;
    	}
    }

    /**
     * Update length of this data source
     * 
     * 
     */
    protected void updateLength(){
    	// Prefers the sum of entry sizes over the parent's computed length whenever one has been
    	// counted.
    	if ( totalZipEntriesLength != -1 ) {
    		length = totalZipEntriesLength;
    	} else {
    	    super.updateLength();
    	}
    }

    /**
	 * Returns length.
	 * 
	 * @return the length.
	 */
	public long getSize() {
		
		// Fills length lazily only while it is still -1 and an entry total exists.
		if ( length == -1 && totalZipEntriesLength != -1 ){
			length = totalZipEntriesLength;
		}
		
		return length;
	}
	
	
	protected long getLengthFromWrappers(DataSourceWrapper[] dsw){
		
		if ( totalZipEntriesLength != -1 ){
			return totalZipEntriesLength;
		}else{
			return super.getLengthFromWrappers(dsw);
		}
	}

	/**
	 * Returns allLocationsLogDynamicType.
	 * 
	 * @return the allLocationsLogDynamicType.
	 */
	public int getAllLocationsLogDynamicType() {
		synchronized ( this ){
			return allLocationsLogDynamicType;
		}
	}
	
	/**
	 * Update new allLocationsLogDynamicType.
	 * 
	 * @param dynamic whether the current location is dynamic.
	 */
	public  void updateAllLocationsLogDynamicType(boolean dynamic) {
		// NA becomes ALL_DYNAMIC or ALL_STATIC; an ALL state meeting the opposite kind becomes
		// PARTIAL, and PARTIAL never changes. A static archive followed by a dynamic one gives NA,
		// then ALL_STATIC, then PARTIAL.
		synchronized ( this ){
			int currType = getAllLocationsLogDynamicType();
			if ( currType == DYNAMIC_TYPE_NA ){
				setAllLocationsLogDynamicType(dynamic?ALL_DYNAMIC_TYPE:ALL_STATIC_TYPE);
			}else if ( currType == ALL_STATIC_TYPE) {
				if ( dynamic ){
					allLocationsLogDynamicType = PARTIAL_DYNAMIC_TYPE;
				}
			}else if ( currType == ALL_DYNAMIC_TYPE ) {
				if ( dynamic == false ){
					allLocationsLogDynamicType = PARTIAL_DYNAMIC_TYPE;
				}
			}
		}
	}

	/**
	 * Sets new allLocationsLogDynamicType.
	 * 
	 * @param allLocationsLogDynamicType allLocationsLogDynamicType to set.
	 */
	public void setAllLocationsLogDynamicType(int allLocationsLogDynamicType) {
		synchronized ( this ){
			this.allLocationsLogDynamicType = allLocationsLogDynamicType;
		}
	}
	
	
	/**
     * Sets update lines.
     *
     * @param updateLines    If <code>true</code> data source works directly with manager.
     */
    public void setUpdateLines(boolean updateLines){
		// For a static source, the flag is set here and pushed to common directly, bypassing the
		// parent; this expects initCommon to have run.
		if ( isStatic() ){
			this.updateLines = updateLines;
			common.setUpdateLines(updateLines);
		}else{
			super.setUpdateLines(updateLines);
		}
    }
    
    /**
     * Returns true if this data source contains currently open dynamic file
     *
     * @return    If <code>true</code> log is dynamic.
     */
    public boolean isDynamicFile(){
    	// The parent must report dynamic, and this source must not be ALL_STATIC; a PARTIAL source
    	// still counts as dynamic.
    	boolean result= super.isDynamicFile();
    	if ( result && !isStatic() ){
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Sums the sizes of the wrappers before the current one, then adds the position within the
     * current one, clamped to its size. For example, sizes 100 and 250 with position 40 in the
     * third give 390; a position of 400 in a third wrapper of size 300 is clamped, giving 650.
     */
    protected long calculateTotalPosition(LogDataSourceResult _result)
    {
        if ( _result == null ) {
            return 0;
        }
        
        int pos = manager.getCurrentPosition();
        long sumLength = 0;
        DataSourceWrapper dsw = null;
        
        int lastPos = getLastPosOfSumLength();
        long lastSumLength = getSumLengthAtPosition();
        
        // a static source reuses the cached sum of the preceding wrappers
        if ( !isStatic() || lastPos != pos || lastSumLength == -1 ) {
            for (int i = 0; i < pos; i++) {
                dsw = manager.getDataSourceWrapperAt(i);
                if ( dsw != null  ) {
                    sumLength += dsw.getSize();
                }
            }
            
            if ( isStatic() ) {
                setLastPosOfSumLength(pos);
                setSumLengthAtPosition(sumLength);
            }
        } else {
            sumLength = lastSumLength;
        }
        
        dsw = manager.getDataSourceWrapperAt(pos);
        long currentSourcePos = _result.getPosition();
        long len = 0;
        
        if ( pos >= 0 && dsw != null && currentSourcePos > (len=dsw.getSize()) ) {
            currentSourcePos = len;
        }
        
        sumLength += currentSourcePos;
        
        return sumLength;
    }

    /**
     * Read only by ZipFilesContainer, so the setting affects threaded listings alone.
     */
    public boolean isAllowIdenticalFileNames() {
        return allowIdenticalFileNames;
    }

    public void setAllowIdenticalFileNames(boolean allowIdenticalFileNames) {
        this.allowIdenticalFileNames = allowIdenticalFileNames;
    }
    
}
