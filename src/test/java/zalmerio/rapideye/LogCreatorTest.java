/*
 * Turns pasted lines into a log with LogCreator and checks the split, the detected pattern and the
 * parsed records. It runs in a separate process over a plain product folder.
 */
package zalmerio.rapideye;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.helpers.LogAdminHelper;

/**
 * A log made from pasted sample lines: the lines split (blank ones dropped), the pattern detected
 * from them, and the lines read as records by it.
 */
public class LogCreatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Create
	{
		public static void main(String[] args) throws Exception
		{
			LogCreator creator = new LogCreator();
			// Both CRLF and LF end lines, and the blank line between the second and third lines is
			// dropped, leaving 3.
			String[] lines = creator.getArrayFromString("2024-01-01 10:00:00 INFO started server\r\n"
					+ "2024-01-01 10:00:05 ERROR failed to bind port\n\n2024-01-01 10:01:00 WARN slow response\n");
			System.out.println("lines=" + lines.length);
			LogBrowsingManager lbm = creator.createLogBrowsing("rapid", lines);
			System.out.println("pattern=" + LogAdminHelper.getZalmerioPattern(lbm));
			StringBuilder sb = new StringBuilder();
			// Only the fields at positions 1 and 2 of each record are kept, which the test expects
			// to be the level and the text, as in [INFO, started server].
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
				sb.append(Arrays.asList(((zalmerio.eye.data.Record) o).getAllFields()).subList(1, 3)).append(';');
			System.out.println("records=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void makesALogFromSampleLines() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Create.class);
		assertEquals(out, "3", TestProduct.value(out, "lines"));
		// The priority values are listed sorted, as ERROR;INFO;WARN, not in the order the lines
		// give them.
		assertEquals(out, "{date:Date,yyyy-MM-dd HH:mm:ss} {priority,ERROR;INFO;WARN} {string}", TestProduct.value(out, "pattern"));
		assertEquals(out, "[INFO, started server];[ERROR, failed to bind port];[WARN, slow response];", TestProduct.value(out, "records"));
	}
}
