package zalmerio.wizardsExt.apacheconf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.wizardsExt.javaLogging.LoggingConfigurator;

/**
 * 
 * This class is configurator for configuration file. 
 * This class read the data from the file and create the array of ApacheLogsInfo. 
 * 
 */
public class ApacheConfigurator extends WizardConfigurator
{
	protected static Logger logger = Logger.getLogger(LoggingConfigurator.class);

	/** the default pattern which of the Error.log */
	protected static final String DEFAULT_PATTERN = "[{date:Date,EEE MMM dd HH:mm:ss yyyy}] [{priority,debug;info;notice;warn;error;crit;alert;emerg}] {string:Message}";
	
	//keys
	/**
	 *  This field contain the prefix of the "ErrorLog" in the configuration file. 
	 */
	protected static final String KEY_ERROR_LOG = "ErrorLog";
	/**
	 *  This field contain the prefix of the "LogFormat" in the configuration file. 
	 */
	protected static final String KEY_LOG_FORMAT = "LogFormat";
	/** 
	 *  This field contain the prefix of the "CustomLog" in the configuration file. 
	 */
	protected static final String KEY_CUSTOM_LOG = "CustomLog";
	
	/**
	 * The repository info id used when an error log info is inserted to the repository.
	 */
	protected static final String ERROR_LOG_REP_INFO_ID = "error";
	/**
	 * The repository info id used when an access log info is inserted to the repository.
	 */
	protected static final String ACCESS_LOG_REP_INFO_ID = "access";
	
	protected String strLogName = null;
	protected String strLogDir = null;
	protected String strPatternName = null;
	protected ApacheLogsInfo apacheLogInfo; //current log info
	protected ArrayList ApacheLogsInfoList;//all loge info
	
	/**
	 * Maps the name of a format to its pattern. Formats not found here get the default pattern.
	 */
	public static HashMap patternNameMap;
	
	/**
	 * Resets the pattern map; ErrorLog entries always use the default pattern.
	 */
	public ApacheConfigurator()
	{
		// The map is static, so each new instance clears the formats collected by any earlier
		// instance.
		patternNameMap = new HashMap();
		patternNameMap.put(KEY_ERROR_LOG, DEFAULT_PATTERN);
	}
	
	/**
	 * This method pars the configuration file, and put the data into ArrayList, 
	 *  each element is object of ApacheLogsInfo 
	 */

