/*
 * Tests DefaultDetectionAlgorithm on events registered into a TXDetector's repository by the id
 * they carry. Each test builds chains of log kinds per id, runs detection and walks the resulting
 * graph from its root. It checks that equal steps merge into one edge whose count and min, max and
 * total gaps add up over all ids.
 */
package zalmerio.logic.detect;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import zalmerio.eye.data.log.LogRecord;

/**
 * The older detection: events registered by the id they carry become chains of kinds of events,
 * and the chains of all ids fold into one graph counting how often each step was taken and its
 * time gaps.
 */
public class DefaultDetectionAlgorithmTest {

	/**
	 * The record's first field is the event time and its second is the id. The log name is what
	 * becomes the node id in the graph.
	 */
	private static void event(TXDetector detector, String id, String log, long time) {
		detector.getRepository().addEvent(id,
				new EventWrapper(log, null, new int[] { 1 }, new LogRecord(new Object[] { new Date(time), id })));
	}

	@Test
	public void chainsOfTheSameKindsFoldIntoOneGraph() {
		TXDetector detector = new TXDetector();
		event(detector, "u1", "web", 1000);
		event(detector, "u1", "app", 1100);
		event(detector, "u1", "db", 1400);
		event(detector, "u2", "web", 5000);
		event(detector, "u2", "app", 5200);
		DefaultDetectionAlgorithm algorithm = new DefaultDetectionAlgorithm();
		// Noise cleaning is turned off for the run.
		algorithm.cleanNoise = false;
		TXDetectedResults results = algorithm.runDetection(detector, new TXDetectedResults());

		List roots = results.graph.outgoingEdgesOf(results.root);
		// Both chains start with "web", so the root has a single edge.
		assertEquals(1, roots.size());
		TXDetectedEvt web = (TXDetectedEvt) ((TXDetectEdge) roots.get(0)).getTarget();
		assertEquals("web", web.getId());
		// Two ids passed through "web".
		assertEquals(2, web.getIterationNumber());
		TXDetectEdge toApp = (TXDetectEdge) results.graph.outgoingEdgesOf(web).get(0);
		TXDetectedEvt app = (TXDetectedEvt) toApp.getTarget();
		assertEquals("app", app.getId());
		assertEquals(2, app.getIterationNumber());
		// Both chains took web→app. The gaps were 1100−1000 = 100 for u1 and 5200−5000 = 200 for
		// u2, so the edge has min 100, max 200 and total 300.
		assertEquals(2, toApp.getFuzzy());
		assertEquals(100, toApp.getMinTime());
		assertEquals(200, toApp.getMaxTime());
		assertEquals(300, toApp.getTotalTime());
		TXDetectEdge toDb = (TXDetectEdge) results.graph.outgoingEdgesOf(app).get(0);
		assertEquals("db", ((TXDetectedEvt) toDb.getTarget()).getId());
		// Only u1 reached "db", with a gap of 1400−1100 = 300.
		assertEquals(300, toDb.getMaxTime());
	}

	/**
	 * The 10 second timeout fails the test instead of letting a repeated event hang detection.
	 */
	@Test(timeout = 10000)
	public void aRepeatedEventFoldsWithTheStepsAfterIt() {
		TXDetector detector = new TXDetector();
		event(detector, "u1", "web", 1000);
		// u1 logs "web" twice in a row before "app".
		event(detector, "u1", "web", 1100);
		event(detector, "u1", "app", 1300);
		event(detector, "u1", "db", 1400);
		event(detector, "u2", "web", 5000);
		event(detector, "u2", "app", 5100);
		DefaultDetectionAlgorithm algorithm = new DefaultDetectionAlgorithm();
		algorithm.cleanNoise = false;
		TXDetectedResults results = algorithm.runDetection(detector, new TXDetectedResults());

		TXDetectedEvt web = (TXDetectedEvt) ((TXDetectEdge) results.graph.outgoingEdgesOf(results.root).get(0)).getTarget();
		List toApp = results.graph.outgoingEdgesOf(web);
		// The repeated "web" adds no second branch: there is still one web→app edge, and after it
		// one app→db edge.
		assertEquals(1, toApp.size());
		TXDetectedEvt app = (TXDetectedEvt) ((TXDetectEdge) toApp.get(0)).getTarget();
		assertEquals("app", app.getId());
		List toDb = results.graph.outgoingEdgesOf(app);
		assertEquals(1, toDb.size());
		assertEquals("db", ((TXDetectedEvt) ((TXDetectEdge) toDb.get(0)).getTarget()).getId());
	}
}
