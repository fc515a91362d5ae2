package zalmerio.logic.detect;

/**
 * Turns the events a detector read into the detected graph.
 */
public abstract class DetectionAlgorithm {

	/**
	 * @return the results given, with the graph of the detector's events
	 */
	public abstract TXDetectedResults runDetection(TXDetector detector, TXDetectedResults detectionResults);
}
