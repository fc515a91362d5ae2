/*
 * Turns the text output of Unix monitoring commands (mpstat, top, free, swap, df) into
 * HostMeasurement objects for cpu, memory and disk space. getCommand reads the configured command
 * line for a measurement type through SshUtil, and getCommandKey reduces that line to a short
 * command name. createHostMeasurementFromResult then dispatches by measurement type and by OS
 * (SunOS or not) to a parser. Each parser splits the output into lines, reads a timestamp from the
 * first line and matches the remaining lines against regular expressions; the defaults can be
 * overridden by SshUtil properties. Each matched row becomes a string array that is fed to
 * HostMeasurement.update, and the results are chained with HostMeasurements.addHostMeasurement.
 * The only shared state is the static commands map, which is filled once in the static
 * initializer.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.media.telsh.config.SshConfiguration;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

/**
 * Every member is static, so the parse methods work only on their arguments and the commands map;
 * the nested RegExpInfo carries the group layout of each top pattern.
 */
public class UnixMeasurementExecutionHelper {
	
	/**
	 * These short names are what getCommandKey returns and what the parsers compare with equals; a
	 * full command line such as "mpstat 1 1" must be reduced to them first, or no parser branch is
	 * taken.
	 */
	public static final String MPSTAT_COMMAND="mpstat";
	public static final String TOP_COMMAND="top";
	public static final String MPSTAT_RESULT_HEADER_REGEXP=".*\\s+(\\d+)[\\.\\\\/]+(\\d+)[\\.\\\\/]+(\\d+).*";
	/**
	 * Default mpstat row: group 1 is the clock time plus the word after it (e.g. "10:15:01 AM"),
	 * group 2 is the CPU column, and groups 3 to 5 are the next three columns, read as user, nice
	 * and system percentages.
	 */
	public static final String MPSTAT_RESULT_REGEXP="(\\d+:\\d+:\\d+\\s+\\w+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+).*";
	/**
	 * SunOS mpstat row: group 1 is the CPU id, then eleven integer columns are skipped, and groups
	 * 2 to 5 are the following four integer columns; getSunOsCpuValues sums groups 2 and 3.
	 * Decimal values in these columns make the line fail to match.
	 */
	public static final String SUN_OS_MPSTAT_RESULT_REGEXP="\\s*(\\S+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+\\d+\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*";
	
	/**
	 * Default top summary: group 1 is whatever follows "Cpu" before the colon, and groups 2 to 5
	 * are the us, sy, ni and id percentages, in that order.
	 */
	public static final String TOP_RESULT_REGEXP="Cpu(\\S+)\\s*:\\s*(\\S+)%\\s*us,\\s*(\\S+)%\\s*sy,\\s*(\\S+)%\\s*ni,\\s*(\\S+)%\\s*id,.*";
	/**
	 * Layout for TOP_RESULT_REGEXP in the form parsed by getRegExpInfo: an id equal to "all"
	 * (ignoring case) becomes "CPU", and groups 1, 2, 3 and 4 supply the id, us, sy and ni.
	 */
	public static final String TOP_RESULT_REGEXP_INFO="all;1,2,3,4";
	
	public static final String FREE_COMMAND="free";
	/**
	 * The "Mem:" row of free: groups 1 to 3 are total, used and free, as integers only.
	 */
	public static final String FREE_RESULT_REGEXP="Mem:\\s*(\\d+)\\s*(\\d+)\\s*(\\d+).*";
	public static final String SWAP_COMMAND="swap";
	/**
	 * Groups 3 and 4 are the used and available kilobyte counts; getSunOsMemoryValues ignores
	 * groups 1 and 2.
	 */
	public static final String SUN_OS_SWAP_RESULT_REGEXP="total: (\\d+)k bytes allocated \\+ (\\d+)k reserved = (\\d+)k used, (\\d+)k available";
	public static final String DF_COMMAND="df";
	/**
	 * df row with a type column: 1 file system, 2 type, 3 total, 4 used, 5 available (integer
	 * blocks), 6 use percent without '%', 7 mount point. Leading and trailing spaces are allowed.
	 */
	public static final String DF_RESULT_REGEXP="\\s*(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)%\\s+(\\S+)\\s*";
	/**
	 * Same layout as DF_RESULT_REGEXP, except that the use percent must be an integer.
	 */
	public static final String SUN_OS_DF_RESULT_REGEXP="\\s*(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)%\\s+(\\S+)\\s*";
	
