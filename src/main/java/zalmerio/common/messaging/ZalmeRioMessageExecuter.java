/*
 * Base for transports: subclasses implement sendMessage and receiveMessage, and
 * sendMessage(MessageProducerHandler) pairs them into one request-reply exchange.
 */
package zalmerio.common.messaging;

/**
 * Carries messages to the other side (HTTP, shared folder, agent console...) and brings back its
 * replies.
 */
public abstract class ZalmeRioMessageExecuter
{
	/**
	 * Sends the message.
	 */
	public abstract void sendMessage(ZalmeRioMessage msg);

	/**
	 * @return the reply to the last message sent
	 */
	public abstract ZalmeRioMessage receiveMessage();

	/**
	 * Sends the producer's request, and hands it the reply (a reply with an error when none came).
	 * @return the producer
	 */
	public MessageProducerHandler sendMessage(MessageProducerHandler handler)
	{
		// Send comes before receive because receiveMessage returns the reply to the last message
		// sent.
		sendMessage(handler.getMessageRequest());
		ZalmeRioMessage response = receiveMessage();
		// When the transport gives no reply, the handler still gets responseMessageArrived, with a
		// new message carrying the error, so it always sees a response.
		if (response == null)
		{
			response = new ZalmeRioMessage();
			response.setError("No response message");
		}
		handler.responseMessageArrived(response);
		return handler;
	}
}
