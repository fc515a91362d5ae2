package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A helper class which gets all that is send to the input stream, 
 * and stores all into internal list. You can later access the total 
 * messages list from the input stream.
 *
 */
public class InputStreamConsumer extends Thread{

	/**
	 * Runs on its own thread so the stream is drained while the caller goes on.
	 */
	protected static Logger log = Logger.getLogger(InputStreamConsumer.class);
	
	protected InputStream is;
	
	protected String type;
	
	protected List messages;
	
	/**
	 * Constructor
	 * @param is input stream
	 * @param type consumer type, output or error
	 */
	public InputStreamConsumer(InputStream is, String type){
		this.is = is;
		this.type = type;
	}
	
	/**
	 * Reads all messages and puts them into the internal messages list
	 */
	public void run(){

		// The list is created only when run starts, so getMessages returns null before then. Join
		// the thread before reading the complete list.
		messages = new LinkedList();
		try{
		    InputStreamReader isr = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isr);
		    String line = null;
		    while ( (line = br.readLine()) != null){
		        if (log.isDebugEnabled()){
		    		log.debug(type + ">" + line);
		    	}
		    	// Each line is prefixed with the type, for example "error>text".
		    	messages.add(type + ">" + line);
		    }
		} catch (IOException ioe){
		    // Lines read before the failure stay in the list.
		    log.error("Failed to get input stream", ioe);  
		}		
	}
	
	public List getMessages(){
		return messages;
	}
	
	public boolean hasMessages(){
		if (messages != null && (!messages.isEmpty())){
			return true;
		} else {
			return false;
		}
	}

}
