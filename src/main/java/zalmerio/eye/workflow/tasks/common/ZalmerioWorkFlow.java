/*
 * Composite task that runs a list of child tasks in order. At configuration it asks the context's
 * parser for the child units of its element and registers each child with an id in the context. It
 * keeps only the anonymous children of type task as its run list. At execution it runs that list
 * inside one new runtime built from the caller's, then disposes that runtime.
 */
package zalmerio.eye.workflow.tasks.common;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.workflow.WorkFlowContext;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;

/**
 * Runs its anonymous child tasks in order; child units with an id are registered in the context.
 */
public class ZalmerioWorkFlow extends ZalmerioWorkTask {

    public static final String WORK_FLOW_TAG = "WorkFlow";
    protected ZalmerioWorkTask[] tasks = new ZalmerioWorkTask[0];

    /**
     * Creates a new instance of ZalmerioWorkFlow
     */
    public ZalmerioWorkFlow() {
    }

    public String getTagName() {
        return WORK_FLOW_TAG;
    }


    public Element getWorkFlowConfiguration(Document doc) {
        return super.getWorkFlowConfiguration(doc);

    }

    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        WorkFlowContext context = getContext();
        ZalmerioWorkFlowParser parser = context.getParser();
        ZalmerioWorkTag[] units = parser.parseWorkUnits(elem, context);
        ArrayList list = new ArrayList();
        for (int i = 0; i < units.length; i++) {
            // A child with an id is registered but never added to this flow's run list, even when
            // it is a task.
            if (units[i].getId() != null)
                context.addWorkUnit(units[i]);
            if (units[i].getWorkFlowType().equals("task")) {
                if (units[i].getId() == null)
                    list.add(units[i]);

            }
        }
        // Replaces any earlier list; with no anonymous task children the flow runs nothing.
        setTasks((ZalmerioWorkTask[]) list.toArray(new ZalmerioWorkTask[list.size()]));
    }

    /** 
     * @return the tasks
     */
    public ZalmerioWorkTask[] getTasks() {
        return tasks;
    }

    /** 
     * @param tasks the tasks to set
     */
    public void setTasks(ZalmerioWorkTask[] tasks) {
        this.tasks = tasks;
    }

    public void execute(WorkFlowContextRuntime runtime) throws Exception {
        // Every child receives the same wrapper built from the caller's runtime, and it is
        // disposed after the last child returns.
        runtime = new WorkFlowContextRuntime(runtime);
        ZalmerioWorkTask[] tasks = getTasks();
        for (int i = 0; i < tasks.length; i++) {
            tasks[i].execute(runtime);
        }
        runtime.dispose();
    }
}
