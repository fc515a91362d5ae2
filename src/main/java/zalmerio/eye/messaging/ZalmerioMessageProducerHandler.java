/*
 * Empty base type for this package's message producer handlers.
 */
package zalmerio.eye.messaging;

import zalmerio.common.messaging.MessageProducerHandler;

public abstract class ZalmerioMessageProducerHandler extends MessageProducerHandler {

}
