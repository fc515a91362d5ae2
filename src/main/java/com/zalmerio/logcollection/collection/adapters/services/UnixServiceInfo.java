/*
 * Scans the lines of command output for a process id and records it under PROCESS_ID, unless a
 * line reports that the service is already running. The status code is left unchanged.
 */
package com.zalmerio.logcollection.collection.adapters.services;

import com.zalmerio.logcollection.util.ExecutionResult;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnixServiceInfo extends ServiceInfo
{
	/**
	 * The whole line must match: bracketed digits, then non-digits, then a captured digit run.
	 * Example: "[1] 4321" gives group 1 = "4321".
	 */
	public static final String PID_LINE_PATTERN		= "\\[\\d*\\]\\D*(\\d+).*\\n*";
	public static final String ALREADY_RUNNING		= "already running";
	
	public UnixServiceInfo ()
	{
		super ();
	}
	
	protected void updateFromResult (ExecutionResult result)
	{
		Pattern pidLinePattern 			= Pattern.compile (PID_LINE_PATTERN);
    	List list 						= null;

    	list = result.getOutput ();
		
		String pid 						= null;
		String line 					= null;
		Matcher m 						= null;
		boolean alreadyRunning			= false;
		if (list != null) {
			for (int i=0; i<list.size (); i++) {
				line 		= (String) list.get (i);
				m 			= pidLinePattern.matcher (line);
				if (m.matches ()) {
					// Each matching line overwrites pid, so the last match wins.
					pid 	= m.group (1);
				} else {
					// Checked in lower case, and only on lines that do not match the pid pattern.
					if (line.toLowerCase ().indexOf (ALREADY_RUNNING) != -1) {
						alreadyRunning 	= true;
					}
				}
			}
		}
		
		// One "already running" line is enough to drop the pid entirely.
		if (pid != null && !alreadyRunning) {
			addProperty (ServiceInfo.PROCESS_ID, pid);
		}
	}

}
