/*
 * Keeps a wizard's steps as a doubly linked list through each step's prev and next links, with
 * head, tail and current pointers. setConfiguration appends steps in configuration order;
 * importing another wizard splices its steps in after the current step. After a splice, positions
 * are renumbered from 1 so that lookup by position matches list order. Steps share the rootData
 * node tree unless they were given another node. On save, addConfiguration writes the local
 * properties and the steps that were not imported, while prepareExportData gathers the steps'
 * exported data and their errors.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.XMLUtil;

/**
 * The steps (view controls) of a wizard, linked in the order they run; positions count from 1.
 * It also prepares what the steps export when the wizard is saved as a configuration.
 */
public class WizardControler {

	public static final String WIZARD_CONTROLER_ELE = "WizardControler";

	protected WizardViewControl head;
	protected WizardViewControl tail;
	protected WizardViewControl current;
	/**
	 * Filled from the Property child elements of the controller element and written back as the
	 * same kind of elements.
	 */
	protected Properties localProp = new Properties();
	protected WizardInfo wizardInfo;
	protected WizardNode exportData;
	protected ErrorModel exportErrorModel = new ErrorModel();
	protected String configFileStr;
	// the node tree all steps work on: one step fills it, the next shows or stores it
	protected WizardNode rootData = new WizardRootNode();

	/**
	 * Appends the step after the last one.
	 */
	public void addViewControl(WizardViewControl wvc) {
		if (wvc == null) {
			return;
		}
		// A step that already has its own WizardInfo keeps it.
		if (wizardInfo != null && wvc.getWizardInfo() == null) {
			wvc.setWizardInfo(wizardInfo);
		}
		// Data set beforehand is kept; this is how imported steps keep their node instead of
		// rootData.
		if (wvc.getData() == null) {
			wvc.setData(rootData);
		}
		if (head == null) {
			head = wvc;
			// The first step gets 1 and each appended step gets the tail's position plus one, so
			// the third append gets 3.
			wvc.setPosition(1);
		} else {
			tail.setNext(wvc);
			wvc.setPrev(tail);
			wvc.setPosition(tail.getPosition() + 1);
		}
		// Clears any old next link so the new tail ends the list.
		wvc.setNext(null);
		tail = wvc;
		// Only the first step added becomes current; later appends do not move it.
		if (current == null) {
			current = wvc;
		}
	}

	/**
	 * Inserts the steps (of an imported wizard) right after the current step, working on the node
	 * given.
	 */
	public void addViewControlsToCurrent(WizardNode node, List wvcList) {
		if (wvcList == null || wvcList.isEmpty()) {
			return;
		}
		// Steps are inserted after the current step, or after the tail when there is no current
		// step; when both are null the list is empty and the steps are simply appended.
		WizardViewControl after = current != null ? current : tail;
		if (after == null) {
			// Data is set before addViewControl so the steps keep the given node rather than
			// rootData.
			for (int i = 0; i < wvcList.size(); i++) {
				WizardViewControl wvc = (WizardViewControl) wvcList.get(i);
				wvc.setData(node);
				wvc.setImported(true);
				addViewControl(wvc);
			}
			return;
		}
		// Keeps the step that followed, so it can be linked back behind the inserted ones.
		WizardViewControl rest = after.getNext();
		for (int i = 0; i < wvcList.size(); i++) {
			WizardViewControl wvc = (WizardViewControl) wvcList.get(i);
			wvc.setData(node);
			wvc.setImported(true);
			after.setNext(wvc);
			wvc.setPrev(after);
			after = wvc;
		}
		// Example: A(1) B(2) with current A, inserting X and Y gives A X Y B; B's prev becomes Y,
		// and renumber sets positions 1 to 4.
		after.setNext(rest);
		if (rest != null) {
			rest.setPrev(after);
		} else {
			// Inserting after the last step makes the last inserted step the tail.
			tail = after;
		}
		// The splice does not set positions itself, so renumber walks the list from head.
		renumber();
	}

	protected void renumber() {
		int pos = 1;
		for (WizardViewControl wvc = head; wvc != null; wvc = wvc.getNext()) {
			wvc.setPosition(pos++);
		}
	}

	public WizardViewControl getHead() {
		return head;
	}

	public WizardViewControl getCurrent() {
		return current;
	}

