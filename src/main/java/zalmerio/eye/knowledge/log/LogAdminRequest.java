/*
 * Request carrying the sample lines and the optional log file of a log to recognise, with three
 * switches that choose which detections run. All switches start true, so a caller turns detections
 * off rather than on. Events and file start null, and nothing here checks that either is set.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;

import zalmerio.eye.knowledge.KnowledgeRequest;

/**
 * A request to recognise a log: sample lines (events) and optionally the log file, with the
 * detections to run.
 */
public class LogAdminRequest extends KnowledgeRequest {

	static final long serialVersionUID = 1L;

	/**
	 * The array is stored as given, not copied, so later changes the caller makes to it are seen
	 * here.
	 */
	protected String[] events;

	protected File file;

	protected boolean doAutomaticDetection = true;

	protected boolean doPatternTemplatesDetection = true;

	protected boolean doTemplatesDetection = true;

	public String[] getEvents() {
		return events;
	}

	public void setEvents(String[] events) {
		this.events = events;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isDoAutomaticDetection() {
		return doAutomaticDetection;
	}

	public void setDoAutomaticDetection(boolean doAutomaticDetection) {
		this.doAutomaticDetection = doAutomaticDetection;
	}

	public boolean isDoPatternTemplatesDetection() {
		return doPatternTemplatesDetection;
	}

	public void setDoPatternTemplatesDetection(boolean doPatternTemplatesDetection) {
		this.doPatternTemplatesDetection = doPatternTemplatesDetection;
	}

	public boolean isDoTemplatesDetection() {
		return doTemplatesDetection;
	}

	public void setDoTemplatesDetection(boolean doTemplatesDetection) {
		this.doTemplatesDetection = doTemplatesDetection;
	}
}
