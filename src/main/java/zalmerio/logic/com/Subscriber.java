/*
 * Receiving end of the bus; dispose is called when no more messages are wanted.
 */
package zalmerio.logic.com;

public interface Subscriber {

	/**
	 * @return the next message, waiting for one
	 */
	public CommunicationMessage get();

	public void dispose();
}
