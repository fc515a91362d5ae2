package zalmerio.logic.edge;

import zalmerio.logic.status.Status;

/**
 * implements a Status of Edge in the logic memory system
 */
public class LogicEdgeStatus extends Status 
{
	static final long serialVersionUID = -7930091168026573629L;

	/**
	 * Empty ctor for serialization
	 */
	public LogicEdgeStatus () {}
	
	/**
	 * ctor with status
	 */
	public LogicEdgeStatus (int status) {
		super (status);
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so collections do not use it. It compares
	 * only the status code.
	 */
	public boolean equals (LogicEdgeStatus _status) {
		if (_status == null) {return false;}
		
		if (status == _status.getStatus ()) {
			return true;
		} else {
			return false;
		}
	}

}
