/*
 * Pairs a consumer handler with the time in milliseconds the envelope was created, so its age can
 * be measured.
 */
package zalmerio.common.messaging.http;

import zalmerio.common.messaging.MessageConsumerHandler;

/**
 * A handler kept between the send and the receive of an HTTP message, with its creation time.
 */
public class MessageConsumerHandlerEnvelope
{
	protected MessageConsumerHandler handler;
	protected long creationTime;

	public MessageConsumerHandlerEnvelope(MessageConsumerHandler handler)
	{
		this.handler = handler;
		// Stamped once at construction with no setter, so the age counts from wrapping.
		this.creationTime = System.currentTimeMillis();
	}

	public MessageConsumerHandler getHandler()
	{
		return handler;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
}
