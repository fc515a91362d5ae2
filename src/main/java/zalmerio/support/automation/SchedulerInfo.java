/*
 * Describes one scheduler entry as a SupportInfo subtype, adding a state string, a master-only
 * flag and a cron expression to the inherited id, name, description, type and exists fields.
 * getAsXml and toString both branch on exists. For an existing entry they include description,
 * state, type and masterOnly; otherwise they give only id, name and a marker that it does not
 * exist. cronExpression is stored and returned but appears in neither rendering.
 */
package zalmerio.support.automation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class SchedulerInfo extends SupportInfo {
	public static final String SCHEDULER_INFO_TAG = "SchedulerInfo";
	public static final String STATE_ATT = "state";
	public static final String MASTER_ONLY_ATT = "masterOnly";
	
	private static final long serialVersionUID = -2149411977720181508L;
	
	protected String state;
	protected boolean masterOnly;
	protected String cronExpression;
	
	public SchedulerInfo() {
		super();
	}
	/**
	 * Fills the inherited fields directly; cronExpression stays null until setCronExpression is
	 * called.
	 */
	public SchedulerInfo(String id, String name, String desc, String state, boolean masterOnly, String type, boolean exists) {
		this.id = id;
		this.name = name;
		this.description = desc;
		this.state = state;
		this.masterOnly = masterOnly;
		this.type = type;
		this.exists = exists;
	}
	
	/**
	 * @return the masterOnly
	 */
	public boolean isMasterOnly() {
		return masterOnly;
	}
	/**
	 * @param masterOnly the masterOnly to set
	 */
	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}
	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * @return the cronExpression
	 */
	public String getCronExpression() {
		return cronExpression;
	}
	/**
	 * @param cronExpression the cronExpression to set
	 */
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	
	/**
	 * Null fields are left out rather than written as empty attributes, while masterOnly is
	 * written whenever exists is true. The exists attribute appears only when false, so a missing
	 * one means the entry exists. For example, id "x" with exists false gives <SchedulerInfo
	 * id="x" exists="false"/>.
	 */
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(SCHEDULER_INFO_TAG);
		if (id != null) {
			elem.setAttribute("id", id);
		}
		if (name != null) {
			elem.setAttribute("name", name);
		}
		if (exists) {
			if (description != null) {
				elem.setAttribute("description", description);
			}
			if (state != null) {
				elem.setAttribute(STATE_ATT, state);
			}
			if (type != null) {
				elem.setAttribute("type", type);
			}
			elem.setAttribute(MASTER_ONLY_ATT, String.valueOf(masterOnly));
		}
		else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}
	
	/**
	 * Prints "NA" for a null name and other null fields, but a null id is printed as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id);
		sb.append(", name: " + (name != null ? name : "NA"));
		if(exists) {
			sb.append(", desc: " + (description != null ? description : "NA"));
			sb.append(", state: " + (state != null ? state : "NA"));
			sb.append(", type: " + (type != null ? type : "NA"));
			sb.append(", masterOnly: " + String.valueOf(masterOnly));
		}
		else {
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}
	public String getTagName() {
		return SCHEDULER_INFO_TAG;
	}

}
