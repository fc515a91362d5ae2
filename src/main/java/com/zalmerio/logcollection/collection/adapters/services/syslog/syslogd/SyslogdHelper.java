/*
 * Builds a SyslogdConfiguration whose file location is local or SSH depending on the account, and
 * fills its syslogd settings from the syslogd properties with hard-coded fallbacks. It also runs
 * the configured restart command where the configuration lives: over SSH through Executable, or
 * locally through sh -c so shell syntax in the command works. createRule parses the rule form into
 * a SyslogdRule and reports problems into the ErrorModel. A missing selection is recorded but
 * parsing goes on, while a missing log file makes it return null.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Unix syslogd helpers: the configuration of the syslogd of a host (this one, or an SSH
 * account's), signalling it to reread its configuration, and a rule from the rule form.
 */
public class SyslogdHelper {

	protected static final Logger log = Logger.getLogger(SyslogdHelper.class);

	/**
	 * The syslogd configuration of the account's host (read over SSH for an "ssh" account,
	 * locally otherwise), with the pid file and commands of syslogd.xml.
	 */
	public static ServiceConfiguration getConf(Account acc) {
		// The properties may be absent; every setting then takes the fallbacks of the else branch
		// below.
		SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
		String confFilePath = prop != null ? prop.getProperty("confFilePath", SyslogdConfiguration.DEFAULT_SYSLOGD_CONF_FILE)
				: SyslogdConfiguration.DEFAULT_SYSLOGD_CONF_FILE;
		// Only an account of type "ssh" gets an SSHLocationInfo; a null account or any other type
		// reads the file locally.
		FileLocationInfo info = (acc != null && "ssh".equals(acc.getType())) ? new SSHLocationInfo() : new FileLocationInfo();
		info.setAccount(acc);
		info.setPath(confFilePath);
		// init runs only once the account and path are in place.
		info.init();
		SyslogdConfiguration conf = new SyslogdConfiguration(info);
		if (prop != null) {
			conf.setSyslogdPidPath(prop.getProperty("syslogdPidPath", "/var/run/syslogd.pid"));
			// runCmd falls back to what the new configuration already holds, while stop and
			// restart fall back to the class constants.
			conf.setRunCommand(prop.getProperty("runCmd", conf.getRunCommand()));
			conf.setStopCommand(prop.getProperty("stopCmd", SyslogdConfiguration.DEFAULT_SYSLOG_STOP_COMMAND));
			conf.setRestartCommand(prop.getProperty("restartCmd", SyslogdConfiguration.DEFAULT_SYSLOG_RESTART_COMMAND));
		} else {
			// Without properties the run command keeps the configuration's own value.
			conf.setSyslogdPidPath("/var/run/syslogd.pid");
			conf.setStopCommand(SyslogdConfiguration.DEFAULT_SYSLOG_STOP_COMMAND);
			conf.setRestartCommand(SyslogdConfiguration.DEFAULT_SYSLOG_RESTART_COMMAND);
		}
		return conf;
	}

	/**
	 * Runs the restart command (by default kill -SIGHUP of the pid in the pid file) where the
	 * configuration lives, so syslogd rereads it. Returns the command's result, or null.
	 */
	public static ExecutionResult restartSyslogd(SyslogConfiguration conf) {
		if (conf == null) {
			return null;
		}
		String command = conf.getRestartCommand();
		// An empty configured command counts as unset.
		if (command == null || command.length() == 0) {
			command = SyslogdConfiguration.DEFAULT_SYSLOG_RESTART_COMMAND;
		}
		// A configuration that is not a SyslogdConfiguration, or one without a pid path, uses
		// /var/run/syslogd.pid.
		String pidPath = conf instanceof SyslogdConfiguration ? ((SyslogdConfiguration) conf).getSyslogdPidPath() : null;
		if (pidPath == null) {
			pidPath = "/var/run/syslogd.pid";
		}
		// Every SYSLOG_PID placeholder in the command is replaced by the pid file path before the
		// command runs.
		command = ZalmerioUtil.replaceAll(command, SyslogdConfiguration.SYSLOG_PID, pidPath);
		// An explicit exec location wins; otherwise the command runs where the configuration file
		// is.
		LocationInfo location = conf.getExecLocation() != null ? conf.getExecLocation() : conf.getConfLocation();
		Account acc = location != null ? location.getAccount() : null;
		ExecutionResult result;
		// The same test as getConf: only an ssh account runs remotely.
		if (acc != null && "ssh".equals(acc.getType())) {
			// the remote shell runs the command line
			Executable exec = new Executable();
			exec.setLocation(location);
			exec.setExePath(command);
			result = exec.run();
		} else {
			result = runLocalShellCommand(command);
		}
		if (log.isDebugEnabled())
			log.debug("syslogd restart command " + command + " ended with " + (result != null ? result.getExecutionStatus() : -1));
		return result;
	}

