/*
 * Gathers ProcessInfo entries keyed by id and renders them for support output. getAsXml emits a
 * Processes element with one child per process. It then appends two stack dumps of all reachable
 * threads, taken about 100 ms apart, as Threads1 and Threads2. toString and toHtml render only the
 * processes.
 */
package zalmerio.support.processes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportResultData;

public class ProcessInfoResultData implements SupportResultData{
	
	private static final long serialVersionUID = -851336263946817410L;
	public static final String PROCESSES_DATA_TAG = "Processes" ;
	public static final String THREADS_DATA_TAG = "Threads" ;
	
	
	protected HashMap processesData = new HashMap() ;
	
	
	public ProcessInfoResultData(){
		
	}
	
	/**
	 * The given map is used directly. getAsXml expects String keys and ProcessInfo values, and a
	 * null map makes getAsXml and toHtml return null.
	 */
	public ProcessInfoResultData(HashMap processesData){
		this.processesData = processesData ;
	}
	
	public void addProcessInfo(ProcessInfo info){
		if(info != null){
			// A second info with the same id replaces the first one.
			this.processesData.put(info.getId(), info) ;
		}
	}
	

	public Element getAsXml(Document doc){
		
		if(this.processesData == null){
			return null ;
		}
		
		Element elem = doc.createElement(PROCESSES_DATA_TAG) ;
		
		Iterator it = this.processesData.keySet().iterator() ;
		
		while(it.hasNext()){
			String id = (String) it.next() ;
			ProcessInfo info = (ProcessInfo) this.processesData.get(id) ;
			
			Element e = info.getAsXml(doc) ;
			if(e != null){
				elem.appendChild(e) ;
			}
		}
		
		
		//get threads
		addThreads(doc, elem, 1);
		
		try{
			// The pause lets threads move on, so differences between the Threads1 and Threads2
			// dumps show which threads are progressing; an interrupt only ends the wait early.
			Thread.sleep(100) ;
		}catch(Exception e){}
		
		addThreads(doc, elem, 2);
		
		return elem ;
	}
	
	/**
	 * Starts at the current thread's group and climbs to the root. Because enumerate also lists
	 * subgroups, each higher group repeats threads already seen, and the names set drops them. Two
	 * distinct threads sharing a name are therefore dumped only once.
	 */
	protected void addThreads(Document doc, Element elem, int step){
		StringBuffer buffer = new StringBuffer() ;

        ThreadGroup mainGroup =  Thread.currentThread().getThreadGroup() ;

    	try{
    		HashSet names = new HashSet() ;
    		// walk up the thread group hierarchy, dumping each thread once
    		while(mainGroup != null){
                mainGroup.checkAccess();
                int count = mainGroup.activeCount();

                Thread[] threads = new Thread[count];
                // activeCount is only an estimate, so the number of threads actually copied is
                // what bounds the loop.
                count = mainGroup.enumerate(threads);

                SiteManagment siteManagment = SiteManagment.getInstance() ;

                for (int i = 0; i < count; i++) {

                	if(!names.contains(threads[i].getName())){

                		names.add(threads[i].getName()) ;

                		// getStackTrace and getState are invoked reflectively on each thread, and
                		// the running time comes from SiteManagment by thread name.
                		StackTraceElement[] stackTrace = (StackTraceElement[]) threads[i].getClass().getMethod("getStackTrace").invoke(threads[i]) ;
	                	Object state =  threads[i].getClass().getMethod("getState").invoke(threads[i]) ;

	                	if(i == 0){
	                		buffer.append("\n") ;
	                	}


	                    buffer.append("Stack trace of thread " + threads[i].toString() + " with state " +
	                    		state + " with running time " + siteManagment.getThreadRunningTime(threads[i].getName())) ;
	                    buffer.append("\n") ;

		                if(stackTrace != null){
		                	for(int j = 0 ; j < stackTrace.length ; j++){
		                		buffer.append("\t" + stackTrace[j].toString()) ;
				                buffer.append("\n") ;
		                	}
		                }
		                buffer.append("\n") ;

                	}

                }

                mainGroup = mainGroup.getParent() ;

    		}


		}catch(Throwable e){
		}

		// Any Throwable, such as a SecurityException from checkAccess, ends the walk silently, yet
		// whatever was buffered before it is still written as a CDATA section.
		if(buffer.length() > 0){
			Element e = doc.createElement(THREADS_DATA_TAG + step) ;
			e.appendChild(doc.createCDATASection(buffer.toString())) ;

			elem.appendChild(e) ;

		}

	}


	@Override
	public String toString(){
		if(this.processesData == null){
			return "" ;
		}
		return this.processesData.toString() ;
	}

	public String toHtml(){
		if(this.processesData == null){
			return null ;
		}

		StringBuffer sb = new StringBuffer() ;
		sb.append("Processes:") ;


		Iterator it = this.processesData.values().iterator() ;

		while(it.hasNext()){
			ProcessInfo info = (ProcessInfo) it.next() ;

			// The heading already makes the buffer non-empty, so every process entry is preceded
			// by <br>.
			if(sb.length() > 0){
				sb.append("<br>") ;
			}

			sb.append(info.toString()) ;
		}


		return sb.toString() ;
	}

}
