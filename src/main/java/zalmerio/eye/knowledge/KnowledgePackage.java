package zalmerio.eye.knowledge;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Package Xml represents the xml definition of knowledge repoitory packages.
 * 
 *   <KnowledgePackage id="..." name="..." desc="..."/>
 *
 */
public class KnowledgePackage {
	
	
	/**
	 * The element tag name of the package
	 */
	public static final String KNOWLEDGE_PACKAGE_ELE="KnowledgePackage";
	
	
	
	
	/**
	 * Package id attribute name 
	 */
	public static final String ID_ATT="id";
	
	
	
	/**
	 * Package name att name name 
	 */
	public static final String NAME_ATT="name";
	
	
	/**
	 * The description att name 
	 */
	public static final String DESC_ATT="desc";
	
	/**
	 * Hold package dir 
	 */
	protected File packageDir;
	
	
	
	/**
	 * Name of the package
	 */
	protected String name="";
	
	
	/**
	 * Id of the package
	 */
	protected String id="";
	
	
	/**
	 * Desc of the package
	 */
	protected String desc="";
	
	
	
	/**
	 * Constructor
	 */
	public KnowledgePackage(){
		
	}
	
	
	/**
	 * Set configration of this object
	 * @param elem element with data
	 */
	public void setConfiguration(Element elem){
		// Each attribute falls back to an empty string when it is absent.
		setId(XMLUtil.getAttribute(elem,ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem,NAME_ATT, ""));
		setDesc(XMLUtil.getAttribute(elem,DESC_ATT, ""));
		
		
	}
	
	
	/**
	 * Get configration of this object
	 * @param doc to use for creation
	 * @return the created element
	 */
	public Element getConfiguration(Document doc){
		// Only the three attributes are written. The package directory is not stored in the
		// element.
		Element elem=doc.createElement(KNOWLEDGE_PACKAGE_ELE);
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(DESC_ATT, getDesc());
		elem.setAttribute(ID_ATT, getId());
		return elem;
	}
	
	
	
	
	/**
	 * Constructor
	 * @param packageDir to set
	 */
	public KnowledgePackage(File packageDir){
		setPackageDir(packageDir);
	}


	/**
	 * @return the packageDir
	 */
	public File getPackageDir() {
		return packageDir;
	}


	/**
	 * @param packageDir the packageDir to set
	 */
	public void setPackageDir(File packageDir) {
		this.packageDir = packageDir;
	}
	
	
	
	/**
	 * Get the knowledge package from the given file
	 * @param file to read
	 * @return created package
	 */
	public static KnowledgePackage getKnowledgePackage(File file){
		
		// Returns null for a missing file, a failed parse or a document with no root. Errors are
		// printed, never thrown.
		if(file==null||!file.exists())
			return null;
		
		try{
			Document doc=XMLUtil.parseXML(file.getAbsolutePath());
			Element elem=doc==null ? null :doc.getDocumentElement();
			
			if(elem!=null){
				// The package directory is the folder that contains the descriptor file, not the
				// file itself.
				KnowledgePackage result=new KnowledgePackage(file.getParentFile());
				result.setConfiguration(elem);
				return result;
			}
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}


	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}


	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	
	

}
