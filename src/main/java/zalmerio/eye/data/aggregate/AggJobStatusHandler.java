/*
 * Builds a progress text from a JobStatus as position/total in the largest unit among B, K, M and
 * G (powers of 1024) in which the total is at least 1. It falls back to the bare message when
 * there is no status, the total is not positive or the position is negative.
 */
package zalmerio.eye.data.aggregate;

import java.text.DecimalFormat;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;

public class AggJobStatusHandler implements JobStatusHandler{
	protected static final DecimalFormat decFormat=new DecimalFormat("##.##");
	protected static final String[] units={"B","K","M","G"};
	protected static final double[] unitsBytes={1,1024,1024*1024,1024*1024*1024};
	protected String message;
	protected JobStatus jobStatus;
	public AggJobStatusHandler(String message,JobStatus jobStatus) {
		super();
		this.message = message;
		this.jobStatus=jobStatus;
	}

	public String getCurrentStatus() {
		if(jobStatus==null){
			return message;
		}
		long total=jobStatus.getTotalSize();
		long pos=jobStatus.getPosition();
		if(total<=0 || pos<0){
			return message;
		}
		// pick the largest unit in which the total is at least 1
		int index=units.length;
		// The loop tests G, M, then K and stops at B untested; for example, total 3145728 and
		// position 1572864 give "msg (1.5/3 M)".
		while(--index>0){
			if(total/unitsBytes[index]>=1){
				break;
			}
		}
		return message+" ("+decFormat.format(pos/unitsBytes[index])+"/"+
				decFormat.format(total/unitsBytes[index])+" "+units[index]+")";
	}

	public long getPosition() {
		return 0;
	}

	public long getTotalSize() {
		return 0;
	}

}
