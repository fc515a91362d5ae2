package zalmerio.eye.data.util.functions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;

/**
 * Expressions over a log's records (column variables, filter references, the simple and
 * aggregating functions defined in conf/functions/system) and an expression template of
 * conf/functions/user/templates, read from the product root.
 */
public class DataExpressionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Evaluate {
		public static void main(String[] args) throws Exception {
			RecordMask mask = new RecordMask();
			NumberMask ms = new NumberMask();
			ms.setName("ms");
			mask.setColumns(new MaskColumn[] { new StringMask("level"), ms });
			LogBrowsingManager lbm = new LogBrowsingManager();
			lbm.setRecordMask(mask);
			FilterCollection errors = new FilterCollection();
			errors.setId("errors");
			errors.setName("errors");
			StringFilter level = new StringFilter(mask);
			level.setColIndex(0);
			level.addField(new FilterField("ERROR", false, false));
			errors.addFilter(level);
			lbm.setFilterManager(new zalmerio.eye.data.filters.FilterManager());
			lbm.getFilterManager().addFilterCollection(errors);

			LogDataExpressionEveluator ev = new LogDataExpressionEveluator(
					"if filter#errors then format(n2 * 2, \"0.0\") else n2 + 1", lbm);
			System.out.println("error=" + ev.eveluate(new LogRecord(new Object[] { "ERROR", "125" }), new HashMap()));
			System.out.println("info=" + ev.eveluate(new LogRecord(new Object[] { "INFO", "7" }), new HashMap()));
			DataExpressionEveluator sums = new DataExpressionEveluator("mapAggSum(s1, n2)");
			Object sum = null;
			for (String[] r : new String[][] { { "ERROR", "5" }, { "INFO", "2" }, { "ERROR", "1.5" } })
				sum = sums.eveluate(r);
			System.out.println("sums=" + new java.util.TreeMap((java.util.Map) sum));
			System.out.println("plain=" + new DataExpressionEveluator("n1 + n2 * 2").eveluate(new Object[] { "1", "2.5" }));
			System.out.println("template=" + DataExpressionManager.getInstance().getTemplatebyId("slow").getGroup() + ":"
					+ DataExpressionManager.getInstance().getTemplatebyId("slow").getExpression());
		}
	}

	public static class Lookup {
		public static void main(String[] args) throws Exception {
			DataExpressionTemplate t = DataExpressionManager.getInstance().getTemplatebyId("slow");
			System.out.println("template=" + t.getGroup() + ":" + t.getExpression());
		}
	}

	@Test
	public void templateInAnUnreadableUserGroupFileComesFromTheSystemGroup() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/functions/user/templates/perf/slow.xml", "not a template");
		TestProduct.write(root, "conf/functions/system/templates/perf/slow.xml",
				"<ExpressionTemplate id=\"slow\" name=\"slow\" expression=\"n2 &gt; 100\"/>");
		String out = TestProduct.run(root, Lookup.class);
		assertEquals(out, "perf:n2 > 100", TestProduct.value(out, "template"));
	}

	@Test
	public void recordExpressionsWithFiltersFunctionsAndTemplates() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/functions/user/templates/perf/slow.xml",
				"<ExpressionTemplate id=\"slow\" name=\"slow\" expression=\"n2 &gt; 100\"/>");
		String out = TestProduct.run(root, Evaluate.class);
		assertEquals(out, "250.0", TestProduct.value(out, "error"));
		assertEquals(out, "8.0", TestProduct.value(out, "info"));
		assertEquals(out, "{ERROR=6.5, INFO=2.0}", TestProduct.value(out, "sums"));
		assertEquals(out, "6.0", TestProduct.value(out, "plain"));
		assertEquals(out, "perf:n2 > 100", TestProduct.value(out, "template"));
	}
}
