package zalmerio.eye.computation.conf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The computation settings: the shipped file with the user's overlay over it, and the user's
 * changes saved to the overlay and read back on the next start.
 */
public class ComputationConfigurationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Settings
	{
		static String show(ComputationConfiguration c)
		{
			return c.getHealthReportJobId() + "," + c.getMissingDataUserPolicy() + "," + c.getDataDeletionInterval();
		}

		public static void main(String[] args) throws Exception
		{
			ComputationConfiguration c = ComputationConfiguration.getInstance();
			System.out.println("loaded=" + show(c));
			c.setMissingDataUserPolicy(ComputationConfiguration.MISSING_DATA_USER_POLICY_IGNORE);
			c.setDataDeletionInterval(14);
			c.save();
			System.out.println("reloaded=" + show(new ComputationConfiguration()));
			System.exit(0);
		}
	}

	@Test
	public void theUsersSettingsOverlayTheShippedOnes() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/computationConfig.xml",
				"<ComputationConfig healthReportJobId=\"health\" dataDeletionInterval=\"30\"/>");
		TestProduct.write(root, "conf/general/computationConfig.user.xml", "<ComputationConfig missingDataUserPolicy=\"complete\" dataDeletionInterval=\"7\"/>");
		String out = TestProduct.run(root, Settings.class);
		assertEquals(out, "health,complete,7", TestProduct.value(out, "loaded"));
		assertEquals(out, "health,ignore,14", TestProduct.value(out, "reloaded"));
	}
}