	/**
	 * Output is split into lines on this separator, and the first line must be the timestamp in
	 * the caller's dateFormat.
	 */
	public static final String SCRIPT_RESULTS_SEP="\n";
	
	public static final String SUN_OS_TYPE="sunos";
	protected static final Logger log = Logger.getLogger(UnixMeasurementExecutionHelper.class);
	/**
	 * Maps a measurement type to the property key that getCommand looks up. "processes" has a key
	 * here, but getCommandKey and createHostMeasurementFromResult have no branch for it. It is
	 * written only in the static block below.
	 */
	protected static final HashMap commands = new HashMap();
	  
	  static {
	    commands.put("cpu", "hostMeasurements.getCpuStatCmd");
	    commands.put("memory", "hostMeasurements.getMemoryStatCmd");
	    commands.put("diskSpace", "hostMeasurements.getDiskSpaceStatCmd");
	    commands.put("processes", "hostMeasurements.getProcessesListCmd");
	  }



	  /**
	   * Returns the configured command line for a measurement type, or null when there is no
	   * SshUtil; an unknown type passes a null key to getProperty.
	   */
	  protected static String getCommand(SshUtil sshUtil, String measurementType)
	  {
	    if (sshUtil == null) {
	      return null;
	    }
	    String commandKey = (String)commands.get(measurementType);
	    return sshUtil.getProperty(commandKey);
	  }
	  
	  /**
	   * Reduces a configured command line to the short name that the parsers compare against.
	   * Types other than cpu, memory and diskSpace give null, and a null measurementType throws
	   * NullPointerException.
	   */
	  protected static String getCommandKey(String command, String measurementType) {
	    if (measurementType.equals("cpu")) {
	      return getCpuCommandKey(command);
	    }
	    if (measurementType.equals("memory")) {
	      return getMemoryCommandKey(command);
	    }
	    if (measurementType.equals("diskSpace")) {
	      return getDiskSpaceCommandKey(command);
	    }
	    return null;
	  }
	  
	  protected static String getCpuCommandKey(String command)
	  {
	    if (command != null) {
	      // mpstat may appear anywhere in the line, so a prefixed command still matches, whereas
	      // top must start the line; because mpstat is checked first, it wins when both would
	      // apply.
	      if (command.indexOf("mpstat") != -1)
	        return "mpstat";
	      if (command.startsWith("top")) {
	        return "top";
	      }
	    }
	    return null;
	  }
	  
	  protected static String getMemoryCommandKey(String command) {
	    if (command != null) {
	      // free must start the command while swap may appear anywhere; free wins when both hold.
	      if (command.startsWith("free"))
	        return "free";
	      if (command.indexOf("swap") != -1) {
	        return "swap";
	      }
	    }
	    return null;
	  }
	  
	  protected static String getDiskSpaceCommandKey(String command) {
	    if (command != null) {
	      // Any occurrence of "df" qualifies, e.g. "df -kT" or "/bin/df -k".
	      if (command.indexOf("df") != -1) {
	        return "df";
	      }
	    }
	    return null;
	  }

	  /**
	   * Null result, type or command gives null, as does a type other than cpu, memory or
	   * diskSpace. Otherwise the chosen parser either returns a measurement or throws when no line
	   * could be used.
	   */
	  protected static HostMeasurement createHostMeasurementFromResult(SshUtil sshUtil, String osType, String result, String measurementType, String command, String dateFormat)
	    throws Exception
	  {
	    if ((result == null) || (measurementType == null) || (command == null))
		      return null;
	    
	    if (measurementType.equals("cpu"))
	    	return createHostCpuFromResult(sshUtil, osType, result, command, dateFormat);
	    if (measurementType.equals("memory"))
	    	return createHostMemoryFromResult(sshUtil, osType, result, command, dateFormat);
	    if (measurementType.equals("diskSpace"))
	    	return createHostDiskSpaceFromResult(sshUtil, osType, result, command, dateFormat);

	    return null;
	  }

	  protected static boolean isSunOs(String osType)
	  {
	    // A null or non-matching OS name selects the generic parsers.
	    if ((osType != null) && (osType.equalsIgnoreCase(SUN_OS_TYPE)))
	      return true;
	    return false;
	  }

	  /**
	   * SunOS output goes to its own parser and everything else to the generic four-argument
	   * overload; the memory and disk space dispatchers follow the same rule.
	   */
	  protected static HostMeasurement createHostCpuFromResult(SshUtil sshUtil, String osType, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (isSunOs(osType)) {
	      return createSunOsHostCpuFromResult(sshUtil, result, command, dateFormat);
	    }
	    return createHostCpuFromResult(sshUtil, result, command, dateFormat);
	  }
	  

