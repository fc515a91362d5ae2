package zalmerio.eye.knowledge.log.template;

import java.io.File;

import zalmerio.eye.data.util.ZalmerioMessageFormat;

/**
 * One inventory entry for a template: the handler that owns it, the file name format it matches,
 * and the template file to load when a path matches.
 */
public class InventoryPathInfo 
{
    protected TemplateLogAdminHandler handler = null;
    protected ZalmerioMessageFormat pathFormat = null;
    protected ZalmerioMessageFormat nameFormat = null;
    protected File templateFile = null;
    /**
     * Defaults to true. When false, TemplateLogAdminHandler.processSyntax reports accuracy 100 for
     * the template.
     */
    protected boolean useValidation = true;
    
    public InventoryPathInfo () 
    {
        
    }

    /**
     * @return Returns the handler.
     */
    public TemplateLogAdminHandler getHandler () 
    {
        return handler;
    }

    /**
     * @param handler The handler to set.
     */
    public void setHandler ( TemplateLogAdminHandler handler ) 
    {
        this.handler = handler;
    }

    /**
     * @return Returns the pathFormat.
     */
    public ZalmerioMessageFormat getPathFormat () 
    {
        return pathFormat;
    }

    /**
     * @param pathFormat The pathFormat to set.
     */
    public void setPathFormat ( ZalmerioMessageFormat pathFormat ) 
    {
        this.pathFormat = pathFormat;
    }

    /**
     * @return Returns the nameFormat.
     */
    public ZalmerioMessageFormat getNameFormat () 
    {
        return nameFormat;
    }

    /**
     * @param nameFormat The nameFormat to set.
     */
    public void setNameFormat ( ZalmerioMessageFormat nameFormat ) 
    {
        this.nameFormat = nameFormat;
    }

    /**
     * @return Returns the templateFile.
     */
    public File getTemplateFile () 
    {
        return templateFile;
    }

    /**
     * @param templateFile The templateFile to set.
     */
    public void setTemplateFile ( File templateFile ) 
    {
        this.templateFile = templateFile;
    }

    /**
     * @return Returns the useValidation.
     */
    public boolean isUseValidation () 
    {
        return useValidation;
    }

    /**
     * @param useValidation The useValidation to set.
     */
    public void setUseValidation ( boolean useValidation ) 
    {
        this.useValidation = useValidation;
    }
}
