/*
 * Provides a bounded FIFO queue shared between threads. Every state change holds the object's
 * monitor, and notifyAll wakes the waiting threads. push adds at the head and pop takes from the
 * tail. When the queue is full, push either waits for space or polls for up to
 * timeoutWithoutBlock, after which it drops the item and logs an error no more than every ten
 * minutes. dispose sets the cancel flag and wakes all waiters so they return.
 */
package zalmerio.eye.util;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class BlockingQueue {

	protected Logger log = Logger.getLogger(BlockingQueue.class);

	public static final int MAX_QUEUE_SIZE = 200;

	protected LinkedList list = null;
	protected int maxSize = MAX_QUEUE_SIZE;
	protected boolean isCancel = false;

	protected boolean blockOnMax = true;
	/**
	 * Time of the last full-queue error log, which limits how often that error is logged.
	 */
	protected long lastErrorTime = 0;
	/**
	 * -1 means no polling grace period, so a non-blocking push on a full queue drops the item
	 * immediately.
	 */
	protected long timeoutWithoutBlock = -1;
	/**
	 * Values of zero or below make pop wait with no time limit.
	 */
	protected long maxBlockPopTime = -1;
	protected boolean maxBlockPopTimeEnable = true;

	public BlockingQueue() {
		list = new LinkedList();
	}

	public BlockingQueue(int _maxSize) {
		list = new LinkedList();
		maxSize = _maxSize;
	}

	/**
	 * A null item is ignored. push also returns without adding when the queue is cancelled, when
	 * the thread is interrupted, or when the item is dropped, and the caller is never told which
	 * happened.
	 */
	public synchronized void push(Object obj) {

		if (obj == null)
			return;

		while (true) {

			if (isCancel)
				return;

			if (size() < maxSize)
				break;

			if (blockOnMax) {
				try {
					wait();
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}

			if (timeoutWithoutBlock != -1) {
				// Polling runs in 100 ms steps. A timeout of 1050 gives 10 steps (about 1000 ms),
				// and anything under 100 gives no steps at all.
				long iterations = timeoutWithoutBlock / 100;
				for (int i = 0; i < iterations; i++) {
					try {
						wait(100);
					} catch (InterruptedException ie) {
						return;
					}

					if (size() < maxSize) {
						list.addFirst(obj);
						notifyAll();
						return;
					}
				}
			}
			// report a full queue at most once every ten minutes
			if ((System.currentTimeMillis() - lastErrorTime) > (10 * 60 * 1000)) {

				lastErrorTime = System.currentTimeMillis();
				log.error("Blocking queue is full (" + maxSize + ")", new Throwable());
			}

			return;
		}

		list.addFirst(obj);
		notifyAll();
	}

	/**
	 * Returns null when the queue is cancelled, interrupted or timed out. Because push rejects
	 * null, a null result always means no item.
	 */
	public synchronized Object pop() {

		long start = System.currentTimeMillis();
		while (!isCancel) {

			if (size() > 0) {
				Object o = list.getLast();
				list.removeLast();
				// Wakes producers that are blocked in push because the queue was full.
				notifyAll();

				return o;
			}

			if ((maxBlockPopTimeEnable) && (maxBlockPopTime > 0)) {

				// The deadline is checked only at the top of the loop and each wait may last a
				// full maxBlockPopTime. With a 1000 ms limit, a wake-up at 900 ms with nothing to
				// take can lead to a second wait.
				if ((System.currentTimeMillis() - start) >= maxBlockPopTime)
					return null;

				try {
					wait(maxBlockPopTime);
				} catch (InterruptedException ie) {
					return null;
				}
			} else {
				try {
					wait();
				} catch (InterruptedException ie) {
					return null;
				}
			}
		}

		return null;
	}

	public synchronized int size() {

		return list.size();
	}

	/**
	 * Nothing clears the flag afterwards, so from then on push drops items and pop returns null.
	 */
	public synchronized void dispose() {

		isCancel = true;
		notifyAll();
	}

	/**
	 * @return the blockOnMax
	 */
	public boolean isBlockOnMax() {
		return blockOnMax;
	}

	/**
	 * @param blockOnMax
	 *            the blockOnMax to set
	 */
	public void setBlockOnMax(boolean blockOnMax) {
		this.blockOnMax = blockOnMax;
	}

	/**
	 * @return the timeoutWithoutBlock
	 */
	public long getTimeoutWithoutBlock() {
		return timeoutWithoutBlock;
	}

	/**
	 * @param timeoutWithoutBlock
	 *            the timeoutWithoutBlock to set
	 */
	public void setTimeoutWithoutBlock(long timeoutWithoutBlock) {
		this.timeoutWithoutBlock = timeoutWithoutBlock;
	}

	public long getMaxBlockPopTime() {
		return maxBlockPopTime;
	}

	public void setMaxBlockPopTime(long maxBlockPopTime) {
		this.maxBlockPopTime = maxBlockPopTime;
	}

	public boolean isMaxBlockPopTimeEnable() {
		return maxBlockPopTimeEnable;
	}

	public void setMaxBlockPopTimeEnable(boolean maxBlockPopTimeEnable) {
		this.maxBlockPopTimeEnable = maxBlockPopTimeEnable;
	}
}
