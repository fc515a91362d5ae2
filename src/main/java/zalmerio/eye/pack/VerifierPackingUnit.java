/*
 * Exports a single verifier's XML configuration and, on import, loads verifiers from a bundle,
 * descending into the children of a MultiVerifier so the children are registered before their
 * parent. Import finds the file from verifierDirName as "/verifiers/<name>/conf/<name>.xml", which
 * is exactly where export puts a verifier whose id is that name. Two sets steer import: verIdsSet,
 * passed by reference to every child unit, and the static addedVerIdsSet, shared by all instances,
 * which records bundle ids already imported. Without overrideConfImage, imported verifiers get
 * generated ids and the old-to-new pairs go into the verifiers map of idsMapping so parents and
 * later units can remap references.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class VerifierPackingUnit extends PackingUnit
{
	public static final String VERIFIER_TAG = "Verifier";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	
	protected Verifier verifier = null;
	
	protected String verifierDirName = null;
	
	protected Element elemDescriptor = null;
	
	protected Document docDescriptor = null;
	
	/**
	 * Read during import and handed on to child units, but nothing in this class adds to it; its
	 * contents come from whoever configures the top unit.
	 */
	protected HashSet verIdsSet = null;
	
	/**
	 * Static, so it persists across imports until setAddedVerIdsSet replaces it; unpackFromData
	 * creates it lazily on first use.
	 */
	private static HashSet addedVerIdsSet = null;
	
	public VerifierPackingUnit()
	{
		super();
		verIdsSet = new HashSet();
	}	
	
	public void scanEntityForPackInfo()
	{
		if ( verifier == null || docDescriptor == null )
			{return;}
		
		File conf = null;
		try
		{
			 // For id v_1 the file read is VERIFIERS_CONF_DIR + "v_1.xml".
			 String f = VerifierManager.VERIFIERS_CONF_DIR +verifier.getId()+".xml";
			 if ( f == null )
			 	{return;}
			 conf = new File(f);
	     } catch (Exception e) {}
		 elemDescriptor = docDescriptor.createElement(VERIFIER_TAG);
		 elemDescriptor.setAttribute(ID_ATT,verifier.getId());
		 elemDescriptor.setAttribute(NAME_ATT,verifier.getName());
		 elemDescriptor.setAttribute(DESC_ATT,verifier.getDescription());
		 
		 confEntry = new PackInfo();
		 confEntry.file = conf;
		 // Gives "/verifiers/v_1/conf/v_1.xml", the path unpackFromData rebuilds when
		 // verifierDirName is v_1.
		 confEntry.name = "/verifiers/" + verifier.getId() + "/conf/" + conf.getName();
		 confEntry.path = "/verifiers/" + verifier.getId() ;
		 
		 metaInfo = new MetaInfo();
		 metaInfo.name = "/verifiers/" + verifier.getId() + "/conf/" + "metaInfo";
		 metaInfo.header = "Meta for " + verifier.getId();
		 metaInfo.prop = new Properties();
		 metaInfo.prop.setProperty("type",getType());
		 metaInfo.prop.setProperty("conf", conf.getName());
		 
		 packsList.add(confEntry);
		 packsList.add(metaInfo);

	}


	public void unpackFromData(String directory) throws Exception
	{
		unpackFromData(directory,null);
	}
	
	
	
	public void unpackFromData(String directory ,PackingUnitIdsMaps idsMapping) throws Exception
	{
		if ( idsMapping == null )
			{idsMapping = new PackingUnitIdsMaps();}
		
		if ( addedVerIdsSet == null )
			{addedVerIdsSet = new HashSet();}
		
		// verifierDirName must be set before import; it names both the folder and the file.
		File dirConf = new File(directory + "/verifiers/" + getVerifierDirName() + "/conf/" + getVerifierDirName() + ".xml" );
		if (!dirConf.exists() )
		{
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}
		
		VerifierManager verMng = SiteManagment.getInstance().getVerifierManager();
		verifier = verMng.getVerifierFromFile(dirConf);
		String  name = "";
		// The prefix before the last underscore seeds generated ids, for example "disk_17" gives
		// "disk"; without an underscore name stays as initialised.
		int index = verifier.getId().lastIndexOf('_');
		if ( index != -1 )
			{ name = verifier.getId().substring(0,index); }
		
		if ( verifier.getType().equals("MultiVerifier") )
		{
			// A MultiVerifier with the id rootVerifier is never imported.
			if ( verifier.getId().equals("rootVerifier") )
				{return;}
			MultiVerifier multiVer = (MultiVerifier)verifier;
			
			// Children are imported first so their new ids are already in idsMapping when
			// updateVerifiers rewrites the parent's child references; the parent itself keeps its
			// bundle id on this path.
			if (!verIdsSet.contains(multiVer.getId()) )
			{
				String[] childs = multiVer.getVerifiersIds();
				// One child unit is reused for every child, sharing verIdsSet by reference and
				// inheriting this unit's override flag.
				VerifierPackingUnit verUnit = new VerifierPackingUnit();
				verUnit.setVerIdsSet(this.verIdsSet);
				for ( int i=0; i<childs.length;i++)
				{
					verUnit.setVerifierDirName(childs[i]);
					verUnit.setOverrideConfImage(this.overrideConfImage);
					verUnit.unpackFromData(directory,idsMapping);
				}
				multiVer.updateVerifiers(idsMapping);
				verMng.addVerifier(multiVer);
				addedVerIdsSet.add(multiVer.getId());
				return;
			}
			
			// Reached only for a MultiVerifier already in verIdsSet; without override it is
			// imported once, with a generated id, after its children.
			if ( !this.overrideConfImage )
			{
				if (!addedVerIdsSet.contains(multiVer.getId()) )
				{
					String oldId = multiVer.getId();
					String newId = ZalmerioUtil.generateID(name);
					String[] childs = multiVer.getVerifiersIds();
					VerifierPackingUnit verUnit = new VerifierPackingUnit();
					verUnit.setVerIdsSet(this.verIdsSet);
					for ( int i=0; i<childs.length;i++)
					{
						verUnit.setVerifierDirName(childs[i]);
						verUnit.setOverrideConfImage(this.overrideConfImage);
						verUnit.unpackFromData(directory,idsMapping);
					}
					multiVer.setId(newId);
					multiVer.updateVerifiers(idsMapping);
					verMng.addVerifier(multiVer);
					idsMapping.getVerifiersIdsMapping().put(oldId,newId);
					addedVerIdsSet.add(oldId);
					return;
				}
			}
			else
			{
				// With override, the MultiVerifier is added under its bundle id and its children
				// are not visited here.
				if (!addedVerIdsSet.contains(multiVer.getId()) )
				{
					verMng.addVerifier(multiVer);
				}
			}
						
		}
		else
		{
			// A plain verifier gets a new id only when it is neither already imported nor in
			// verIdsSet; one in verIdsSet is skipped in this mode.
			if ( !this.overrideConfImage )
			{
				if (!addedVerIdsSet.contains(verifier.getId()) )
				{
					String oldId = verifier.getId();
					if (!verIdsSet.contains(verifier.getId()) )
					{
						String newId = ZalmerioUtil.generateID(name);
						verifier.setId(newId);
						verifier.updateVerifiers(idsMapping);
						verMng.addVerifier(verifier);
						idsMapping.getVerifiersIdsMapping().put(oldId,newId);
						addedVerIdsSet.add(oldId);
					}
				}
			}
			else
			{
				// With override, the verifier is added under its bundle id unless that id was
				// already imported.
				if (!addedVerIdsSet.contains(verifier.getId()) )
				{
					verMng.addVerifier(verifier);
				}
			}
						
		}
		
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
/**
 * @return Returns the verifier.
 */
public Verifier getVerifier() {
	return verifier;
}
/**
 * @param verifier The verifier to set.
 */
public void setVerifier(Verifier verifier) {
	this.verifier = verifier;
}
/**
 * @return Returns the verifierDirName.
 */
public String getVerifierDirName() {
	return verifierDirName;
}
/**
 * @param verifierDirName The verifierDirName to set.
 */
public void setVerifierDirName(String verifierDirName) {
	this.verifierDirName = verifierDirName;
}
/**
 * @param verIdsSet The verIdsSet to set.
 */
public void setVerIdsSet(HashSet verIdsSet) {
	this.verIdsSet = verIdsSet;
}
/**
 * @return Returns the addedVerIdsSet.
 */
public static HashSet getAddedVerIdsSet() {
	return addedVerIdsSet;
}
/**
 * @param addedVerIdsSet The addedVerIdsSet to set.
 */
public static void setAddedVerIdsSet(HashSet addedVerIdsSet) {
	VerifierPackingUnit.addedVerIdsSet = addedVerIdsSet;
}
}
