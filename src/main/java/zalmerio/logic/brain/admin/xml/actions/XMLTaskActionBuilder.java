/*
 * Reads and writes an action that holds a list of task ids, stored as one comma-separated
 * attribute.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;

/**
 * An action that runs automation tasks, named by their ids (comma separated).
 */
public class XMLTaskActionBuilder extends XMLActionBuilder {

	public static final String TASKS_ATT = "tasks";

	public AlertAction createAction(Element elem) {
		TaskAlertAction action = new TaskAlertAction();
		setActionInfo(elem, action);
		String tasks = elem.getAttribute(TASKS_ATT);
		// For example, " a, b ,c " gives ["a","b","c"]. A blank attribute gives an empty array,
		// not an array holding one empty id.
		action.setTasksId(tasks.trim().length() == 0 ? new String[0] : tasks.trim().split("\\s*,\\s*"));
		return action;
	}

	public Element getElementForAction(Document doc, TaskAlertAction action) {
		Element elem = super.getElementForAction(doc, action);
		if (elem != null) {
			StringBuilder sb = new StringBuilder();
			String[] ids = action.getTasksId();
			// A null id list is written as an empty attribute, which reads back as an empty array.
			for (int i = 0; ids != null && i < ids.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(ids[i]);
			}
			elem.setAttribute(TASKS_ATT, sb.toString());
		}
		return elem;
	}
}
