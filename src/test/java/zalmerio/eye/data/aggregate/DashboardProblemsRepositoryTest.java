/*
 * Checks DashboardProblemsRepositoryManager in a launched product process. The Repository main
 * sends change-severity updates for filters "disk" (weight 1) and "slow" (weight -1) to the root
 * repository. It then requests the repository of log "app", whose file the test has written with
 * "noise" at -1 and "disk" at 5. The main prints the merged weights, sorted by a TreeSet, and
 * whether filter collections named noise, slow and other survive updateObjectByRepository. The
 * test then checks that the saved root repository file holds both updated ids.
 */
package zalmerio.eye.data.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * The dashboards' customized problem severities: a log's repository read from the product root,
 * the root repository changed by update requests and saved, and both merged for the log.
 */
public class DashboardProblemsRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String shown(String id, DashboardProblemsRepository repo) {
		FilterCollection fc = new FilterCollection();
		fc.setId(id);
		// A null from updateObjectByRepository counts as hidden. Here the two ids weighted -1 are
		// hidden, and an id absent from the repository is shown.
		return repo.updateObjectByRepository(fc) == null ? "hidden" : "shown";
	}

	/**
	 * Wraps the id and weight in a Filter element and sends it with the given action through the
	 * manager singleton, the same instance the main reads from afterwards.
	 */
	private static void severity(String action, String id, double weight) {
		DashboardProblemsRepositoryElement e = new DashboardProblemsRepositoryElement();
		e.setType("Filter");
		e.setId(id);
		e.setWeight(weight);
		DashboardProblemsRepositoryUpdateRequest update = new DashboardProblemsRepositoryUpdateRequest();
		update.setAction(action);
		update.setRepositoryElement(e);
		DashboardProblemsRepositoryManager.getInstance().updateProblemsRepository(update);
	}

	public static class Repository {
		public static void main(String[] args) throws Exception {
			DashboardProblemsRepositoryManager manager = DashboardProblemsRepositoryManager.getInstance();
			severity(DashboardProblemsRepository.REPOSITORY_ACTION_CHANGE_SEVERITY, "disk", 1);
			severity(DashboardProblemsRepository.REPOSITORY_ACTION_CHANGE_SEVERITY, "slow", -1);
			DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
			request.setType("Log");
			request.setId("app");
			DashboardProblemsRepository repo = manager.getDashboardProblemsRepository(request);
			// Sorts the id:weight strings, so the printed list doesn't depend on the repository's
			// order.
			TreeSet<String> weights = new TreeSet<String>();
			for (Object o : repo.getRepositoryElements()) {
				DashboardProblemsRepositoryElement e = (DashboardProblemsRepositoryElement) o;
				weights.add(e.getId() + ":" + e.getWeight());
			}
			System.out.println("weights=" + weights);
			System.out.println("noise=" + shown("noise", repo) + " slow=" + shown("slow", repo) + " other="
					+ shown("other", repo));
		}
	}

	@Test
	public void logRepositoryMergedWithTheRootOne() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		// The log's own repository file must exist before the run, because the main requests the
		// repository of type Log and id app.
		TestProduct.write(root, "conf/dashboard/problemsReposiroty/Log-app/dashboardProblemsRepository.xml",
				"<DashboardProblemsRepository>"
						+ "<DashboardProblemsRepositoryElement uniqueId=\"1\" id=\"noise\" type=\"Filter\" weight=\"-1\"/>"
						+ "<DashboardProblemsRepositoryElement uniqueId=\"2\" id=\"disk\" type=\"Filter\" weight=\"5\"/>"
						+ "</DashboardProblemsRepository>");
		String out = TestProduct.run(root, Repository.class);
		// the log's own severity wins over the root's
		assertEquals(out, "[disk:5.0, noise:-1.0, slow:-1.0]", TestProduct.value(out, "weights"));
		// value(out, "noise") returns the rest of the line after "noise=", which is why the other
		// two pairs are part of the expected string.
		assertEquals(out, "hidden slow=hidden other=shown", TestProduct.value(out, "noise"));
		String saved = TestProduct.read(new File(root,
				"conf/dashboard/problemsReposiroty/rootRepository/dashboardProblemsRepository.xml"));
		assertTrue(saved, saved.contains("id=\"slow\"") && saved.contains("id=\"disk\""));
	}
}
