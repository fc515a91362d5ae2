/*
 * Writes a user function definition and a user result format under a fresh product root, then runs
 * UserFunctions in a separate process through TestProduct and checks what it prints. The child
 * looks up the aggregate named in the user file, sums values per key with an expression, and
 * renders the sums through the user format. The test reads back the "user" and "table" lines the
 * child printed.
 */
package zalmerio.eye.data.util.functions;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatQuery;

/**
 * User function definitions and result formats of conf/functions/user, read by the function
 * manager beside the system ones, used in expressions and to format a result.
 */
public class FunctionManagerTest {

	/**
	 * Each test gets a new temporary folder, so every run starts from an empty product root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class UserFunctions {
		public static void main(String[] args) throws Exception {
			ZalmeRioFunctionManager manager = ZalmeRioFunctionManager.getInstance();
			// getAggFunctions on an expression that calls perLevel returns the aggregate that the
			// user file binds to that key, and its class name is printed for comparison.
			System.out.println("user=" + manager.getAggFunctions("perLevel(s1, n2)")[0].getClass().getSimpleName());
			DataExpressionEveluator sums = new DataExpressionEveluator("mapAggSum(s1, n2)");
			Object counts = null;
			// The evaluator keeps its running sums between calls, so the value after the last row
			// holds them all: INFO 1 + 2 = 3 and ERROR 4.
			for (String[] r : new String[][] { { "INFO", "1" }, { "ERROR", "4" }, { "INFO", "2" } })
				counts = sums.eveluate(r);
			ZalmeRioFunctionFormat format = manager.getFormat("levels");
			// Tags become spaces and runs of whitespace collapse to one, leaving only the cell
			// text in order, such as "Level Count ERROR 4 INFO 3".
			System.out.println("table=" + format.format(new ZalmeRioFunctionFormatQuery(counts)).getResultFomat()
					.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
	}

	@Test
	public void userFunctionsAndFormats() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/functions/user/mine.xml", "<FunctionMgr>"
				+ "<Function type=\"agg\" key=\"perLevel\" class=\"zalmerio.eye.data.util.functions.impl.agg.map.MapAggSumFunction\"/>"
				+ "</FunctionMgr>");
		TestProduct.write(root, "conf/functions/user/formats/levels.xml", "<FunctionFormat"
				+ " classKey=\"zalmerio.eye.data.util.functions.formats.DefaultZalmeRioFunctionFormat\" type=\"levels\""
				+ " name=\"levels\" multiLine=\"true\" prop=\"sortby=value,sortascend=false,headernames=Level;Count\"/>");
		// Both files are written before the run, so the child finds them when it loads its
		// configuration.
		String out = TestProduct.run(root, UserFunctions.class);
		assertEquals(out, "MapAggSumFunction", TestProduct.value(out, "user"));
		// a table of the sums, highest first, under the format's header names
		assertEquals(out, "Level Count ERROR 4 INFO 3", TestProduct.value(out, "table"));
	}
}
