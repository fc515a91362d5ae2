/*
 * Drains one stream on its own thread and tags each line with a type label, so lines from
 * different streams can be told apart, or stripped of the tag, later.
 */
package com.zalmerio.logcollection.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads an input stream line by line and collects the lines, each prefixed with the stream type.
 */

public class InputStreamConsumer extends Thread {
	protected static final Logger log = Logger.getLogger(InputStreamConsumer.class);
	protected InputStream is;
	protected String type;
	protected List messages;

	public InputStreamConsumer(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	public void run() {
		// The list is created only when the thread runs, so before that getMessages returns null
		// and hasMessages returns false; a read error keeps the lines gathered so far.
		messages = new LinkedList();
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;

			while ( (line = br.readLine()) != null) {
				System.out.println("[" + type + "]line = " + line);
				if (log.isDebugEnabled())
					log.debug(type + ">" + line);
				messages.add(type + ">" + line);
			}

		}catch (IOException ioe) {
			log.error("Failed to get input stream", ioe);
		}
	}

	public List getMessages(boolean addType) {
		if (messages != null) {
			List list = new LinkedList();
			for (int i = 0; i < messages.size(); i++) {
				String m = (String) messages.get(i);
				if (!addType) {
					// Strips the tag: with type "ERR", the stored "ERR>disk full" comes back as
					// "disk full".
					int ind = m.indexOf(type + ">");
					if (ind != -1) {
						m = m.substring(ind + (type + ">").length());
					}
				}
				list.add(m);
			}
			return list;
		}
		return messages;
	}

	public boolean hasMessages() {
		if (messages != null && ! messages.isEmpty() ) {
			return true;
		}
		return false;
	}
}
