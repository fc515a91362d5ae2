/*
 * Groups several scheduled operations in one list. The list constructor and setSchedOps store the
 * caller's list itself, so later changes made through either reference are seen by both.
 */
package zalmerio.eye.scheduler;

import java.util.LinkedList;
import java.util.List;

/*
 * Holds multiple scheduled operations.
 */
public class MultiScheduledOperation extends XpoScheduledOperation {
		
	protected List schedOps;

	public MultiScheduledOperation() {
		super();
		schedOps = new LinkedList();
	}

	public void addXpoSchedOp(XpoScheduledOperation schedOp) {
		schedOps.add(schedOp);
	}

	public MultiScheduledOperation(List schedOps) {
		super();
		this.schedOps = schedOps;
	}
	public List getSchedOps() {
		return schedOps;
	}
	public void setSchedOps(List schedOps) {
		this.schedOps = schedOps;
	}	

}
