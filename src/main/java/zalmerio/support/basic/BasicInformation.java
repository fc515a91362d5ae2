/*
 * Captures installation facts passed in by the caller plus a snapshot of JVM memory and processor
 * figures, and renders them as a "BasicInformation" element or as text. The full constructor
 * stores the given values and then samples Runtime, so the memory numbers describe the moment of
 * construction. The no-arg constructor leaves them at -1. The master name is not stored but read
 * from Configuration on every render.
 */
package zalmerio.support.basic;

import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportResultData;

public class BasicInformation  implements SupportResultData{

	private static final long serialVersionUID = 4594962577126859835L;
	public static final String BASIC_INFORMATION_TAG = "BasicInformation";
	public static final String LICENSE_ATT= "isLicenseValid";
	public static final String WAR_ATT= "isWar";
	public static final String CONFIGURATION_PATH_ATT= "configurationPath";
	public static final String TIME_ZONE_ATT= "defultTimeZone";
	public static final String CURRENT_TIME_ATT= "currentTime";
	public static final String LOCALE_ATT= "locale";
	
	//RUNTIME ATTRIBUTES
	public static final String TOTAL_MEMORY_ATT= "totalMemory";
	public static final String USAGE_MEMORY_ATT= "usageMemory";
	public static final String USAGE_PERCENT_ATT= "usagePercent";
	public static final String MAXIMUM_MEMORY_ATT= "maximumMemory";
	public static final String AVAILABLE_PROCESSORS_ATT= "availableProcessors";
	
	public static final String MASTER_ATT = "master";
	
	protected boolean isLicenseValid ;
	protected boolean isWar ;
	protected String configurationPath;
	protected String defaultTimeZone;
	/**
	 * Stored and emitted verbatim as a preformatted string; no date conversion happens in this
	 * class.
	 */
	protected String currentime;
	protected String locale;
	
	//RUNTIME ATTRIBUTES
	protected long totalMemory = -1;
	protected long usageMemory = -1;
	protected long maxMemory = -1;
	protected long availableProcessors = -1;
	
	public BasicInformation( boolean isLicenseValid , boolean isWar , 
							 String configurationPath, String defaultTimeZone,
							 String currentime, String locale){
		this.isLicenseValid = isLicenseValid;
		this.isWar = isWar;
		this.configurationPath = configurationPath;
		this.defaultTimeZone = defaultTimeZone;
		this.currentime = currentime;
		this.locale = locale;
		
		// Sampling here, after the fields are set, ties the memory snapshot to object creation;
		// later renders still report these same figures.
		initRuntimeInfo();	
	}
	
	public BasicInformation(){}
	
	private void initRuntimeInfo(){
    	Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory();
        // Used memory is the currently reserved heap minus its free part, so it never exceeds
        // totalMemory, while maxMemory is the larger limit the heap may grow to.
        usageMemory = totalMemory - runtime.freeMemory();
        maxMemory = runtime.maxMemory();
        availableProcessors = runtime.availableProcessors();
    }
	
	public Element getAsXml(Document doc){
		Element elem = doc.createElement(BASIC_INFORMATION_TAG);
		
		// Booleans are written as "Yes"/"No" rather than true/false.
		String value = isLicenseValid ? "Yes" : "No";
		elem.setAttribute(LICENSE_ATT, value);
		
		value = isWar ? "Yes" : "No";
		elem.setAttribute(WAR_ATT, value);
		elem.setAttribute(CONFIGURATION_PATH_ATT, configurationPath);
		elem.setAttribute(TIME_ZONE_ATT, defaultTimeZone);
		elem.setAttribute(CURRENT_TIME_ATT, currentime);
		elem.setAttribute(LOCALE_ATT, locale);
		elem.setAttribute(TOTAL_MEMORY_ATT, String.valueOf(totalMemory));
		elem.setAttribute(USAGE_MEMORY_ATT, String.valueOf(usageMemory));
		// "#.##" keeps at most two decimals and drops trailing zeros: usageMemory 300 of
		// totalMemory 1024 gives 29.296875, written "29.3"; 256 of 1024 gives "25".
		DecimalFormat decFormat = new DecimalFormat("#.##");
		elem.setAttribute(USAGE_PERCENT_ATT, decFormat.format(usageMemory*100.0/totalMemory));
		elem.setAttribute(MAXIMUM_MEMORY_ATT, String.valueOf(maxMemory));
		elem.setAttribute(AVAILABLE_PROCESSORS_ATT, String.valueOf(availableProcessors));

		// Read from Configuration at render time, so two renders of the same object can show
		// different masters.
		elem.setAttribute(MASTER_ATT, Configuration.getMasterName());
		return elem;
	}
	
	/**
	 * Produces the same text as toString: label/value pairs appended with no separator or markup
	 * between them, and without the memory figures.
	 */
	public String toHtml(){
		StringBuffer sb = new StringBuffer();
		sb.append("Basic Information:");	
		
		String value = isLicenseValid ? "Yes" : "No";
		sb.append("Is License valid: " + value);
		
		value = isWar ? "Yes" : "No";
		sb.append("Is WAR: " + value);
		
		sb.append("Configuration Path: " + configurationPath);
		sb.append("TIME ZONE: " + defaultTimeZone);
		sb.append("CURRENT TIME: " + currentime);
		sb.append("LOCALE: " + locale);
		sb.append("Master: " + Configuration.getMasterName());

		return sb.toString();	
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Basic Information:");	
		
		String value = isLicenseValid ? "Yes" : "No";
		sb.append("Is License valid: " + value);
		
		value = isWar ? "Yes" : "No";
		sb.append("Is WAR: " + value);
		
		sb.append("Configuration Path: " + configurationPath);
		sb.append("TIME ZONE: " + defaultTimeZone);
		sb.append("CURRENT TIME: " + currentime);
		sb.append("LOCALE: " + locale);
		sb.append("Master: " + Configuration.getMasterName());

		return sb.toString();	
	}
	
	
	/**
	 * @return Returns the configurationPath.
	 */
	public String getConfigurationPath() {
		return configurationPath;
	}
	
	/**
	 * @param configurationPath The configurationPath to set.
	 */
	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}
	
	
	/**
	 * @return Returns the isLicenseValid.
	 */
	public boolean isLicenseValid() {
		return isLicenseValid;
	}
	
	/**
	 * @param isLicenseValid The isLicenseValid to set.
	 */
	public void setLicenseValid(boolean isLicenseValid) {
		this.isLicenseValid = isLicenseValid;
	}
	
	/**
	 * @return Returns the isWar.
	 */
	public boolean isWar() {
		return isWar;
	}
	
	/**
	 * @param isWar The isWar to set.
	 */
	public void setWar(boolean isWar) {
		this.isWar = isWar;
	}
	
	
	/**
	 * Returns the current-time string captured at construction or by the setter, not a live clock
	 * value.
	 */
	public String getCurrentime() {
		return currentime;
	}
	
	public void setCurrentime(String currentime) {
		this.currentime = currentime;
	}
	
	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}
	
	public void setDefaultTimeZone(String defaultTimeZone) {
		this.defaultTimeZone = defaultTimeZone;
	}
	
	/**
	 * @return Returns the locale.
	 */
	public String getLocale() {
		return locale;
	}
	/**
	 * @param locale The locale to set.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}
}
