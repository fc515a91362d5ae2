/*
 * Runs another task by its id. The lookup happens once, at configuration time, and each execute
 * passes the caller's runtime straight to that task.
 */
package zalmerio.eye.workflow.tasks.common;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

/**
 * ref an existing task (not tag) using its id
 */
public class ZalmerioTaskRef extends ZalmerioWorkTask {
    public static final String TASK_REF_TAG = "TaskRef";
    public static final String TARGET_ATT = "target";
    protected ZalmerioWorkTask task;

    /**
     * Creates a new instance of ZalmerioTaskRef
     */
    public ZalmerioTaskRef() {
    }

    public String getTagName() {
        return TASK_REF_TAG;
    }

    public void execute(WorkFlowContextRuntime runtime) throws Exception {
        if (task != null)
            task.execute(runtime);
    }


    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        String targetId = XMLUtil.getAttribute(elem, TARGET_ATT, null);
        if (targetId != null) {
            // The target must already be in the context when this element is configured; otherwise
            // task stays null and execute does nothing.
            task = getContext().getWorkTask(targetId);
            if (task == null) {
                log.error("ZalmerioTagRef failed to seWorkFlowConfiguration." +
                        " No task for id " + targetId);
            }

        } else {
            log.error("ZalmerioTagRef failed to seWorkFlowConfiguration." +
                    " No target id.");
        }
    }
}
