package zalmerio.eye.admin.patterns;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.transformers.ExpressionDataTransformer;

/**
 * The pattern editor: a log's pattern split into field builders (made from the shipped
 * conf/patterns/PatternsConfigurations.xml), fields added as the field form adds them, the pattern
 * joined again; a pattern that does not parse is refused. And the parser's quoting and brace rules.
 */
public class PatternManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Edit
	{
		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			PatternManager mgr = builder.getPatternManager();
			List fieldList = mgr.getFiledBuildersByPatternIndx(0);
			StringBuilder fields = new StringBuilder();
			for (Object o : fieldList)
				fields.append(((FieldBuilder) o).getType()).append(' ');
			System.out.println("fields=" + fields.toString().trim());

			// a space and an IP field named Host put after the date, as the field form adds them
			FieldBuilder space = PatternAdminHelper.createFieldBuilder("literal", null);
			space.setPattern("SPACE");
			mgr.addFieldToPattern(fieldList, 1, space, "INSER");
			Map form = new HashMap();
			form.put("PattName", new String[] { "Host" });
			mgr.addFieldToPattern(fieldList, 2, PatternAdminHelper.createFieldBuilder("ip", form), "INSER");
			System.out.println("edited=" + mgr.getPatternsAsString());
			Map exprForm = new HashMap();
			exprForm.put("PattName", new String[] { "Total" });
			exprForm.put("charsLength", new String[] { "5" });
			exprForm.put("expression", new String[] { "a+b" });
			// the field's pattern read back into the editor and joined again
			PatternManager reopened = new PatternManager();
			reopened.update(PatternAdminHelper.createFieldBuilder("expression", exprForm).getZalmerioPattern());
			String expr = reopened.getPatternsAsString();
			DefaultZalmerioParser exprParser = new DefaultZalmerioParser(expr);
			exprParser.parse();
			System.out.println("expr=" + expr + " " + ((ExpressionDataTransformer) exprParser.getHead().getDataTransformer()).getExpression() + " "
					+ exprParser.getHead().getProp().getProperty("charsLength"));

			PatternManager other = new PatternManager();
			System.out.println("bad=" + other.update("{date:Date,yyyy} {noSuchField}"));
			System.out.println("good=" + other.update(new String[] { "{string:A}", "{number:N} {string:B}" }) + " "
					+ other.getPatternsAsString().replace('\n', '|'));
			// the first pattern moved left stays where it is
			other.movePattern(((PatternBuilder) other.getPatternBuilders().get(0)).getId(), "MOVE_LEFT");
			System.out.println("moved=" + other.getPatternsAsString().replace('\n', '|'));

			DefaultZalmerioParser quoted = new DefaultZalmerioParser("'{'{string:A}} it''s");
			quoted.parse();
			System.out.println("quoted=" + quoted.getHead().getZalmerioPatternToEnd());
			try
			{
				new DefaultZalmerioParser("{string:A{x}}").parse();
			}
			catch (ZalmerioParserException e)
			{
				System.out.println("nested=" + e.getMessage().substring(0, e.getMessage().indexOf('<')));
			}
			System.exit(0);
		}
	}

	@Test
	public void splitsAPatternIntoFieldsAndJoinsItAgainWithAddedFields() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] r1\n");
		String out = TestProduct.run(root, Edit.class);
		assertEquals(out, "date literal priority literal string", TestProduct.value(out, "fields"));
		assertEquals(out, "{date:Date,yyyy-MM-dd HH:mm:ss} {ip:Host} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}",
				TestProduct.value(out, "edited"));
		assertEquals(out, "{expression:Total,charsLength=5,a+b} a+b 5", TestProduct.value(out, "expr"));
		assertEquals(out, "0", TestProduct.value(out, "bad"));
		assertEquals(out, "1 {string:A}|{number:N} {string:B}", TestProduct.value(out, "good"));
		assertEquals(out, "{string:A}|{number:N} {string:B}", TestProduct.value(out, "moved"));
		assertEquals(out, "'{'{string:A}'}' it''s", TestProduct.value(out, "quoted"));
		assertEquals(out, "There are too many open braces", TestProduct.value(out, "nested"));
	}
}
