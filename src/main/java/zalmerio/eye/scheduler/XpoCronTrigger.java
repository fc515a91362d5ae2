/*
 * Quartz cron trigger that reads and writes itself as a Trigger XML element. setConfiguration
 * copies name, group, job name and job group, start and end times, misfire instruction and cron
 * expression from attributes, and getConfiguration writes them back. An ignoreFirstMisfire flag is
 * kept alongside the Quartz settings.
 */
package zalmerio.eye.scheduler;

import java.util.Date;

import org.quartz.CronTrigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoCronTrigger extends CronTrigger implements XmlCofingFile {
	private static final long serialVersionUID = -2983692378420153722L;
	public static final String TRIGGER_TAG = "Trigger";
	public static final String CRON_EXP_ATT = "cronexp"; 
	public static final String NAME_ATT = "name"; 
	public static final String ID_ATT = "id"; 
	public static final String GROUP_ATT = "group"; 
	public static final String JOB_NAME_ATT = "jobName"; 
	public static final String JOB_GROUP_NAME_ATT = "jobGroup"; 
	public static final String DATE_START_ATT = "startDate";
	public static final String DATE_END_ATT = "endDate";
	public static final String MISSFIRE_ATT = "misfireInstruction";
	public static final String IGNORE_FIRST_MISFIRE_ATT = "ignoreFirstMisfire";
	
	
	public XpoCronTrigger() {
		super();	
		// DO_NOTHING holds until a stored misfire value above zero replaces it.
		setMisfireInstruction(MISFIRE_INSTRUCTION_DO_NOTHING);
	}

	public void setConfiguration(Element elem) {
		String endtime = elem.getAttribute(DATE_END_ATT);
		if (endtime != null && endtime.length() > 0){
			// Times are stored as millisecond counts. A value that does not parse is ignored and
			// the previous end time stays; the start time below works the same way.
			long end = -1;
			try{
				end = Long.parseLong(endtime);
				Date ed = new Date(end);
				super.setEndTime(ed);
			} catch (Exception e){
				
			}
		}
		String startime = elem.getAttribute(DATE_START_ATT);
		if (startime != null && startime.length() > 0){
			long start = -1;
			try{
				start = Long.parseLong(startime);
				Date ed = new Date(start);
				super.setStartTime(ed);
			} catch (Exception e){
				
			}
		}

		String name = elem.getAttribute(NAME_ATT);
		super.setName(name);

		String group = elem.getAttribute(GROUP_ATT);
		super.setGroup(group);
		String jobName = elem.getAttribute(JOB_NAME_ATT);
		super.setJobName(jobName);
		String jobGroup = elem.getAttribute(JOB_GROUP_NAME_ATT);
		super.setJobGroup(jobGroup);

		String cronExp = elem.getAttribute(CRON_EXP_ATT);
		int missfire = XMLUtil.getAttribute(elem, MISSFIRE_ATT, -1);
		// Only a value above zero is applied. With the attribute absent, the -1 default is used,
		// and a stored 0 is also skipped, so the constructor's instruction stays.
		if (missfire > 0){
			setMisfireInstruction(missfire);
		}
		try{
			// An invalid expression is swallowed and the previous cron expression stays in place.
			super.setCronExpression(cronExp);
		}catch (Exception e){
		}
		setIgnoreFirstMisfire(XMLUtil.getAttribute(elem, IGNORE_FIRST_MISFIRE_ATT, false));
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(TRIGGER_TAG);
		elem.setAttribute("classKey", this.getClass().getName());
		
		String cronExp = getCronExpression();
		elem.setAttribute(CRON_EXP_ATT, cronExp);
		
		String name = "";
		
		// Quartz forms the full name as group.name, so it normally contains the group and the
		// plain name is written. For example, group "G" and name "n" give full name "G.n", and "n"
		// is written.
		if (super.getFullName().indexOf(super.getGroup()) == -1){
			name = super.getFullName();
		}
		else{
			name = super.getName();
  		}

		elem.setAttribute(NAME_ATT, name);
		
		String group = super.getGroup();
		elem.setAttribute(GROUP_ATT, group);
		String jobName = super.getJobName();
		elem.setAttribute(JOB_NAME_ATT, jobName);
		String jobGroup = super.getJobGroup();
		elem.setAttribute(JOB_GROUP_NAME_ATT, jobGroup);
		
		elem.setAttribute(MISSFIRE_ATT, String.valueOf(getMisfireInstruction()));
		// The ignore flag is written only with FIRE_ONCE_NOW. Otherwise it is absent and reads
		// back as false.
		if (getMisfireInstruction() == MISFIRE_INSTRUCTION_FIRE_ONCE_NOW){
			elem.setAttribute(IGNORE_FIRST_MISFIRE_ATT, String.valueOf(isIgnoreFirstMisfire()));
		}
		return elem;
	}

	protected boolean ignoreFirstMisfire = false;

	public boolean isIgnoreFirstMisfire() {
		return ignoreFirstMisfire;
	}

	public void setIgnoreFirstMisfire(boolean ignoreFirstMisfire) {
		this.ignoreFirstMisfire = ignoreFirstMisfire;
	}
	
}
