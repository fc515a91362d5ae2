/*
 * Describes one log declared in an Apache configuration, with the name of its LogFormat kept
 * beside the inherited pattern fields.
 */
package zalmerio.wizardsExt.apacheconf;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * A log an Apache httpd.conf declares (ErrorLog or CustomLog): its file name and directory, the
 * name of its LogFormat and the record pattern that format converts to.
 */
public class ApacheLogsInfo extends WizardConfigurationPatternInfo {

	protected String patternName;

	public ApacheLogsInfo() {
		super();
	}

	/**
	 * The log's name serves as its name, its description and its file-name pattern; the directory
	 * and record pattern are stored as given.
	 */
	public ApacheLogsInfo(String name, String dir, String patternName, String pattern) {
		super();
		setName(name);
		setDescription(name);
		setFileDir(dir);
		setFileNamePattern(name);
		this.patternName = patternName;
		setPattern(pattern);
	}

	public String getPatternName() {
		return patternName;
	}

	public void setPatternName(String patternName) {
		this.patternName = patternName;
	}
}
