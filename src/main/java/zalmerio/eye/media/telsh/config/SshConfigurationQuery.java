/*
 * Carries the values that choose configuration layers: short and full os type, host, username and
 * less version, all null until set. toString prints a null field as empty text.
 */
package zalmerio.eye.media.telsh.config;

import zalmerio.eye.automation.tasks.exe.ExeTask;

public class SshConfigurationQuery
{
	private String shortOsType = null;
	private String fullOsType = null;
	private String host = null;
	private String username = null;
	private String lessVersion;
	
	/**
	 * Runs uname on the local machine, not on host, and stores its output as the full os type;
	 * short os type, username and less version stay null. With no output the full os type is null
	 * and the manager skips the full os layer.
	 */
	public static SshConfigurationQuery createSshConfigurationQuery(String host)
	{
		// run uname locally
		ExeTask exec = new ExeTask();

		String cmd = "uname";
		exec.setExePath(cmd);
		exec.setRetriveOutput(true);
		exec.setWriteToEvent(false);
		
		// execute command
		exec.executeExe();

		String osType = exec.getOutput();
		// remove trailing newline
		if (osType != null && osType.endsWith("\n"))
		{
			osType = osType.substring(0,osType.length()-1);
		}
		
		SshConfigurationQuery sshConfigurationQuery = new SshConfigurationQuery();
		sshConfigurationQuery.setHost(host);
		sshConfigurationQuery.setFullOsType(osType);
		
		return sshConfigurationQuery;
	}
	
	public String getShortOsType()
	{
		return shortOsType;
	}
	
	public void setShortOsType(String shortOsType)
	{
		this.shortOsType = shortOsType;
	}
	
	public String getFullOsType()
	{
		return fullOsType;
	}
	
	public void setFullOsType(String fullOsType)
	{
		this.fullOsType = fullOsType;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getLessVersion()
	{
		return lessVersion;
	}

	public void setLessVersion(String lessVersion)
	{
		this.lessVersion = lessVersion;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("shortOsType = ");
		sb.append(shortOsType == null ? "":shortOsType);
		sb.append(", fullOsType = ");
		sb.append(fullOsType == null ? "":fullOsType);
		sb.append(", host = ");
		sb.append(host == null ? "":host);
		sb.append(", username = ");
		sb.append(username == null ? "":username);
		sb.append(", lessVersion = ");
		sb.append(lessVersion == null ? "":lessVersion);

		return sb.toString();
	}
}
