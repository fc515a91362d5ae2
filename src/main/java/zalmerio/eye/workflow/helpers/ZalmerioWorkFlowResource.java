package zalmerio.eye.workflow.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.workflow.ZalmerioWorkTag;

/**
 * Maps tag keys to work tag class names, with a parent chain for keys not found locally.
 */
public class ZalmerioWorkFlowResource
{
    static Logger log = Logger.getLogger(ZalmerioWorkFlowResource.class);
    
    protected ZalmerioWorkFlowResource parentResource;
    
    protected Properties tagsResources = new Properties();
    
    
    public ZalmerioWorkFlowResource(ZalmerioWorkFlowResource parentResource)
    {
        this.parentResource = parentResource;
    }
    
    public ZalmerioWorkFlowResource()
    {
    }
    
    /**
     * A later value for the same key overwrites the earlier one.
     */
    public void addtagsResourcesProperty(String key,String value)
    {
        tagsResources.setProperty(key,value);
    }
    
    public void addtagsResourcesProperty(Properties prop)
    {
        // Copies only the keys held directly in prop, not its defaults. Each key must be a String,
        // or the cast fails.
        Iterator iter = prop.keySet().iterator();
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            addtagsResourcesProperty(key,prop.getProperty(key));
        }
    }
    
    /**
     * Load failures are logged, not thrown. Entries read before the failure stay loaded.
     */
    public void addtagsResourcesProperty(File propFile)
    {
        if(propFile==null)
            return;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(propFile);
            addtagsResourcesProperty(fis);
        }
        catch(Exception e)
        {
            log.error("Failed to load tags resource "+propFile,e);
        }
        finally
        {
            // Errors on close are ignored.
            try
            {
                if(fis!=null)
                    fis.close();
            }
            catch(Exception e){}
        }
    }
    
    /**
     * The caller owns the stream; it is not closed here.
     */
    public void addtagsResourcesProperty(InputStream stream)
    {
        if(stream==null)
            return;
        try
        {
            tagsResources.load(stream);
        }catch(Exception e)
        {
            log.error("Failed to load tags resource stream",e);
        }
        
    }

    /**
     * Getter for property parentResource.
     * @return Value of property parentResource.
     */
    public ZalmerioWorkFlowResource getParentResource()
    {
        return parentResource;
    }

    /**
     * Setter for property parentResource.
     * @param parentResource New value of property parentResource.
     */
    public void setParentResource(ZalmerioWorkFlowResource parentResource)
    {
        this.parentResource = parentResource;
    }

    /**
     * Looks up the class name registered for a tag key, falling back to the parent resource.
     * @return The class name, or null if none is registered.
     */
    public String getZalmerioWorkTagClass(String key)
    {
        if(tagsResources==null)
            return null;
        String classKey =  tagsResources.getProperty(key);
        // A local mapping wins over the parent's.
        if(classKey==null && parentResource!=null)
            return parentResource.getZalmerioWorkTagClass(key);
        else 
            return classKey;
    }

    /**
     * Creates a new work tag instance of the class registered for a tag key.
     * @return The new work tag, or null if no class is registered.
     */
    public ZalmerioWorkTag getZalmerioWorkTag(String key)
    {
        String classKey =  getZalmerioWorkTagClass(key);
        if(classKey==null)
            return null;
        // Creates a new object on every call; the result must be an ZalmerioWorkTag or the cast
        // fails.
        return  (ZalmerioWorkTag)ClassResourceManager.createObject(classKey);
    }
    
    
    /**
     * Reads the built-in tag mappings from the classpath.
     */
    public static ZalmerioWorkFlowResource createDefault()
    {
        ZalmerioWorkFlowResource result = new ZalmerioWorkFlowResource();
        final InputStream input = ZalmerioUtil.findResource(ZalmerioWorkFlowResource.class.getClassLoader(), "zalmerio/eye/workflow/workFlowUnits.properties");
        // If the file is absent, the resource has no mappings, so every lookup returns null and no
        // units are parsed.
        if(input!=null)
        {
            try
            {
                result.tagsResources.load(input);
            }catch(Exception e)
            {
                log.error("Failed to create default ZalmerioWorkFlowResource",e);
            }
        }
        return result;
    }
}
