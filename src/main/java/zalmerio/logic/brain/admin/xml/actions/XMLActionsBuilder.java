/*
 * Finds every AlertActions element anywhere under the given element and reads its direct
 * AlertAction children. Each child is read through the builder it names, and the resulting actions
 * are added to the repository.
 */
package zalmerio.logic.brain.admin.xml.actions;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;

/**
 * Loads the alert actions (AlertAction elements under AlertActions) found in an element into the
 * repository; each element names its builder by builderKey.
 */
public class XMLActionsBuilder extends XMLConfigurationBuilder {

	public static final String ACTIONS_ELE = "AlertActions";

	public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
		if (elem == null) {
			return;
		}
		List containers = XMLUtil.getElementsByTagName(elem, ACTIONS_ELE);
		for (int i = 0; i < containers.size(); i++) {
			List list = XMLUtil.getChildsElementsByTagName((Element) containers.get(i), XMLActionBuilder.ACTION_ELE);
			for (int j = 0; j < list.size(); j++) {
				AlertAction action = createAction((Element) list.get(j));
				// Actions that could not be made, and actions without an id, are dropped.
				if (action != null && action.getId() != null) {
					repository.addAlertAction(action);
				}
			}
		}
	}

	public AlertAction createAction(Element e) {
		// Without builderKey, the base builder is used.
		String className = XMLUtil.getAttribute(e, XMLActionBuilder.BUILDER_KEY_ATT, XMLActionBuilder.class.getName());
		Object builder = ClassResourceManager.createObject(className);
		// A class that cannot be made, or that is not an action builder, falls back to the base
		// builder instead of failing the load.
		if (!(builder instanceof XMLActionBuilder)) {
			builder = new XMLActionBuilder();
		}
		return ((XMLActionBuilder) builder).createAction(e);
	}
}
