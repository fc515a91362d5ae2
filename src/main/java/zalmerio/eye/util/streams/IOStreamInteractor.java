/*
 * Drives an interactive exchange over three streams. Consumer threads drain standard and error
 * input while run loops on the calling thread until the standard consumer ends. Once standard
 * input has been quiet for more than timeToWait milliseconds, the unfinished current line goes to
 * the configured flow, and any reply is written through the output provider. setFlow must be
 * called before run.
 */
package zalmerio.eye.util.streams;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import zalmerio.eye.util.InputStreamConsumer;

public class IOStreamInteractor{
	/**
	 * Idle interval in milliseconds: if the last character came at time 1000, a reply is first
	 * sought at 1251.
	 */
	public static final long timeToWait=250;
	
	protected static final Logger log = Logger
	.getLogger(IOStreamInteractor.class);
	
	protected CharInputStreamConsumer charInputStreamConsumer;
	protected InputStreamConsumer errorStreamConsumer;
	protected OutputStreamProvider writer;
	protected StreamInteractorFlow flow;
	
	protected InputStream in = null;
	protected InputStream err = null;
	
	protected OutputStream out = null;
	protected Thread thread;
	protected long bytes;
	protected boolean closeInput = true;
	protected boolean closeOutput = true;
	protected long lastRead;
	protected String currentLine;
	protected boolean cancel=false;
	
	
	public IOStreamInteractor(InputStream in, InputStream err, OutputStream out) {
		this.charInputStreamConsumer = new CharInputStreamConsumer(in, "INPUT");
		this.errorStreamConsumer = new InputStreamConsumer(err, "ERROR");
		this.writer=new OutputStreamProvider(out, "OUTPUT");
		this.in = in;
		this.err = err;
		this.out = out;
	}
	

	public void run() {
		
		this.charInputStreamConsumer.start();
		this.errorStreamConsumer.start();
		while(this.charInputStreamConsumer.isAlive()){
			// answer only once the input has been idle longer than timeToWait
			if(System.currentTimeMillis() - charInputStreamConsumer.getLastRead()<=timeToWait){
				continue;
			}
			// The same partial line is offered on every idle pass, but each flow entry answers
			// only once, so a prompt gets at most one reply per matching entry.
			String output=this.flow.getOutput(charInputStreamConsumer.getCurrentLine());
			if(output!=null){
				this.writer.write(output);
			}
		}
	}

	public StreamInteractorFlow getFlow() {
		return flow;
	}


	public void setFlow(StreamInteractorFlow flow) {
		this.flow = flow;
	}

}
