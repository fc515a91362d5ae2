package zalmerio.eye.computation;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The time buckets the computation aggregates its executions into, as the command-line main of
 * ComputationExecutionManager prints them: a week before 15/01/2009 12:23 in days.
 */
public class ComputationTimeBucketsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsAWeekIntoDays() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, ComputationExecutionManager.class);
		String[] lines = out.trim().split("\r?\n");
		int days = 0;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("start inteval"))
				days++;
		// from the day the week starts in to the day of its end
		assertEquals(out, 8, days);
		assertEquals(out, true, out.indexOf("start inteval = 01/08/2009 00:00:00.000, end interval = 01/08/2009 23:59:59.999") != -1);
		assertEquals(out, true, out.indexOf("start inteval = 01/15/2009 00:00:00.000, end interval = 01/15/2009 23:59:59.999") != -1);
	}
}
