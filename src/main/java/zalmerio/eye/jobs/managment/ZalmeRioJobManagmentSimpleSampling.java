/*
 * Serializable pair of a sampled value and the time it was taken. Both default to -1 when built
 * without arguments, and the second constructor sets both at once.
 */
package zalmerio.eye.jobs.managment;

import java.io.Serializable;

public class ZalmeRioJobManagmentSimpleSampling implements Serializable {

	private static final long serialVersionUID = 6097883775339627077L;

	protected long samplingValue = -1;
	protected long samplingTime = -1;

	public ZalmeRioJobManagmentSimpleSampling() {
	}

	public ZalmeRioJobManagmentSimpleSampling(long samplingValue, long samplingTime) {
		this.samplingValue = samplingValue;
		this.samplingTime = samplingTime;
	}

	public long getSamplingValue() {
		return samplingValue;
	}

	public void setSamplingValue(long samplingValue) {
		this.samplingValue = samplingValue;
	}

	public long getSamplingTime() {
		return samplingTime;
	}

	public void setSamplingTime(long samplingTime) {
		this.samplingTime = samplingTime;
	}

}
