package zalmerio.eye.workflow;

import java.io.File;
import java.util.HashMap;

import zalmerio.eye.workflow.helpers.FieldMapper;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowResource;

/**
 * A scope of work units, resources and field values; a lookup that misses here continues in the
 * parent context.
 */
public class WorkFlowContext
{
    protected WorkFlowContext parentContext;
    
    protected File baseDir;
    
    protected ZalmerioWorkFlowParser parser;
    
    protected ZalmerioWorkFlowResource resources;
    
    protected HashMap unitsMap;
    
    protected FieldMapper fieldMapper = new FieldMapper();

    /**
     * Getter for property baseDir.
     * @return Value of property baseDir.
     */
    public File getBaseDir()
    {
        return baseDir;
    }
    
    /**
     * Setter for property baseDir.
     * @param baseDir New value of property baseDir.
     */
    public void setBaseDir(File baseDir)
    {
        this.baseDir = baseDir;
    }
    
    /**
     * Getter for property parentContext.
     * @return Value of property parentContext.
     */
    public WorkFlowContext getParentContext()
    {
        return parentContext;
    }

    /**
     * Setter for property parentContext.
     * @param parentContext New value of property parentContext.
     */
    public void setParentContext(WorkFlowContext parentContext)
    {
        this.parentContext = parentContext;
        // Links this context's field mapper to the parent's so unknown keys resolve upward. A
        // mapper set later through setFieldMapper is not relinked, so call this after it.
        fieldMapper.setParentMapper(parentContext==null ? null : parentContext.getFieldMapper());
    }

    /**
     * Getter for property parser.
     * @return Value of property parser.
     */
    public ZalmerioWorkFlowParser getParser()
    {
        return parser;
    }

    /**
     * Setter for property parser.
     * @param parser New value of property parser.
     */
    public void setParser(ZalmerioWorkFlowParser parser)
    {
        this.parser = parser;
    }
    
    /**
     * Getter for property resources, falling back to the parent context's resources.
     * @return Value of property resources.
     */
    public ZalmerioWorkFlowResource getResources()
    {
        // A local value wins; a null local value inherits the nearest ancestor's resources.
        return resources==null ? getParentResources() : resources;
    }
    
    /**
     * Returns the resources of the parent context.
     * @return The parent context's resources, or null if there is no parent.
     */
    public ZalmerioWorkFlowResource getParentResources()
    {
        return parentContext==null ? null : parentContext.getResources();
    }

    /**
     * Getter for property resources.
     * @return Value of property resources.
     */
    public ZalmerioWorkFlowResource getLocalResources()
    {
        return resources;
    }

    
    /**
     * Setter for property resources.
     * @param resources New value of property resources.
     */
    public void setResources(ZalmerioWorkFlowResource resources)
    {
        this.resources = resources;
    }
    
    public void addWorkUnit(ZalmerioWorkTag tag)
    {
        // Units without an id are dropped, since getWorkUnit could never find them. A later unit
        // with the same id replaces the earlier one.
        if(tag.getId()==null)
            return;
        if(unitsMap==null)
            unitsMap = new HashMap();
        unitsMap.put(tag.getId(),tag);
    }
    
    public ZalmerioWorkTag getWorkUnit(String id)
    {
        // A local unit shadows an ancestor's unit with the same id.
        ZalmerioWorkTag result = unitsMap==null ? null : (ZalmerioWorkTag)unitsMap.get(id);
        if(result==null && parentContext!=null)
            result = parentContext.getWorkUnit(id);
        return result;
    }
    
    public ZalmerioWorkTask getWorkTask(String id)
    {
        // Throws ClassCastException if the unit found under this id is not an ZalmerioWorkTask.
        return (ZalmerioWorkTask)getWorkUnit(id);
    }

    /**
     * Getter for property fieldMapper.
     * @return Value of property fieldMapper.
     */
    public FieldMapper getFieldMapper()
    {
        return fieldMapper;
    }

    /**
     * Setter for property fieldMapper.
     * @param fieldMapper New value of property fieldMapper.
     */
    public void setFieldMapper(FieldMapper fieldMapper)
    {
        this.fieldMapper = fieldMapper;
    }
    
    /**
     * Clears only this context's mapper; the parent mapper is kept. After this, setParentContext
     * fails on the null mapper, so the context cannot be reused.
     */
    public void dispose()
    {
        if(fieldMapper!=null)
        {
            fieldMapper.dispose();
        }
        fieldMapper=null;
        parentContext = null;
        unitsMap = null;
        resources = null;
        parser = null;
    }
    
    
}
