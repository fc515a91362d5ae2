/*
 * Quartz job details that also carry an XpoJob instance. The job's configuration is kept as an XML
 * element under XpoJob.JOB_TAG in its own XpoJobDataMap, which XpoJob reads back on each run.
 * setConfiguration loads the details and the job from a JobDetails element, and getConfiguration
 * rebuilds that element from the current job.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoJobDetails extends JobDetail implements XmlCofingFile{
	private static final long serialVersionUID = -4434973790295781067L;
	Logger log = Logger.getLogger(XpoJobDetails.class);
	public static final String JOB_DETAILS_TAG = "JobDetails";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT = "type";
	public static final String JOB_CLASS_ATT = "jobClass";
	
	public static final String DEF_GROUP = "DEFAULT";
	XpoJob job;
	XpoJobDataMap map;
	protected String id;
	protected String type;
	protected String name;
	/*
	 * Set once the job data map was replaced by an overwriting update; later overwrites are ignored.
	 */
	protected boolean wasOverwritten = false;
	
	public XpoJobDetails(){
		job = null;
		map = null;
		id = null;
		type = null;
		name = null;
		setGroup(DEF_GROUP);
	}

	public void setConfiguration(Element elem) {
		map = new XpoJobDataMap();
		Element jmt = XMLUtil.getFirstElementByTagName(elem, XpoJob.JOB_TAG);
		if (jmt != null){
			map.put(XpoJob.JOB_TAG, jmt);
		}
		
		String name = elem.getAttribute(NAME_ATT);
		setPresName(name);
		// A missing group attribute falls back to DEFAULT rather than an empty group.
		if (!elem.hasAttribute("group")){
			setGroup(DEF_GROUP);
		}else{
			setGroup(elem.getAttribute("group"));
		}
		
		
		String desc = elem.getAttribute(DESC_ATT);
		setDescription(desc);
		
		String jobCls = elem.getAttribute(JOB_CLASS_ATT);
		try {
			setJobClass(Class.forName(jobCls));
		} catch (Exception e) {
			log.error(e);
		}
		id = elem.getAttribute(ID_ATT);
		// setId also sets the Quartz name, so the id attribute, not the name attribute, identifies
		// the job in Quartz.
		setId(id);
		
		String stype = elem.getAttribute(TYPE_ATT);
		setType(stype);
		
		
		// The job instance is created from the job class only once. A later reload replaces the
		// map entry but keeps the existing instance.
		if (job == null){
			job = getXpoJob();
			job.setConfiguration(jmt);
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(JOB_DETAILS_TAG);
		
		if (job == null){
			job = getXpoJob();
			Element jmt = (Element)map.get(XpoJob.JOB_TAG);
			job.setConfiguration(jmt);
		}
		Element jobe = job.getConfiguration(doc);
		// The element just built is offered to the map with overwrite set, and it replaces the
		// stored one only on the first such call. When it does, the same element object sits in
		// the map and is appended below.
		updateJobDataMap(jobe, true);
		elem.appendChild(jobe);
		elem.setAttribute(NAME_ATT, getPresName() == null ? "" : getPresName());
		elem.setAttribute(DESC_ATT, getDescription() == null  ? "" : getDescription());
		elem.setAttribute(JOB_CLASS_ATT, getJobClass().getName());
		elem.setAttribute(ID_ATT, id == null ? "" : id);
		elem.setAttribute(TYPE_ATT, getType() == null ?  "": getType());
		return elem;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public XpoJobDataMap getXpoJobDataMap() {
		return map;
	}


	public String getId() {
		return id;
	}
	
	public void setPresName(String name){
		this.name =  name;
	}
	
	public String getPresName(){
		return this.name;
	}

	public void setId(String id) {
		this.id = id;
		super.setName(id);
	}

	public void setXpoJob(XpoJob job) {
		this.job = job;
		setJobClass(job.getClass());
		// The job's XML is stored only when the map is missing or lacks a job entry, so an
		// existing configuration stays.
		updateJobDataMap(job, false);
	}

	public XpoJob getXpoJob() {
		if (job == null){
			job = createXpoJob();
		}
		return job;
	}

	public XpoJob createXpoJob() {
		try {
			return (XpoJob)ClassResourceManager.createObject(getJobClass().getName());
		}catch(Exception e){
			log.error("Failed to create job", e);
		}
		return null;
	}
	
	protected void updateJobDataMap(XpoJob job, boolean overwrite){
		try {
			Element jobElement = job.getConfiguration(XMLUtil.buildXml());
			if (jobElement != null){
				updateJobDataMap(jobElement, overwrite);
			}
		} catch (Exception e) {
		}
	}
	
	protected void updateJobDataMap(Element jobElement, boolean overwrite){
		// Replaces the map when there is none, when it lacks the job entry, or once for an
		// overwriting call. For example, after setConfiguration filled the map, setXpoJob leaves
		// it, the first getConfiguration replaces it, and later ones keep it.
		if (jobElement!= null && (map == null || !map.containsKey(XpoJob.JOB_TAG) || (overwrite && !wasOverwritten) )){
			if (overwrite){
				wasOverwritten = true;
			}
			map = new XpoJobDataMap();
			map.put(XpoJob.JOB_TAG, jobElement);
		}
	}
	
	public Object clone() {
		XpoJobDetails details = null;
		try {
			details = (XpoJobDetails)super.clone();
			// The job and map are cloned so the copy does not share them. If the job's clone
			// fails, the error is logged and the copy still refers to this job and map.
			if (job != null) {
				details.job = (XpoJob)job.clone();
			}
			if (map != null){
				details.map = (XpoJobDataMap)map.clone();
			}
		}catch(CloneNotSupportedException e) {
			log.error("Failed to clone XpoJobDetails", e);
		}
		return details;
	}
}
