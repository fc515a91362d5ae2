/*
 * Builds a new ZalmerioWorkFlowConfiguration from the stored config file on each request, so every
 * call reparses the file and returns a separate object.
 */
package zalmerio.eye.workflow;

import java.io.File;

import org.apache.log4j.Logger;

public class ZalmerioWorkFlowManager
{
    
    protected static Logger log = Logger.getLogger(ZalmerioWorkFlowManager.class);
    
    protected File confFile;
    

    public ZalmerioWorkFlowManager()
    {
    }

    public ZalmerioWorkFlowManager(
        File confFile)
    {
        setConfFile(confFile);
    }

    public ZalmerioWorkFlowConfiguration getZalmerioWorkFlowConfiguration()
    {
        return getZalmerioWorkFlowConfiguration(null);
    }
    
    /**
     * A given context is set before init so parsed units are added into it; with null,
     * setConfiguration creates a new context.
     */
    public ZalmerioWorkFlowConfiguration getZalmerioWorkFlowConfiguration(WorkFlowContext context)
    {
        // A missing or nonexistent file is logged and yields null instead of an exception.
        if(confFile==null||!confFile.exists())
        {
            log.error("no ZalmerioWorkFlowConfiguration Configuration file "+(confFile==null ? null : confFile.getAbsolutePath()));
            return null;
        }
        ZalmerioWorkFlowConfiguration result = new ZalmerioWorkFlowConfiguration();
        result.setContext(context);
        result.init(confFile);
        return result;
    }

    /**
     * Getter for property confFile.
     * @return Value of property confFile.
     */
    public File getConfFile()
    {
        return confFile;
    }

    /**
     * Setter for property confFile.
     * @param confFile New value of property confFile.
     */
    public void setConfFile(File confFile)
    {
        this.confFile = confFile;
    }

}
