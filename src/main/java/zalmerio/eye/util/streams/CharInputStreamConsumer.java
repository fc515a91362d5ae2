/*
 * Reads the stream one character at a time on its own thread and echoes each character to standard
 * output. It builds the current unfinished line and records when input last arrived. Each newline
 * turns the pending text into a message of the form type + ">" + text and starts a new line, so a
 * poller can see both finished messages and an open prompt.
 */
package zalmerio.eye.util.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.util.InputStreamConsumer;

public class CharInputStreamConsumer extends InputStreamConsumer {
	protected static final Logger log = Logger
			.getLogger(CharInputStreamConsumer.class);

	
	protected long lastRead;
	protected String currentLine;
	

	public CharInputStreamConsumer(InputStream is, String type) {
		super(is, type);
	}

	@Override
	public void run() {
		// A fresh list on each run drops earlier messages, and hasMessages reports false until run
		// has begun.
		this.messages= new LinkedList();
		try {
			int c;
			while ((c = is.read()) != -1) {
				if (c == '\n') {
					messages.add(type + ">" + (currentLine == null ? "" : currentLine));
					currentLine = "";
				}

				// Set on every character, newlines included; IOStreamInteractor uses it to detect
				// idle input.
				lastRead = System.currentTimeMillis();
				if (c != '\n')
					this.currentLine = (this.currentLine == null ? "" : this.currentLine) + (char) c;
				
				System.out.print((char)c);
				
			}
		} catch (IOException ioe) {
			log.error("Failed to get input stream", ioe);
		}
	}

	@Override
	public List getMessages() {
		return messages;
	}

	@Override
	public boolean hasMessages() {
		if(this.messages!=null && !this.messages.isEmpty())return true;
		return false;
	}

	public long getLastRead() {
		return lastRead;
	}

	public String getCurrentLine() {
		return currentLine;
	}

}
