package zalmerio.eye.search.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.SystemUserConext;

/**
 * The search box's completion, as the search page asks it with the session's completion cache:
 * log names after "in log.", function names after a pipe.
 */
public class SearchAutoCompleteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Complete
	{
		public static void main(String[] args) throws Exception
		{
			SiteTestLogs.addLog("apache", "apache.log", null);
			SiteTestLogs.addLog("application", "app.log", null);
			HashMap cache = SearchViewHelper.createAutoCompleteCache(TestProduct.session(), SystemUserConext.getSystemUserContext());
			for (int i = 0; i < args.length; i++)
				System.out.println(args[i] + "=" + Arrays.toString(SearchViewHelper.getAutoCompleteString(args[i], args[i].length(),
						SystemUserConext.getSystemUserContext(), false, false, ",", "\"", cache)));
			System.exit(0);
		}
	}

	@Test
	public void completesLogsAndFunctions() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Complete.class, "error in log.ap", "error in log.appl", "error | cou", "error in ap");
		assertEquals(out, "[\"apache\",\"application\", \"error in log.apache\",\"error in log.application\", true, ap]",
				TestProduct.value(out, "error in log.ap"));
		assertEquals(out, "[\"application\", \"error in log.application\", true, appl]", TestProduct.value(out, "error in log.appl"));
		assertEquals(out, "[\"count\", \"error | count\", true, cou]", TestProduct.value(out, "error | cou"));
		// no kind of source named: nothing to complete
		assertEquals(out, "[, , false, ]", TestProduct.value(out, "error in ap"));
	}
}
