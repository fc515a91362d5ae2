/*
 * Sends one CommunicationMessage onto the bus.
 */
package zalmerio.logic.com;

public interface Publisher {

	public void publish(CommunicationMessage msg);
}
