/*
 * Configures and runs the export of one log. It holds a media target, a transformer and the log's
 * manager. execute chooses a path by transformer type: the file type packs the whole log into a
 * temp zip through a LogPackingUnit. Any other type runs the transformer and zips its output
 * files. executeToMedia sends the resulting file through the media. While packing, packu holds the
 * running unit so getCurrentStatus can report progress.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.XMLUtil;

/**
 * @Note: The class is responsible to perform export flow of a single log.
 *        Subclasses handle exports of multiple logs.
 *        
 *        The flow is saved and restored through
 *        
 *        -public Element getConfiguration(Document doc);
 *        -public static ExportFlow createExportFlow(Element elem);
 */
public   class ExportFlow implements XmlCofingFile ,Status {

	private static final long   serialVersionUID = -7999810055949937055L;
	  
	/**
	 * Uses the runtime class, so subclass messages are logged under the subclass name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());  

	public static final String EXPORT_FLOW_ELE ="ExportFlow";
	public static final String CLASS_ATT ="class";
	public static final String LBM_ID_ATT ="lbmId";
	public static final String TRANSFORMER_TYPE_ATT="transformerType";
	
	/**
	 * Compared against operationType by isExecutation; a new flow defaults to EXECUTE_TYPE.
	 */
	public static int EXECUTE_TYPE =1;
	public static int SAVING_TYPE =2;
	
	
	Transformer transformer = null;
	Media media = null;
	/**
	 * Non-null only during executePack or a subclass run; getCurrentStatus returns null otherwise.
	 */
	PackingUnit packu = null; 	
	ArchiveService service = null;
	
	LogBrowsingManager lbm = null;
	String actionURL =null;
	
	int operationType = EXECUTE_TYPE;
	
	protected String  type = EXPORT_FLOW_ELE;
	protected boolean isCanceled = false;
	
	/**
	 * -1 is the default handed to the packing unit by subclasses.
	 */
	protected long filesFromLast = -1;
	
	public  ExportFlow(){
	}
	
	public void setMedia(Media _media){
		media = _media;
	}
	
	public void setTransformer(Transformer _transformer){
		transformer = _transformer;
	}
	
	public Transformer getTransformer() {
		return transformer;
	}
	
	public void setLogBrowsingManager(LogBrowsingManager _lbm){
		lbm = _lbm;
	}
	
	public LogBrowsingManager getLogBrowsingManager(){
		return lbm;
	}
	
	/**
	 * Returns false when no media is set or no file was produced; otherwise it returns what the
	 * media's send reports.
	 */
	public boolean executeToMedia()throws Exception{
		if(media==null) return false;
		
		File f=execute();
		if(f ==null) return false;
		
		return media.send(f);
	}
	

	
	public File execute(boolean allDataFile)throws Exception{
		// The log manager and the transformer must both be set; allDataFile only matters on the
		// transformer path.
		if(lbm ==null) throw new Exception("No log was found.");
		if(transformer.getType() == TransformationFactory.TRAN_TYPE_FILE)
			return executePack();
		else
			return executeTransformer(allDataFile);
	}
	
	/**
	 * execute() goes through execute(ArchiveService) and then execute(true). Because a subclass
	 * overrides the ArchiveService overload, calling execute() on a subclass takes the subclass
	 * path instead.
	 */
	public File execute()throws Exception{
		return execute(null);
	}
	
    public File execute(ArchiveService service)throws Exception{
    	return execute(true);
	}
	
    /**
     * The method returns the file after transformation without archive it.
     */
    public File executeTransformerOnly()throws Exception{
    	// Only the first transformed file is returned and any others are ignored.
    	transformer.setLogBrowsingManager(lbm);
		transformer.transformAllDataFile();
		File[] result = transformer.getTransformedDataAsFiles();
		if(result!=null && result.length!=0)
			return result[0];
		else
			return null;

	}
    public File executeTransformer()throws Exception{
    	return executeTransformer(true);
    }
	public File executeTransformer(boolean allDataFile)throws Exception{
		// The temp directory must already exist, because the archive is written there.
		File tempFile = new File(ArchiveService.getTempSiteRootDir() );
		if(!tempFile.exists()){
			throw new FileNotFoundException("Site Temp direcotry does not exist - "+tempFile.getAbsolutePath());
		}

		
		transformer.setLogBrowsingManager(lbm);
		if(allDataFile)
			transformer.transformAllDataFile();
		else
			transformer.transformDataFile();			
		
		File[] result = transformer.getTransformedDataAsFiles();
		// When nothing is produced, no archive is created and null is returned. Otherwise each
		// file is stored at the zip root under its own name, in an archive named after the log id.
		if(result!=null && result.length!=0){
			ArchiveService service = new  ArchiveService(ArchiveService.getTempSiteRootDir() ,lbm.getId()); 
			service.createArchive();
			for(int i=0; i<result.length; i++){
				service.addFileToArchive(result[i],result[i].getName(),"");
			}				
			service.closeArchive();
			return service.getArchiveFile();
		}
		return null;
	}
	

