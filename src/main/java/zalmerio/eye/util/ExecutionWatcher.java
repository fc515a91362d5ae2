/*
 * Runs as a watchdog thread that calls forceClose once the watched task has run for time
 * milliseconds or more since startTime. The watched code calls reset or stop before the limit to
 * disarm it; both return whether the close already fired, so the caller learns whether it was cut
 * off. The loop, reset and stop all lock the instance itself.
 */
package zalmerio.eye.util;

/**
 * Watches and manage execution time of specific task
 */
public abstract class ExecutionWatcher implements Runnable {

	/** Running time */
	protected long time = -1;
	
	/** Running task name */
	protected String title = "";
	
	/** Force close flag*/
	protected boolean doClose = false;
	
	/** Start watching flag */
	protected boolean run = true;
	
	/** Start watching time in milliseconds */
	protected long startTime = -1;
	
	/** Synchronization object */
	protected Object monitor = new Object();
	
	/** Class constructor */
	@SuppressWarnings("hiding")
	public ExecutionWatcher(long time, String title) {
		this.time = time;
		this.title = title;

		//Start watching from the current time
		startTime = System.currentTimeMillis();
	}
	
	/** Force close operation */
	protected abstract void forceClose();
	
	/** Runnable method */
	public void run() {
		try {
			while (run) {
				synchronized (this) {
					if (run) {
						// Wakes after time milliseconds even without a notify; a time of 0 makes
						// wait block until notified.
						wait(time);
					}
					
					//Check execution time
					if (startTime != -1) {
						// A startTime of -1, set by reset or stop, skips the check, so the loop
						// keeps waiting until setStartTime arms it again or stop clears run.
						if (System.currentTimeMillis() - startTime >= time) {
							doClose = true;
							
							// forceClose runs while this instance's lock is held, so reset and
							// stop block until it returns.
							forceClose();
							
						    break;
						}
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}
	
	/** Reset watching time */
	public synchronized boolean reset(){
		setStartTime(-1);
		return isForceClosed();
	}
	
	/** Stop thread */
	public synchronized boolean stop() {
		setStartTime(-1);
		run = false;

		return isForceClosed();
	}
	
	/** Get force close flag */
	public boolean isForceClosed() {
		return doClose;
	}
	
	/** Get time interval */
	public long getTime() {
		return time;
	}
	
	/** Set time interval */
	public void setTime(long time) {
		this.time = time;
	}
	
	/** Get task name */
	public String getTitle() {
		return title;
	}

	/** Set task name */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Get force close flag */
	public boolean isDoClose() {
		return doClose;
	}

	/** Set force close flag */
	public void setDoClose(boolean doClose) {
		this.doClose = doClose;
	}

	/** Get synchronization object */
	public Object getMonitor() {
		return monitor;
	}
	
	/** Get the start watching time */
	public long getStartTime() {
		return startTime;
	}
	
	/** Set start watching time */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
