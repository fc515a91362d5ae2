/*
 * Holds one scheduled job: its job details, a list of trigger objects, an active or suspended
 * state and some flags, and turns them into and out of a "ScheduleOp" XML element.
 * setConfiguration reads the state, the flags, the "JobDetails" child and each "Trigger" child,
 * and getConfiguration writes the same attributes and children back. updateXpoScheduledOperation
 * and updateId rewrite the identifiers held by the job details and the triggers. getPermissions
 * and getConfiguration use details without a null check, so details must be set first, either by
 * setDetails or by setConfiguration.
 */
package zalmerio.eye.scheduler;

import java.util.LinkedList;
import java.util.List;

import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class XpoScheduledOperation {

	public static final String SCHEDULE_TAG = "ScheduleOp";

	public static final String SCHEDULE_STATE_ATT = "state";
	public static final String ATT_MASTER_ONLY = "masterOnly";
	public static final String ATT_LAST_CHANGED = "lastChanged";
	public static final String ATT_EXTERNAL = "external";
	public static final String ATT_COMPONENT = "component";

	public static final int STATE_UNKNOWN = -1;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_SUSPENDED = 2;

	protected XpoJobDetails details;
	protected List triggers;
	/**
	 * A new operation starts active, master-only, internal and with an empty component, and
	 * setConfiguration may keep some of these defaults when attributes are absent.
	 */
	protected int state = STATE_ACTIVE;
	protected boolean masterOnly = true;
	protected long lastChanged = 0;
	protected boolean isExternal = false;
	protected String component = "";

	public XpoScheduledOperation() {
		details = null;
		triggers = new LinkedList();
	}

	/**
	 * @return Returns the details.
	 */
	public XpoJobDetails getDetails() {
		return details;
	}

	/**
	 * @param details
	 *            The details to set.
	 */
	public void setDetails(XpoJobDetails details) {
		this.details = details;
	}

	/**
	 * @return Returns the triggers.
	 */
	public List getTriggers() {
		return triggers;
	}

	/**
	 * @param triggers
	 *            The triggers to set.
	 */
	public void setTriggers(List triggers) {
		this.triggers = triggers;
	}

	public void setState(int _stat) {
		state = _stat;
	}

	public int getState() {
		return state;
	}

	public void setActive() {
		setState(STATE_ACTIVE);
	}

	public void setSuspend() {
		setState(STATE_SUSPENDED);
	}

	public boolean isSuspended() {
		if (getState() == STATE_SUSPENDED)
			return true;
		else
			return false;
	}

	public boolean isActive() {
		if (getState() == STATE_ACTIVE)
			return true;
		else
			return false;
	}

	public void setConfiguration(Element elem) {
		String stat = elem.getAttribute(SCHEDULE_STATE_ATT);
		// The state attribute is required: when it is absent, getAttribute gives an empty string
		// and parseInt throws NumberFormatException, so the load stops before the triggers are
		// cleared.
		setState(Integer.parseInt(stat));
		// masterOnly and lastChanged fall back to their current values when absent, but external
		// falls back to false whatever its current value is.
		setMasterOnly(XMLUtil.getAttribute(elem, ATT_MASTER_ONLY,
				isMasterOnly()));
		setExternal(XMLUtil.getAttribute(elem, ATT_EXTERNAL, false));
		setLastChanged(XMLUtil.getAttribute(elem, ATT_LAST_CHANGED,
				getLastChanged()));
		// Clearing the old triggers makes a reload replace the list rather than append to it,
		// which needs triggers to be non-null.
		triggers.clear();

		Element e = XMLUtil.getFirstElementByTagName(elem,
				"JobDetails");

		details = new XpoJobDetails();

		details.setConfiguration(e);

		// Create Trigger
		List list = XMLUtil
				.getChildsElementsByTagName(elem, XpoSimpleTrigger.TRIGGER_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element te = (Element) list.get(i);
			// Configurator picks the concrete trigger class from the element, and XpoSimpleTrigger
			// writes its class name as "classKey" for this; the object must implement
			// XmlCofingFile or the cast throws ClassCastException.
			Object obj = Configurator.createInstance(te);
			((XmlCofingFile) obj).setConfiguration(te);
			triggers.add(obj);
		}
		
		// An absent component attribute becomes an empty string, which getConfiguration then
		// writes back, so a load and save gives component="".
		setComponent(elem.getAttribute(ATT_COMPONENT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SCHEDULE_TAG);
		elem.setAttribute(SCHEDULE_STATE_ATT, String.valueOf(state));
		elem.setAttribute(ATT_MASTER_ONLY, String.valueOf(isMasterOnly()));
		elem.setAttribute(ATT_LAST_CHANGED, String.valueOf(getLastChanged()));
		elem.setAttribute(ATT_EXTERNAL, String.valueOf(isExternal()));
		// The job details and each trigger serialize themselves, and the triggers are appended in
		// list order.
		Element detelem = details.getConfiguration(doc);
		elem.appendChild(detelem);
		for (int i = 0; i < triggers.size(); i++) {
			Element e = ((XmlCofingFile) triggers.get(i)).getConfiguration(doc);
			elem.appendChild(e);
		}
		//write component
		if(getComponent() != null) elem.setAttribute(ATT_COMPONENT, getComponent());
		return elem;
	}

	public ModuleMemberPermissions getPermissions() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		// Looks up merged metadata of type "Scheduler" keyed by the job details id, and returns
		// null when none exists.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(
				"Scheduler", details.getId(), true, false);
		if (metaData != null) {
			return metaData.getPermissions();
		}
		return null;
	}

	public boolean isMasterOnly() {
		return masterOnly;
	}

	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}

	public long getLastChanged() {
		return lastChanged;
	}

	public void setLastChanged(long lastChanged) {
		this.lastChanged = lastChanged;
	}

	public void updateXpoScheduledOperation(PackingUnitIdsMaps idsMap) {
		if (details == null) {
			return;
		}
		// An action or verifier id is replaced only when it is a key in the matching map;
		// otherwise it stays as it is. Example: a tasks map {"a1"->"b7"} changes an ActionJob's
		// action id from a1 to b7.
		XpoJob job = details.getXpoJob();
		if (job instanceof ActionJob) {
			String actionId = ((ActionJob) details.getXpoJob()).getActionId();
			if (idsMap.getTasksIdsMapping().containsKey(actionId)) {
				((ActionJob) details.getXpoJob()).setActionrId((String) idsMap
						.getTasksIdsMapping().get(actionId));
			}

		}
		
		if(job instanceof VerifierJob) {
			String verifierId = ((VerifierJob) details.getXpoJob()).getVerifierId();
			if (idsMap.getVerifiersIdsMapping().containsKey(verifierId)) {
				String newVerifierId = (String) idsMap.getVerifiersIdsMapping().get(verifierId);
				((VerifierJob) details.getXpoJob()).setVerifierId(newVerifierId);
			}
		}
	}

	public boolean isExternal() {
		return isExternal;
	}

	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	/**
	 * @param id Replace Old Id with the new one
	 */
	public void updateId(String id) {
		// Gives the details the new id and sets each trigger's job name to that same id, so the
		// triggers keep naming their job; every list entry must be a Quartz Trigger.
		if(this.getDetails() != null) {
			this.getDetails().setId(id);
			List list = this.getTriggers();
			if(list != null && list.size() > 0) {
				for(int i  = 0; i < list.size(); i++) {
					((Trigger) list.get(i)).setJobName(id);
				}
			}
		}
	}
}
