/*
 * Exports wizards as one shared directory entry and imports them by copying the bundle's system
 * wizard folder over the installed one. For export, wizardInfo and docDescriptor must be set;
 * every wizard unit queues an entry with the same fixed name and path, and the contains check
 * keeps an equal entry from being queued twice in one list. Import requires the "/wizards/system/"
 * folder in the bundle and copies all of it, so individual wizards are never selected or renamed.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.util.FileUtil;

public class WizardPackingUnit extends PackingUnit
{
	public static final String WIZARD_TAG = "Wizard";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String DESCRIPTOR_NAME = "Descriptor.xml";
	
	protected WizardInfo  wizardInfo = null;
	
	protected Element elemDescriptor = null;
	
	protected Document docDescriptor = null;
	
	public WizardPackingUnit()
	{
		super();
	}	
	
	public void scanEntityForPackInfo()
	{
		if ( wizardInfo == null || docDescriptor == null )
			{return;}
		
		File conf = null;
		
		try
		{
			 // The source file is the wizard's own path under WIZARD_DIR_PATH.
			 String f = WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath();
			
			 if ( f == null )
			 	{return;}
			 
			 conf = new File(f);
			
	     } catch (Exception e) 
		{
			log.error("Failed to export wizards.",e);
		}
		
		 // Created but not appended to docDescriptor; the caller reads it through
		 // getElemDescriptor.
		 elemDescriptor = docDescriptor.createElement(WIZARD_TAG);
		 elemDescriptor.setAttribute(ID_ATT,wizardInfo.getID());
		 elemDescriptor.setAttribute(NAME_ATT,wizardInfo.getName());
		 elemDescriptor.setAttribute(DESC_ATT,wizardInfo.getDescription());
		 
		 confEntry = new PackInfo();
		 confEntry.file = conf;
		 
		 // Name and path are the same for every wizard; only the file differs between entries.
		 confEntry.name = "/wizards/system/";
		 confEntry.path = "/wizards/system/";
		 if ( ! packsList.contains(confEntry))
			 {packsList.add(confEntry);}
	}


	public void unpackFromData(String directory) throws Exception
	{
		unpackFromData(directory,null);
	}
	
	
	public void unpackFromData(String directory ,PackingUnitIdsMaps idsMapping) throws Exception
	{
		if ( idsMapping == null )
			{idsMapping = new PackingUnitIdsMaps();}
		
		File wizardDir = new File(directory + "/wizards/system/" );
		// A bundle without the system wizard folder fails before anything is copied.
		if ( !wizardDir.exists()  )
		{
			throw new Exception("Invalid wizards directory .");
		}
		
		try
		{
			// An IOException is logged and rethrown so the caller sees the failure; other
			// exceptions pass through without being logged.
			FileUtil.copyDir(wizardDir,new File( WizardManager.SYSTEM_WIZARD_DIR_PATH ));
		}
		catch (IOException e)
		{
			log.error("Failed to import wizardss.",e);
			throw e;
		}
	
	}
	
	
/**
 * @return Returns the wizardInfo.
 */
public WizardInfo getWizardInfo() {
	return wizardInfo;
}
/**
 * @param wizardInfo The wizardInfo to set.
 */
public void setWizardInfo(WizardInfo wizardInfo) {
	this.wizardInfo = wizardInfo;
}
/**
 * @return Returns the docDescriptor.
 */
public Document getDocDescriptor() {
	return docDescriptor;
}
/**
 * @param docDescriptor The docDescriptor to set.
 */
public void setDocDescriptor(Document docDescriptor) {
	this.docDescriptor = docDescriptor;
}
/**
 * @return Returns the elemDescriptor.
 */
public Element getElemDescriptor() {
	return elemDescriptor;
}
/**
 * @param elemDescriptor The elemDescriptor to set.
 */
public void setElemDescriptor(Element elemDescriptor) {
	this.elemDescriptor = elemDescriptor;
}
}
