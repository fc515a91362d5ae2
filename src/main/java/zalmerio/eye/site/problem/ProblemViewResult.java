/*
 * Base result type that stamps each result with the time it was made, and subclasses inherit that
 * stamp.
 */
package zalmerio.eye.site.problem;

/**
 * The result of one problem diagnostics type, with the time it was generated
 */
public class ProblemViewResult {

	/**
	 * Taken at construction in epoch ms; setGenerationTime can override it.
	 */
	protected long generationTime = System.currentTimeMillis();

	public long getGenerationTime() {
		return generationTime;
	}

	public void setGenerationTime(long generationTime) {
		this.generationTime = generationTime;
	}
}
