/*
 * A serializable pair of an int type and any payload, both fixed at construction; the payload must
 * itself be serializable for the message to serialize.
 */
package zalmerio.logic.com;

import java.io.Serializable;

/**
 * A message on the communication bus between the logic components. Type 1 carries data (an
 * atomic model, a transaction), type 2 a command (for example "Finished").
 */
public class CommunicationMessage implements Serializable {

	private static final long serialVersionUID = 2951364522474447367L;

	public static final int DATA_TYPE = 1;
	public static final int COMMAND_TYPE = 2;

	protected int type;
	protected Object data;

	public CommunicationMessage(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Uses the payload's own toString; a null payload prints as null.
	 */
	public String toString() {
		return "CommunicationMessage[" + type + "," + data + "]";
	}
}
