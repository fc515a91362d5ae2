/*
 * Captures one thread's name, toString text, priority, daemon flag and running time, plus its
 * state and stack trace when the Java 1.5 flag is set. init reads these values from a live Thread,
 * reaching getState and getStackTrace by reflection. The flag starts false and must be set through
 * setJava1_5AndHigher before init, because it gates both what init captures and what toString
 * prints.
 */
package zalmerio.support.processes;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportInfo;

public class ThreadInfo extends SupportInfo{
	
	private static final long serialVersionUID = 1658310453143033782L;
	
	public static final String THREAD_TAG = "Thread" ;
	public static final String NAME_ATT = "name" ;
	public static final String THREAD_STRING_ATT = "threadString" ;
	public static final String PRIORITY_ATT = "priority" ;
	public static final String DAEMON_ATT = "daemon" ;
	public static final String STATE_ATT = "state" ;
	public static final String STACK_TRACE_ATT = "stackTrace" ;
	public static final String RUNNING_TIME_ATT = "runningTime" ;
	
	protected String name ;
	protected String threadString ;
	protected int priority ;
	protected boolean daemon ;
	/**
	 * Whatever getState returned, kept untyped; it stays null unless captured.
	 */
	protected Object state ;
	/**
	 * init appends to this list, so calling it twice on one instance repeats the frames. toString
	 * casts every entry to StackTraceElement, so a list given to the setter must hold only those.
	 */
	protected List stackTraceElements = new ArrayList() ;
	protected long runningTime ;
	
	protected boolean isJava1_5AndHigher = false ;
	
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportInfo#getTagName()
	 */
	@Override
	public String getTagName() {
		return THREAD_TAG;
	}

	public void init(Thread thread){
		
		this.setName(thread.getName()) ;
		
		this.setThreadString(thread.toString()) ;
		this.setPriority(thread.getPriority()) ;
		
		this.setDaemon(thread.isDaemon()) ;
		
		// A failure in either reflective call is printed and stops the rest of this block, but
		// running time is still set below. If getState succeeds and the stack trace fails, the
		// state is kept with no frames.
		if(isJava1_5AndHigher){
			
			try{
				Object state =  thread.getClass().getMethod("getState").invoke(thread) ;
				this.setState(state);
				
				StackTraceElement[] stackTrace = (StackTraceElement[]) thread.getClass().getMethod("getStackTrace").invoke(thread) ;
				
                if(stackTrace != null){
                	for(int j = 0 ; j < stackTrace.length ; j++){
                		this.addStackTraceElement(stackTrace[j]) ;
                	}
                }
			}catch(Throwable t){
				t.printStackTrace() ;
			}
		}
		
		// Running time is looked up in SiteManagment by thread name rather than by the Thread
		// object.
		this.setRunningTime(SiteManagment.getInstance().getThreadRunningTime(thread.getName())) ;
	}
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public String getThreadString() {
		return threadString;
	}
	public void setThreadString(String threadString) {
		this.threadString = threadString;
	}
	
	public void addStackTraceElement(StackTraceElement stackTrace){
		this.stackTraceElements.add(stackTrace) ;
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public boolean isDaemon() {
		return daemon;
	}
	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}
	public Object getState() {
		return state;
	}
	public void setState(Object state) {
		this.state = state;
	}
	public List getStackTraceElements() {
		return stackTraceElements;
	}
	public void setStackTraceElements(List stackTraceElements) {
		this.stackTraceElements = stackTraceElements;
	}
	
	public long getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}

	public boolean isJava1_5AndHigher() {
		return isJava1_5AndHigher;
	}

	public void setJava1_5AndHigher(boolean isJava1_5AndHigher) {
		this.isJava1_5AndHigher = isJava1_5AndHigher;
	}
	
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer() ;
		
		buffer.append(NAME_ATT).append("=") ;
		buffer.append(this.getName()) ;
		
		buffer.append(", ").append(THREAD_STRING_ATT).append("=") ;
		buffer.append(this.getThreadString()) ;
		
		buffer.append(", ").append(PRIORITY_ATT).append("=") ;
		buffer.append(this.getPriority()) ;
		
		buffer.append(", ").append(DAEMON_ATT).append("=") ;
		buffer.append(this.isDaemon()) ;
		
		buffer.append(", ").append(RUNNING_TIME_ATT).append("=") ;
		buffer.append(this.getRunningTime()) ;
		
		
		// Without the flag, state and stack trace are left out even if they were filled through
		// the setters.
		if(isJava1_5AndHigher){
			buffer.append(", ").append(STATE_ATT).append("=") ;
			buffer.append(this.getState()) ;
			
			buffer.append(", ").append(STACK_TRACE_ATT).append("=") ;
			buffer.append("\n") ;
			
			StackTraceElement element = null ;
			
			for(int i = 0 ; i < this.stackTraceElements.size() ; i++){
				element = (StackTraceElement) this.stackTraceElements.get(i) ;
				
				buffer.append("\t");
				buffer.append(element.toString()) ;
				buffer.append("\n");
			}
		}
			
		return buffer.toString() ;
	}

}
