/*
 * Loads a workflow XML file into a WorkFlowContext and runs tasks registered in it. init parses
 * the file, takes the file's folder as baseDir unless one was already set, and hands the root
 * element to setConfiguration. That step creates a context if none was supplied, gives it
 * resources and a base directory, records the default task id, and registers every parsed child
 * unit that carries an id. executeTask later looks a task up by id in that context, or in its
 * parent contexts, and runs it against a WorkFlowContextRuntime.
 */
package zalmerio.eye.workflow;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowResource;

public class ZalmerioWorkFlowConfiguration
{
    static Logger log = Logger.getLogger(ZalmerioWorkFlowConfiguration.class);
    
    public static final String WORK_FLOW_CONF_TAG = "WorkFlowConf";
    
    public static final String BASE_DIR_ATT = "baseDir";
    
    public static final String DEFAULT_ATT = "default";
    
    protected WorkFlowContext context;
    
    protected File baseDir;
    
    protected String defaultTask;
    
    public void init(File configFile)
    {
        Document doc = XMLUtil.parseXML(configFile.getAbsolutePath());
        // When parsing yields no document, nothing is changed and no error is raised here.
        if(doc!=null)
        {
            // A baseDir set before init is kept, so callers can override the config file's folder.
            if(baseDir==null)
                baseDir = configFile.getParentFile();
            setConfiguration(doc.getDocumentElement());
        }
    }
    
    public void setConfiguration(Element elem)
    {
        if(elem==null)
        {
            log.error("ZalmerioWorkFlowConfiguration init with no element");
            return;
        }
        
        WorkFlowContext context = getContext();
        if(context==null)
        {
            context = createContext();
            setContext(context);
        }
        updateContext(context,elem);
        // A missing default attribute stores null, replacing any earlier default task.
        setDefaultTask(XMLUtil.getAttribute(elem, DEFAULT_ATT,null));
        ZalmerioWorkFlowParser parser = context.getParser();
        // The parser reads resources from the context, which updateContext has just ensured are
        // present.
        ZalmerioWorkTag[]units = parser.parseWorkUnits(elem, context);
        for(int i=0;i<units.length;i++)
        {
            // Units without an id are still built and configured, but are never registered, so
            // executeTask cannot reach them.
            if(units[i].getId()!=null)
                context.addWorkUnit(units[i]);
        }
    }
    
    public static WorkFlowContext createContext()
    {
        WorkFlowContext result = new WorkFlowContext();
        result.setParser(new ZalmerioWorkFlowParser());
        return result; 
    }
    
    public void updateContext(WorkFlowContext context,Element e)
    {
        // getResources also checks parent contexts, so the default resource set is only created
        // when no context in the chain has one.
        if(context.getResources()==null)
            context.setResources(ZalmerioWorkFlowResource.createDefault());
        String dir = XMLUtil.getAttribute(e,BASE_DIR_ATT,null);
        File dirFile = getBaseDir();
        // Uses this configuration's baseDir, not the context's, and falls back to the application
        // root. Example: baseDir /conf with baseDir attribute "jobs" gives /conf/jobs.
        if(dirFile==null)
            dirFile = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
        if(dir!=null)
            dirFile = new File(dirFile,dir);
        context.setBaseDir(dirFile);
    }
    
    /**
     * Getter for property context.
     * @return Value of property context.
     */
    public WorkFlowContext getContext()
    {
        return context;
    }

    /**
     * Setter for property context.
     * @param context New value of property context.
     */
    public void setContext(WorkFlowContext context)
    {
        this.context = context;
    }
    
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
    
    public void executeTask(String taskId)throws Exception
    {
        WorkFlowContextRuntime runtime = new WorkFlowContextRuntime();
        // A fresh runtime is made for each call and disposed once the task returns.
        executeTask(taskId,runtime,true);
    }
    
    public void executeTask(String taskId,WorkFlowContextRuntime runtime,boolean cleanOnFinish)throws Exception
    {
        
        if(taskId==null)
            taskId = getDefaultTask();
        if(taskId==null)
        {
            throw new Exception("No task id was given");
        }
        // The lookup also searches parent contexts; a unit found under this id that is not a task
        // fails the cast.
        ZalmerioWorkTask task = context==null ? null : context.getWorkTask(taskId);
        if(task==null)
        {
            throw new Exception("No task was found with id "+taskId);
        }
        task.execute(runtime);
        // When execute throws, this line is not reached and the runtime is left undisposed.
        if(cleanOnFinish)
            runtime.dispose();
    }

    /**
     * Getter for property defaultTask.
     * @return Value of property defaultTask.
     */
    public String getDefaultTask()
    {
        return defaultTask;
    }

    /**
     * Setter for property defaultTask.
     * @param defaultTask New value of property defaultTask.
     */
    public void setDefaultTask(String defaultTask)
    {
        this.defaultTask = defaultTask;
    }
}
