/*
 * Runs a scripted exchange over three streams. It starts one consumer on the input stream and one
 * on the error stream. If a flow has been set, it then polls the input consumer's unfinished line
 * and writes the flow's answer whenever no byte has arrived for more than timeToWait milliseconds.
 * setFlow must come before run for any answer to be sent, and run returns once the input consumer
 * thread stops.
 */
package com.zalmerio.logcollection.util.streams;

import com.zalmerio.logcollection.util.InputStreamConsumer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class IOStreamInteractor {
	/**
	 * Idle time, in milliseconds, after which the unfinished line is treated as a prompt waiting
	 * for an answer.
	 */
	public static final long timeToWait = 250; // ms
	
	
	protected static final Logger log = org.apache.log4j.Logger.getLogger(IOStreamInteractor.class);
	
	protected CharInputStreamConsumer charInputStreamConsumer;
	protected InputStreamConsumer errorStreamConsumer;
	protected OutputStreamProvider writer;
	protected StreamInteractorFlow flow;
	
	protected InputStream in = null;
	protected InputStream err = null;
	protected OutputStream out = null;
	protected long bytes;
	protected boolean closeInput = true;
	protected boolean closeOutput = true;
	protected long lastRead;
	protected String currentLine;
	protected boolean cancel = false;
	
	public IOStreamInteractor(InputStream in, InputStream err, OutputStream out) {
		charInputStreamConsumer = new CharInputStreamConsumer(in, "INPUT");
		errorStreamConsumer = new InputStreamConsumer(err, "ERROR");
		writer = new OutputStreamProvider(out, "OUTPUT");
		this.in = in;
		this.err = err;
		this.out = out;
	}
	
	public void run() {
		charInputStreamConsumer.start();
		errorStreamConsumer.start();
		// With no flow set, run returns right after starting both consumers, and they keep reading
		// in the background.
		if(flow == null) return;
		
		// answer the current prompt once the input has been idle long enough
		while(charInputStreamConsumer.isAlive()) {
			
			
			// Before the first byte arrives, lastRead is 0, so this test passes at once. The loop
			// does not pause, so the same prompt is offered to the flow again and again; each
			// InputFlow's used flag keeps a matched answer from being written twice.
			if(System.currentTimeMillis() - charInputStreamConsumer.getLastRead() > timeToWait) {
				// The line is null until the first byte arrives, and the flow returns null for a
				// null line.
				String output = flow.getOutput(charInputStreamConsumer.getCurrentLine());
				if(output != null)
					writer.write(output);
				
			}
		}
		
	}
	
	public StreamInteractorFlow getFlow() {
		return flow;
	}
	
	public void setFlow(StreamInteractorFlow flow) {
		this.flow = flow;
	}
	
	public List getOutputMessages() {
		if(charInputStreamConsumer != null)
			return charInputStreamConsumer.getMessages(false);
		else return null;
	}
}
