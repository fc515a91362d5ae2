/*
 * Registers XML templates from a configurable directory as path handlers in the log inventory, and
 * returns a template's XML when a path matches. setConfiguration reads templatesPath, defaulting
 * to log/templates with environment variables expanded, and getConfiguration writes it back.
 * updateInventory resolves the directory and loads every regular file in it. For each accepted
 * template it adds one InventoryPathInfo per DataSource NameExpression Pattern, linking the name
 * format, the template file and this handler. processSyntax later receives such an info and parses
 * its file again to build the result.
 */
package zalmerio.eye.knowledge.log.template;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TemplateLogAdminHandler extends LogAdminHandler 
{
    public static final String TEMPLATES_PATH_ATT = "templatesPath";
    /**
     * This is the default directory path; it is used relative to the package directory unless it
     * exists as given.
     */
    protected String templatesPath = "log/templates";
    
    public TemplateLogAdminHandler () 
    {
    }

    /**
     * Get xml attributes configuration
     * @param doc Document
     * @return Element 
     */
    @Override
    public Element getConfiguration ( Document doc ) 
    {
        Element elem = super.getConfiguration ( doc );
        // The current path is written so that a saved configuration round-trips through
        // setConfiguration.
        elem.setAttribute ( TEMPLATES_PATH_ATT, getTemplatesPath() );
        return elem;
    } 
    
    /**
     * Set xml attributes configuration
     * @param elem Element
     */
    @Override
    public void setConfiguration ( Element elem ) 
    {
        super.setConfiguration ( elem );
        // A missing attribute falls back to the default, and environment variable references are
        // expanded before the path is stored.
        String path = XMLUtil.getAttribute ( elem, TEMPLATES_PATH_ATT, "log/templates" );
        if (path != null) {
            path = ZalmerioUtil.replaceWithEnvVariables ( path );
            setTemplatesPath ( path );
        }
    }
    
    //-----------------------------------------------------------------------------------
    //    Methods that may be overridden by custom implementation
    //-----------------------------------------------------------------------------------
    
    /**
     * Update log admin inventory for any custom log file
     * @param inventory LogAdminInventory
     */
    @Override
    public void updateInventory ( LogAdminInventory inventory ) 
    {
        super.updateInventory ( inventory );
        if (inventory != null && getKnowledgePackage() != null) {
            File parent = getKnowledgePackage().getPackageDir();
            File templateDir = new File ( templatesPath );
            // The path is tried as given first; only if it does not exist and is relative is it
            // retried under the package directory. A directory that is still missing registers
            // nothing and sets no watcher.
            if (!templateDir.exists() && !templateDir.isAbsolute()) {
                templateDir = new File ( parent.getAbsoluteFile(), templatesPath );
            }
            if (templateDir.exists()) {
                updateTemplatesDirInventory ( inventory, templateDir );
                // The watcher is set only after the directory's templates are loaded into the
                // inventory.
                setDirWatcher ( templateDir );
            }
        }
    }
    
    /**
     * Update template dir files
     * @param inventory LogAdminInventory
     * @param templateDir File
     */
    protected void updateTemplatesDirInventory ( LogAdminInventory inventory, File templateDir ) 
    {
        if (!templateDir.exists()) {
            return;
        }
        File[] files = templateDir.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                // Only regular files are read; subdirectories are not scanned.
                if (files[i].isFile()) {
                    updateTemplatesInventory ( inventory, files[i] );
                }
            } //end for i
        }
    }
    
    /**
     * Update template file
     * @param inventory LogAdminInventory
     * @param templateFile File
     */
    protected void updateTemplatesInventory ( LogAdminInventory inventory, File templateFile ) 
    {
        Element elem = getZalmeRioTemplateElement ( templateFile );
        if (elem != null) {
            LogAdminTemplate adminTemplate = getLogAdminTemplate(elem); 
            // Elements that are not templates are always registered, while templates are
            // registered only when used in scan and not pattern only; adminTemplate may be null in
            // the first case.
            if (!isTemplate ( elem ) ||
                (adminTemplate != null && adminTemplate.isUseInScan () && !adminTemplate.isUsePatternOnly())) {
                updateTemplatesInventory ( inventory, elem, templateFile, adminTemplate );
            }
        }
    }
    
    /**
     * Update template file
     * @param inventory LogAdminInventory
     * @param zalmerioTemplate Element
     * @param templateFile File
     */
    protected void updateTemplatesInventory ( LogAdminInventory inventory, Element zalmerioTemplate, 
            File templateFile, LogAdminTemplate adminTemplate ) 
    {
        Element dsElem = XMLUtil.getElementByTagName ( zalmerioTemplate, "DataSource" );
        if (dsElem != null) {
            List list = XMLUtil.getChildsElementsByTagName ( dsElem, "NameExpression" );
            for (int i = 0; i < list.size(); i++) {
                Element nameExpr = (Element)list.get ( i );
                Element patternElem = XMLUtil.getFirstElementByTagName(nameExpr, "Pattern");
                if (patternElem != null) {
                    String pattern = XMLUtil.getElementData ( patternElem );
                    if (pattern != null && pattern.length() > 0) {
                        // Text from "?" onward is dropped before the name format is built, so
                        // "app.log?x" becomes "app.log"; a "?" at index 0 is kept.
                        int index = pattern.indexOf("?");
                        if (index > 0) {
                            pattern = pattern.substring ( 0, index );
                        }
                        InventoryPathInfo info = new InventoryPathInfo();
                        info.setHandler ( this );
                        ZalmerioMessageFormat format = new ZalmerioMessageFormat ( pattern );
                        info.setNameFormat ( format );
                        info.setTemplateFile ( templateFile );
                        // Without an admin template, useValidation keeps its default of true.
                        if (adminTemplate != null) {
                            info.setUseValidation(adminTemplate.isUseValidation());
                        }
                        inventory.addPathHandler ( info );
                    }
                }
            }
        }
    }

    
    /**
     * Build a result holding the xml of the template matched by the given path info
     * @param info InventoryPathInfo
     */
    public LogAdminResult[] processSyntax ( KnowledgeSharedData sharedData, LogAdminInventory inventory, 
            LogAdminRequest request, InventoryPathInfo info )
    {
        // Returns null for a missing info, template file or template element, but an empty array
        // when template detection is off.
        if (info == null) {
            return null;
        }
        if (!request.isDoTemplatesDetection()) {
            return new LogAdminResult[0];
        }
        File templateFile = info.getTemplateFile();
        if (templateFile == null) {
            return null;
        }
        // The template file is parsed again here rather than taken from the inventory.
        Element elem = getZalmeRioTemplateElement ( templateFile );
        if (elem == null) {
            return null;
        }
        String templateXml = XMLUtil.getXml ( elem, true );
        LogAdminResult result = new LogAdminResult();
        result.setXmlLogTemplate ( templateXml );
        result.setSourceName ( getSourceName() );
        // Accuracy is set to 100 only when validation is off; otherwise the result keeps its
        // default.
        if (!info.isUseValidation()) {
            result.setAccuracyLevel ( 100.0 );
        }
        return new LogAdminResult[]{result};
    }
    
    //---------------------------------------------------------------------------------------
    //      Class parameters functions
    //---------------------------------------------------------------------------------------

    /**
     * @return Returns the templatesPath.
     */
    public String getTemplatesPath () 
    {
        return templatesPath;
    }

    /**
     * @param templatesPath The templatesPath to set.
     */
    public void setTemplatesPath ( String templatesPath ) 
    {
        this.templatesPath = templatesPath;
    }
}
