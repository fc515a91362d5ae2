/*
 * Message producers call getPublisher(), consumers call getSubscriber().
 */
package zalmerio.logic.com;

/**
 * Hands out the two ends of a communication bus.
 */
public interface CommunactionManager {

	public Publisher getPublisher();

	public Subscriber getSubscriber();
}
