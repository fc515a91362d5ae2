/*
 * Holds the state every transformer shares: the log browsing manager it reads from, the type code
 * set by the factory, a job status, listeners, an event limit and a flag for source attributes.
 * Subclasses provide configuration, data transformation and file output. Without an override,
 * transformDataFile runs over all the data.
 */
package zalmerio.eye.data.transform;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;

public abstract class Transformer {
	
	/**
	 * Created in the constructor; addTransformationListener also recreates it if a subclass sets
	 * it to null.
	 */
	protected Vector listeners = null;
	
	protected LogBrowsingManager lbm = null;
	
	protected Integer type = null;
	
	protected JobStatus status = null;

	/**
	 * Zero, the default, or a negative value means no limit, as TextTransformer reads it.
	 */
	protected long maxEventsToTransform = 0;
	
	protected boolean addSourceAttributes = false;

	/**
	 * Placed in record tags and replaced with the text from getSourceAttributesStr.
	 */
	final protected String SOURCE_ATTRIBUTES_PLACEHOLDER = "[SOURCE_ATTRIBUTES]";
	
	public Transformer () {
		listeners = new Vector ();
		status = new JobStatus();
	}
	
	public void setLogBrowsingManager (LogBrowsingManager _lbm) {
		lbm = _lbm;
	}
	
	public LogBrowsingManager getLogBrowsingManager () {
		return lbm;
	}
	
	public void setType (Integer _type) {
		this.type = _type;
	}
	
	public Integer getType () {
		return this.type;
	}

	public void addTransformationListener (TransformationListener tl) {
		if (tl==null)
			return;
		
		if (listeners==null)
			listeners = new Vector();
				
		listeners.add (tl);
	}
	
	/**
	 * Notifies listeners in the order they were added, on the caller's thread; a null event is
	 * ignored.
	 */
	public void fireTransoformationStatus (TransformationEvent evt) {
		if (evt==null)
			return;
		
		if (listeners==null)
			return;
		
		Enumeration enumeration = listeners.elements();
		
		TransformationListener list = null;
		
		while (enumeration.hasMoreElements()) {
			list = (TransformationListener)enumeration.nextElement();
			list.transofrmationStatusChanged (evt);
		}
	}
	
	/**
	 * TextTransformer overrides this to start from the current position instead.
	 */
	public void transformDataFile () {
		transformAllDataFile ();
	}	
	
	public abstract void setConfiguration (Element elem);
	
	public abstract Element getConfiguration(Document doc);
	
	public abstract void transformAllDataFile ();
	
	public abstract List transformCurrentData ();	
	
	public abstract File[] getTransformedDataAsFiles();

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public String getCurrentStatus(){
		if(status!=null)
			return status.getCurrentStatus();
		else
			return null;
	}

	public long getMaxEventsToTransform() {
		return maxEventsToTransform;
	}

	public void setMaxEventsToTransform(long maxEventsToTransform) {
		this.maxEventsToTransform = maxEventsToTransform;
	}

	public boolean isAddSourceAttributes() {
		return addSourceAttributes;
	}

	public void setAddSourceAttributes(boolean addSourceAttributes) {
		this.addSourceAttributes = addSourceAttributes;
	}
	
	/**
	 * Returns logName="name" only when the flag is on and a manager is set; otherwise it returns
	 * an empty string, so the placeholder disappears from the tag. Example: a log named app gives
	 * logName="app".
	 */
	protected String getSourceAttributesStr() {
		StringBuffer sourceAttributesStr = new StringBuffer(); 
		
		if (isAddSourceAttributes() && lbm != null) {
			sourceAttributesStr.append("logName=\"");
			sourceAttributesStr.append(lbm.getName());
			sourceAttributesStr.append("\"");
		}
		
		return sourceAttributesStr.toString();
	}
	
}
