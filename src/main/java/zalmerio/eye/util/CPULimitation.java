/*
 * Slows a working loop by sleeping in proportion to the time spent working since the last pause.
 * The caller invokes processCPU repeatedly. Once enough calls have passed and the computed delay
 * exceeds minTime, the thread sleeps and timing restarts. Instances that set the same globalKey
 * share one CPUGlobalInfo from a static map, and its counter multiplies the sleep. Defaults are
 * configuration properties read once when the class loads, and per-type values come from keys
 * prefixed by the type name.
 */
package zalmerio.eye.util;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class CPULimitation {

	protected static Logger log = Logger.getLogger(CPULimitation.class);

	public static final String ALL_INFO_ID = "allInfo";

	/**
	 * Maps each global key to one CPUGlobalInfo shared by all instances. Entries are created on
	 * first request and are not removed here.
	 */
	protected static HashMap globalsMap = new HashMap();

	protected double cpuLimit = -1;
	/**
	 * Derived from cpuLimit by init; any value of zero or below turns throttling off.
	 */
	protected double cpuLimitFactor = -1;

	protected long minCalls = 1;
	protected long minTime = 0;

	protected long lastAccess = 0;
	protected long counter = 0;

	protected CPUGlobalInfo globalInfo;
	protected String globalKey;
	/**
	 * True while this instance holds no reference count on globalInfo, which stops dispose from
	 * removing one twice.
	 */
	protected boolean refRemoved = true;
	
	protected boolean useGlobalCpuLimit = true;

	/**
	 * With the default of -1, throttling stays off unless the cpuLimit property is configured.
	 */
	protected static double DEFAULT_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
	protected static long DEFAULT_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cpuLimit.minCalls", 1);
	protected static long DEFAULT_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cpuLimit.minTime", 10);
	protected static long MAX_SLEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cpuLimit.maxSleep", 1000);


	public CPULimitation() {

		this(DEFAULT_CPU_LIMIT);
	}

	public CPULimitation(double cpuLimit) {

		this(cpuLimit, DEFAULT_MIN_CALLS);
	}

	public CPULimitation(double cpuLimit, long minCalls) {

		this(cpuLimit, minCalls, DEFAULT_MIN_TIME);
	}

	public CPULimitation(double cpuLimit, long minCalls, long minTime) {

		// Read for each instance. When false, the instance never attaches to a shared
		// CPUGlobalInfo.
		useGlobalCpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cpuLimit.useGlobal", true);
		
		setCpuLimit(cpuLimit);
		setMinCalls(minCalls);
		setMinTime(minTime);
	}
	
	public CPULimitation(String type) {
		this(getCpuLimitByType(type), getMinCallsByType(type), getMinTimeByType(type));
	}

	protected void init() {

		// For example, cpuLimit 25 gives a factor of 0.75. A limit of 0 or below, or of 100 or
		// above, turns throttling off.
		if (cpuLimit > 0 && cpuLimit < 100) {
			cpuLimitFactor = (100.0 - cpuLimit) / 100.0;
		} else {
			cpuLimitFactor = -1;
		}
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
		init();
	}

	public void updateLassAccess() {

		updateLassAccess(System.currentTimeMillis());
	}

	public void updateLassAccess(long time) {

		// Attaches to the shared info lazily on the first access, but only when a key was set and
		// no info was assigned directly.
		if (lastAccess == 0 && globalInfo == null && globalKey != null && globalKey.length() > 0) {

			updateGlobalInfoFromKey(globalKey);
		}

		lastAccess = time;
	}

	/**
	 * The delay is factor times the time since lastAccess. For example, a factor of 0.75 and 200
	 * ms gives 150. The result is -1 before the first access.
	 */
	protected long getDelayTime(long now) {

		long delayTime = -1;

		if (lastAccess > 0) {
			long diff = (now - lastAccess);
			
			if (cpuLimitFactor > 0) {
				
				delayTime = ((long) (cpuLimitFactor * (double) diff));
			}
			
		}

		return delayTime;
	}

	public void processCPU() throws InterruptedException {

		if (cpuLimitFactor <= 0)
			return;

		long now = System.currentTimeMillis();

		long delayTime = getDelayTime(now);

		counter++;

		// The thread sleeps only when both thresholds are met. Otherwise the counter keeps rising
		// and elapsed time keeps accumulating from the same lastAccess.
		if (delayTime > minTime && counter >= minCalls) {

			// The shared counter multiplies the delay and is raised to at least 1. For example,
			// 150 ms with a counter of 3 gives 450, which is then capped at MAX_SLEEP unless that
			// is -1.
			long count = 1;
			if (globalInfo != null) {
				count = globalInfo.getCounter();
				if (count < 1) {

					count = 1;
				}
			}
			long sleep = count * delayTime;
			
			if (MAX_SLEEP != -1 && MAX_SLEEP < sleep) {
				
				sleep = MAX_SLEEP;
			}
			
			Thread.sleep(sleep);
			// lastAccess is reset after the sleep, so time spent sleeping is not counted as work
			// on the next call.
			updateLassAccess(System.currentTimeMillis());
			counter = 0;

		} else if (lastAccess == 0) {

			updateLassAccess(System.currentTimeMillis());
			counter = 0;
		}
	}

	public long getMinCalls() {
		return minCalls;
	}

	public void setMinCalls(long minCalls) {
		this.minCalls = minCalls;
	}

	/**
	 * Restarts timing on the next processCPU call; it does not release the shared reference.
	 */
	public void reset() {
		lastAccess = 0;
		counter = 0;
	}

	/**
	 * @return the minTime
	 */
	public long getMinTime() {
		return minTime;
	}

	/**
	 * @param minTime
	 *            the minTime to set
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * @return the globalInfo
	 */
	public CPUGlobalInfo getGlobalInfo() {
		return globalInfo;
	}

	/**
	 * @param globalInfo
	 *            the globalInfo to set
	 */
	public void setGlobalInfo(CPUGlobalInfo globalInfo) {
		this.globalInfo = globalInfo;
	}

	protected void updateGlobalInfoFromKey(String key) {
		
		if (!useGlobalCpuLimit) {
			return;
		}
		
		// getGlobalInfo never returns null, so addRefCounter always has an object to act on.
		setGlobalInfo(getGlobalInfo(key));
		globalInfo.addRefCounter();
		refRemoved = false;
	}

	public CPUGlobalInfo getGlobalInfo(String key) {

		// The first lookup takes no lock. On a miss, the key is checked again while holding the
		// lock on globalsMap, so only one CPUGlobalInfo is created per key.
		CPUGlobalInfo globalInfo = (CPUGlobalInfo) globalsMap.get(key);
		if (globalInfo == null) {

			synchronized (globalsMap) {
				globalInfo = (CPUGlobalInfo) globalsMap.get(key);
				if (globalInfo == null) {
					globalInfo = new CPUGlobalInfo(key);
					globalsMap.put(key, globalInfo);
				}
			}
		}
		return globalInfo;
	}

	/**
	 * @return the globalKey
	 */
	public String getGlobalKey() {
		return globalKey;
	}

	/**
	 * @param globalKey
	 *            the globalKey to set
	 */
	public void setGlobalKey(String globalKey) {
		this.globalKey = globalKey;
	}

	/**
	 * Releases this instance's reference at most once. refRemoved is checked again while holding
	 * the lock on globalInfo, so a second call, such as the one from finalize, does nothing.
	 */
	public void dispose() {

		if (globalInfo != null && refRemoved == false) {

			synchronized (globalInfo) {

				if (refRemoved == false) {
					globalInfo.removeRefCounter();
					refRemoved = true;
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	/**
	 * A null or empty type, or a property absent or set to -1, falls back to the default. A
	 * configured -1 therefore cannot override a default. The two methods that follow use the same
	 * rule.
	 */
	public static double getCpuLimitByType(String type) {
		
		if (type == null || type.length() == 0)	return DEFAULT_CPU_LIMIT;
		
		double result = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(type + ".cpuLimit", -1);
		if (result != -1)	return result;
		
		return DEFAULT_CPU_LIMIT;
	}
	
	public static long getMinCallsByType(String type) {
		
		if (type == null || type.length() == 0)	return DEFAULT_MIN_CALLS;
		
		long result = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(type + ".minCalls", -1);
		if (result != -1)	return result;
		
		return DEFAULT_MIN_CALLS;
	}
	
	public static long getMinTimeByType(String type) {
		
		if (type == null || type.length() == 0)	return DEFAULT_MIN_TIME;
		
		long result = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(type + ".minTime", -1);
		if (result != -1)	return result;
		
		return DEFAULT_MIN_TIME;
	}
}
