/*
 * Carries the same type and data as CommunicationMessage plus a timestamp that is set once in the
 * constructor and only read afterwards.
 */
package zalmerio.logic.com;

/**
 * A command message that also tells up to when the data was sent (milliseconds, 0 when none).
 */
public class CommunicationAdminMessage extends CommunicationMessage {

	private static final long serialVersionUID = -2320138011066914452L;

	protected long timestamp;

	public CommunicationAdminMessage(long timestamp, int type, Object data) {
		super(type, data);
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
