/*
 * Checks the monitors tree in a child JVM. Scenario writes three verifier files, asks the
 * VerifierManager for the root's direct children, all of its descendants and the group's children,
 * and prints each answer as a tagged line that the test reads back with TestProduct.value. The
 * expected lists show that mon1, which grp holds, is missing from the root's direct children,
 * while mon2, which no group holds, appears there next to grp.
 */
package zalmerio.eye.verifiers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The monitors tree as the manager builds it from conf/verifiers: the shipped root, a group
 * holding a monitor, and a monitor no group holds hung under the root; the files load cleanly.
 */
public class VerifierTreeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// The current directory of the child JVM is the root that the three files are written
			// under.
			File root = new File(".").getAbsoluteFile();
			TestProduct.write(root, "conf/verifiers/grp.xml", "<Verifier classKey=\"zalmerio.eye.verifiers.MultiVerifier\" id=\"grp\" name=\"group\">"
					+ "<VerifiersIds><VerifierId id=\"mon1\"/></VerifiersIds></Verifier>");
			TestProduct.write(root, "conf/verifiers/mon1.xml", "<Verifier classKey=\"zalmerio.eye.verifiers.LogVerifier\" id=\"mon1\" name=\"inner\" logId=\"log1\"/>");
			TestProduct.write(root, "conf/verifiers/mon2.xml", "<Verifier classKey=\"zalmerio.eye.verifiers.LogVerifier\" id=\"mon2\" name=\"loose\" logId=\"log1\"/>");
			// The manager is first obtained only after the three files are on disk.
			VerifierManager manager = VerifierManager.getInstance();
			System.out.println("root=" + ids(manager.getChildsForVerifier(null, "rootVerifier", false)));
			System.out.println("all=" + ids(manager.getAllChildsForVerifier("rootVerifier")));
			System.out.println("parent=" + manager.getVerfierFromId("mon1").getName() + "<" + ids(manager.getChildsForVerifier(null, "grp", false)));
			System.exit(0);
		}

		/**
		 * Maps a raw list of Verifier objects to their ids in list order; an element that is not a
		 * Verifier throws ClassCastException.
		 */
		static List<String> ids(List list)
		{
			List<String> ids = new ArrayList<String>();
			for (Object v : list)
				ids.add(((Verifier) v).getId());
			return ids;
		}
	}

	@Test
	public void monitorsHangUnderTheShippedRoot() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "[grp, mon2]", TestProduct.value(out, "root"));
		assertEquals(out, "[grp, mon1, mon2]", TestProduct.value(out, "all"));
		assertEquals(out, "inner<[mon1]", TestProduct.value(out, "parent"));
		// The absence of this text in the output shows that every verifier file loaded.
		assertEquals(out, false, out.contains("Failed to get verifier"));
	}
}
