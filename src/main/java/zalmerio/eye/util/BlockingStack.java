/*
 * A thread-safe last-in first-out hand-off. push adds to the head of a shared list and wakes every
 * waiting thread; both pop forms wait on this object's monitor until the list has an element, then
 * take it from the head. Every method synchronizes on the same instance, so size and clear see a
 * consistent list.
 */
package zalmerio.eye.util;

import java.util.LinkedList;

/**
 * A last-in first-out stack whose pop waits until an element is pushed.
 */
public class BlockingStack
{
	protected LinkedList list = new LinkedList();

	public synchronized void push(Object obj)
	{
		list.addFirst(obj);
		// notifyAll wakes waiters of both pop forms; each one re-checks the list, so only one of
		// them takes the new element.
		notifyAll();
	}

	/**
	 * @return the last pushed element, waiting for one while the stack is empty
	 */
	public synchronized Object pop() throws InterruptedException
	{
		// A loop rather than an if, because a woken thread may find the element already taken by
		// another popper, or may have been woken spuriously.
		while (list.isEmpty())
			wait();
		return list.removeFirst();
	}

	/**
	 * @return the last pushed element, or null when none came within the timeout (ms)
	 */
	public synchronized Object pop(long timeout) throws InterruptedException
	{
		// Each wait lasts only for the time left before a fixed deadline, so early wakeups cannot
		// stretch the total wait. A timeout of 0 or less returns null at once on an empty stack
		// instead of calling wait(0), which would wait without limit.
		long end = System.currentTimeMillis() + timeout;
		while (list.isEmpty())
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return list.removeFirst();
	}

	public synchronized int size()
	{
		return list.size();
	}

	public synchronized void clear()
	{
		list.clear();
	}
}
