package zalmerio.eye.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * Base for media types: subclasses implement the five-argument putFileAtLocation, and the shorter
 * overloads pass a null filter and -1 for dataToFetch.
 */
public abstract class AbstractMedia implements Media
{
    public static final String MEDIA_ELE  = "Media";
    public static final String CLASS_KEY_ATT  = "classKey";
   
    //message of the last error that occurred
    protected String errorMessage ="";
    
    //message of the last warning that occurred
    protected String warningMessage ="";
   
    
    //a name for the Media -useful in cases when the same Media is used with
    //different configurations
    protected String mediaName="";
    
    //A description for the Media specifying extra details about this Media
    protected String description="";

	protected boolean logEnabled = true;
	
	protected File statusFile=null;
	protected File inProcessFile=null;
	protected File stopFile=null;
	protected File failedFile=null;
	
	protected boolean isDuringAdministration = false;
	
	public void setConfiguration(Element elem)
	{
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(MEDIA_ELE);
		// Records the runtime subclass name so createMedia can rebuild the same type from this
		// element; subclasses add their own settings to it.
		elem.setAttribute(CLASS_KEY_ATT,getClass().getName());
		return elem;
	}
	
	/**
	 * create a Media instance according to the xml constructed Element
	 * @param elem
	 * @return
	 */
	public static Media createMedia(Element elem)
	{
		// Builds the instance named by classKey. If creation yields null, null is returned and no
		// configuration is applied.
		Media result = (Media)ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY_ATT));
		if( result != null)
			result.setConfiguration(elem);
		return result;
	}
	
	/**
	 * This method is responsible for transferring files to the target location and it should be overridden 
	 * by every deriving class that supports this operation
	 * @param file
	 */
	public boolean send(File file){
		throw new UnsupportedOperationException("Media doesn't support send operation");
	}
	
	/**
	 * This method returns whether the media is currently running or not. By default returns false
	 * @return
	 */
	public boolean isRunning(){
		return false;
	}
	
	public String getLastErrorMessage()
	{
		return errorMessage;
	}
	
	public String getLastWarningMessage()
	{
		return warningMessage;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public void setMediaName(String mediaName) 
	{
		this.mediaName = mediaName;
	}
	

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}
	
	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}
	
	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query)
	{
		MediaFileLocationResult result = new MediaFileLocationResult();
		
		// A null query returns a result on which setSucceeded was never called.
		if(query!=null)
		{
			boolean suc = putFileAtLocation(query.getSource(), query.getFileName(), query.getTargetFile(), query.getFilterCol(), query.getDataToFetch());
			result.setSucceeded(suc);
		}
			
		
		return result;
	}
	
	public boolean putFileAtLocation(String source, String fileName, File targetFile){
		return putFileAtLocation(source, fileName, targetFile, null);
	}
	
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol){
		// -1 is the dataToFetch value forwarded whenever a caller gives none; how it is read is up
		// to the subclass.
		return putFileAtLocation(source, fileName, targetFile, filterCol, -1L);
	}

	public abstract boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch);
	
	/**
	 * check if the account supplied is valid (can connect for example)
	 * @param account
	 * @return
	 */
	public boolean verify(Account account){
		return verify(account, false);
	}
	
	/**
	 * check if the account supplied is valid (can connect for example)
	 * @param account
	 * @return
	 */
	public boolean verify(Account account, boolean debugMode){
		
		// A null account returns false without connecting. close is called only after a successful
		// connect, so a failed connect is never followed by close here.
		if(account != null && connect(account)){
			close();
			return true;
		}
		return false;
	}
	
	/**
	 * Check if the stop file is set and exists. 
	 * By default return false when no stop file is set   
	 * @return 
	 */
	public boolean stopFileExists(){
		// True only when a stop file is set and currently exists on disk, so it can turn true at
		// any time while a stop file is configured.
		if(stopFile!=null && stopFile.exists())
			return true;
		return false;
	}
	
	/**
	 * Is the parsing ability to stop according to the existence of a stop file
	 */
	public boolean isStopSupported() {
		return false;
	}
	
	/**
	 * Writes to the given file, not the statusFile field. Each call replaces the whole file
	 * content with msg, and failures are ignored, so callers cannot tell whether it was written.
	 */
	public void updateStatusFile(File statusFile, String msg){
		
		if(statusFile==null)
			return;
		
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileOutputStream(statusFile));
			pw.print(msg);
			pw.flush();
		}
		catch(Exception e){}
		finally
		{
			try{pw.close();}catch(Exception e){}
		}
	}
	
	/**
	 * If true, the default file name must be used. 
	 * @return
	 */
	public boolean useDefaultFileName() {
		return false;
	}

	public File getStatusFile() {
		return statusFile;
	}

	public void setStatusFile(File statusFile) {
		this.statusFile = statusFile;
	}

	public File getStopFile() {
		return stopFile;
	}

	public void setStopFile(File stopFile) {
		this.stopFile = stopFile;
	}

	public File getInProcessFile() {
		return inProcessFile;
	}

	public void setInProcessFile(File inProcessFile) {
		this.inProcessFile = inProcessFile;
	}

	public File getFailedFile() {
		return failedFile;
	}

	public void setFailedFile(File failedFile) {
		this.failedFile = failedFile;
	}

	public boolean isDuringAdministration() {
		return isDuringAdministration;
	}

	public void setIsDuringAdministration(boolean isDuringAdministration) {
		this.isDuringAdministration = isDuringAdministration;
	}

	public boolean stop() {
		// Stopping is the same as closing unless a subclass overrides this.
		return close();
	}
	public boolean isStopped(){
		return false;
	}
}
