/*
 * Debug task that reports elapsed time. On execute it reads a start time in milliseconds from the
 * runtime's field mapper, under the name attribute or printTimeTask when none is set. It subtracts
 * that from the current time and prints the difference in the configured unit. Nothing is printed
 * when no value is stored under that key.
 */
package zalmerio.eye.workflow.tasks.debug;

import java.text.DecimalFormat;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

/**
 * a print time task using a string as an id as defined in context fieldmapper as System.currentTimeMillis()
 */
public class PrintTimeWorkTask extends ZalmerioWorkTask {
    public static final String NAME_ATT = "name";
    public static final String UNIT_ATT = "unit";
    public static final String UNIT_FORMAT_ATT = "format";
    protected String name;
    protected String unit;
    /**
     * Keeps at most two fraction digits, so 1234 ms shown in sec prints 1.23.
     */
    protected DecimalFormat format = new DecimalFormat("##.##");

    public void execute(WorkFlowContextRuntime runtime) throws Exception {
        Long start = (Long) runtime.getFieldMapper().get(name == null ? "printTimeTask" : name);
        if (start != null) {
            long diff = System.currentTimeMillis() - start.longValue();
            String message ="Finish execute " + (name == null ? "task" : name) + " in " + getUnitFormat(diff) + " " + unit;
            System.out.println(message);
        }
    }

    protected String getUnitFormat(long time) {
        double d = time;
        // Units match ignoring case; any other unit, including the default ms, leaves
        // milliseconds. For example 90000 ms with min gives 90000/1000/60 = 1.5.
        if (unit.equalsIgnoreCase("sec")) {
            d = d / 1000;
        } else if (unit.equalsIgnoreCase("min")) {
            d = d / 1000 / 60;
        } else if (unit.equalsIgnoreCase("hour")) {
            d = d / 1000 / 60 / 60;
        } else if (unit.equalsIgnoreCase("day")) {
            d = d / 1000 / 60 / 60 / 24;
        }
        return format.format(d);
    }

    public String getTagName() {
        return "PrintTime";
    }


    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        this.name = XMLUtil.getAttribute(elem, NAME_ATT, null);
        this.unit = XMLUtil.getAttribute(elem, UNIT_ATT, "ms");
        String formatStr = XMLUtil.getAttribute(elem, UNIT_FORMAT_ATT, null);
        // A format attribute replaces the default pattern for this task only.
        if (formatStr != null)
            this.format = new DecimalFormat(formatStr);
    }
}
