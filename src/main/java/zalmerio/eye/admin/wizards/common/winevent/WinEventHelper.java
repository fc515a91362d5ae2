/*
 * Lists machine names visible on the network by running getNetList.bat under the configured root
 * and scanning its standard output. Error and output streams are drained on separate consumer
 * threads while the caller waits for the process. Each output line is then matched for a name
 * after a double backslash.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.util.InputStreamConsumer;

public class WinEventHelper {
	

	  public static List getComputerNamesOnNetwork(){
	 	
		  	try{
		  		String fileName = Configuration.ZALMERIO_ROOT_PATH +"netlist.txt"; 
		  		File f = new File(fileName);
		  		// Removes any netlist.txt left under the root before the script runs.
		  		f.delete(); //delete file netlist.txt

		  		Runtime run = Runtime.getRuntime();
		  		
		  		String cmd = Configuration.ZALMERIO_ROOT_PATH +"bin\\getNetList.bat";
		  		Process proc = run.exec(cmd,null,null); 

		  		InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(),"ERROR");
		  		InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(),"OUTPUT");

		  		errorConsumer.start();
		  		outputConsumer.start();
		  		
		  		proc.waitFor();
		  		// Joining the output consumer ensures every line it read is available before the
		  		// messages are scanned.
		  		outputConsumer.join();
		  		
		  		List output = outputConsumer.getMessages();
		  		
		  		// computer names appear as \\NAME in the output
		  		Pattern p = Pattern.compile("\\\\\\\\([^\\s]+)");

		  		List l = new ArrayList();
		  		
		  		for (int i=0; i < output.size(); i++)
				{
		  			String s = (String)output.get(i);
		  			
		  			Matcher m = p.matcher(s);
		  			// Only the first match per line is taken, so a line "\\SRV01   Print server"
		  			// yields "SRV01".
		  			if (m.find()) 
		  			{						
		  				String computerName = m.group(1); 	
		  				l.add(computerName);
		  			}

				}
		  		
		  		return l;			
		  	}
		  	catch(Exception e)
		 	{
		  		// Any failure, including launching the script, yields null rather than an empty
		  		// list.
		  		return null;
		 	}
	  }
	 
	  public static void main(String[] args) {
		
		  List list = getComputerNamesOnNetwork();
		
		  System.out.println(list);
		
		
	}
	  
	  
	  
}