	/**
	 * The step at the position (counted from 1); with setCurrent it becomes the current step.
	 */
	public WizardViewControl getWizardViewControlByPosition(int position, boolean setCurrent) {
		// Linear walk; a position below 1 or past the end returns null and leaves current
		// unchanged.
		for (WizardViewControl wvc = head; wvc != null; wvc = wvc.getNext()) {
			if (wvc.getPosition() == position) {
				if (setCurrent) {
					current = wvc;
				}
				return wvc;
			}
		}
		return null;
	}

	/**
	 * The steps to run or show: all of them, except, in imported parts, those not shown when
	 * imported.
	 */
	public List getViewControlsToRunOrDisplay() {
		List list = new ArrayList();
		for (WizardViewControl wvc = head; wvc != null; wvc = wvc.getNext()) {
			// Steps that were not imported are always listed; imported ones only when
			// isDisplayWhenImported is true.
			if (!wvc.isImported() || wvc.isDisplayWhenImported()) {
				list.add(wvc);
			}
		}
		return list;
	}

	/**
	 * Lets every step prepare what it exports; the errors of the steps that failed are kept.
	 */
	public boolean prepareExportData() {
		// Reset on each call so the data and errors of an earlier call do not carry over.
		exportData = null;
		exportErrorModel = new ErrorModel();
		boolean result = true;
		for (WizardViewControl wvc = head; wvc != null; wvc = wvc.getNext()) {
			// Every step is asked, even after a failure, so errors are gathered from all the steps
			// that failed.
			if (wvc.prepareExportData()) {
				if (wvc.getData() != null) {
					// Only steps that succeed count, and a later successful step replaces an
					// earlier one's data.
					exportData = wvc.getData();
				}
			} else {
				result = false;
				String[] errors = wvc.getErrorModel().getErrors();
				for (int i = 0; errors != null && i < errors.length; i++) {
					exportErrorModel.addError(errors[i]);
				}
			}
		}
		return result;
	}

	/**
	 * The data (wizard node tree) the steps prepared: the data of the last step that has some.
	 */
	public WizardNode getExportData() {
		return exportData;
	}

	public ErrorModel getExportErrorModel() {
		return exportErrorModel;
	}

	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		List list = XMLUtil.getChildsElementsByTagName(elem, "WizardViewControl");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			String cls = e.getAttribute("class");
			// An empty class attribute gives a plain WizardViewControl; any other value is loaded
			// with the wizard's class loader.
			WizardViewControl wvc = (cls == null || cls.length() == 0) ? new WizardViewControl()
					: (WizardViewControl) WizardUtil.createObject(cls, wizardInfo.getClassLoader());
			// When createObject gives null, the element is skipped and takes no position.
			if (wvc == null) {
				continue;
			}
			wvc.setWizardInfo(wizardInfo);
			// Wizard info and data are already set when the step reads its own element, and
			// addViewControl then leaves them as they are.
			wvc.setData(rootData);
			wvc.setConfiguration(e);
			addViewControl(wvc);
		}
		List props = XMLUtil.getChildsElementsByTagName(elem, WizardViewControl.PROPERTY_ELE);
		for (int i = 0; i < props.size(); i++) {
			Element e = (Element) props.get(i);
			// When keys repeat, the later Property element wins.
			localProp.setProperty(e.getAttribute(WizardViewControl.PROPERTY_KEY_ATT), e.getAttribute(WizardViewControl.PROPERTY_VALUE_ATT));
		}
	}

	public void addConfiguration(Document doc, Element elem) {
		// Properties are written before the steps, in the order the key set iterates, which need
		// not be the order they were read in.
		Iterator it = localProp.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Element e = doc.createElement(WizardViewControl.PROPERTY_ELE);
			e.setAttribute(WizardViewControl.PROPERTY_KEY_ATT, key);
			e.setAttribute(WizardViewControl.PROPERTY_VALUE_ATT, localProp.getProperty(key));
			elem.appendChild(e);
		}
		for (WizardViewControl wvc = head; wvc != null; wvc = wvc.getNext()) {
			// Imported steps are left out, so the saved configuration holds only this wizard's own
			// steps.
			if (wvc.isImported()) {
				continue;
			}
			Element e = wvc.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
	}

	public Properties getLocalProp() {
		return localProp;
	}

	public void setLocalProp(Properties localProp) {
		this.localProp = localProp;
	}

	public String getConfigFileStr() {
		return configFileStr;
	}

	public void setConfigFileStr(String configFileStr) {
		this.configFileStr = configFileStr;
	}
}
