/*
 * Job queue backed by a BlockingQueue of capacity 10000, which init creates, so init must run
 * before add or next.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.util.BlockingQueue;

public class ZalmeRioJobSimpleQueue extends ZalmeRioJobsQueue {
	
	protected BlockingQueue queue = null;
	
	public ZalmeRioJobSimpleQueue() {
		
	}

	public void add(ZalmeRioQueueJob job) throws Exception {
		queue.push(job);
	}

	public ZalmeRioQueueJob next() throws Exception {
		return (ZalmeRioQueueJob)queue.pop();
	}

	/**
	 * Marks the queue closed, then disposes the backing queue only if init created it.
	 */
	public void dispose() throws Exception {
		super.dispose();
		if (queue != null)
			queue.dispose();
	}
	
	public void init() throws Exception {
		queue = new BlockingQueue(10000);
		queue.setBlockOnMax(false);
	}
}
