/*
 * Finds the syslogd configuration file by scanning the process list for the running syslogd and
 * its "-f" argument. It then reads that file, with a cat command for an ssh account or from the
 * local disk otherwise, and parses each line into an empty, comment or rule entry. A marker
 * comment flags the rule that follows it, and only that rule's selector is split into editable
 * facility/priority pairs. Both constructors run load, which records the run command, clones the
 * conf location into confFileLocation and stores the parsed data with setConfData. save later
 * writes those entries back.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;

public class SyslogdConfiguration extends SyslogConfiguration{

	protected static Logger log;
	
	/**
	 * Evaluated once, when the class initialises, from the key "confFilePath" in the syslogd
	 * properties, with "/etc/syslog.conf" as the fallback.
	 */
	public static final String DEFAULT_SYSLOGD_CONF_FILE = SyslogdConfigurationManager.getInstance().getSyslogdProperites().getProperty("confFilePath", "/etc/syslog.conf");
	
	public static final String DEFAULT_SYSLOG_RESTART_COMMAND = "kill -SIGHUP `cat [SYSLOG_PID]`";
	public static final String DEFAULT_SYSLOG_RUN_COMMAND = "syslogd -m 0 & > echo";
	
	public static final String DEFAULT_SYSLOG_STOP_COMMAND = "kill `cat [SYSLOG_PID]`";
	
	/**
	 * The same token appears inside the restart and stop command templates above.
	 */
	public static final String SYSLOG_PID = "[SYSLOG_PID]";
	
	/**
	 * A clone of the conf location whose path is replaced by the one found in the process list. It
	 * is set by load and read by save.
	 */
	protected FileLocationInfo confFileLocation;
	
	protected String syslogdPidPath;
	
	static {
		log = Logger.getLogger(SyslogdConfiguration.class);
	}
	
	/**
	 * Construction itself runs a process listing and reads the configuration file.
	 */
	public SyslogdConfiguration() {
		super();
		load();
	}

	public SyslogdConfiguration(LocationInfo location) {
		super(location);
		load();
	}
	
	/**
	 * The steps run in a fixed order. The process scan finds the path and run command, the cloned
	 * location is given that path and initialised, and only then is the file parsed.
	 */
	public boolean load(){
		Executable exec = new Executable();
		exec.setLocation(getConfLocation());
		 String command = "ps -ef | grep syslogd"; 
		 exec.setExePath(command);
		 ExecutionResult result = exec.run();
		 String confPath = null;
		 if(result!=null){
			 String runCommand = null;
			 List list = result.getOutput();
			 if(list!=null){
				 for(int i=0; i<list.size(); i++){
					 String line = (String)list.get(i);
					 if(line==null)
						 continue;
					 // One output element may hold several lines, so each is examined separately.
					 String[] lines = line.split("\\n");
					 for(int j=0; j<lines.length; j++){
						 line = lines[j];
						 int index;
						 // This skips the grep process itself and lines without "syslogd". Because
						 // of short-circuiting, index is assigned only when "grep" is absent.
						 if(line.indexOf("grep")!=-1 || (index = line.indexOf("syslogd"))==-1)
							 continue;
						 
						 // Drops the ps columns so the text starts at the program name.
						 line = line.substring(index);

						 // When several syslogd lines match, the last one wins for both runCommand
						 // and confPath.
						 runCommand = line;
						 
						 int fIndex = line.indexOf("-f");
						 // Without "-f" the default path is used.
						 if(fIndex==-1){
							 confPath = DEFAULT_SYSLOGD_CONF_FILE;
							 continue;
						 }
						 
						 // the configuration file path follows "-f ", optionally quoted
						 int confFileStartIndex = -1, confFileEndIndex = -1;
						 // The path is taken to start three characters after "-f", which allows
						 // one separator. For example, "syslogd -f /etc/s.conf -m 0" gives fIndex
						 // 8 and start 11.
						 if(fIndex<(line.length()-3)){
							 confFileStartIndex = fIndex+3;
							 
							 String s = line.substring(confFileStartIndex);
							 if(s.startsWith("'")){
								 confFileEndIndex = line.indexOf("'", confFileStartIndex + 1);
								 if(confFileEndIndex!=-1)
									 confPath = line.substring(confFileStartIndex, confFileEndIndex);
							 }else if(s.startsWith("\"")){
								 confFileEndIndex = line.indexOf("\"", confFileStartIndex + 1);
								 if(confFileEndIndex!=-1)
									 confPath = line.substring(confFileStartIndex, confFileEndIndex);
							 }else{
								 // An unquoted path ends at the next space, or runs to the end of
								 // the line. Continuing the example, the space at 22 yields
								 // "/etc/s.conf".
								 confFileEndIndex = line.indexOf(" ", confFileStartIndex + 1);
								 if(confFileEndIndex!=-1)
									 confPath = line.substring(confFileStartIndex, confFileEndIndex);
								 else
									 confPath = line.substring(confFileStartIndex);
							 }
						 }
					 }
				 }
			 }
			 
			 // The run command is replaced only when a syslogd line was found.
			 if(runCommand!=null && runCommand.length()>0)
				 setRunCommand(runCommand);
		 }
		 
		 // Cloning leaves the shared conf location unchanged. When no path was found, the clone
		 // keeps the original path.
		 confFileLocation = (FileLocationInfo)getConfLocation().clone();
		 if(confPath!=null && confPath.length()>0)
			 confFileLocation.setPath(confPath);
			 
		 confFileLocation.init();
		 
		 SyslogConfData data = getConfigurationData(confFileLocation);
		 setConfData(data);
		 
		 return true;
	}
	
	/**
	 * Returns null for a null location. An ssh account reads through a remote cat of the directory
	 * and file name joined directly, so the directory must end with a separator. Otherwise a local
	 * File is built from the parent and the name.
	 */
	public SyslogConfData getConfigurationData(FileLocationInfo info){
		if(info!=null){
			Account acc = info.getAccount();
			if(acc!=null && acc.getType().equals("ssh")){
				String dir = info.getPath();
				String fileName = info.getFileName();
				
				Executable exec = new Executable();
				exec.setLocation(info);
				 String command = new StringBuilder().append("cat ").append(quoteForShell(dir + fileName)).toString(); 
				 exec.setExePath(command);
				 return getConfigurationData(exec);
			}else{
				File parent = new File(info.getPath());
				File file = new File(parent, info.getFileName());
				return getConfigurationData(file);
			}
		}
		
		return null;
	}
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\''. For example, a'b
	 * becomes 'a'\''b'.
	 */
	private static String quoteForShell(String s){
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns empty data, not null, when the command gives no result or output.
	 */
	public SyslogConfData getConfigurationData(Executable exec){
		SyslogConfData confData = new SyslogConfData();
		 ExecutionResult result = exec.run();
		 if(result==null)
			 return confData;
		 
		 List list = result.getOutput();
		 if(list==null)
			 return confData;
		 
		 // Set by the ZalmeRio marker comment and kept across empty lines. Any other entry clears
		 // it, so only the next rule is flagged.
		 boolean zalmerioEntry = false;
		 for(int i=0; i<list.size(); i++){
			 String line = (String)list.get(i);
			 
			 String[] lines = line.split("\\n");
			 for(int j=0; j<lines.length; j++){
				 line = lines[j];
			 
				 SyslogConfEntry entry = getSyslogConfEntry(line, zalmerioEntry);
				 if(entry!=null){
					 confData.addEntry(entry);
					 
					 // The comment is stored untrimmed, so the marker must match the whole line
					 // exactly. Empty lines between the marker and the rule keep the flag set.
					 if(entry.isComment() && entry.getComment().equals("# Rule created by ZalmeRio")){
						 zalmerioEntry = true;
					 }else if(!entry.isEmptyLine()){
						 zalmerioEntry = false;
					 }
				 }
			 }
		 }
		 
		 return confData;
	}
	
	/**
	 * Mirrors the command-based parser, so the marker logic in both must stay in step. It returns
	 * null when the file is missing. On an IOException it prints the trace and returns the entries
	 * read so far.
	 */
	public SyslogConfData getConfigurationData(File file){
		if(file!=null && file.exists()){
			SyslogConfData confData = new SyslogConfData();

			BufferedReader br = null;
			try{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String line;
				boolean zalmerioEntry = false;
				while((line=br.readLine())!=null){
					SyslogConfEntry entry = getSyslogConfEntry(line, zalmerioEntry);
					if(entry!=null){
						confData.addEntry(entry);
						
						if(entry.isComment() && entry.getComment().equals("# Rule created by ZalmeRio")){
							zalmerioEntry = true;
						}else if(!entry.isEmptyLine()){
							zalmerioEntry = false;
						}
					}
				}
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				try{
					if(br!=null)
						br.close();
				}catch(IOException e){}
			}

			return confData;
		}
		
		return null;
	}
	
	/**
	 * A zero-length line becomes type 1. A line whose trimmed text starts with "#" becomes type 2
	 * and is stored untrimmed; it is flagged only if it equals the marker exactly. Anything else
	 * that is not a rule is kept verbatim as a type 2 entry.
	 */
	protected static SyslogConfEntry getSyslogConfEntry(String line, boolean zalmerioEntry){
		SyslogConfEntry entry = null;
		if(line!=null){
			  if(line.length()==0){
				  entry = new SyslogConfEntry(1);
			  }else if(line.trim().startsWith("#")){
				  entry = new SyslogConfEntry(2);
				  entry.setZalmerioEntry(line.equals("# Rule created by ZalmeRio"));
				  entry.setComment(line);
			  }else{
				// matches() needs the whole line to be exactly two non-space tokens separated by
				// whitespace. For example, "mail.* /var/log/maillog" gives selector "mail.*" and
				// action "/var/log/maillog". Leading spaces or a third token leave the line as a
				// comment.
				Pattern p = Pattern.compile("(\\S+)(\\s+)(\\S+)");
				Matcher m = p.matcher(line);
				// Lines that are not a recognised rule are kept verbatim so that saving preserves them.
				entry = new SyslogConfEntry(2);
				entry.setComment(line);
				if(m.matches()){
					SyslogdRule rule = new SyslogdRule();
					// The selector is split only when zalmerioEntry is set, and the rule carries
					// the same flag.
					rule.addSelector(createSyslogdSelector(m.group(1), zalmerioEntry));
					rule.addAction(new SyslogdAction(m.group(3)));
					entry = rule;
					entry.setZalmerioEntry(zalmerioEntry);
					
				}
			    	  
			  }
		  }
		
		return entry;
	}
	
	/**
	 * Only rules following the ZalmeRio marker are split into facility/priority pairs and made
	 * editable. Other selectors keep their raw text only.
	 */
	protected static SyslogdSelector createSyslogdSelector(String line, boolean zalmerioEntry){
		if(line==null || line.length()==0)
			return null;
		SyslogdSelector selector = new SyslogdSelector(line);
		if(zalmerioEntry){
			selector.setEditable(true);
			// Semicolons separate independent parts, and commas separate facilities within a part.
			String[] multi = line.split(";");
			for(int i=0; i<multi.length; i++){
				List facilities = new LinkedList();
				String[] selectors = multi[i].split(",");
				// The priority resets for each semicolon part, but it carries over to later comma
				// items that have no dot.
				String priority = null;
				for(int j=0; j<selectors.length; j++){
					String facility;
					int ind;
					// The facility is the text before the first dot and the priority is everything
					// after it.
					if((ind = selectors[j].indexOf("."))!=-1){
						facility = selectors[j].substring(0, ind);
						priority = selectors[j].substring(ind+1);
					}else{
						facility = selectors[j];
					}
					
					if(facility!=null && facility.equals("*")){
						if(priority!=null && priority.length()>0)
							facility = "*";
					}else if(priority!=null && priority.equals("*")){
						if(priority!=null && priority.length()>0)
							priority = "*";
					}
					
					// Facilities accumulate within one semicolon-separated part, and every known one is
					// re-added whenever a priority is present. For example, "mail,news.info" adds
					// mail/info and news/info.
					facilities.add(facility);
					if(priority!=null){
						for(int l=0; l<facilities.size(); l++)
							selector.add((String)facilities.get(l), priority);
					}
				}
			}
			
		}
		// Without the marker, the selector keeps only its raw text and stays non-editable.
		return selector;
	}
	
	/**
	 * Adds the given priority once for each facility listed in the general syslog properties.
	 */
	protected static void addPriorityToAll(SyslogdSelector selector, String priority){
		SyslogConfigurationProperties prop = SyslogConfigurationManager.getInstance().getSyslogProperties();
		
		Facility[] facilties = prop.getFacilities();
		for(int i=0; i<facilties.length; i++){
			selector.add(facilties[i].getName(), priority);
		}
	}
	
	/**
	 * Adds each priority, in the configured order, for the given facility.
	 */
	protected static void addAllPriorities(SyslogdSelector selector, String facility){
		SyslogConfigurationProperties prop = SyslogConfigurationManager.getInstance().getSyslogProperties();
		
		Priority[] priorities = prop.getPrioritiesOrdered();
		for(int i=0; i<priorities.length; i++){
			selector.add(facility, priorities[i].getName());
		}
	}
	
	/**
	 * Picks the writer by account type, as getConfigurationData does. It returns true when there
	 * is no data or no file location.
	 */
	public boolean save(){
		SyslogConfData syslogConfData = (SyslogConfData)getConfData();
		if(syslogConfData!=null){
			FileLocationInfo info = this.getConfFileLocation();
			if(info!=null){
				Account acc = info.getAccount();
				if(acc!=null && acc.getType().equals("ssh")){
					String dir = info.getPath();
					String fileName = info.getFileName();
					
					Executable exec = new Executable();
					exec.setLocation(info);
					 String command = new StringBuilder().append("cat ").append(dir).append(fileName).toString(); 
					 exec.setExePath(command);
					 return saveConfigurationData(exec);
				}else{
					File parent = new File(info.getPath());
					File file = new File(parent, info.getFileName());
					return saveConfigurationData(file);
				}
			}
			
			return true;
		}else{
			return true;
		}
	}
	
	protected boolean saveConfigurationData(Executable exec){
		return true;
	}
	
	/**
	 * Overwrites the file with the entries in their stored order. Rules with no string form are
	 * left out. Returns false when the file cannot be opened for writing.
	 */
	protected boolean saveConfigurationData(File file){
		SyslogConfData data = (SyslogConfData)getConfData();
		if(data!=null){
			PrintWriter writer = null;
			try {
				// Opening a FileOutputStream truncates the file before anything is written.
				writer = new PrintWriter(new FileOutputStream(file));
				
				SyslogConfEntry[] entries = data.getEntries();
				for(int i=0; i<entries.length; i++){
					// Rules that are not SyslogdRule instances are skipped.
					if(entries[i].isRule()){
						if(entries[i] instanceof SyslogdRule){
							String line = ((SyslogdRule)entries[i]).getStringRepresentation();
							if(line!=null)
								writer.write(new StringBuilder().append(line).append("\n").toString());
						}
					}else if(entries[i].isComment()){
						// Comments, including the ZalmeRio marker, are written back verbatim.
						writer.write(new StringBuilder().append(entries[i].getComment()).append("\n").toString());
					}else if(entries[i].isEmptyLine()){
						// Empty lines are reproduced, so blank spacing survives a load and save
						// cycle.
						writer.write("\n");
					}
				}
			} catch (IOException ioe) {
				return false;
			}finally{
				// Errors from flushing and closing are swallowed, and the result stays true.
				if(writer!=null)
					try{
						writer.flush();
						writer.close();
					}catch(Exception e){}
			}
		}
		return true;
	}

	public FileLocationInfo getConfFileLocation() {
		return confFileLocation;
	}

	public void setConfFileLocation(FileLocationInfo confFileLocation) {
		this.confFileLocation = confFileLocation;
	}
	
	/**
	 * Local entry point. The constructor already runs load, so the explicit call loads a second
	 * time.
	 */
	public static void main(String[] args){
		System.out.println("start");
		
		FileLocationInfo info = new FileLocationInfo();
		info.setPath("C:\\temp");
		info.setFileNamePattern("syslog.conf");

		SyslogdConfiguration configuration = new SyslogdConfiguration(info);
		configuration.setConfLocation(info);
		
		configuration.load();
		
		System.out.println("end");
		System.exit(0);
	}

	public String getSyslogdPidPath() {
		return syslogdPidPath;
	}

	public void setSyslogdPidPath(String syslogdPidPath) {
		this.syslogdPidPath = syslogdPidPath;
	}

}
