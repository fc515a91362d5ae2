/*
 * Keeps one process-wide registry of message consumer handlers keyed by string id, each wrapped in
 * an envelope that records its creation time. Callers register with addHandler, look up with
 * getHandler and remove with removeHandler, and call clearHandlers from time to time to drop
 * entries older than the timeout.
 */
package zalmerio.common.messaging.http;

import java.util.Enumeration;
import java.util.Hashtable;

import zalmerio.common.messaging.MessageConsumerHandler;

public class HttpCommunicationManager {

    /**
     * 30 * 60 * 1000 = 1,800,000 milliseconds, which is thirty minutes, measured from the
     * envelope's creation time.
     */
    private final int TIME_OUT = 30 * 60 * 1000;
    private Hashtable hash = null;

    private static HttpCommunicationManager current = new HttpCommunicationManager();

    private HttpCommunicationManager() {
        hash = new Hashtable();
    }

    public synchronized static HttpCommunicationManager getInstance() {
        return current;
    }

    /**
     * Putting an id that is already present replaces its envelope, so the entry's age starts again
     * from the new envelope.
     */
    public void addHandler(String id, MessageConsumerHandler handler) {
        MessageConsumerHandlerEnvelope env = new MessageConsumerHandlerEnvelope(handler);
        hash.put(id, env);
    }

    public void removeHandler(String id) {
        hash.remove(id);
    }

    /**
     * Unwraps the envelope; an unknown id, or one already removed or cleared, yields null.
     */
    public MessageConsumerHandler getHandler(String id) {
        MessageConsumerHandlerEnvelope handler = (MessageConsumerHandlerEnvelope) hash.get(id);
        if (handler == null) {
            return null;
        }
		else {
            return handler.getHandler();
        }
    }

    public void clearHandlers() {
        Enumeration enumeration = hash.keys();
        String el = null;
        MessageConsumerHandlerEnvelope handler = null;
        while (enumeration.hasMoreElements()) {
            el = (String) enumeration.nextElement();
            handler = (MessageConsumerHandlerEnvelope) hash.get(el);
            // Only entries strictly older than TIME_OUT are removed; newer entries stay however
            // often they were used.
            if ( (System.currentTimeMillis() - handler.getCreationTime()) > TIME_OUT) {
                hash.remove(el);
            }
        }
    }
}
