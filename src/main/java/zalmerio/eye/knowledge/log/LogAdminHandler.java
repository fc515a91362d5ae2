/*
 * Serves as the base class for the log-administration handlers that LogAdminConfiguration creates
 * from XML. setConfiguration and getConfiguration round-trip the sourceName attribute and an
 * optional ResultVerification child element. processSyntax and processDetectionRequest are default
 * hooks that return an empty array and null. A handler keeps the knowledge package, base directory
 * and inventory it is given, and can watch a directory through a FileWatcher so isChanged reports
 * edits. Helpers read an XML file and pull a LogAdminTemplate out of its Template element.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class LogAdminHandler {
    /**
     * Created per instance with getClass, so each subclass logs under its own name.
     */
    protected  Logger log = Logger.getLogger(getClass());

    public static final String LOG_HANDLER_ELE = "LogAdminHandler";
    public static final String SOURCE_NAME_ATT = "sourceName";

    protected KnowledgePackage knowledgePackage;
	protected LogAdminInventory inventory;
	protected File baseDir;

	protected  FileWatcher dirWatcher = null;
    /**
     * Defaults to an empty string, which is also what a missing attribute gives.
     */
    protected String sourceName = "";
	protected ResultVerificationInfo verificationInfo = null;

	public void updateInventory(LogAdminInventory inventory) {
		this.inventory = inventory;
	}

	/**
	 * Default returns an empty array; subclasses override it to produce results.
	 */
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory, LogAdminRequest request) {
		return new LogAdminResult[0];
	}

    /**
     * Default returns null, unlike processSyntax, which returns an empty array.
     */
    public DetectionLogAdminResponse[] processDetectionRequest(DetectionLogAdminRequest req) {
    	return null;
    }


	public void setConfiguration(Element elem) {
		setSourceName(XMLUtil.getAttribute(elem, SOURCE_NAME_ATT, ""));
	    // The verification info is replaced only when a ResultVerification element is present;
	    // otherwise any earlier value is kept.
	    Element e = XMLUtil.getElementByTagName(elem, "ResultVerification");
	    if(e != null){
	      		ResultVerificationInfo info = new ResultVerificationInfo();
				info.setConfiguration (e);
		      		setVerificationInfo(info);
	    }
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOG_HANDLER_ELE);
		elem.setAttribute (SOURCE_NAME_ATT, getSourceName());
		
	    // The child element is written only when verification info is set, so a handler without it
	    // round-trips without one.
	    if(getVerificationInfo () != null){
	      Element e = getVerificationInfo().getConfiguration(doc);
	      if(e != null)
	        elem.appendChild (e);
	    }
		return elem;
	}	
	
	
	/**
	 * @return Returns the knowledgePackage.
	 */
	public KnowledgePackage getKnowledgePackage() {
		return knowledgePackage;
	}

	/**
	 * @param knowledgePackage The knowledgePackage to set.
	 */
	public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
		this.knowledgePackage = knowledgePackage;
	}

	/**
	 * @return Returns the baseDir.
	 */
	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * @param baseDir The baseDir to set.
	 */
	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public boolean isChanged(){
		// Without a watcher this always reports no change.
		if(dirWatcher != null && dirWatcher.isFileChanged(false))
			return true;
		else return false;
	}

	/**
	 * @return  FileWatcher
	 */
	public FileWatcher getDirWatcher() {
		return dirWatcher;
	}

	public void setDirWatcher(FileWatcher dirWatcher) {
		this.dirWatcher = dirWatcher;
	}

	public void setDirWatcher(File dir) {
		// The watcher is set to include directory modifications and subdirectories before
		// updateLastChanged is called.
		this.dirWatcher = new FileWatcher (dir);
		dirWatcher.setIncludeDirectoryModified (true);
		dirWatcher.setIncludeSubDirs (true);
		dirWatcher.updateLastChanged ();
	}


	/*
		Returns the Zalmerio, Template or RepositoryInfo element of the file,
		checked in that order; the root itself is returned when its tag matches.
	*/
	protected Element getZalmeRioTemplateElement(File file) {
	 try{
		// Parse errors are printed and give null, as does a file where none of the three tags is
		// found.
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if(doc != null){
			Element elem = doc.getDocumentElement();
			if(elem != null){
				Element e = null;
				e = (elem.getTagName().equals ("Zalmerio") ? elem : XMLUtil.getElementByTagName (elem, "Zalmerio"));
				if(e != null)
					return e;

					if(e == null){
						e = (elem.getTagName().equals ("Template") ? elem : XMLUtil.getElementByTagName (elem, "Template"));
						if(e != null)
							return e;
					}

				if(e == null){
					e = (elem.getTagName().equals ("RepositoryInfo") ? elem : XMLUtil.getElementByTagName (elem, "RepositoryInfo"));
					if(e != null)
						return e;
				}
		  }
		}
	  }catch (Exception e) {
		 e.printStackTrace ();
	  }
		return null;
	}

	protected LogAdminTemplate getLogAdminTemplate(Element elem) {
	  // Only an element tagged Template, matched case-insensitively, yields a template, built from
	  // its first LogAdmin element; getZalmeRioTemplateElement matches tag names exactly.
	  if(isTemplate (elem)){
		  Element e = XMLUtil.getFirstElementByTagName (elem, "LogAdmin");
		  if(e != null){
				LogAdminTemplate logAdminTemplate = new LogAdminTemplate ();
				logAdminTemplate.setConfiguration (e);
				return logAdminTemplate;
		  }
	  }
	  return  null;
	}

	protected boolean isTemplate(Element elem) {
	  return  (elem.getTagName ().equalsIgnoreCase ("Template"));
	}

	/**
	 * @return Returns the source name.
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @param type The source name to set.
	 */
	public void setSourceName(String type) {
		this.sourceName = type;
	}

	/**
	 * @return Returns the verificationInfo.
	 */
	public ResultVerificationInfo getVerificationInfo() {
		return verificationInfo;
	}

	/**
	 * @param verificationInfo The verificationInfo to set.
	 */
	public void setVerificationInfo(ResultVerificationInfo verificationInfo) {
		this.verificationInfo = verificationInfo;
	}

}
