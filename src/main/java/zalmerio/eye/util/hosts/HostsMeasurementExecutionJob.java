/*
 * A scheduled job that runs one measurement type over a list of hosts through
 * HostsMeasurementRunner. Its settings are read from and written to attributes of the job's XML
 * element, with hosts stored as a comma-separated string. When no host list is set, execute asks
 * HostsManager for the default hosts of the measurement type at run time.
 */
package zalmerio.eye.util.hosts;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;

public class HostsMeasurementExecutionJob extends XpoJob{
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String WRITER_TYPE_ATT = "writerType";
	public static final String HOSTS_ATT = "hosts";
	
	protected boolean isDefault = false;
	protected String measurementType;
	protected String measurementWriterType;
	protected String[] hosts;

	/*
	 * (non-Javadoc)
	 * @see zalmerio.eye.scheduler.XpoJob#execute()
	 */
	public void execute() {
		
		// Nothing runs unless the dashboard is valid and its component exists.
		if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()){
			return;
		}
		if(getMeasurementType() != null){
			String[] hosts = getHosts();
			if(hosts == null){
				// Hosts are resolved on every run in this case, so default hosts added later are
				// picked up without editing the job.
				hosts = HostsManager.getInstance().getAllDefaultMeasurementInfoHosts(getMeasurementType());
			}
			// An empty host list, whether configured or resolved, skips the run.
			if(hosts != null && hosts.length > 0){
				HostsMeasurementRunner runner = new HostsMeasurementRunner();
				runner.setDefault(isDefault());
				runner.setHosts(hosts);
				runner.setMeasurementType(getMeasurementType());
				runner.setMeasurementWriterType(getMeasurementWriterType());
				runner.run();
			}
		}
		

	}
	/*
	 * (non-Javadoc)
	 * @see zalmerio.eye.scheduler.XpoJob#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setMeasurementWriterType(XMLUtil.getAttribute(elem, WRITER_TYPE_ATT, null));
		String hostsStr = XMLUtil.getAttribute(elem, HOSTS_ATT, null);
		if(hostsStr != null && hostsStr.length() > 0){
			setHosts(hostsStr.split(","));
		}

	}

	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		if(getMeasurementType() != null){
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
		}
		if(getMeasurementWriterType() != null){
			elem.setAttribute(WRITER_TYPE_ATT, getMeasurementWriterType());
		}
		String hostsStr = getHostsAsString();
		// Default jobs never store their hosts, so after reloading, hosts is null and execute
		// resolves them again from HostsManager.
		if(hostsStr != null && !isDefault()){
			elem.setAttribute(HOSTS_ATT,hostsStr);
		}
		return elem;
	}

	/**
	 * Joins hosts with commas, the inverse of the split in setConfiguration; for {"a","b"} it
	 * gives "a,b". Null or empty gives null, so no attribute is written.
	 */
	protected String getHostsAsString(){
		if(hosts == null || hosts.length == 0){
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i =0; i< hosts.length; i++){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(hosts[i]);
		}
		return sb.toString();
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public String getMeasurementType() {
		return measurementType;
	}
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
	public String getMeasurementWriterType() {
		return measurementWriterType;
	}
	public void setMeasurementWriterType(String measurementWriterType) {
		this.measurementWriterType = measurementWriterType;
	}
	public String[] getHosts() {
		return hosts;
	}
	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}
	
}
