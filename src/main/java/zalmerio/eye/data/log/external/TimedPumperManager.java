/*
 * Manages a pumping task that gathers data from one or more source locations, running it once on
 * demand and repeating it on a PumpingScheduler every interval milliseconds. Settings are read
 * from and written to XML attributes, with source directories kept as a ';'-separated list.
 * startPumpingData and init both build a fresh PumpingTask from the manager's current settings;
 * stopPumpingData cancels it or writes a stop file, then terminates the scheduler. inProcess
 * combines the task's own running state with a pump.lck file under rootLocation.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.FilterCollection;

public class TimedPumperManager extends PumperManager{
    protected PumpingScheduler pscheduler = null;
    protected PumpingTask task = null;
    
    public static final String SOURCE_ATT = "sourcePath";
    public static final String INTERVAL_ATT = "interval";
    public static final String SEPARATOR = ";";
    /**
     * The location of the source i.e. {source_homes}
     */
    protected String sourceDirLocation = null;
    
    /**
     * Source directories by position; setSourceLocationList inserts entry i here together with
     * entry i of the source file pattern list.
     */
    protected ArrayList sourceDirLocationList = new ArrayList();
    /**
     * The iterval of the next collect in milliseconds
     */
    protected long interval = -1;
    /*
     * the rate that is made between the inetrval and the timeOut
     */
    protected long relationRate = 2; 
    
   /*
    * The thread that fetches all the data from the data source
    * in the background.
    */
    protected Thread taskThread;
    /**
     * Guards creation and interruption of taskThread between startPumpingData and stopPumpingData.
     */
    protected Object taskLock = new Object();
    
    protected FilterCollection filterCol = null;

    /**
     * Record limit handed unchanged to each new task by createPumpingTask; -1 is the initial
     * value.
     */
    protected long dataToFetch = - 1;
    protected boolean isDuringAdministration = false;    
        
    /**
     * When entries exist, every slot is overwritten with the same directory, so a multi-source
     * list becomes repeats of one value; an empty list just gets this as its first entry.
     */
    public void setSourceDirLocation(String dirLocation){
    	if (sourceDirLocationList.size() != 0){
    		for (int i =0; i < sourceDirLocationList.size(); i++ ){
    			sourceDirLocationList.set(i, dirLocation);
    		}
    		return;
    	}
    	sourceDirLocationList.add(0, dirLocation);
    }
    
    public String getSourceDirLocation(){
    	if (sourceDirLocationList.size() > 0){
    		return (String)sourceDirLocationList.get(0);
    	}
    	return "";
    }
    
    public long getInterval() {
        return interval;
    }
    
    public void setInterval(long inter) {
        interval = inter;
    }
    
    /**
     * Source paths are appended to whatever the list already holds. The interval attribute must
     * hold a number: DOM getAttribute returns an empty string when it is absent, and
     * Long.parseLong then throws NumberFormatException.
     */
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        String sourceListStr = elem.getAttribute(SOURCE_ATT);
        if ((sourceListStr != null) && sourceListStr.length() > 0 ){
	        String[] sourceArray = sourceListStr.split(SEPARATOR);
	        for (int i = 0; (sourceArray != null) && (i < sourceArray.length); i++){
	        	sourceDirLocationList.add(sourceArray[i].trim());
	        }
        }
        setSourceDirLocationList(sourceDirLocationList);
        long lo = Long.parseLong(elem.getAttribute(INTERVAL_ATT));
        setInterval(lo);
    }
    
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        String sourcePath = null;
        String sourcePathList = "";
        // Each entry is followed by ';' and an empty entry becomes a single space, so positions
        // survive a round trip: [/a, "", /b] is written as "/a; ;/b;", which setConfiguration
        // splits and trims back to /a, "", /b.
        for (int i = 0; i < sourceDirLocationList.size(); i++){
        	sourcePath = (String)sourceDirLocationList.get(i);
        	if ((sourcePath == null) || (sourcePath.length() == 0))
        		sourcePath = " ";
        	sourcePathList += sourcePath + SEPARATOR ;
        }
        elem.setAttribute(SOURCE_ATT, sourcePathList);
        elem.setAttribute(INTERVAL_ATT, String.valueOf(getInterval()));
        return elem;
    }
    
    /**
     * With relationRate 2 and an interval of 30000 ms this gives 60000 ms.
     */
    public long getTimeOutPeriod(){
        return this.relationRate * this.getInterval();
    }
    
    public long getLastAccessTime(){
        return lastAccess;
    }

    /**
     * Without a positive interval nothing repeats, so any age counts as valid. Otherwise the last
     * access must lie within two intervals: last 1000 and interval 500 give 2000, valid until the
     * clock passes 2000.
     */
    public boolean isValidTimeOut(){
        if (this.getInterval() <= 0 )
            return true;
        final long time = System.currentTimeMillis(); 
        final long last = this.getLastAccessTime();
        final long sum = last + getTimeOutPeriod();
        if (sum >= time)
            return true;
        else 
            return false;
    }


    /**
     * Records access and builds a new task with the current filter before running it. During
     * administration, or when not working in the background, the task runs on the caller's thread
     * and nothing is scheduled; otherwise one immediate run starts on taskThread and, for a
     * positive interval, the scheduler repeats the same task object after each interval.
     */
    public void startPumpingData(){
        pscheduler = new PumpingScheduler();
        updateLastAccess();
        task = this.createPumpingTask();
        task.SetFilter(this.filterCol);
        task.updateFilesFromLocalDir();
        if (isDuringAdministration() || !isWorkOnBackground()){
            task.run();
        } else {
            synchronized(taskLock){
                taskThread = new Thread(new Runnable(){
                    public void run(){
                        task.run();
                    }
                });
                taskThread.start();
            }
            if (getInterval() > 0)
                pscheduler.registerTask(task, getInterval());
        }
    }
 
    /**
     * Same preparation as startPumpingData, but with no immediate run: the task first runs one
     * interval after scheduling, and never runs if the interval is not positive.
     */
    public void init(){
        pscheduler = new PumpingScheduler();
        updateLastAccess();
        task = this.createPumpingTask();
        task.SetFilter(this.filterCol);
        task.updateFilesFromLocalDir();
        if (getInterval() > 0)
            pscheduler.registerTask(task, getInterval());
    }

    /**
     * Hands the manager's source and target lists, file patterns, marker files, filter, record
     * limit and administration flag to the task, and passes this manager as its owner.
     */
    protected PumpingTask createPumpingTask(){
        PumpingTask task = new PumpingTask( getMedia(), 
                                            getAccount(), 
                                            getSourceDirLocationList(), 
                                            getTargetLocationList(),
                                            getSourceFilePatternList(),
                                            getNameExprList(),
                                            rootLocation, 
                                            this);
        task.SetFilter(filterCol);
        task.setNumRecordsToFetch(dataToFetch);
        task.setDuringAdminstration(isDuringAdministration);
        task.setInProcessFile(getInProcessFile());
        task.setStatusFile(getStatusFile());
        task.setStopFile(getStopFile());
        task.setFailedFile(getFailedFile());
        task.setFileFilter(getFileFilter());
        return task;
    }

    /**
     * Interrupts the one-shot background thread, then cancels the task if it is still running; if
     * it is not running and this is not administration, a stop file is written instead. The
     * scheduler is terminated last so it starts no further run.
     */
    public void stopPumpingData(){
        synchronized(taskLock){
            if (taskThread != null){
                taskThread.interrupt();
                taskThread = null;
            }
        }
        if ((this.task != null) && this.task.isRunning())
            this.task.cancel();
        else if (!this.isDuringAdministration())
        	this.writeStopFile();
        this.cleanPumper();
    }
    
    public void cleanPumper(){
        if (pscheduler != null)
            pscheduler.terminate();
    }
    
    /**
     * Concatenates the first source directory and getSourceFilePattern(), treating null as an
     * empty string.
     */
    public String getSourceLocation(){
        String dir = this.getSourceDirLocation(); 
        String filepat = this.getSourceFilePattern();
        if (dir  == null)
            dir = "";
        if (filepat == null)
            filepat = "";
        return dir + filepat;
    }
    
    public void setSourceLocationList(ArrayList sourceList){ 
        for(int i = 0; (sourceList != null) && (i < sourceList.size()); i++){
        	URL url = null;
        	try {
        		url = new URL((String)sourceList.get(i));
        	} catch (MalformedURLException e) {
        		// do nothing
        	}
        	if (url == null){ //it's a file
        		File e = new File((String)sourceList.get(i));
        		if (e.isDirectory()){
        			if (i < this.getSourceDirLocationList().size())
        				this.getSourceDirLocationList().set(i, (String)sourceList.get(i));
        			else
        				this.getSourceDirLocationList().add(i, (String)sourceList.get(i));
                	
        		} else { // not a directory
	        		String name = e.getName();
                	int j = ((String)sourceList.get(i)).lastIndexOf(name);
        			String dir = ((String)sourceList.get(i)).substring(0, j);
        			this.getSourceDirLocationList().add(i, dir);
        			this.getSourceFilePatternList().add(i, name);
        		}
        	} else {// it's a url
	        	String fname = url.getFile();
            	if (fname != null){
            		this.getSourceFilePatternList().add(i, fname);
            	}
	            String s =  url.toString();
                int k = s.lastIndexOf(url.getFile());
                String dir = s.substring(0, k);
                if (dir != null){
                		this.getSourceDirLocationList().add(i, dir);
                }
        	}
        }
    }

    public boolean isFinished() {
        return !isRunning();
    }
    public boolean isRunning() {
        return this.inProcess();
    }
    
    /**
     * A null failedFile after getFailedFile has run counts as failed, as does a failed file that
     * exists on disk.
     */
    public boolean isFailed(){
    	// called so that the failed file is resolved
    	this.getFailedFile();
    	if (this.failedFile == null || this.failedFile.exists()){
    		return true;
    	}
    	return false;	
    }

    /**
     * A running task means in process. Otherwise pump.lck under rootLocation is tested by deleting
     * it: a successful delete means nobody held the lock, so it is removed and the result is
     * false, while a failed or throwing delete means it is still held. The check thus removes any
     * lock that is not held.
     */
    public boolean inProcess() {
        if ((this.task != null) && this.task.isRunning())
            return true;
        String lockFile = rootLocation + "/" + "pump.lck";
        File lock = new File(lockFile);
        if (!lock.exists())
        	return false;
//        delete the lock file
        boolean result = false;
        try {
            result = !lock.delete();
        } catch (Exception e) {
            //it locked
            result = true;
        }
        return result;
    }
    
    public boolean isDuringAdministration() {
        return isDuringAdministration;
    }
    public void setDuringAdministration(boolean b) {
        isDuringAdministration = b;
    }
    
    /**
     * Stores the filter for tasks created later and applies it at once to the current task, if
     * there is one.
     */
    public void  filterDataSource(FilterCollection col){
        filterCol = col;
        if (task != null)
            task.SetFilter(col);
    }

    public long getDataToFetch() {
        return dataToFetch;
    }
    
    public void setNumRecordsToFetch(long n) {
    	this.dataToFetch = n;
    }

	public ArrayList getSourceDirLocationList() {
		return sourceDirLocationList;
	}

	public void setSourceDirLocationList(ArrayList sourceDirLocationList) {
		this.sourceDirLocationList = sourceDirLocationList;
	}

 
}
