/*
 * Manages a set of StatisticsDimResult members together with context data shared by all of them: a
 * map of context infos, a set of context keys and a sequence counter. writeToFile saves each
 * member into a subdirectory named by the id, then saveContextData writes the context keys, the
 * serialized context infos and a statistics.xml holding the basic configuration. loadFromFile
 * reverses this from a directory that must already be that subdirectory. It loads the context data
 * first, so each loaded member receives the same contextInfos and contextKeys instances.
 */
package zalmerio.eye.site.statistics.result;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**Manager of all statistics results.*/
public class StatisticsDimResults extends StatisticsResults { 
    
    /**
     * Attribute under which lastSeqNumber is stored in the basic configuration, and so in
     * statistics.xml.
     */
    public static final String LAST_SEQ_NUM_ATT = "lastSeqNum";
    public static final String CONTEXT_INFOS_SERIALIZED_FILE_NAME = "contextInfoSer.gz";
    public static final String CONTEXT_KEYS_FILE_NAME = "contexts.gz";
    public static final String CONTEXT_INFOS_TEXT_FILE_NAME = "contextInfo.gz";
    public static final String LAST_SEQ_NUMBER_ATT = "lastSeqNumber" ;
    
    /**Information of contexts.
     * Entries map context key to its info.*/
    protected HashMap contextInfos;
    
    /**All recognized context keys.*/
    protected Properties contextKeys;
    
    /**Last sequence number.*/
    protected long lastSeqNumber = -1 ;
    
    public StatisticsDimResults(){
        super();
        contextInfos = new HashMap();
        contextKeys = new Properties();  
    }
       
    public void setBasicConfiguration(Element elem){
        super.setBasicConfiguration(elem);
        // Without the attribute the counter is set to -1, so the next sequence number handed out
        // is 0.
        setLastSeqNumber(XMLUtil.getAttribute(elem, LAST_SEQ_NUM_ATT, -1L));
    }
    
    public Element getBasicConfiguration(Document doc){
        Element elem = super.getBasicConfiguration(doc);
        elem.setAttribute(LAST_SEQ_NUM_ATT, String.valueOf(lastSeqNumber));
        return elem;
    } 
    
    /**Writes statistics results to a file.
     * @param dir Parent directory to which statistics results are written.
     * If it does not exists, a directory with id is created below this directory.*/
    public void writeToFile(File dir){ 
        File dimResultsDir = new File(dir, getId());
        // If the id subdirectory cannot be created, nothing is written, including the context
        // data.
        if(!dimResultsDir.exists() && !dimResultsDir.mkdirs()){
            log.error("Failed to create statistics results directory "+dimResultsDir);
            return;
        } 
        Iterator it = members.values().iterator();
        while(it.hasNext()){
            // Each member is written in its own try, so a failure on one is logged and the rest
            // are still saved.
            try{
                StatisticsDimResult result = (StatisticsDimResult)it.next(); 
                writeResultToFile(dimResultsDir, result);
            }
            catch(Throwable t){
                log.error("Failed to write statistics dim results to file "+dimResultsDir, t);
            }
        }
        // Context data is saved after the members, into the same id subdirectory.
        saveContextData(dimResultsDir);
    } 
    
    /**Writes a statistics results to files corresponding to certain configuration id.
     * The file name corresponds to the id of the result.*/
    public void writeResultToFile(File dir, StatisticsDimResult result){
        result.save(dir);
    }
    
    /**Load member results from files.*/
    public void loadFromFile(File dir){ 
        // Context infos, keys and the basic configuration are loaded before the member files, so
        // the instances set on each member below are the loaded ones.
        loadExtraData(dir);    
        File[] files =  dir.listFiles(new FilenameFilter(){
            public boolean accept(File baseDir, String name) {
                return name.endsWith(".stt");
            }
        });
        for(int i=0; files!=null && i<files.length; i++){
            StatisticsDimResult result = new StatisticsDimResult();
            String fileName = files[i].getName();
            int ind = fileName.lastIndexOf(".");
            String timeFrameType = null;
            // The time frame type is the file name without its extension, so daily.stt gives
            // daily; the member is then loaded from that file.
            if(ind != -1) timeFrameType = fileName.substring(0,ind);
            result.setTimeFrameType(timeFrameType);
            result.load(files[i]); 
            result.setContextInfos(getContextInfos());
            result.setContextKeys(getContextKeys());
            addStatisticsResult(result);
        }
        
    }
    
