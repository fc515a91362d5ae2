/*
 * One-method predicate: return true to keep the given scheduled operation.
 */
package zalmerio.eye.scheduler;

/**
 * Selects scheduled operations, see SchedulingMgr.getXpoOpslByFilter
 */
public interface JobFilter
{
	public boolean accept(XpoScheduledOperation op);
}
