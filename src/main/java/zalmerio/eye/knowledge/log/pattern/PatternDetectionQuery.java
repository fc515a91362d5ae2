/*
 * Holds the sample lines a pattern is detected from, stored as the given array.
 */
package zalmerio.eye.knowledge.log.pattern;

/**
 * The sample lines a pattern is detected from.
 */
public class PatternDetectionQuery {

	protected String[] lines;

	public String[] getLines() {
		return lines;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
	}
}
