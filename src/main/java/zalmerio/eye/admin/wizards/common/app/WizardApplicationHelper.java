/*
 * Builds an application's wizard node tree from an XML configuration element. configure resets the
 * errors, makes a fresh root node and walks the element's children. WizardNode elements become
 * nodes created from a class name, WizardImport elements pull in another wizard's view controls or
 * exported nodes, and WizardScannerNode elements run a configurator that scans the application
 * root. createRootNode walks the same element but adds placeholder import and scanner nodes
 * instead of expanding them. setHost and setActualRootDir also write into the wizard's metadata,
 * so setConfiguration should be called before them.
 */
package zalmerio.eye.admin.wizards.common.app;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.admin.wizards.common.config.WizardCongurationHelper;
import zalmerio.eye.admin.wizards.common.controlers.WizardConfigurationViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardImportNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardScannerNode;
import zalmerio.eye.admin.wizards.generator.WizardGeneratorHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;

public class WizardApplicationHelper  {
	
	protected static Logger log = Logger.getLogger(WizardApplicationHelper.class);
	
	public static final String WIZARD_IMPORT_ELE = "WizardImport";
	public static final String CONFIGURATOR_ELE 	= "Configurator";
	public static final String WIZARD_SCANNER_ELEM   = "WizardScannerNode";
	public static final String PERFFIX_ATT 		= "perffix";
	public static final String WIZARD_CONF_PATH_ATT = "wizardConfigPath";
	public static final String CONFIG_CLASS_ATT 	= "configClass";
	
	/**
	 * Application root as a File, handed to created nodes and configurators; configure also checks
	 * whether it exists.
	 */
	protected File root;
	protected WizardInfo wizardInfo;
	/**
	 * Replaced by configure and stays null until configure or setRootNode is called.
	 */
	protected WizardNode rootNode = null;
    /**
     * Element saved by setConfiguration and walked by configure and createRootNode.
     */
    protected Element elemConfig;
    
    //host name or IP address of the application's host
    protected String host;
    //this is the actual directory where the application is installed on this host
    protected String actualRootDir;
    
    //when true, setHost prefixes the metadata id and name with the host
    protected boolean createApplicationOnHost = true;
    
    /**
     * Collects errors from imports and scans; configure swaps in a fresh model on each run.
     */
    protected ErrorModel errorModel;
	
    
	public  WizardApplicationHelper () {
		wizardInfo = new WizardInfo();
		errorModel = new ErrorModel();
	}
	
	
	/**
	 * Sets the application root directory
	 * @param file
	 */
	public void setApplicationRoot (File file) {
		this.root = file;
	}
	
	protected File getApplicationRoot() {
		return this.root;
	}
	
	public WizardNode getWizardRootNode() {
		return this.rootNode;
	}
	
	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	protected void setConfiguration (Element elem) {
		this.elemConfig = elem;
	}
	
