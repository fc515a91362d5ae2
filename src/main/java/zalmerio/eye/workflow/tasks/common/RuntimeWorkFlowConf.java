/*
 * Defers loading of a work flow configuration file from configuration time to execution time.
 * Configuration only resolves the file and reads the reload and target attributes. The first
 * execute builds the configuration against this task's context, resolves the target or default
 * task and runs it with the caller's runtime. Later runs reuse that task unless reload is set.
 */
package zalmerio.eye.workflow.tasks.common;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkFlowConfiguration;
import zalmerio.eye.workflow.ZalmerioWorkFlowManager;
import zalmerio.eye.workflow.ZalmerioWorkTask;

/**
 * Loads a work flow configuration file at execution time and runs its target task.
 */
public class RuntimeWorkFlowConf extends ZalmerioWorkTask {
    public static final String RUNTIME_WORK_FLOW_CONF_TAG = "RuntimeWorkFlowConf";
    public static final String FILE_ATT = "file";
    public static final String RELOAD_ATT = "reload";
    public static final String TARGET_ATT = "target";
    
    protected File confFile;
    protected boolean reload = false;
    protected String targetId;
    protected ZalmerioWorkTask task;
    /**
     * Set once loading succeeds without reload, or fails; while it stays false every execute loads
     * the file again.
     */
    protected boolean isLoaded = false;

    public String getTagName() {
        return RUNTIME_WORK_FLOW_CONF_TAG;
    }

    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        String file = XMLUtil.getAttribute(elem, FILE_ATT, null);
        if (file == null) {
            log.error("WorkFlowConfTag failed to seWorkFlowConfiguration." +
                    "No file was found");
            ;
            return;
        }

        File baseDir = getContext().getBaseDir();
        File f = baseDir == null ? new File(file) : new File(baseDir, file);
        if (!f.exists()) {
            log.error("WorkFlowConfTag failed to seWorkFlowConfiguration." +
                    "File not exists " + f.getAbsolutePath());
            ;
            return;
        }
        // confFile stays null when the attribute is missing or the file does not exist, and
        // execute then does nothing.
        this.confFile = f;
        this.reload = XMLUtil.getAttribute(elem, RELOAD_ATT, false);
        this.targetId = XMLUtil.getAttribute(elem, TARGET_ATT, null);
    }

    /**
     * loads the conf file if not already loaded (or on every run when reload is set)
     * and executes the target task
     *
     * @param runtime
     * @throws Exception
     */
    public void execute(WorkFlowContextRuntime runtime) throws Exception {
        if (confFile != null && !isLoaded) {
            //create and bind new work flow configuration, same logic as WorkFlowConfTag
            ZalmerioWorkFlowManager manager = new ZalmerioWorkFlowManager(confFile);
            ZalmerioWorkFlowConfiguration config = manager.getZalmerioWorkFlowConfiguration(getContext());
            if (config == null) {
                log.error("No ZalmerioWorkFlowConfiguration for " + confFile);
                isLoaded = true;
                return;
            }
            // An explicit target wins; otherwise the configuration's default is stored in
            // targetId, so with reload later runs look up that same id rather than a newer
            // default.
            if (targetId == null)
                targetId = config.getDefaultTask();
            if (targetId != null) {
                // The id is looked up in this task's context, not in the returned configuration
                // object.
                task = (ZalmerioWorkTask) getContext().getWorkUnit(targetId);
            }
            if (task == null) {
                log.error("RuntimeWorkFlowConfTag failed to create task." +
                        "No task for target "+targetId);
                isLoaded = true;
                return;
            }
            if(!reload)
                isLoaded=true;
        }
        if(task!=null)
            task.execute(runtime);

    }


}
