/*
 * Listener interface: each call receives one ZalmeRioJobStateEvent holding a job's old and new
 * state codes.
 */
package zalmerio.eye.jobs.core;

import java.util.EventListener;

/**
 * Notified when a queued job changes state (queued, working, started, finished, stopped...)
 */
public interface ZalmeRioJobStateListener extends EventListener
{
	public void stateChanged(ZalmeRioJobStateEvent event);
}
