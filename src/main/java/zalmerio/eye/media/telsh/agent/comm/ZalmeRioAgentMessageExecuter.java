/*
 * Abstract message executer for agent traffic that adds only a logger named after the concrete
 * subclass.
 */
package zalmerio.eye.media.telsh.agent.comm;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * Carries messages between Zalmerio and a remote Zalmerio agent
 */
public abstract class ZalmeRioAgentMessageExecuter extends ZalmeRioMessageExecuter
{
	protected Logger log = Logger.getLogger(getClass());
}
