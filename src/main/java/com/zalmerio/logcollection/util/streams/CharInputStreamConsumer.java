/*
 * Reads its stream one byte at a time when started as a thread by IOStreamInteractor. Each '\n'
 * closes a line, which is added to the inherited message list with the type and '>' in front. It
 * also exposes the unfinished line and the time of the last byte, so a polling caller can tell
 * when a prompt has gone quiet.
 */
package com.zalmerio.logcollection.util.streams;

import com.zalmerio.logcollection.util.InputStreamConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class CharInputStreamConsumer extends InputStreamConsumer
{
	protected static final Logger log = org.apache.log4j.Logger.getLogger(CharInputStreamConsumer.class);
	
	
	protected long lastRead;
	protected String currentLine;
	protected StringBuffer sb;
	
	public CharInputStreamConsumer(InputStream is, String type) {
		super(is, type);	
	}
	
    @Override
    public void run()
    {
    	sb = new StringBuffer();
		messages = new LinkedList();
    	try
        {
    		int c;
    		// Each byte is cast to a char on its own, and '\r' is kept as part of the line.
    		while ((c = is.read()) != -1) {
    			if(c == '\n') {
    				// For type "INPUT" and bytes "ls\n", this adds "INPUT>ls"; the line then
    				// becomes "" rather than null.
    				messages.add(type + ">" + (currentLine == null ? "" : currentLine));
    				currentLine = "";
    			}
    			// Updated after every byte, newlines included, so the idle time is measured from
    			// the most recent byte of any kind.
    			this.lastRead = System.currentTimeMillis();
    			if(c != '\n') currentLine = (currentLine == null ? "" : currentLine) + (char)c;
    		}
    		
        } catch (IOException ioe) {
            log.error("Failed to get input stream", ioe);
        }
    }
    public long getLastRead() {
		return lastRead;
	}
    
    public String getCurrentLine() {
		return currentLine;
	}
}
