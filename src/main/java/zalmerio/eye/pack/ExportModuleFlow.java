/*
 * Extends the single-log export to a module tree. Two id-to-id maps select which logs and modules
 * the ModulePackingUnit includes. With no caller archive it creates a root archive named after the
 * module. With support information it creates an "AllSupportInformation" archive holding that XML
 * plus dump directories. Otherwise it packs into the caller's archive. The XML configuration adds
 * the module id and "Modules"/"Logs" id lists.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.util.XMLUtil;

public class ExportModuleFlow extends ExportFlow {

	private static final long serialVersionUID = -3548258673918971225L;
	
	public final String MODULES_ELE ="Modules";
	public final String LOGS_ELE ="Logs";
	public static final String MODULE_ELE ="Module";
	public static final String LOG_ELE ="Log";
	public static final String ROOT_MODULE_ATT ="moduleId";
	public static final String ID_ATT="id";
	
	/**
	 * Keys and values are the same id; only the values are written out by getConfiguration.
	 */
	protected HashMap logsToExp = null;
	protected HashMap modsToExp = null;
	protected Module module = null;
	
	public ExportModuleFlow(){
		logsToExp = new HashMap();
		modsToExp = new HashMap();
		try{
			// A failed lookup leaves module null, and execute then returns null without archiving.
			module = SiteManagment.getInstance().getModuleFromId("rootModule");
		}catch(Exception e){
		}
	}
	
	public Module getModule(){
		return module;
	}
	public void setModule(Module mod){
		module = mod;
	}
	
	public HashMap getLogsToExp(){
		return logsToExp;
	}
	
	public HashMap getModsToExp(){
		return modsToExp;
	}
	
	public void setLogModulesMap(HashMap logm, HashMap modm){
		// Null arguments become empty maps so later iteration and serialization never see null.
		if(logm==null){
			logsToExp = new HashMap();
		}else{
			logsToExp = logm;
		}
		
		if(modm==null){
			modsToExp = new HashMap();
		}else{
			modsToExp = modm;
		}
	}
	
	
	
    /**
     * Base execute() reaches this override with a null service, which produces a root archive.
     */
    public File execute(ArchiveService service) throws Exception {
    	return execute(service, null);
    }
    
    public File execute(ArchiveService service, Document supportInfodoc) throws Exception {
    	if(module == null)return null;
    	
    	ModulePackingUnit mpa = (ModulePackingUnit)PackUnitFactory.newInstance().getPackByType(MODULE_ELE);
    	// Uses the -1 default unless the caller set a value.
    	mpa.setFilesFromLast(getFilesFromLast());
    	
    	packu =mpa;
    	JobStatus stat = mpa.getStatus();
		 
    	mpa.setModule(module);
		mpa.setVerificationMaps(logsToExp, modsToExp);
		//The packing unit builds its XML into this document
		Document doc = XMLUtil.buildXml();
		mpa.setDocument(doc);
		
		// Cases: null service and null doc is a root archive named after the module. A given
		// service and null doc writes into that service. Any doc makes a new
		// "AllSupportInformation" archive and the passed service is replaced.
		boolean isRoot = service==null ||supportInfodoc!=null;
		mpa.setIsRoot(isRoot);
		if(isRoot){
			stat.setCurrentStatus("prepare all support information");
			// Root level: create a new archive for the module or for the support information
			String archiveName = supportInfodoc==null? module.getId() :"AllSupportInformation" ;
			service = new  ArchiveService(ArchiveService.getTempSiteRootDir() ,archiveName); 
			service.createArchive();			
			if(supportInfodoc !=null){
				service.addXMLEntryToArchive("AllSupportInformation.xml",supportInfodoc,"support data");
				if(Configuration.getInstance().isCluster()){
					ZalmeRioClusterNodeInfo[] nodes = SiteManagment.getInstance().getClusterNodes();
					if(nodes!=null){
						for(int i=0; i<nodes.length; i++){ 
							// Each node's "dump" folder is added relative to the parent of the
							// node path, so entry names start with the node's folder name, e.g.
							// "node1/dump/a.txt".
							File f  = new File(nodes[i].getPath(),"dump").getAbsoluteFile();
							if(f.exists()){
								try{
								service.addAllFromDirectory(f,nodes[i].getPath().getParentFile().getAbsoluteFile(),true);
								}catch(Exception e){
									// A failure on one node is logged and the remaining nodes are
									// still added.
									log.error("Failed to add dump nodes",e);
								}
							}
						}
					}
				}else{
					// The base is the "log" folder, so entries are named "dump/...".
					File f = new File(Configuration.ZALMERIO_ROOT_PATH+"log/dump").getAbsoluteFile();
					if(f.exists()){
						try{
						service.addAllFromDirectory(f,f.getParentFile().getAbsoluteFile(),true);
						}catch(Exception e){
							log.error("Failed to add dump nodes",e);
						}
					}
				
				}
			}
			
		}	
		
		mpa.packAllToArchiveFile(service);
			
		stat.setCurrentStatus("close archiving");
		// The archive is closed even when it came from the caller, so nothing can be appended to
		// it afterwards.
		service.closeArchive();
		packu =null;
  		return service.getArchiveFile();
    }
    
    public void setConfiguration(Element elem){
    	super.setConfiguration(elem);
    	// Both maps are rebuilt from the element and earlier selections are discarded. A Module or
    	// Log element without an id attribute adds an empty-string id, because DOM getAttribute
    	// returns "" for a missing attribute.
    	modsToExp = new HashMap();
		Element modulesElem = XMLUtil.getFirstElementByTagName(elem, MODULES_ELE);
		if(modulesElem!=null){			
			List list = XMLUtil.getChildsElementsByTagName(modulesElem,MODULE_ELE);
			Element e = null;
			Module mod =null;
			String id = null;
			for(int i=0; i<list.size(); i++){
				e =(Element)list.get(i);
				id = e.getAttribute(ID_ATT);
				if(id!=null){
					modsToExp.put(id,id);	
				}	
			}			
		}
		
		logsToExp = new HashMap();
		Element logsElem = XMLUtil.getFirstElementByTagName(elem, LOGS_ELE);
		if(logsElem!=null){
			List list = XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);
			Element e = null;
			LogBrowsingManager lbm = null;
			String id = null;
			for(int i=0; i<list.size(); i++){
				e =(Element)list.get(i);
				id = e.getAttribute(ID_ATT);
				if(id!=null){
					logsToExp.put(id,id);	
				}	
			}	
		}
		
		// A missing or unknown module id leaves the current module, by default the root module, in
		// place.
		String rootModId = elem.getAttribute(ROOT_MODULE_ATT);
		if(rootModId!=null && rootModId.trim().length()>0)
			try{
				setModule(SiteManagment.getInstance().getModuleFromId(rootModId));
			}catch(Exception e){}
		
    }
    
    public Element getConfiguration(Document doc){
    	Element elem =super.getConfiguration(doc);
    	if(module!=null) 
    		elem.setAttribute(ROOT_MODULE_ATT,module.getId());
    	
    	// The "Modules" and "Logs" elements are always appended, even when empty, so
    	// setConfiguration reads back empty maps.
    	Element modulesElem = doc.createElement(MODULES_ELE);
    	
    	
    	Element childMod =null;
    	Iterator iter = modsToExp.values().iterator(); 
    	 while(iter.hasNext()){
    		 String modId = (String)iter.next();
    		 childMod = doc.createElement(MODULE_ELE);
    		 childMod.setAttribute(ID_ATT, modId);
    		 modulesElem.appendChild(childMod);    		 
    	}
    	elem.appendChild(modulesElem);
    	
    	Element logsElem = doc.createElement(LOGS_ELE);
     	Element childlog =null;
    	Iterator iter1 = logsToExp.values().iterator(); 
    	 while(iter1.hasNext()){
    		 String lbmId = (String)iter1.next();
    		 childlog = doc.createElement(LOG_ELE);
    		 childlog.setAttribute(ID_ATT, lbmId);
    		 logsElem.appendChild(childlog);    		 
    	}    		
    	elem.appendChild(logsElem);
    	return elem;
    }
}