    /**Load member results from file corresponding to certain id and time frame type.*/
    public StatisticsDimResult getResultFromFile(File dir, String id, String timeFrameType){ 
        File dimResultsDir = new File(dir, id);
        StatisticsDimResult result = new StatisticsDimResult();
        result.setTimeFrameType(timeFrameType);
        // The directory dir/id itself is passed to load, and the id is set afterwards so the
        // result carries the given id whatever load set.
        result.load(dimResultsDir);
        result.setId(id);
        return result;
    }
    
    public Object clone(){
        StatisticsDimResults result = null;
        try{
            result = (StatisticsDimResults)super.clone();
        }
        catch(Exception e){
            // On failure the error is logged and null is returned.
            log.error("Failed to clone statistics computation results", e);
        }
        return result;
    }
    
     
    protected static final boolean writeContextInfosXmlFile = false;
    
    public void loadExtraData(File baseDir) {  
        HashMap contextInfos = loadSerializedContextInfos(baseDir); 
        // A missing or unreadable file yields null, which keeps the current context infos instead
        // of replacing them.
        if(contextInfos != null)setContextInfos(contextInfos);
        
        Properties contextKeys = loadContextKeys(baseDir);
        // loadContextKeys returns null only when the file is absent. After a read error it returns
        // whatever was loaded so far, and that replaces the current keys.
        if(contextKeys != null)setContextKeys(contextKeys); 
        
        File file = new File(baseDir, "statistics.xml");
        if(file.exists()){
            Document doc = XMLUtil.parseXML(file.getAbsolutePath());
            Element elem = doc == null ? null : doc.getDocumentElement();
            setBasicConfiguration(elem);
        } 
    }
    
    protected HashMap loadSerializedContextInfos(File baseDir){
        File f = new File(baseDir, CONTEXT_INFOS_SERIALIZED_FILE_NAME); 
        HashMap contextInfos = null; 
        // Returns null when the file does not exist.
        if(!f.exists())return contextInfos;
        ObjectInputStream ois = null ;
        FileInputStream in = null ;
        try{
            in = new FileInputStream(f);
            // The whole compressed file is read into memory and the file stream is closed before
            // decompressing and deserializing from the byte copy.
            byte[] bytes = new byte[(int)f.length()];
            in.read(bytes);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            in.close();
            in = null ;
            ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
            contextInfos = (HashMap)ois.readObject(); 
        }
        catch(Exception e){
            // Any read, decompression or deserialization failure deletes the file, so the next
            // load finds no file and returns null.
            log.error("Failed to load serialized context infos from file " + f.getAbsolutePath(), e);
            try{
                FileUtil.deleteFile(f);
            }
            catch(Exception e1){
                log.error("Failed to delete erroneous serializaed context infos file " + f.getAbsolutePath(), e1); 
            }
        }
        finally{ 
            if(in != null){
                try{
                    in.close();
                }
                catch(Exception e){}
            }
            if(ois != null){
                try{
                    ois.close();
                }
                catch(IOException e){
                    log.error("Failed to close serialized execution info stream", e);
                }
            }
        }
        return contextInfos;
    }
    
    /**Reads the context keys file into properties.*/
    protected Properties loadContextKeys(File baseDir) {
        File f = new File(baseDir, CONTEXT_KEYS_FILE_NAME);
        if (!f.exists())
            return null;
        Properties contextKeys = new Properties();
        GZIPInputStream gzis = null;
        try {
            gzis = new GZIPInputStream(new FileInputStream(f));
            // The file holds Properties text inside GZIP compression, matching what
            // writeContextKeys produces.
            contextKeys.load(gzis);
        }
        catch (Exception e) {
            log.error("Failed to load context keys from " + f, e);
        }
        finally {
            if (gzis != null) {
                try {
                    gzis.close();
                }
                catch (IOException e) {
                    log.error("Failed to close context keys output stream file of " + f, e);
                }
            }
        }
        return contextKeys;
    }
    
    
    
    /**Updates the classKey attributes of the generated elements, so that
     * they can be later recognized and generated 
     * by the configurator */
    protected void updateElementWithClassKey(Element elem){
        // The fixed class name is written, not the runtime class, so a subclass gets
        // StatisticsDimResults as its classKey unless it overrides this. Readers such as
        // MultiStatisticsTimeUnitResult.setConfiguration skip elements without a classKey.
        elem.setAttribute("classKey", StatisticsDimResults.class.getName());
    }
    