	public Element getConfiguration(Document doc) {
		// Writes only the class name and the root node's own configuration; the saved element,
		// host and path are not included.
		Element elem = doc.createElement("WizardApplication");
		elem.setAttribute("class", this.getClass().getName());
		if (rootNode != null) {
			Element e = rootNode.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
    /**
     * Walks only the direct element children of elem and dispatches on the tag name; other tags
     * are skipped and leave suc unchanged. A null element counts as success. The first failing
     * child stops the walk, and children added before it stay attached to parent.
     */
    protected boolean addNodeChilds(Element elem, WizardNode parent, boolean createWizardImportNode) {
        if (elem == null) {
            return true;
        }
        NodeList list = elem.getChildNodes();
        int size = list.getLength();
        
        // A single manager is shared by every import under this element.
        WizardManager manager = new WizardManager();
        boolean suc = true;
        for (int i = 0; i < size; i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                if (e.getTagName().equals("WizardNode")){
                	suc = addNodeChild(e, parent, createWizardImportNode);
                }
                else if (e.getTagName().equals(WIZARD_IMPORT_ELE)){
                	suc = addImportingWizard(e, parent, manager, createWizardImportNode);
                }
                else if (e.getTagName().equals(WIZARD_SCANNER_ELEM)){
                	suc = addApplicationConfiguration(e, parent, createWizardImportNode);
                	
                }
                
                if (suc == false) {
                	return false;
                }
            }
        }
        
        return suc;
    }
    
    protected boolean addNodeChild(Element elem, WizardNode parent, boolean createWizardImportNode) {
        // Creates the node class named by the class attribute through the wizard's class loader.
        // The node is attached before it is configured, then its own children are added in the
        // same import mode.
        WizardNode node = (WizardNode)WizardUtil.createWizardBuilder(elem.getAttribute("class"), wizardInfo.getClassLoader());
        if (node != null) {
            parent.addChild(node);
            node.setRootDirectory(root);
            node.setRootDirString(this.actualRootDir);
            node.setConfiguration(elem, wizardInfo);
            return addNodeChilds(elem, node, createWizardImportNode);
        }
        else {
        	// Returns false when no node could be created, which stops the enclosing walk.
        	return false;
        }
    }
    
	protected boolean addImportingWizard(Element elem, WizardNode parent, WizardManager manager, boolean createWizardImportNode) {
		String wizardConfigPath = elem.getAttribute(WIZARD_CONF_PATH_ATT);
		// Imports declared in XML use the helper's own root and no extra properties.
		return addImportingWizard(wizardConfigPath, parent, manager, getApplicationRoot(), null, createWizardImportNode);
	}

	protected boolean addImportingWizard(String wizardConfigPath, WizardNode parent, WizardManager manager, File applicationRoot, Properties globalProp) {
		return addImportingWizard(wizardConfigPath, parent, manager, applicationRoot, globalProp, false);
	}
	
	protected boolean addImportingWizard(String wizardConfigPath, WizardNode parent, WizardManager manager, File applicationRoot, Properties globalProp, boolean createWizardImportNode) {
		if (wizardConfigPath != null && wizardConfigPath.length() > 0) {

			// The path is resolved against the current wizard's directory, which is
			// WIZARD_DIR_PATH joined directly to the wizard path. An empty path or a missing file
			// returns false without adding any error.
			File file = new File(new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath()), wizardConfigPath);
			if (file != null && file.exists() == true) {

				WizardInfo info = manager.getWizardFromFile(file);
				// copy parameters from the current wizardInfo
				info.updateFromWizardInfo(wizardInfo);
				
				// Expanding mode builds the imported wizard with this root and any global
				// properties. Its view controls are appended to the current controller; if it has
				// none, its export data is prepared and the exported root's children are grafted
				// onto parent.
				if (createWizardImportNode == false) {
					if (globalProp != null) {
						info.addExternalProperties(globalProp);
					}
					info.setParentRootDirectory(applicationRoot);
					info.setParentRootDirString(this.actualRootDir);
					
					DefaultWizardBuilder builder = (DefaultWizardBuilder) info.createWizardBuilder();
					WizardControler control = builder.getControler();
	
					List list = control.getViewControlsToRunOrDisplay();
					if (list != null && list.isEmpty() == false) {
						addViewControlsToCurrent(parent, list);
					} else {
						boolean suc = control.prepareExportData();
						if (suc == false) {
							log.error("Failed while preparing import data for wizard " + wizardInfo.getName());
							// On failure, each export error is both logged and copied into this
							// helper's error model.
							String[] errors = control.getExportErrorModel().getErrors();
							for (int i = 0; i < errors.length; i++) {
								log.error(errors[i]);
								this.errorModel.addError(errors[i]);
							}
							return false;
						}
	
						WizardNode n = control.getExportData();
						if (n != null) {
							parent.addChilds(n.getChilds());
						}
					}
					
					return true;
				}
				else {
					// Placeholder mode records the import as a selected WizardImportNode instead
					// of building the wizard.
					WizardImportNode node = new WizardImportNode();
					String fileName = file.getName();
					if (fileName != null) {
						// The node id is the file name without its last extension, so app.conf.xml
						// gives app.conf; a name that ends in a dot or has no dot is kept whole.
						int index = fileName.lastIndexOf(".");
						if (index != -1 && index < fileName.length() - 1) {
							fileName = fileName.substring(0, index);
						}
						
						
					}
					node.setWizardInfo(info);
					node.setID(fileName);
					node.setName(info.getName());
					node.setDescription(info.getDesc());
					node.setSelected(true);
					node.setWizardConfigPath(wizardConfigPath);
					WizardConfigurationViewControl control = WizardGeneratorHelper.getWizardConfigurationViewControl(info);
					if (control != null) {
						node.setConfigFilePath(control.getConfigFileStr());
					}
					
					parent.addChild(node);
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	protected boolean addApplicationConfiguration(Element elem, WizardNode parent, boolean createScannerNode) {
		// In scanner mode the node is only attached. Otherwise its class is created as a
		// WizardConfigurator, pointed at the application root and parsed, and the info and module
		// lists it finds become nodes under parent.
		WizardScannerNode scannerNode = new WizardScannerNode();
		scannerNode.setConfiguration(elem);

		if (createScannerNode) {
			parent.addChild(scannerNode);
			return true;
		}
		else {
			WizardConfigurator wizardAppConf = null;
			WizardCongurationHelper configurationHelper = new WizardCongurationHelper();
			configurationHelper.setWizardInfo(this.wizardInfo);
			String cls = scannerNode.getFullClassPath();
			
			if (cls != null && !cls.equals("")) {
				wizardAppConf = (WizardConfigurator) WizardUtil.createWizardBuilder(cls, wizardInfo.getClassLoader());
				if (wizardAppConf != null) {
					WizardInfo info = configurationHelper.getWizardInfo();
					info.updateFromWizardInfo(wizardInfo);
					wizardAppConf.setWizardInfo(info);
					File dir = getApplicationRoot();
					// With no application root nothing is scanned, yet the call still returns
					// true.
					if (dir != null) {
						wizardAppConf.setRootDirectory(dir);
						wizardAppConf.setActualFilePath(this.actualRootDir);
						wizardAppConf.parseConfiguration();
						
						List infoList = wizardAppConf.getInfoList();
						List modsList = wizardAppConf.getModsList();
						// Fails only when both lists are non-null and empty; a null list skips
						// this check. The extra hint about the path is left out when the wizard
						// mode is 1.
						if ((infoList != null && infoList.size() == 0) && (modsList != null && modsList.size() == 0)) {
							this.errorModel.addError("No logs were found under directory " + this.actualRootDir);
							if (this.wizardInfo.getWizardMode() != 1) {
								this.errorModel.addError("Please verify that the specified path is correct");
							}
							
							return false;
						}
						
						configurationHelper.addNodesToList(infoList, modsList);
						List nodes = configurationHelper.getWizardNodes();
						for (int i = 0; i < nodes.size(); i++) {
							parent.addChild((WizardNode)nodes.get(i));
						}
						
						return true;
					}
					
					return true;
				}
				
				return false;
			}
			else {
				return false;
			}
		}
	}
	
	
	private void addViewControlsToCurrent(WizardNode parent, List wvcList) {
		if (wvcList == null) {
			return;
		}
		
		// View controls are added to the current wizard's controller, not to the imported
		// wizard's, together with parent.
		WizardControler wizardControler = ((DefaultWizardBuilder)wizardInfo.getWizardBuilder()).getControler();
		wizardControler.addViewControlsToCurrent(parent, wvcList);
	}

	
    /**
     * Must follow setConfiguration; without a saved element the tree stays an empty root and true
     * is returned.
     */
    public boolean configure() throws WizardException {
        this.clearErrorModel();
        this.rootNode = new WizardRootNode();
        
        //for Windows authentication accounts, update the root from the media when it does not exist locally
        if (wizardInfo != null && wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication") 
        		&& this.root != null && this.root.exists() == false) {
        	wizardInfo.updateFileFromMedia(this.root.getAbsolutePath());
        }
        return addNodeChilds(elemConfig, this.rootNode, false);
    }
	
    /**
     * Builds a separate tree in placeholder mode. rootNode is left alone and the error model is
     * not cleared, and the walk's result is ignored, so a partial tree can be returned.
     */
    public WizardNode createRootNode() {
    	WizardNode node = new WizardRootNode();
    	addNodeChilds(elemConfig, node, true);
    	
    	return node;
    }

	public WizardNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(WizardNode rootNode) {
		this.rootNode = rootNode;
	}
	
	public String getHost() {
		return this.host;
	}
	
	/**
	 * Example: host h1 with existing id 42 and name App gives id h1_42 and name h1 App; a second
	 * call changes nothing because both already start with h1. New metadata gets a timestamp id
	 * with no host prefix, and an empty or localhost host leaves the name alone.
	 */
	public void setHost(String host) {
		this.host = host;
		
		// Metadata changes only when createApplicationOnHost is true; the host field is set either
		// way.
		if (wizardInfo != null && this.createApplicationOnHost) {
			MetaData metaData  = wizardInfo.getMetaData();
			if (metaData == null) {
				metaData = new MetaData();
				metaData.setId(String.valueOf(System.currentTimeMillis()));
				wizardInfo.setMetaData(metaData);
			}
			else {
				if (metaData.getId().startsWith(host) == false) {
					metaData.setId(host + "_" + metaData.getId());
				}
			}
			
			if (metaData.getName().startsWith(host) == false) {
				if (!host.equals("") && !host.equals("localhost")) {
					metaData.setName(host + " " + metaData.getName());
				}
			}
			
			metaData.setProperty("host", host);
		}
	}
	
	public String getActualRootDir() {
		return this.actualRootDir;
	}
	
	public void setActualRootDir (String actualRootDir) {
		// Also stored as the metadata path property when metadata already exists; nodes and
		// configurators created later read this field.
		this.actualRootDir = actualRootDir;
		
		if (wizardInfo != null) {
			MetaData metaData = wizardInfo.getMetaData();
			if (metaData != null) {
				metaData.setProperty("path", actualRootDir);
			}
		}
	}

	public ErrorModel getErrorModel() {
		return this.errorModel;
	}

	public void clearErrorModel() {
		// Replaces the model instead of emptying it, so a model fetched earlier from getErrorModel
		// keeps the old errors.
		this.errorModel = new ErrorModel();
	}

	public boolean isCreateApplicationOnHost() {
		return createApplicationOnHost;
	}

	public void setCreateApplicationOnHost(boolean createApplicationOnHost) {
		this.createApplicationOnHost = createApplicationOnHost;
	}
}
