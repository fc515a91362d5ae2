/*
 * Writes text to a wrapped stream and flushes after each write, so the reader gets it at once;
 * type labels the log messages.
 */
package com.zalmerio.logcollection.util.streams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writes answers to a process's standard input, flushing after each write.
 */
public class OutputStreamProvider {
	protected static final Logger log = Logger.getLogger(OutputStreamProvider.class);

	protected OutputStream out;
	protected String type;

	public OutputStreamProvider(OutputStream out, String type) {
		this.out = out;
		this.type = type;
	}

	public void write(String text) {
		// A null stream or null text makes write do nothing.
		if (out == null || text == null) {
			return;
		}
		try {
			out.write(text.getBytes());
			out.flush();
			if (log.isDebugEnabled())
				log.debug(type + "<" + text);
		} catch (IOException e) {
			log.error("Failed to write to " + type + " stream", e);
		}
	}
}
