package zalmerio.eye.jobs.core;

import java.util.LinkedList;

public class ZalmeRioJobInitiliazeQueue extends ZalmeRioJobsQueue {
	
	protected int maxSize = 10000;
	
	protected LinkedList list = null;
	protected LinkedList userList = null;
	
	protected long lastErrorTime = 0;
	
	public ZalmeRioJobInitiliazeQueue() {
		
	}
	
	/**
	 * The queue state is set before push, so a job dropped by a full or closed queue still carries
	 * state 1.
	 */
	public void add(ZalmeRioQueueJob job) throws Exception {
		job.setQueueState(ZalmeRioQueueJob.INIT_QUEUE_STATE);
		push(job);
	}
	
	/**
	 * Pushes onto a closed queue, and null objects, are ignored silently.
	 */
	public synchronized void push(Object obj) {
        if (obj == null) {
            return;
        }

        if (!isClosed()) {
            if (list.size() >= maxSize) {
            	// the job is dropped; the error is logged at most once every 10 minutes
            	if (System.currentTimeMillis() - lastErrorTime > 10 * 60 * 1000) {
            		lastErrorTime = System.currentTimeMillis();
            		log.error("Blocking queue is full (" +  maxSize + ")", new Throwable());
            	}
            	return;
            }

            // New items go to the head and pop takes from the tail, so each list is first-in
            // first-out.
            list.addFirst(obj);
            //notify the thread blocking on the pop operation
            notifyAll();
        }
    }

    /**
     * Gets the next object from the buffer, blocking until one is available
     *
     * @return the next object from the buffer, <code>null</code> if
     * buffer is closed or the waiting thread is interrupted
     */
    public synchronized Object pop() {
        while (!isClosed()) {
            // userList is always drained before list is served.
            if (userList.size() > 0) {
            	Object o = userList.getLast();
            	userList.removeLast();
            	notifyAll();
            	return o;
            }
            
            if (list.size() > 0) {
            	Object o = list.getLast();
            	list.removeLast();
            	notifyAll();
            	return o;
            }

            try {
                //go into a wait state until an object is
                //added to the Queue or it is closed
                wait();
            } catch (InterruptedException ie) {
            	// Returns null on interrupt, the same as for a closed queue, so callers cannot
            	// tell the two apart.
            	return null;
            }
        }

		//if we get here, the buffer is closed
		return null;
    }

	/**
	 * Counts both lists. Like push and pop, it needs init to have run, since both lists are null
	 * until then.
	 */
	public synchronized int size() {
		return list.size() + userList.size();
	}
	
	public ZalmeRioQueueJob next() throws Exception {
		return (ZalmeRioQueueJob) pop();
	}

	/**
	 * The closed flag is set first, so threads woken by notifyAll leave pop's loop and return
	 * null.
	 */
	public void dispose() throws Exception{
		super.dispose();
		synchronized (this) {
            notifyAll();
        }
	}
	
	public void init() throws Exception {
		list = new LinkedList();
		userList  = new LinkedList();
	}

}
