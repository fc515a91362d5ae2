/*
 * Keeps the four settings of a hosts measurement job while they are edited. The constructor that
 * takes an operation copies the default flag, measurement type, writer type and hosts out of its
 * job, and buildXpoSchedOp writes them into a new job on the operation the base builder creates.
 * The accessors are plain, so the two directions mirror each other field for field.
 */
package zalmerio.eye.scheduler.ui;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.hosts.HostsMeasurementExecutionJob;

/**
 * Builds scheduled operations whose job is a HostsMeasurementExecutionJob: one measurement type
 * taken on a set of hosts (the default measurement hosts when none are set).
 */
public class HostsMeasurementExecutionJobBuilder extends JobBuilder {

	/**
	 * Passed to the job unchanged; the builder never checks it against the hosts.
	 */
	protected boolean isDefault = false;
	protected String measurementType;
	protected String measurementWriterType;
	/**
	 * Stored and passed on as the same array, never copied; null unless set.
	 */
	protected String[] hosts;

	public HostsMeasurementExecutionJobBuilder() {
		super();
	}

	/**
	 * @param op
	 *            is used to initialize this builder's members
	 */
	public HostsMeasurementExecutionJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The cast requires a HostsMeasurementExecutionJob; any other job throws
		// ClassCastException.
		HostsMeasurementExecutionJob job = (HostsMeasurementExecutionJob)op.getDetails().getXpoJob();
		setDefault(job.isDefault());
		setMeasurementType(job.getMeasurementType());
		setMeasurementWriterType(job.getMeasurementWriterType());
		setHosts(job.getHosts());
	}

	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		HostsMeasurementExecutionJob job = new HostsMeasurementExecutionJob();
		job.setDefault(isDefault());
		job.setMeasurementType(getMeasurementType());
		job.setMeasurementWriterType(getMeasurementWriterType());
		job.setHosts(getHosts());
		op.getDetails().setXpoJob(job);
		// The details type is a string literal here, whereas ActionJobBuilder takes its type from
		// a constant on its job class.
		op.getDetails().setType("hostsMeasurement");
		return op;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getMeasurementWriterType() {
		return measurementWriterType;
	}

	public void setMeasurementWriterType(String measurementWriterType) {
		this.measurementWriterType = measurementWriterType;
	}

	public String[] getHosts() {
		return hosts;
	}

	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}
}
