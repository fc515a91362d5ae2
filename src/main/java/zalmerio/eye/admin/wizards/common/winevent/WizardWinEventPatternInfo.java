/*
 * Holds the settings for one Windows event log source on top of the generic configuration data:
 * machine name, log name, log type and record pattern. Those settings feed validity checks, a
 * readable parameter summary and the event log browser setup.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationDataInfo;

public class WizardWinEventPatternInfo extends WizardConfigurationDataInfo{
	
	protected String pattern;
	
	protected String machineName;
	
	protected String logName;
	
	protected String logType;
	
	public WizardWinEventPatternInfo()
	{
		
	}
	
	public WizardWinEventPatternInfo(String machineName, String logName, String logType)
	{
		this.machineName=machineName;
		this.logName=logName;
		this.logType=logType;
	}
	
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * Valid only if the parent check passes and log name, log type and pattern are all non-empty.
	 */
	@Override
	public boolean isValid()
	{
		if (!super.isValid())
			return false;
		if (logName == null || logName.length() == 0)
			return false;			
		if (logType == null || logType.length() == 0)
			return false;		
		if (pattern==null || pattern.length() == 0)
			return false;		
		
		return true;
	}

	
	/**
	 * Appends to the parent's list, showing a null machine as localhost; e.g. logType "System"
	 * with no log name adds ",machineName= localhost, logType= System".
	 */
	@Override
	public String getParametersList()
	{
		String result =super.getParametersList();
			
		result += ",machineName= "+(machineName!=null?machineName:"localhost");
		
		if (logName!= null)
		{
			result +=", logName= "+logName;
		}
		
		if (logType!= null)
		{
			result +=", logType= "+logType;
		}
		
		return result;
	}

	/**
	 * This data supplies no parser, so the result is always null.
	 */
	@Override
	public ZalmerioParser getParser() {
		return null;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
}
