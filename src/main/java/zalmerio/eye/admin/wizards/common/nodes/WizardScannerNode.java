/*
 * Represents a scanner class as a wizard node and copies its compiled class files into a wizard
 * directory. The node is written to and read from a DOM element carrying the dotted class name,
 * name, id and root class directory. setConfiguration, or the setters, must supply fullClassPath
 * and rootClassDir before copyClass runs. copyClass turns the dotted name into a relative path and
 * copies the class file, plus any inner class files beside it, into the wizard's classes
 * directory. The class name needs at least one dot; otherwise substring throws, and the exception
 * is caught and logged.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This node represent the scanner class.
 */
public class WizardScannerNode extends WizardNode
{
	public final static String WIZARD_SCANNER_NODE_TYPE = "WizardScannerNode";
	public final static String WIZARD_NODE_ROOT_ATT = "rootDir";
	public final static String CLASSES_DIR = "/classes";
	public final static String CLASS_SUFFIX = ".class";
	//the fully qualified name of the scanner class
	protected String fullClassPath;
	//the name of the java class itself where the scanner class is declared
	protected String className;
	protected String wizardId;
	protected String rootClassDir;
	
	/**
	 * Method getRootClassPath.
	 * @return the root directory of the scanner classes
	 */
	public String getRootClassPath() {
		return rootClassDir;
	}
	
	/**
	 * Method setRootClassPath.
	 * @param rootClassPath
	 */
	public void setRootClassPath(String rootClassPath) {
		this.rootClassDir = rootClassPath;
	}
	
	/**
	 * configClass is left out when null or empty, but name, id and rootDir are written whenever
	 * they are non-null, even if empty.
	 */
	public Element getConfiguration(Document doc) {
		Element elem= doc.createElement(WIZARD_SCANNER_NODE_TYPE);
		if(fullClassPath != null && fullClassPath.length() > 0)
			elem.setAttribute("configClass", fullClassPath);
		if(name != null)
		elem.setAttribute("name", name);
		if(id != null)
			elem.setAttribute("id", id);
		if(rootClassDir != null)
			elem.setAttribute(WIZARD_NODE_ROOT_ATT, rootClassDir);
		return elem;
	}

	/**
	 * A DOM attribute that is absent reads back as an empty string, so these fields end up empty
	 * rather than null.
	 */
	public void setConfiguration(Element elem) {
		fullClassPath = elem.getAttribute("configClass");
		name = elem.getAttribute("name");
		desc = elem.getAttribute("desc");
		id = elem.getAttribute("id");
		rootClassDir = elem.getAttribute(WIZARD_NODE_ROOT_ATT);
	}

	public String getType()
	{
	  return WIZARD_SCANNER_NODE_TYPE;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	/**									Getters & Setters                             */
	//////////////////////////////////////////////////////////////////////////////////////
	
	public String getWizardId() {
		return wizardId;
	}
	
	public void setWizardId(String wizardId) {
		this.wizardId = wizardId;
	}
	
	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getFullClassPath() {
		return fullClassPath;
	}
	
	public void setFullClassPath(String fullClassPath) {
		this.fullClassPath = fullClassPath;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	/**									Public Methods                                */
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Method copyClass.
	 * Copy the class into the wizard directory
	 * @param wizardDir - the wizard location path
	 */
	public void copyClass(String wizardDir)
	{
		try {
			// Example: "a.b.Scan" becomes "a/b/Scan", so classDirPath is "a/b", the source file is
			// root/a/b/Scan.class and the target directory is wizardDir/classes/a/b.
			String classPath = ZalmerioUtil.replaceAll(getFullClassPath(), ".", "/");
			String rootPath = getRootClassPath();
			int indx = classPath.lastIndexOf('/');
			String classDirPath = classPath.substring(0, indx);
			File sourceDir = new File(rootPath + "/" + classDirPath);
			// list() gives null when the source directory is missing, and then nothing is copied.
			String[] sourceClassesList = sourceDir.list();
			String sourceClassPath = rootPath + "/" + classPath + CLASS_SUFFIX;
			String className = classPath.substring(classPath.lastIndexOf('/') + 1);
			className += CLASS_SUFFIX;
			
			// The target package directories are created first so the copies below have somewhere
			// to land.
			File targetClassDir = new File(wizardDir + CLASSES_DIR + "/" + classDirPath);
			if(!targetClassDir.exists() || !targetClassDir.isDirectory()) {
				targetClassDir.mkdirs();
			}
			String targetClassPath = "";
			if(sourceClassesList != null) {
				for(int i=0; i<sourceClassesList.length; i++) {
					// An exact name match copies the scanner class itself; other names in the same
					// directory are copied only if they match the inner class pattern.
					if(sourceClassesList[i].equals(className)) {
						targetClassPath = targetClassDir.getPath() + "/" + className;
						FileUtil.copy(sourceClassPath, targetClassPath, true);
					}
					else if(sourceClassesList[i].matches(getFilePattern(className))) {
						//inner class files of the scanner class
						targetClassPath = targetClassDir.getPath() + "/" + sourceClassesList[i];
						FileUtil.copy(sourceDir.getPath() + "/" + sourceClassesList[i], targetClassPath, true);
					}
				}
			}
		}
		catch(Exception e) {
			log.error("Failed to create a copy of the class " + getID(), e);
		}
	}
	
	/**
	 * Example: "Scan.class" gives the regex "Scan\$.+.class", which matches "Scan$1.class" and
	 * "Scan$Inner.class" but not "Scan.class" or "Scanner.class".
	 */
	protected String getFilePattern(String fileName) {
		fileName = fileName.replace(CLASS_SUFFIX, "");
		return fileName + "\\$.+" + CLASS_SUFFIX;
	}
}
