/*
 * Builds the scheduled operation that runs a collection unit: the base builder's operation gets a
 * CollectionUnitJob and the type "op".
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.scheduler.CollectionUnitJob;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;

/**
 * Builds the scheduled operation of a collection unit: its job is a CollectionUnitJob for the
 * unit id (the operation id, which CollectionUnitBuilder later sets to the unit id).
 */
public class CollectionUnitJobBuilder extends JobBuilder {

	public CollectionUnitJobBuilder() {
		super();
	}

	public CollectionUnitJobBuilder(XpoScheduledOperation op) {
		super(op);
	}

	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		CollectionUnitJob job = new CollectionUnitJob();
		// The unit id is read from the operation id as it is at build time, so that id must
		// already be the unit's.
		job.setCuId(op.getDetails().getId());
		op.getDetails().setXpoJob(job);
		op.getDetails().setType("op");
		return op;
	}
}
