/*
 * Contract for a detector: it takes sample records and returns the detected pattern.
 */
package zalmerio.eye.smart.patternrec;

/**
 * Detects the record pattern of sample log lines.
 */
public interface PatternDetectorModel
{
	public PatternOutput process(PatternInput input);
}