    /**Write context data files*/
    protected void saveContextData(File baseFile){ 
        // The directory is created when missing; if that fails, nothing is saved.
        if(!baseFile.exists() && !baseFile.mkdirs()){
            log.error("Failed to save context data to directory "+baseFile);
            return;
        }
        try{
            // Context keys are written first, and their errors are only logged. A failure while
            // serializing the context infos ends the method before statistics.xml is written,
            // while an XML failure is logged on its own.
            writeContextKeys(baseFile); 
            writeSerializedContextInfos(baseFile);
            try{
                Document doc = XMLUtil.buildXml();
                Element elem = getBasicConfiguration(doc);
                doc.appendChild(elem);
                XMLUtil.saveXml(doc, new File(baseFile, "statistics.xml"));
            }
            catch(Exception e){
                log.error("Failed to save statistics for " + id, e);
            }
        }
        catch(Exception e){
            log.error("Failed to write serialized context info file in directory " + baseFile, e);
            return;
        } 
    }
    
    protected void writeSerializedContextInfos(File baseFile) throws Exception{
        writeSerializedContextInfos(baseFile, CONTEXT_INFOS_SERIALIZED_FILE_NAME);
    }
    
    protected void writeSerializedContextInfos(File baseFile, String fileName) throws Exception{
        File serializedFile = new File(baseFile, fileName);
        ObjectOutputStream oos = null ;
        try { 
            oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(serializedFile)));  
            // Closing the object stream in finally also finishes the GZIP stream and closes the
            // file. Every value in contextInfos must be serializable, or writeObject throws and
            // the exception reaches the caller.
            oos.writeObject(contextInfos);
        }
        finally{
            if(oos != null){
                try{
                    oos.close();
                }
                catch(IOException e){
                    log.error("Failed to close serialized context infos stream", e);
                }
            }
        }
    }
    
    /**Write context keys to file*/
    protected void writeContextKeys(File baseFile) { 
        writeContextKeys(baseFile, CONTEXT_KEYS_FILE_NAME);
    }

    protected void writeContextKeys(File baseFile, String fileName) { 
        File contextKeysFile = new File(baseFile, fileName);
        GZIPOutputStream fos = null;
        try {
            fos = new GZIPOutputStream(new FileOutputStream(contextKeysFile)); 
            // Store errors are logged rather than thrown, so saveContextData still goes on to the
            // context infos.
            contextKeys.store(fos, "Context keys");
        }
        catch (Exception e) {
            log.error("Failed to save context keys to " + contextKeysFile, e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    log.error("Failed to close context keys output stream file of " + contextKeysFile, e);
                }
            }
        }
    }
    
    protected void writeContextInfos(File baseFile) throws Exception{ 
        writeContextInfos(baseFile, CONTEXT_INFOS_SERIALIZED_FILE_NAME);
    }
    
    protected void writeContextInfos(File baseFile, String fileName) throws Exception{
        File contextInfosFile = new File(baseFile, fileName);
        PrintWriter fos = null ;  
        try { 
            fos = new PrintWriter(new FileOutputStream(contextInfosFile));  
            Iterator it = contextInfos.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                // Each entry is written as key - value text with no line separator between
                // entries. Keys and values must be Strings, or the cast throws ClassCastException,
                // which propagates after the writer is closed.
                fos.write(key + " - " + value);
            }
        }
        finally{
            if(fos != null){
                try{
                    fos.close();
                }
                catch(Exception e){
                    log.error("Failed to close context infos stream", e);
                }
            }
        } 
    } 

    public HashMap getContextInfos() {
        // The map is returned as is, so this manager and the members it loaded share and can
        // change the same instance.
        return contextInfos;
    }

    public void setContextInfos(HashMap contextInfos) {
        this.contextInfos = contextInfos;
    }

    public Properties getContextKeys() {
        return contextKeys;
    }

    public void setContextKeys(Properties contextKeys) {
        this.contextKeys = contextKeys;
    }
    
    public long getLastSeqNumber() {
        return lastSeqNumber;
    }
    public long getNextSeqNumber(){ 
        // Pre-increments: from -1 the first call returns 0 and the next returns 1. The new value
        // is kept and persisted by the next getBasicConfiguration.
        return ++lastSeqNumber;
    }
    public void setLastSeqNumber(long lastSeqNumber) {
        this.lastSeqNumber = lastSeqNumber ;
    }
}