	  protected static HostMeasurement createHostCpuFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
		  if (command == null)
		      return null;
		    // result is not checked here; createHostMeasurementFromResult screens out null before
		    // dispatching.
		    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);
		    HostMeasurement measurement = null;
		    HostMeasurement tmp = null;

		    String dateStr = null;
		    if ((command.equals(UnixMeasurementExecutionHelper.MPSTAT_COMMAND)) || (command.equals(UnixMeasurementExecutionHelper.TOP_COMMAND))) {
		      boolean isMpstat = command.equals(UnixMeasurementExecutionHelper.MPSTAT_COMMAND);
		      // Each pattern can be overridden by an SshUtil property; without an SshUtil the
		      // class defaults apply.
		      String mpStatResultHeaderRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.mpstatCmdResultHeaderPattern", UnixMeasurementExecutionHelper.MPSTAT_RESULT_HEADER_REGEXP) : UnixMeasurementExecutionHelper.MPSTAT_RESULT_HEADER_REGEXP;

		      Pattern hp = Pattern.compile(mpStatResultHeaderRegExp);
		      String mpstatResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.mpstatCmdResultPattern", UnixMeasurementExecutionHelper.MPSTAT_RESULT_REGEXP) : UnixMeasurementExecutionHelper.MPSTAT_RESULT_REGEXP;

		      String topResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.topCmdResultPattern", UnixMeasurementExecutionHelper.TOP_RESULT_REGEXP) : UnixMeasurementExecutionHelper.TOP_RESULT_REGEXP;

		      String topResultRegExpInfo = sshUtil != null ? sshUtil.getProperty("hostMeasurements.topCmdResultPatternInfo", UnixMeasurementExecutionHelper.TOP_RESULT_REGEXP_INFO) : UnixMeasurementExecutionHelper.TOP_RESULT_REGEXP_INFO;

		      // a "*;*" separator means several top patterns are configured
		      boolean multiTopResultRegExp = (topResultRegExp != null) && (topResultRegExp.indexOf("*;*") != -1);
		      // For a multi-pattern top value p stays null, because each part is compiled
		      // separately below.
		      Pattern p = isMpstat ? Pattern.compile(mpstatResultRegExp) : multiTopResultRegExp ? null : Pattern.compile(topResultRegExp);

		      Pattern[] ps = (Pattern[])null;
		      UnixMeasurementExecutionHelper.RegExpInfo[] reInfos = (UnixMeasurementExecutionHelper.RegExpInfo[])null;
		      if (multiTopResultRegExp) {
		        // Pattern j is paired with info j, so reInfos is sized to the pattern count and
		        // both configured lists must list their entries in the same order.
		        String[] res = SshConfiguration.getAllValues(topResultRegExp);
		        ps = new Pattern[res.length];
		        for (int j = 0; j < res.length; j++) {
		          ps[j] = Pattern.compile(res[j]);
		        }
		        String[] infos = SshConfiguration.getAllValues(topResultRegExpInfo);
		        reInfos = new UnixMeasurementExecutionHelper.RegExpInfo[res.length];
		        for (int j = 0; j < infos.length; j++)
		          reInfos[j] = getRegExpInfo(infos[j]);
		      }
		      else {
		        // In the single-pattern case, mpstat or top gets arrays of length one, so the
		        // matching loop below is the same for both.
		        ps = new Pattern[] { p };
		        UnixMeasurementExecutionHelper.RegExpInfo reInfo = getRegExpInfo(topResultRegExpInfo);
		        reInfos = new UnixMeasurementExecutionHelper.RegExpInfo[] { reInfo };
		      }

		      // This guard returns null without throwing, unlike the no-data case at the end.
		      if ((ps == null) || (reInfos == null) || (ps.length != reInfos.length)) {
		        return null;
		      }
		      for (int i = 0; i < results.length; i++) {
		        if (i == 0) {
		          SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		          Date d = null;
		          try {
		            d = sdf.parse(results[i]);
		            sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		            dateStr = sdf.format(d);
		          }
		          catch (ParseException e) {
		            log.error("Failed to parse date " + results[i], e);
		          }
		        }	        else
		        {
		          if ((isMpstat) && (i == 1)) {
		            Matcher m = hp.matcher(results[i]);
		            if (m.matches()) {
		              dateStr = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
		              continue;
		            }
		          }
		          // The loop breaks at the first pattern that yields values, so a line adds at
		          // most one measurement.
		          for (int j = 0; j < ps.length; j++) {
		            Matcher m = ps[j].matcher(results[i]);

		            if (m.matches()) {
		              tmp = HostMeasurement.getHostMeasurementByType("cpu");
		              // getCpuValues runs outside the try, so a NumberFormatException from a
		              // non-numeric column propagates out of this method.
		              String[] values = getCpuValues(dateStr, m, results[i], command, reInfos[j]);

		              if (values != null) {
		                try {
		                  // A failed update moves on to the next pattern for the same line instead
		                  // of dropping the line.
		                  tmp.update(values);
		                } catch (Exception e) {
		                  log.error("Failed to create cpu measurement from result line " + results[i], e);
		                  continue;
		                }
		                  // The first success becomes the result; later ones are combined into it,
		                  // and the return value of addHostMeasurement replaces measurement.
		                  if (measurement == null) { measurement = tmp; }
		                  else { measurement = HostMeasurements.addHostMeasurement(measurement, tmp); }
		                break;
		              }
		            }
		          }
		        }
		      }
		    }
		    // Empty output, an unrecognised format or an unsupported command all end here with an
		    // exception rather than null.
		    if (measurement == null) {
		      log.error("Failed to fetch cpu data " + result);
		      throw new Exception("Failed to fetch cpu data"); }
		    return measurement;
		  }

	  /**
	   * Builds the [date, cpu id, load] array that HostMeasurement.update receives from one
	   * matched row.
	   */
	  protected static String[] getCpuValues(String dateStr, Matcher matcher, String line, String command, UnixMeasurementExecutionHelper.RegExpInfo reInfo)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.MPSTAT_COMMAND)) {
	      String time = matcher.group(1);
	      String date = dateStr + " " + time;
	      String cpuId = matcher.group(2);
	      // A CPU column reading "CPU" is a repeated column header, so that row gives null. "all"
	      // becomes the overall id "CPU", and a number n becomes "CPUn".
	      if (cpuId.equals("CPU"))
	      {
	        return null;
	      }if (cpuId.equalsIgnoreCase("all"))
	        cpuId = "CPU";
	      else
	        cpuId = "CPU" + cpuId;
	      String usStr = matcher.group(3);
	      double us = Double.parseDouble(usStr);
	      String niceStr = matcher.group(4);
	      double nice = Double.parseDouble(niceStr);
	      String syStr = matcher.group(5);
	      double sy = Double.parseDouble(syStr);
	      // Load is user + nice + system: "10:15:01 AM all 2.50 0.00 1.25 ..." gives 2.50 + 0.00 +
	      // 1.25 = 3.75 with id "CPU".
	      double load = us + nice + sy;
	      return new String[] { date, cpuId, String.valueOf(load) };
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.TOP_COMMAND)) {
	      // groups[0] to groups[3] name the capture groups holding id, us, sy and ni; with the
	      // default info these are groups 1 to 4. Fewer than four indexes give null, so the line
	      // is not used.
	      String totalStr = reInfo.totalStr;
	      int[] groups = reInfo.groups;
	      if (groups.length < 4) {
	        return null;
	      }
	      String cpuId = matcher.group(groups[0]);
	      // An id equal to totalStr, ignoring case, becomes "CPU"; any other id is upper-cased as
	      // it stands.
	      if (cpuId.equalsIgnoreCase(totalStr))
	        cpuId = "CPU";
	      else
	        cpuId = cpuId.toUpperCase();
	      String usStr = matcher.group(groups[1]);
	      double us = Double.parseDouble(usStr);
	      String syStr = matcher.group(groups[2]);
	      double sy = Double.parseDouble(syStr);
	      String niceStr = matcher.group(groups[3]);
	      double nice = Double.parseDouble(niceStr);
	      // For example, 5.0%us, 2.0%sy and 1.0%ni give a load of 8.0. The date is dateStr alone,
	      // because top rows carry no time.
	      double load = us + sy + nice;
	      return new String[] { dateStr, cpuId, String.valueOf(load) };
	    }

	    return null;
	  }
	  

	  protected static HostMeasurement createSunOsHostCpuFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (command == null)
	      return null;
	    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);

	    HostMeasurement measurement = null;
	    HostMeasurement tmp = null;

	    String dateStr = null;
	    if (command.equals(UnixMeasurementExecutionHelper.MPSTAT_COMMAND)) {
	      // This uses the same property key as the generic mpstat pattern but with the SunOS
	      // default, so a configured value applies to both kinds of OS.
	      String sunOsMpstatResult = sshUtil != null ? sshUtil.getProperty("hostMeasurements.mpstatCmdResultPattern", UnixMeasurementExecutionHelper.SUN_OS_MPSTAT_RESULT_REGEXP) : UnixMeasurementExecutionHelper.SUN_OS_MPSTAT_RESULT_REGEXP;

	      Pattern p = Pattern.compile(sunOsMpstatResult);
	      for (int i = 0; i < results.length; i++) {
	        if (i == 0) {
	          SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	          Date d = null;
	          try {
	            d = sdf.parse(results[i]);
	            sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	            dateStr = sdf.format(d);
	          }
	          catch (ParseException e) {
	            log.error("Failed to parse date " + results[i], e);
	          }
	        }	        else
	        {
	          Matcher m = p.matcher(results[i]);

	          if (m.matches()) {
	            tmp = HostMeasurement.getHostMeasurementByType("cpu");
	            String[] values = getSunOsCpuValues(dateStr, m, results[i], command);

	            if (values != null) {
	              try {
	                // A failed update skips only that line.
	                tmp.update(values);
	              } catch (Exception e) {
	                log.error("Failed to create cpu measurement from result line " + results[i], e);
	                continue;
	              }
	                if (measurement == null)
	                  measurement = tmp;
	                else {
	                  measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
	                }
	            }
	          }
	        }
	      }
	    }if (measurement == null) {
	      log.error("Failed to fetch cpu data " + result);
	      throw new Exception("Failed to fetch cpu data"); }
	    return measurement;
	  }

	/**
	 * Returns [date, cpu id, usr + sys], e.g. columns 12 and 3 give 15.0. A "CPU" id is a header
	 * and gives null; "all" maps to "CPU" and n to "CPUn".
	 */
	protected static String[] getSunOsCpuValues(String dateStr, Matcher matcher, String line, String command)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.MPSTAT_COMMAND)) {
	      String cpuId = matcher.group(1);
	      if (cpuId.equals("CPU"))
	      {
	        return null;
	      }if (cpuId.equalsIgnoreCase("all"))
	        cpuId = "CPU";
	      else {
	        cpuId = "CPU" + cpuId;
	      }
	      String usStr = matcher.group(2);
	      double us = Double.parseDouble(usStr);
	      String syStr = matcher.group(3);
	      double sy = Double.parseDouble(syStr);
	      double load = us + sy;
	      return new String[] { dateStr, cpuId, String.valueOf(load) };
	    }

	    return null;
	  }

	  protected static HostMeasurement createHostMemoryFromResult(SshUtil sshUtil, String osType, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (isSunOs(osType)) {
	      return createSunOsHostMemoryFromResult(sshUtil, result, command, dateFormat);
	    }
	    return createHostMemoryFromResult(sshUtil, result, command, dateFormat);
	  }

	  /**
	   * Each line after the timestamp that matches the Mem: pattern adds a memory measurement, but
	   * only if the timestamp parsed. Otherwise no line qualifies and the method throws.
	   */
	  protected static HostMeasurement createHostMemoryFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (command == null) {
	      return null;
	    }
	    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);

	    HostMeasurement measurement = null;
	    HostMeasurement tmp = null;

	    String dateStr = null;
	    String freeResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.freeCmdResultPattern", UnixMeasurementExecutionHelper.FREE_RESULT_REGEXP) : UnixMeasurementExecutionHelper.FREE_RESULT_REGEXP;

	    Pattern p = Pattern.compile(freeResultRegExp);

	    for (int i = 0; i < results.length; i++) {
	      if (i == 0) {
	        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        Date d = null;
	        try {
	          d = sdf.parse(results[i]);
	          sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	          dateStr = sdf.format(d);
	        }
	        catch (ParseException e) {
	          log.error("Failed to parse date " + results[i], e);
	        }
	      }	      else
	      {
	        Matcher m = p.matcher(results[i]);

	        if ((dateStr != null) && (m.matches())) {
	          tmp = HostMeasurement.getHostMeasurementByType("memory");
	          String[] values = getMemoryValues(dateStr, m, results[i], command);

	          if (values != null) {
	            try {
	              tmp.update(values);
	            } catch (Exception e) {
	              log.error("Failed to create memory measurement from result line " + results[i], e);
	              continue;
	            }
	              if (measurement == null)
	                measurement = tmp;
	              else {
	                measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
	              }
	          }
	        }
	      }
	    }
	    if (measurement == null) {
	      log.error("Failed to fetch memory data " + result);
	      throw new Exception("Failed to fetch memory data"); }
	    return measurement;
	  }

	  protected static String[] getMemoryValues(String dateStr, Matcher matcher, String line, String command)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.FREE_COMMAND)) {
	      String totalStr = matcher.group(1);
	      long total = Long.parseLong(totalStr);
	      String usedStr = matcher.group(2);
	      long used = Long.parseLong(usedStr);
	      String freeStr = matcher.group(3);
	      long free = Long.parseLong(freeStr);
	      // Usage is used / total as a percentage: a total of 2048000 with 512000 used gives 25.0.
	      // The array is [date, total, free, usage], with free taken as reported. A total of 0
	      // yields Infinity or NaN, not an exception.
	      double usage = (double) used / total * 100.0D;
	      return new String[] { dateStr, String.valueOf(total), String.valueOf(free), String.valueOf(usage) };
	    }

	    return null;
	  }

	  /**
	   * Uses the same loop and date rule as the free parser, but matches against the swap summary.
	   */
	  protected static HostMeasurement createSunOsHostMemoryFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (command == null) {
	      return null;
	    }
	    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);

	    HostMeasurement measurement = null;
	    HostMeasurement tmp = null;

	    String dateStr = null;
	    String sunOsSwapResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.swapCmdResultPattern", UnixMeasurementExecutionHelper.SUN_OS_SWAP_RESULT_REGEXP) : UnixMeasurementExecutionHelper.SUN_OS_SWAP_RESULT_REGEXP;

	    Pattern p = Pattern.compile(sunOsSwapResultRegExp);

	    for (int i = 0; i < results.length; i++) {
	      if (i == 0) {
	        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        Date d = null;
	        try {
	          d = sdf.parse(results[i]);
	          sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	          dateStr = sdf.format(d);
	        }
	        catch (ParseException e) {
	          log.error("Failed to parse date " + results[i], e);
	        }
	      }	      else
	      {
	        Matcher m = p.matcher(results[i]);

	        if ((dateStr != null) && (m.matches())) {
	          tmp = HostMeasurement.getHostMeasurementByType("memory");
	          String[] values = getSunOsMemoryValues(dateStr, m, results[i], command);

	          if (values != null) {
	            try {
	              tmp.update(values);
	            } catch (Exception e) {
	              log.error("Failed to create memory measurement from result line " + results[i], e);
	              continue;
	            }
	              if (measurement == null)
	                measurement = tmp;
	              else {
	                measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
	              }
	          }
	        }
	      }
	    }
	    if (measurement == null) {
	      log.error("Failed to fetch memory data " + result);
	      throw new Exception("Failed to fetch memory data"); }
	    return measurement;
	  }

	  protected static String[] getSunOsMemoryValues(String dateStr, Matcher matcher, String line, String command)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals("swap")) {
	      String availableStr = matcher.group(4);
	      // Kilobyte counts are turned into bytes. Used 400000k and available 1600000k give used
	      // 409600000, available 1638400000, free 1228800000 and usage 25.0. The available figure
	      // fills the total slot of the returned array.
	      long available = Long.parseLong(availableStr) * 1024L;
	      String usedStr = matcher.group(3);
	      long used = Long.parseLong(usedStr) * 1024L;
	      long free = available - used;
	      double usage = (double) used / available * 100.0D;
	      return new String[] { dateStr, String.valueOf(available), String.valueOf(free), String.valueOf(usage) };
	    }
	    return null;
	  }
	  

	  protected static HostMeasurement createHostDiskSpaceFromResult(SshUtil sshUtil, String osType, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (isSunOs(osType)) {
	      return createSunOsHostDiskSpaceFromResult(sshUtil, result, command, dateFormat);
	    }
	    return createHostDiskSpaceFromResult(sshUtil, result, command, dateFormat);
	  }
	  
	/**
	 * A df entry wrapped over two lines is handled by retrying a non-matching line joined to the
	 * line before it. Entries are chained as in the other parsers, and the loop stops early once
	 * data has been found and two lines in a row fail.
	 */
	protected static HostMeasurement createHostDiskSpaceFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (command == null) {
	      return null;
	    }
	    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);

	    HostMeasurement measurement = null;
	    HostMeasurement tmp = null;

	    String dateStr = null;
	    String dfResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.dfCmdResultPattern", UnixMeasurementExecutionHelper.DF_RESULT_REGEXP) : UnixMeasurementExecutionHelper.DF_RESULT_REGEXP;

	    Pattern p = Pattern.compile(dfResultRegExp);

	    boolean valuesFound = false;
	    // Holds the last line that produced no entry, as the possible first half of a wrapped
	    // entry; it is reset after each successful entry.
	    String previousLine = null;
	    for (int i = 0; i < results.length; i++) {
	      String currLine = results[i];

	      if (i == 0) {
	        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        Date d = null;
	        try {
	          d = sdf.parse(results[i]);
	          sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	          dateStr = sdf.format(d);
	        } catch (ParseException e) {
	          log.error("Failed to parse date " + results[i], e);
	        }
	      }	      else
	      {
	        Matcher m = p.matcher(currLine);
	        // a df entry may be wrapped over two lines
	        if (!m.matches()) {
	          if (previousLine != null) {
	            // The joined text replaces currLine, so it is what gets parsed and logged.
	            currLine = previousLine + " " + currLine;
	            m = p.matcher(currLine);
	          }
	        }

	        // A null dateStr sends every line into the else branch, so nothing is parsed and the
	        // method throws.
	        if ((dateStr != null) && (m.matches())) {
	          tmp = HostMeasurement.getHostMeasurementByType("diskSpace");
	          String[] values = getDiskSpaceValues(dateStr, m, currLine, command);

	          if (values != null) {
	            try {
	              tmp.update(values);
	              valuesFound = true;
	              // Clearing previousLine keeps a consumed line from being joined again with the
	              // next one.
	              previousLine = null;
	            } catch (Exception e) {
	              log.error("Failed to create disk space measurement from result line " + currLine, e);
	              // If update fails, valuesFound and previousLine keep their values before moving
	              // on.
	              continue;
	            }
	              if (measurement == null)
	                measurement = tmp;
	              else {
	                measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
	              }
	          }
	          else {
	            // A matched row that getDiskSpaceValues rejects is kept as a possible first half.
	            previousLine = results[i];
	          }
	        }
	        else {
	          // After an entry previousLine is null, so the first unmatched line is only
	          // remembered. A second unmatched line in a row (which also failed when joined) ends
	          // the loop. Before any entry, unmatched lines such as the column header never end
	          // it.
	          if ((valuesFound) && (previousLine != null))
	            break;
	          previousLine = results[i];
	        }
	      }
	    }
	    if (measurement == null) {
	      log.error("Failed to fetch disk space data " + result);
	      throw new Exception("Failed to fetch disk space data"); }
	    return measurement;
	  }

	  /**
	   * Returns [date, mount point, free bytes, total bytes, usage percent, type], with the mount
	   * point (group 7) standing as the file system name.
	   */
	  protected static String[] getDiskSpaceValues(String dateStr, Matcher matcher, String line, String command)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.DF_COMMAND)) {
	      String mountedOn = matcher.group(7);
	      if (mountedOn == null)
	        return null;
	      String fileSystem = mountedOn;
	      String type = matcher.group(2);

	      String totalStr = matcher.group(3);
	      long total = Long.parseLong(totalStr) * 1024L;
	      String usedStr = matcher.group(4);
	      long used = Long.parseLong(usedStr) * 1024L;
	      // "/dev/sda1 ext3 1000 400 600 40% /" gives total 1024000, used 409600, free 614400,
	      // usage 40.0, mount "/" and type "ext3". Free is total minus used, not the available
	      // column.
	      long free = total - used;
	      String usageStr = matcher.group(6);
	      double usage = Double.parseDouble(usageStr);

	      return new String[] { dateStr, fileSystem, String.valueOf(free), String.valueOf(total), String.valueOf(usage), type };
	    }

	    return null;
	  }

	  /**
	   * Follows the same wrapping rules as the generic df parser, but a joined match does not
	   * replace results[i], so the raw current line is what is logged and passed on. It uses the
	   * generic df property key with the SunOS default.
	   */
	  protected static HostMeasurement createSunOsHostDiskSpaceFromResult(SshUtil sshUtil, String result, String command, String dateFormat)
	    throws Exception
	  {
	    if (command == null) {
	      return null;
	    }
	    String[] results = result.split(UnixMeasurementExecutionHelper.SCRIPT_RESULTS_SEP);

	    HostMeasurement measurement = null;
	    HostMeasurement tmp = null;

	    String dateStr = null;
	    String sunOsDfResultRegExp = sshUtil != null ? sshUtil.getProperty("hostMeasurements.dfCmdResultPattern", UnixMeasurementExecutionHelper.SUN_OS_DF_RESULT_REGEXP) : UnixMeasurementExecutionHelper.SUN_OS_DF_RESULT_REGEXP;

	    Pattern p = Pattern.compile(sunOsDfResultRegExp);

	    boolean valuesFound = false;
	    String previousLine = null;
	    for (int i = 0; i < results.length; i++) {
	      if (i == 0) {
	        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        Date d = null;
	        try {
	          d = sdf.parse(results[i]);
	          sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	          dateStr = sdf.format(d);
	        } catch (ParseException e) {
	          log.error("Failed to parse date " + results[i], e);
	        }
	      }	      else
	      {
	        Matcher m = p.matcher(results[i]);
	        // a df entry may be wrapped over two lines
	        if (!m.matches()) {
	          if (previousLine != null) {
	            m = p.matcher(previousLine + " " + results[i]);
	          }
	        }

	        if ((dateStr != null) && (m.matches())) {
	          tmp = HostMeasurement.getHostMeasurementByType("diskSpace");
	          String[] values = getSunOsDiskSpaceValues(dateStr, m, results[i], command);

	          if (values != null) {
	            try {
	              tmp.update(values);
	              valuesFound = true;
	              previousLine = null;
	            } catch (Exception e) {
	              log.error("Failed to create disk space measurement from result line " + results[i], e);
	              continue;
	            }
	              if (measurement == null)
	                measurement = tmp;
	              else {
	                measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
	              }
	          }
	          else {
	            previousLine = results[i];
	          }
	        }
	        else {
	          if ((valuesFound) && (previousLine != null))
	            break;
	          previousLine = results[i];
	        }
	      }
	    }
	    if (measurement == null) {
	      log.error("Failed to fetch disk space data " + result);
	      throw new Exception("Failed to fetch disk space data"); }
	    return measurement;
	  }

	  /**
	   * Extracts the same fields as getDiskSpaceValues; the integer percent of the SunOS pattern
	   * still parses as a double, so "40" gives 40.0.
	   */
	  protected static String[] getSunOsDiskSpaceValues(String dateStr, Matcher matcher, String line, String command)
	  {
	    if (command == null) {
	      return null;
	    }
	    if (command.equals(UnixMeasurementExecutionHelper.DF_COMMAND)) {
	      String mountedOn = matcher.group(7);
	      if (mountedOn == null)
	        return null;
	      String fileSystem = mountedOn;
	      String type = matcher.group(2);

	      String totalStr = matcher.group(3);
	      long total = Long.parseLong(totalStr) * 1024L;
	      String usedStr = matcher.group(4);
	      long used = Long.parseLong(usedStr) * 1024L;
	      long free = total - used;
	      String usageStr = matcher.group(6);
	      double usage = Double.parseDouble(usageStr);

	      return new String[] { dateStr, fileSystem, String.valueOf(free), String.valueOf(total), String.valueOf(usage), type };
	    }

	    return null;
	  }
	  
	// parses "<total name>;<comma separated group indexes>"
	protected static UnixMeasurementExecutionHelper.RegExpInfo getRegExpInfo(String regexpPatternInfoStr) {
		 // "all;1,2,3,4" gives totalStr "all" and groups {1,2,3,4}. Null input, anything other
		 // than two ';' parts, or an empty group list give null; a non-numeric index makes
		 // Integer.parseInt throw NumberFormatException.
		 if (regexpPatternInfoStr != null) {
		      String[] values = ZalmerioUtil.split(regexpPatternInfoStr, ";");
		      if ((values != null) && (values.length == 2)) {
		        String totalStr = values[0];
		        String groupsStr = values[1];
		        if ((groupsStr != null) && (groupsStr.length() > 0)) {
		          values = groupsStr.split(",");
		          if ((values != null) && (values.length > 0)) {
		            int[] groups = new int[values.length];
		            for (int i = 0; i < values.length; i++) {
		              groups[i] = Integer.parseInt(values[i]);
		            }
		            return new UnixMeasurementExecutionHelper.RegExpInfo(totalStr, groups);
		          }
		        }
		      }
		    }
		    return null;
	}


	  /**
	   * Describes one top pattern. totalStr is the id value that means all CPUs, and groups holds
	   * the capture-group indexes for id, us, sy and ni, in that order, as getCpuValues reads
	   * them.
	   */
	  static class RegExpInfo
	  {
	    String totalStr;
	    int[] groups;

	    public RegExpInfo(String totalStr, int[] groups)
	    {
	      this.totalStr = totalStr;
	      this.groups = groups;
	    }
	  }

}