	/**
	 * Runs a command line through the local shell (the restart command uses back quotes).
	 */
	protected static ExecutionResult runLocalShellCommand(String command) {
		// If starting or reading fails, this result is returned without output and without a
		// status set here.
		ExecutionResult result = new ExecutionResult(1);
		try {
			// The whole command is a single argument to sh -c, so the shell expands back quotes
			// and pipes in it.
			ProcessBuilder pb = new ProcessBuilder(new String[] { "sh", "-c", command });
			// Merging stderr into stdout leaves one stream to drain, so the process cannot block
			// on a full error pipe while only stdout is read.
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream()));
			java.util.List output = new java.util.LinkedList();
			String line;
			// All output is read before waitFor, so a command with a lot of output does not stall
			// on a full pipe.
			while ((line = reader.readLine()) != null) {
				output.add(line);
			}
			reader.close();
			result.setOutput(output);
			// waitFor returns the process exit code, which is stored as the execution status.
			result.setExecutionStatus(proc.waitFor());
		} catch (Exception e) {
			log.error("Failed to run " + command, e);
		}
		return result;
	}

	/**
	 * A rule from the rule form: the facility/priority check boxes ("[facility index]-[priority
	 * index][suffix]" = "true") and the log file ("logFilePath[suffix]").
	 */
	public static SyslogdRule createRule(Syslog syslog, HttpServletRequest request, ErrorModel errModel) {
		String suffix = request.getParameter("suffix");
		// A missing suffix is treated as empty, so the parameter names are then plain, such as
		// "0-3" and "logFilePath".
		if (suffix == null) {
			suffix = "";
		}
		SyslogConfigurationProperties props = SyslogConfigurationManager.getInstance().getSyslogProperties();
		// Without syslog properties there are no facilities or priorities, so no box can match and
		// the no-selection error is added.
		Facility[] facilities = props != null ? props.getFacilities() : new Facility[0];
		Priority[] priorities = props != null ? props.getPrioritiesOrdered() : new Priority[0];
		SyslogdSelector selector = new SyslogdSelector();
		selector.setEditable(true);
		boolean hasPriority = false;
		for (int i = 0; facilities != null && i < facilities.length; i++) {
			for (int j = 0; priorities != null && j < priorities.length; j++) {
				// Box names use array indexes: with suffix "_2", facility 1 and priority 3 are
				// read from "1-3_2", and only the exact value "true" selects.
				if ("true".equals(request.getParameter(i + "-" + j + suffix))) {
					hasPriority = true;
					selector.add(facilities[i], priorities[j]);
				}
			}
		}
		// The missing selection is only recorded and parsing goes on, so a missing log file is
		// reported in the same pass.
		if (!hasPriority) {
			errModel.addError("No Facility/Priority selected");
		}
		// The selector's text is built from the pairs just added.
		selector.setSelector(selector.getStringRepresentation());
		String logFilePath = request.getParameter("logFilePath" + suffix);
		// A blank path fails the rule; otherwise the trimmed path becomes the rule's only action.
		if (logFilePath == null || logFilePath.trim().length() == 0) {
			errModel.addError("No log file entered");
			return null;
		}
		SyslogdRule rule = new SyslogdRule();
		rule.addSelector(selector);
		rule.addAction(new SyslogdAction(logFilePath.trim()));
		rule.setZalmerioEntry(true);
		return rule;
	}
}
