/*
 * A Quartz SimpleTrigger that can be read from and written to a "Trigger" XML element, with start
 * and end times stored as epoch milliseconds. setConfiguration fills the superclass fields from
 * attributes, and getConfiguration writes them back along with a classKey naming the concrete
 * class.
 */
package zalmerio.eye.scheduler;

import java.util.Date;

import org.quartz.SimpleTrigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

public class XpoSimpleTrigger extends SimpleTrigger implements XmlCofingFile {
	private static final long serialVersionUID = -4513625347978865350L;
	public static final String TRIGGER_TAG = "Trigger";
	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";
	public static final String GROUP_ATT = "group";
	public static final String JOB_NAME_ATT = "jobName";
	public static final String JOB_GROUP_NAME_ATT = "jobGroup"; 
	public static final String DATE_START_ATT = "startDate";
	public static final String DATE_END_ATT = "endDate";
	public static final String REP_COUNT_ATT = "repeatCount";
	public static final String REP_INTERVAL_ATT = "repeatInterval";
	
	
	/**
	 * Each numeric attribute is applied only when present and parseable; a bad value such as
	 * endDate="abc" is silently ignored and the superclass's current value stays.
	 */
	public void setConfiguration(Element elem) {
		String endtime = elem.getAttribute(DATE_END_ATT);
		if(endtime != null && endtime.length() > 0) {
			long end = -1;
			try {
				end = Long.parseLong(endtime);
				Date ed = new Date(end);
				super.setEndTime(ed);
			}
			catch (Exception e) {		
			}		
		}	
		String startime = elem.getAttribute(DATE_START_ATT);
		if(startime != null && startime.length() > 0) {
			long start = -1;
			try {
				start = Long.parseLong(startime);
				Date ed = new Date(start);
				super.setStartTime(ed);
			}
			catch (Exception e) {		
			}		
		}
		
		String rpc = elem.getAttribute(REP_COUNT_ATT);
		if(rpc != null && rpc.length() > 0) {
			int rp = 0;
			try {
				rp = Integer.parseInt(rpc);
				super.setRepeatCount(rp);
			}
			catch (Exception e) {		
			}		
		}
		
		// Unlike the numeric values, the name and group attributes are applied even when absent,
		// which passes empty strings to the superclass.
		String name = elem.getAttribute(NAME_ATT);
		super.setName(name);
		
		String group = elem.getAttribute(GROUP_ATT);
		super.setGroup(group);
		
		String jobName = elem.getAttribute(JOB_NAME_ATT);
		super.setJobName(jobName);
		
		String jobGroup = elem.getAttribute(JOB_GROUP_NAME_ATT);
		super.setJobGroup(jobGroup);
		
		String repInterval = elem.getAttribute(REP_INTERVAL_ATT);
		// This value has no length check, but an empty attribute makes parseLong throw, which is
		// caught, so the interval stays unchanged.
		if(repInterval != null) {
			long repil = 0;
			try {
				repil = Long.parseLong(repInterval);
				super.setRepeatInterval(repil);
			}
			catch (Exception e) {		
			}	
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(TRIGGER_TAG);
		// Records the runtime class name so that the reading side can create this same trigger
		// type.
		elem.setAttribute("classKey", getClass().getName());
		
		int repc = super.getRepeatCount();
		elem.setAttribute(REP_COUNT_ATT, String.valueOf(repc));
		
		// getFullName combines the group and the name; when the group text occurs in it, only the
		// plain name is written, because the group is stored in its own attribute.
		String name = super.getFullName();
		if (name.indexOf(super.getGroup()) != -1) {
			name = super.getName();
		}
		elem.setAttribute(NAME_ATT, name);
		
		String group = super.getGroup();
		elem.setAttribute(GROUP_ATT, group);
	
		String jobName = super.getJobName();
		elem.setAttribute(JOB_NAME_ATT, jobName);
	
		String jobGroup = super.getJobGroup();
		elem.setAttribute(JOB_GROUP_NAME_ATT, jobGroup);
		
		long repInterval = super.getRepeatInterval();
		elem.setAttribute(REP_INTERVAL_ATT, String.valueOf(repInterval));
		
		// Times are written only when set, which matches setConfiguration skipping empty date
		// attributes.
		Date start = super.getStartTime();
		if (start != null) {
			elem.setAttribute(DATE_START_ATT, String.valueOf(start.getTime()));
		}
		
		Date end = super.getEndTime();
		if (end != null) {
			elem.setAttribute(DATE_END_ATT, String.valueOf(end.getTime()));
		}
		
		return elem;
	}

}
