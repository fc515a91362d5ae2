/*
 * Debug task that prints field values to standard output. The field attribute is looked up in the
 * runtime's field mapper on each execute, and contextField in the context's field mapper on each
 * execute. initField is looked up in the context's field mapper once, while the element is
 * configured. Each attribute is optional, and an absent one prints nothing.
 */
package zalmerio.eye.workflow.tasks.debug;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

/**
 * Debug task printing runtime and context field values.
 */
public class PrintFieldWorkTask extends ZalmerioWorkTask {
    public static final String FIELD_ATT = "field";
    public static final String CONTEXT_FIELD_ATT = "contextField";
    public static final String INIT_FIELD_ATT = "initField";
    protected String field;
    protected String contextField;

    public String getTagName() {
        return "PrintField";
    }

    public void execute(WorkFlowContextRuntime runtime) throws Exception {
        if (field != null) {
            Object obj = runtime.getFieldMapper().get(field);
            // The value is joined by string concatenation, so a null result prints as the word
            // null.
            System.out.println("Execute runtime field " + field + " = " + obj);
        }
        if (contextField != null) {
            Object obj = getContext().getFieldMapper().get(contextField);
            System.out.println("Execute definition field " + contextField + " = " + obj);
        }
    }

    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        this.field = XMLUtil.getAttribute(elem, FIELD_ATT, null);
        this.contextField = XMLUtil.getAttribute(elem, CONTEXT_FIELD_ATT, null);
        String initField = XMLUtil.getAttribute(elem, INIT_FIELD_ATT, null);
        if (initField != null) {
            // Printed during configuration, so it shows the context value at parse time, before
            // any run.
            Object obj = getContext().getFieldMapper().get(initField);
            System.out.println("Configuration definition field " + initField + " = " + obj);
        }
    }
}
