package zalmerio.eye.common;

import java.util.ArrayList;
import java.util.List;

/**
 * MultiJobStatus implements JobStatus and hold other JobStats list <br>
 * This allows operations that incorporate sub operations to hold a single
 * JobStatus, that will aggregates the status if all subobs
 * <ul>
 * 
 */
public class MultiJobStatus extends JobStatus {

	private static final long serialVersionUID = -7337495031484052363L;

	/**
	 * A list passed to the constructor is used as given, so the caller's later changes show here.
	 */
	protected List list = null;

	/** Creates a new JobStatus. */
	public MultiJobStatus() {
		list = new ArrayList();
	}

	public MultiJobStatus(List _jobstatList) {
		if (_jobstatList == null)
			list = new ArrayList();
		else
			list = _jobstatList;
	}

	public void addJobStat(JobStatus _jobstat) {
		if (_jobstat == null)
			return;
		// Adding the same child twice is ignored, as is null.
		if (list.contains(_jobstat))
			return;
		list.add(_jobstat);
	}

	public void removeJobStat(JobStatus _jobstat) {
		if (_jobstat == null)
			return;
		list.remove(_jobstat);
	}

	/**
	 * Each child is reset and then dropped from the list.
	 */
	public void reset() {
		super.reset();
		for (int i = 0; i < list.size(); i++) {
			((JobStatus) list.get(i)).reset();
		}
		list.clear();
	}

	/**
	 * True only when every child has failed; an empty list gives true. This reads each child's
	 * field, not its isFailed().
	 */
	public boolean isFailed() {
		isFailed = true;
		for (int i = 0; i < list.size(); i++) {
			isFailed = isFailed && ((JobStatus) list.get(i)).isFailed;
		}

		return isFailed;
	}

	/**
	 * @return the position
	 */
	public long getPosition() {
		// The sum of the children's positions; a child returning -1 lowers it. The own position
		// field is not used.
		long position = 0;
		for (int i = 0; i < list.size(); i++) {
			position += ((JobStatus) list.get(i)).getPosition();
		}

		return position;
	}

	/**
	 * @return the total size
	 */
	public long getTotalSize() {
		long totalSize = 0;
		for (int i = 0; i < list.size(); i++) {
			totalSize += ((JobStatus) list.get(i)).getTotalSize();
		}

		return totalSize;
	}

	/**
	 * @return the progress precentage
	 */
	public double getPrecentPosition() {
		// Example: children at 100 and 50 of 300 each give 150 * 100.0 / 600 = 25.0.
		return (getPosition() >= 0 && getTotalSize() >= 0 ? (getTotalSize() == 0 ? 0
				: (getPosition() * 100.0 / getTotalSize()))
				: -1);
	}

	/**
	 * 
	 * return true if the status is of finished operation
	 */
	public boolean isFinish() {
		// True only when all children are finished; an empty list gives true.
		isFinish = true;

		for (int i = 0; i < list.size(); i++) {
			isFinish = isFinish && ((JobStatus) list.get(i)).isFinish();
		}

		return isFinish;
	}

	/**
	 * returns all the information from all the JobStatus in the
	 * list, exept the finished ones
	 */
	public String getCurrentStatus() {
		// Own status first, then each unfinished child's status on its own line.
		StringBuffer sb = new StringBuffer();
		JobStatus jobStat;

		// return it own, relevant information.
		if (super.getCurrentStatus() != null)
			sb.append(super.getCurrentStatus());

		// for each jobStatus in the list
		for (int i = 0; i < list.size(); i++) {
			jobStat = (JobStatus) list.get(i);

			// in a case of multible operation one may already finished and one
			// still working - show it's result.
			if (jobStat != null && jobStat.getCurrentStatus() != null
					&& !jobStat.isFinish()) {
				String stat = jobStat.getCurrentStatus();
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(stat);
			}
		}
		return sb.toString();
	}
}
