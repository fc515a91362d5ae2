/*
 * Bridges to a native event-viewer library that is loaded once when the class loads. All native
 * calls act on one process-wide handle, so instances share a static lock, and selectedInput
 * records which instance owns the open log. An operation whose instance is not selected reopens
 * the log through connect0, which closes the other instance's handle and restores this instance's
 * position from counter. counter is the zero-based line counted from the oldest record.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class WinEventInputSource extends AbstractWinEventInputSource {
	static Logger log = Logger.getLogger(WinEventInputSource.class);

	protected static Object lock = new Object();
	protected static WinEventInputSource selectedInput;
	/**
	 * When false, each public method returns early with null, 0 or no action.
	 */
	static boolean isLibLoaded = false;
	static{
		try{
			System.load(new File(Configuration.ZALMERIO_ROOT_PATH + "bin/EventViewer.dll").getAbsolutePath());
			isLibLoaded = true;			
		}catch(Throwable e){
			if(log.isDebugEnabled()){
				log.debug("Error load library EventViewer",e);
			}
		}
	}
	
	public static boolean canBeUsed(){
		return isLibLoaded;
	}
	
	/**
	 * The connected flag alone is not enough, because another instance may have taken over the
	 * native handle since.
	 */
	public boolean isConnected(){		
		if(connected  && selectedInput != null && selectedInput == this){
			return true;
		}
		return false;
	}
	
	public void connect(){
		if(!canBeUsed()){
			return;
		}
		
		synchronized (lock) {
			if(isConnected()){
				close0();
			}
			connect0();
		}	
	}	
	
	public void connect0(){
		synchronized (lock) {
			// Closes the handle held by another instance. That instance's connected flag stays
			// true, but its isConnected turns false because it is no longer selected.
			if(selectedInput != null && selectedInput != this){
				close0();
			}
			String machine = machineName;
			if(machine != null && machine.equals("localhost")){
				machine = "";
			}
			// Only a null log type opens a named log. Any other value, even an empty string, goes
			// through openFile.
			if(logType == null ){
				connected = open(machine, logName);
			}else{
				connected = openFile(machine, logName, logType);
			}
			if(connected){
				// Record numbers are stored as an offset so that lines can be translated to
				// absolute records in seekToLine.
				oldestRecord = getOldestEventNumber();
			}
			
			selectedInput = connected ? this : null;
			// selectedInput is set before the seek, so seekToLine uses the handle just opened
			// instead of reopening it through connect0.
			if(connected && counter > 0){
				// Restores the position saved before the handle was lost.
				int tmp = counter;
				counter = 0;
				seekToLine(tmp);
			}
			
			selectedInput = connected ? this : null;
		}
	}
	
	public Object[] nextEvent() {
		if(!canBeUsed()){
			return null;
		}
		
		// Throttles before taking the lock. An interruption is ignored and the read goes ahead.
		if(cpuLimit != null){
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}   
		
		synchronized (lock) {
			Object[] d = null;
			if(!isConnected()){
				connect0();
			}
			if(connected){
				boolean suc = nextEvent0();
				if(suc){
					d = getEventInfo();
				}
			}
			if(d != null){
				counter++;
			}
			return copyData(d);
		}
	}	
	

	public Object[] prevEvent() {
		if(!canBeUsed()){
			return null;
		}
		
		if(cpuLimit != null){
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}  
		
		synchronized (lock) {
			if(!isConnected()){
				connect0();
			}
			Object[] d = null;
			if(connected){
				boolean suc = prevEvent0();
				if(suc){
					d = getEventInfo();
				}
			}
			if(d != null){
				counter--;
			}	
			return copyData(d);
		}
	}

	
	public void seekToLine(int line) {
		if(!canBeUsed()){
			return;
		}
		synchronized (lock) {
			if(!isConnected()){
				connect0();
			}
			// Lines past the end go to the end. goToEnd seeks to count - 1, which is below the
			// count, so the two calls cannot recurse endlessly.
			if(line>=getNumberOfEvents()){
				goToEnd();
				return;
			}
			goTo(oldestRecord + line);
			counter = line;	
		}
	}

	public void goToEnd() {
		if(!canBeUsed()){
			return;
		}
		synchronized (lock) {
			if(!isConnected()){
				connect0();
			}
			seekToLine(getNumberOfEvents()-1);
			nextEvent();
		}
	}	
	
	/**
	 * Returns the line counter, not a native record number.
	 */
	public int getEventNumber() {
		if(!canBeUsed()){
			return 0;
		}
		return counter;
	}

	
	public int getEventsCount() {
		if(!canBeUsed()){
			return 0;
		}
		synchronized (lock) {
			if(!isConnected()){
				connect0();
			}
			return getNumberOfEvents();
		}
	}	
	
	public void dispose() {
		synchronized (lock) {
			if(isConnected()){
				close0();
			}
			connected = false;
		}
	}
	
	protected void close0(){
		close();
		selectedInput = null;
	}
	
	protected native boolean open(String machine,String logName);	
	protected native boolean openFile(String machine,String logName,String logType);
	protected native boolean close();	
	protected native boolean nextEvent0();
	protected native boolean prevEvent0();	
	protected native String[] getEventInfo();	
	protected native int getNumberOfEvents();
	protected native int getOldestEventNumber();
	protected native boolean goTo(int line);
	
	/**
	 * Manual check that seeks to a line on a remote System log and prints the count, position and
	 * first eight fields of one event.
	 */
	public static void main(String[] args) throws Exception {
		Configuration.getInstance();
		
		WinEventInputSource input = new WinEventInputSource();
		input.setInputSource("eventhost.example","System","");
		
		input.seekToLine(1723);
		System.out.println("num = "+input.getEventsCount());
		Object[] data = input.nextEvent();
		
		System.out.println("line number = "+input.getEventNumber());	
		
		for(int i=0;data != null && i<8;i++){
			System.out.println(i + " = "+data[i]);
		}
		
		input.dispose();
		System.exit(0);
	}
}
