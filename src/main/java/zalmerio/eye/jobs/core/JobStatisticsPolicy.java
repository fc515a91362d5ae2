/*
 * Serializable settings for job statistics: an algorithm name, which defaults to "simple", and a
 * flag, set by default, for ignoring the first execution.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobStatisticsPolicy implements Serializable {

	private static final long serialVersionUID = -9213775198318340000L;
	
	public static final String SIMPLE_ALGORITHM = "simple";
	
	protected String algorithm = SIMPLE_ALGORITHM;
	
	protected boolean ignoreFirstExecution = true;
	
	public JobStatisticsPolicy() {
		
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Stored as given, with no check against SIMPLE_ALGORITHM.
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public boolean isIgnoreFirstExecution() {
		return ignoreFirstExecution;
	}

	public void setIgnoreFirstExecution(boolean ignoreFirstExecution) {
		this.ignoreFirstExecution = ignoreFirstExecution;
	}
}
