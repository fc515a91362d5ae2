/*
 * Describes one report as a serializable support record with a run count and a last-run time. It
 * renders that record either as a DOM element or as a one-line text summary. The exists flag
 * decides the form: an existing report shows its description and run figures, and a missing one is
 * reduced to its id and name.
 */
package zalmerio.support.reports;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportInfo;

public class ReportInfo extends SupportInfo {
	public ReportInfo() {}
	
	/**
	 * Sets the inherited id, name and description directly, and stores the run figures as given.
	 */
	public ReportInfo(String id, String name, String description, 
					  int totalRuntimes, long lastRun, boolean exists) {
		super.id = id;
		super.name = name;
		super.description = description;
		this.totalRuntimes = totalRuntimes;
		this.lastRun = lastRun;
		this.exists = exists;
	}
	
	public int getTotalRuntimes() {
		return totalRuntimes;
	}

	public void setTotalRuntimes(int totalRuntimes) {
		this.totalRuntimes = totalRuntimes;
	}

	public long getLastRun() {
		return lastRun;
	}

	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}

	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(TASK_INFO_TAG);
		if (id != null) elem.setAttribute("id", id);
		if (name != null) elem.setAttribute("name", name);
		
		// A missing report gets exists="false" in place of the description and run attributes, so
		// readers must check that attribute before expecting totalRuntimes.
		if (exists) {
			if (description != null) elem.setAttribute("description", description);
			elem.setAttribute(TOTAL_RUNTIMES_ATT, String.valueOf(totalRuntimes));
			elem.setAttribute(LAST_RUN_ATT, String.valueOf(lastRun));
		} else
			elem.setAttribute("exists", "false");
		
		return elem;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + ", name: " + name );
		if (exists) {
			sb.append(", desc: " + ((description != null) ? description : "NA"));
			
			// The pattern comes from a configuration property with a fixed fallback, and lastRun
			// is read as milliseconds since the epoch, so the default -1 prints as one millisecond
			// before it.
			String dateFormat = Configuration.getInstance().getPropertiesManager().
									getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			String date = sdf.format(new Date(lastRun));
			sb.append(", total runs: " + totalRuntimes + ", last run: " + date);
		}
		else sb.append(" DOES NOT EXIST");
		
		return sb.toString();
	}
	
	public String getTagName() {
		return TASK_INFO_TAG;
	}

	public static final String TASK_INFO_TAG = "TaskInfo";
	public static final String TOTAL_RUNTIMES_ATT = "totalRuntimes";
	public static final String LAST_RUN_ATT = "lastRun";
	
	/**
	 * Both are -1 unless a setter or the full constructor supplies them, and getAsXml then writes
	 * the text -1.
	 */
	protected int totalRuntimes = -1;
	protected long lastRun = -1;
	
	private static final long serialVersionUID = -603396178574034725L;
}
