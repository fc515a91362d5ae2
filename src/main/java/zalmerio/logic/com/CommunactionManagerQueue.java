/*
 * Connects one publisher and one subscriber through a single bounded queue owned by the manager:
 * publish pushes onto it and get pops from it. Disposing the subscriber disposes the shared queue.
 */
package zalmerio.logic.com;

import zalmerio.eye.util.BlockingQueue;

public class CommunactionManagerQueue implements CommunactionManager {
	protected BlockingQueue queue;

	protected Publisher publisher;

	protected Subscriber subscriber;

	protected int maxSizeOfBus = 200;

	public CommunactionManagerQueue(int _comBusSize) {
		// Zero or negative sizes keep the default capacity of 200.
		if (_comBusSize > 0)
			this.maxSizeOfBus = _comBusSize;
		queue = new BlockingQueue(maxSizeOfBus);
		publisher = new PublisherQueue();
		subscriber = new SubscriberQueue();
	}

	public CommunactionManagerQueue() {
		this(200);
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public Subscriber getSubscriber() {
		return subscriber;
	}

	class PublisherQueue implements Publisher {
		public void publish(CommunicationMessage msg) {
			queue.push(msg);
		}
	}

	class SubscriberQueue implements Subscriber {
		public CommunicationMessage get() {
			return (CommunicationMessage) queue.pop();
		}

		public void dispose() {
			queue.dispose();
		}
	}

	public int getMaxSizeOfBus() {
		return maxSizeOfBus;
	}

	/**
	 * Only changes the reported value; the queue keeps the capacity chosen in the constructor.
	 */
	public void setMaxSizeOfBus(int maxSizeOfBus) {
		this.maxSizeOfBus = maxSizeOfBus;
	}
}