	public void parseConfiguration()
	{
		InputStream input = null;
		try
		{
			input = getInputStream(file);
			// With no input stream nothing is parsed and the earlier results are left as they
			// were.
			if (input != null)
			{
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
				ApacheLogsInfoList = new ArrayList();
				String strLine = null, key = null,nextToken=null;
				while ((strLine = bufferedReader.readLine()) != null)
				{
					strLine = strLine.trim();

					// Only whole-line comments are skipped; directive names are matched
					// case-sensitively below.
					if (strLine.length() == 0 || strLine.startsWith("#"))
					{
						continue;
					}
					StringTokenizer line = new StringTokenizer(strLine);

					if (line.hasMoreTokens())
					{
						key = line.nextToken();
						if (key.equals(KEY_ERROR_LOG))
						{
							//insert values from file 
							if (line.hasMoreTokens())
							{
								nextToken=line.nextToken();
								// Quotes are stripped so a quoted path gives the same name and
								// directory as an unquoted one.
								nextToken=ZalmerioUtil.replaceAll(nextToken,"\"","");
								strLogName = getLogName(nextToken);
								strLogDir = getLogDir(nextToken);
							}
							// The pattern name is KEY_ERROR_LOG, which the constructor maps to
							// DEFAULT_PATTERN.
							apacheLogInfo = new ApacheLogsInfo(strLogName, strLogDir,KEY_ERROR_LOG, DEFAULT_PATTERN);

							if (apacheLogInfo.isValid())
							{
								apacheLogInfo.setActualFilePath(getActualFilePath());
								if (wizardInfo != null)
									apacheLogInfo.setAccount(wizardInfo.getAccount());
								apacheLogInfo.setFileNamePattern(apacheLogInfo.getName() + "{string}");

								ApacheLogsInfoList.add(apacheLogInfo);
								updateRepositoryInfo(apacheLogInfo, ERROR_LOG_REP_INFO_ID);
							}
							else
								logger.error("Log File " + apacheLogInfo.toString() + " is not valid");
						}
						else if (key.equals(KEY_CUSTOM_LOG))
						{
							//insert values from file 
							if (line.hasMoreTokens())
							{
								nextToken=line.nextToken();
								nextToken=ZalmerioUtil.replaceAll(nextToken,"\"","");
								strLogName = getLogName(nextToken);
								strLogDir = getLogDir(nextToken);
							}
							strPatternName=line.hasMoreTokens() ? line.nextToken() : null;
							apacheLogInfo = new ApacheLogsInfo(strLogName, strLogDir, strPatternName,DEFAULT_PATTERN);

							if (apacheLogInfo.isValid())
							{
								apacheLogInfo.setActualFilePath(getActualFilePath());
								if (wizardInfo != null)
									apacheLogInfo.setAccount(wizardInfo.getAccount());
								apacheLogInfo.setFileNamePattern(apacheLogInfo.getName() + "{string}");

								ApacheLogsInfoList.add(apacheLogInfo);
								updateRepositoryInfo(apacheLogInfo, ACCESS_LOG_REP_INFO_ID);
							}
							else
								logger.error("Log File " + apacheLogInfo.toString() + " is not valid");
						}
						
						else if (key.equals(KEY_LOG_FORMAT))
						{

							// The whole trimmed line is passed because the quoted format contains
							// spaces and cannot be taken as a single token.
							insertPatternToMap(strLine);
						}
					}
				}
				bufferedReader.close();
				// Patterns are resolved only after the whole file is read, so a LogFormat line may
				// come before or after the CustomLog lines that use it.
				if(!ApacheLogsInfoList.isEmpty())
					this.insertLogInfoToList();
			}
		}
		catch (IOException e)
		{
			logger.error("Failed to parseConfiguration of file " + file, e);
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				logger.error("Could not close [" + file + "].", e);
			}
		}
	}
	

	private void insertPatternToMap(String strLine)
	{
		int beginIndx = strLine.indexOf('"');
		int endIndx = strLine.lastIndexOf('"');
		
		// Needs two distinct quote characters; a line with one quote or none adds nothing to the
		// map.
		if(beginIndx<endIndx)
		{
			
			String pattern = setPattern(strLine.substring(beginIndx+1,endIndx)).trim();
			beginIndx=endIndx+1;
			endIndx = strLine.length();
			if(beginIndx<endIndx)
			{
				// The character right after the closing quote is skipped and trim removes the
				// rest, so for LogFormat "%h %l" common the name is common and the pattern is
				// {text:Source IP,Source IP} {string:LogName}.
				String patternName = strLine.substring(beginIndx+1,endIndx).trim();
				patternNameMap.put(patternName,pattern);
			}
		}
	}


	/**
	 * Converts an Apache LogFormat string to a log pattern.
	 */
	private String setPattern(String pattern)
	{
		// Runs first so a literal %% becomes % before any code is matched.
		pattern = ZalmerioUtil.replaceAll(pattern,"%%","%");
		// The escaped-quote forms are replaced before the bare codes below; otherwise the bare %r,
		// %{Referer}i and %{User-Agent}i replacements would consume them first.
		pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%r\\\"","\"{string:Method} {string:URL} {string:Protocol}\"");
		pattern = ZalmerioUtil.replaceAll(pattern,"%>s","{number:Status}");
		pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%{Referer}i\\\"","\"{text:Referer}\"");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{Referer}i -> %U","{text:Referer}");
		pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%{User-Agent}i\\\"","\"{text:UserAgent}\"");
		pattern = ZalmerioUtil.replaceAll(pattern,"%a","{text:RemoteIpAddress}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%A","{text:LocalIpAddress}");
		
		pattern = ZalmerioUtil.replaceAll(pattern,"%B","{number}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%b","{string:Message}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}C","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%D","{number}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{FOOBAR}e","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%h","{text:Source IP,Source IP}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%H","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%f","{text:FileName}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}i","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%m","{string:RequstedMethod}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}n","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}o","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%p","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%P","{string}");
		
		pattern = ZalmerioUtil.replaceAll(pattern,"%{format}P","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%l","{string:LogName}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%q","{string:QueryString}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%r","{string:Method} {string:URL} {string:Protocol}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%{format}t","{string}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%T","{number:RequestTime}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%u","{string:RemoteUser}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%U","{text:URLPath}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%v","{text:ServerName}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%V","{text:ServerCanonicalName}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%X","{string:ConnectionStatus}");
		
		// Runs after %{format}t, so that form has already been replaced and only a bare %t is left
		// here.
		pattern = ZalmerioUtil.replaceAll(pattern,"%t","[{date:Date,dd/MMM/yyyy:HH:mm:ss Z}]");
		pattern = ZalmerioUtil.replaceAll(pattern,"%b","{text}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%I","{text}");
		pattern = ZalmerioUtil.replaceAll(pattern,"%O","{text}");
		
		return pattern;
	}

	/**
	 * For each log file info we set the pattern based on the name of the pattern
	 * and insert the log info in the list 
	 */
	private void insertLogInfoToList()
	{
		// Replaces the list on every parse that found at least one valid entry.
		list = new ArrayList();
		ApacheLogsInfo logInfo = new ApacheLogsInfo();

		for (int i = 0; i< ApacheLogsInfoList.size();i++)
		{
			logInfo = (ApacheLogsInfo) ApacheLogsInfoList.get(i);

			// Names with no LogFormat entry fall back to DEFAULT_PATTERN.
			logInfo.setPattern(getPatternByName(logInfo.getPatternName()));
			
			// Checked again now that the pattern has been set.
			if(logInfo.isValid())
				list.add(logInfo);
		}
	}

	/**
	 * For each file there is a pattern. patternNameMap contain the name of 
	 * the pattern as a key and the pattern as a value so we find the pattern
	 * of specific file based on patternName. 
	 */
	private String getPatternByName(String patternName)
	{
		String pattern = (String) patternNameMap.get(patternName);
		if (pattern == null)
		{
			return DEFAULT_PATTERN;
		}

		return pattern;
	}
	
	/**
	 * Return the name of the log file
	 * 
	 * @param strLine -
	 *            the log file path
	 * @return name
	 */
	protected String getLogName(String strLine)
	{
		File logFile = null;
		// With an SSH account the path is wrapped in MediaFile instead of a local File; either way
		// the last path element is returned, so /var/log/httpd/error_log gives error_log.
		if (usingSshAccount())
			logFile = new MediaFile(strLine);
		else
			logFile = new File(strLine);
		return logFile.getName();
	}

	
	
	
}