	/**
	 * The transformer must be an SQLTransformer or the cast fails, and its types array is built
	 * before transforming.
	 */
	public File executeSqlTransformer()throws Exception{
		
		transformer.setLogBrowsingManager(lbm);			
		((SQLTransformer)transformer).createTypesArray();
		transformer.transformAllDataFile();
		File[] result = transformer.getTransformedDataAsFiles();		
		
		if(result!=null && result.length!=0){
			ArchiveService service = new  ArchiveService(ArchiveService.getTempSiteRootDir() ,lbm.getId()); 
			service.createArchive();
			for(int i=0; i<result.length; i++){
				service.addFileToArchive(result[i],result[i].getName(),"");
			}
			service.closeArchive();
			return service.getArchiveFile();
		}
		return null;
	}	
	
	public File executePack() throws Exception{
				
		File tempFile = new File(ArchiveService.getTempSiteRootDir() );
		if(!tempFile.exists()){
			throw new FileNotFoundException("Site Temp direcotry is not exists - "+tempFile.getAbsolutePath());
		}
		
		//The establish packing unit to handle the export operation
		LogPackingUnit lpa = (LogPackingUnit)PackUnitFactory.newInstance().getPackByType("Log");
		
		// Exposed so that status queries can follow the packing while it runs.
		packu =lpa;
		
		lpa.setLogBrowsingManager(lbm);
		// createArchive also purges day-old temp files before the archive named after the log id
		// is opened.
		ArchiveService service = new  ArchiveService(ArchiveService.getTempSiteRootDir() ,lbm.getId()); 
		service.createArchive();
		lpa.packAllToArchiveFile(service);
		service.closeArchive();
		
		packu =null;
 
		return service.getArchiveFile();

	}
	
	
	/**
	 * Each part is optional. A failed log lookup is swallowed and the current manager is kept. A
	 * non-numeric or unknown transformer type is logged and leaves the transformer unchanged.
	 */
	public  void setConfiguration(Element elem){			
		Element mediaElem = XMLUtil.getFirstElementByTagName(elem,"Media");
				
		if(mediaElem!=null){
			setMedia(AbstractMedia.createMedia(mediaElem));
		}
		
		
		String lbmId = elem.getAttribute(LBM_ID_ATT);	
		if(lbmId!=null && lbmId.trim().length()>0){
			try{
				setLogBrowsingManager(SiteManagment.getInstance().getLogBrowserManager(lbmId));
			}catch(Exception e){}
		}
		
		String transStr = elem.getAttribute(TRANSFORMER_TYPE_ATT);	
		if(transStr!=null && transStr.trim().length()>0){
			try{
				setTransformer(TransformationFactory.getTransformaerByType(new Integer(Integer.parseInt(transStr))));
			}catch(Exception e){
				log.error("Failed to set transformer",e);
			}
		}		
	}
	
	public Element getConfiguration(Document doc){
		// The tag comes from type, and the attributes written mirror those read by
		// setConfiguration.
		Element elem = doc.createElement(type);
		elem.setAttribute(CLASS_ATT,this.getClass().getName());
		if(media!=null){
			Element elemMedia = media.getConfiguration(doc);
			if(elemMedia!=null){
				elem.appendChild(elemMedia);
			}
		}
		
		if(lbm !=null){
			elem.setAttribute(LBM_ID_ATT,lbm.getId());
		}
		
		if(transformer !=null){
			elem.setAttribute(TRANSFORMER_TYPE_ATT,String.valueOf(transformer.getType()));
		}
	
		return elem;
	}		

	
	public static ExportFlow createExportFlow(Element elem){
		if(elem ==null) return null;
		// The class attribute names the concrete subclass, so a saved ExportModuleFlow is restored
		// as one. Null is returned when no object is created.
		ExportFlow result = (ExportFlow)ClassResourceManager.createObject(elem.getAttribute(ExportFlow.CLASS_ATT));		
		if(result!=null) result.setConfiguration(elem);
		return result;
	}
		
	

	/**
	 * @return the actionURL
	 */
	public String getActionURL() {
		return actionURL;
	}

	/**
	 * @param actionURL the actionURL to set
	 */
	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}


	/**
	 * @return the operationType
	 */
	public int getOperationType() {
		return operationType;
	}

	/**
	 * @param operationType the operationType to set
	 */
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * @return the media
	 */
	public Media getMedia() {
		return media;
	}	

	public boolean isExecutation(){
		// True only for EXECUTE_TYPE; any other value, including SAVING_TYPE, counts as saving.
		if(operationType ==EXECUTE_TYPE){
			return true;
		}
		return false;
	}
	
	public  String  getCurrentStatus() {
		if(packu==null) return null;
		return packu.getCurrentStatus();
	}
	public  String[]  getAllStatus() {
		return null;
	}

	/**
	 * @return the isCanceled
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * @param isCanceled the isCanceled to set
	 */
	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}
	
	public void cancel(){
		setCanceled(true);
	}

	/**
	 * @return the filesFromLast
	 */
	public long getFilesFromLast() {
		return filesFromLast;
	}
	

	/**
	 * @param filesFromLast the filesFromLast to set
	 */
	public void setFilesFromLast(long filesFromLast) {
		this.filesFromLast = filesFromLast;
	}
}
