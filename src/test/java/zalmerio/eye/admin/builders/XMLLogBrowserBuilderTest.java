/*
 * Checks an XML log whose columns are proposed from a sample event element and edited before the
 * build. Define parses the sample and prints the proposed patterns. It then makes the time column
 * a date, builds the log over xlogs/app.xml and prints its records. Last, it adds more.xml as a
 * second location through XMLLogAdminHelper and counts the records again.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.XMLUtil;

/**
 * An XML log: its columns proposed from a sample record element (its attributes and the text of
 * the elements in it), one of them made a date, and the records read from the file's elements.
 */
public class XMLLogBrowserBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			XMLLogBrowserBuilder builder = new XMLLogBrowserBuilder();
			builder.setName("events");
			builder.setTagName("event");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("xlogs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.xml");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.buildElementsPatternInfo(XMLUtil.parseString("<event id=\"1\"><time>2024-01-01 10:00:00</time><level>INFO</level><msg>x</msg></event>"));
			// Changing columns[1] below, before updateBuilder, is how the time column becomes a
			// date; the records then print true for that field.
			XMLLogBrowserBuilder.PatternElementInfo[] columns = builder.getElementsInfo();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columns.length; i++)
				sb.append(columns[i].getZalmerioPattern());
			System.out.println("proposed=" + sb);
			// Index 1 is time, after the id attribute at index 0, in the proposed order.
			columns[1].setZalmerioPattern("{date:Time,yyyy-MM-dd HH:mm:ss}");
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			sb.setLength(0);
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
				// The date prints only as true or false, so the output does not depend on the
				// zone; id, level and message print as read.
				sb.append(f[0]).append('|').append(f[1] instanceof java.util.Date).append('|').append(f[2]).append('|').append(f[3]).append(';');
			}
			System.out.println("records=" + sb);
			System.out.println("files=" + ((NameExpression) XMLLogAdminHelper.getLogNexprList(lbm).get(0)).getZalmerioNamePatternsStr());
			// Only the last path element is printed, since the absolute path lies in a temporary
			// folder.
			System.out.println("dir=" + new File(XMLLogAdminHelper.getLogDirectory(lbm)).getName());
			// a second file location: the first pattern replaces the locations, the second is added
			java.util.List names = java.util.Arrays.asList("app.xml", "more.xml");
			XMLLogAdminHelper.updateLogDirectoryAndPatterns(lbm, new File("xlogs").getAbsolutePath(), names, names, new int[2]);
			// Two name expressions after the update, and 3 records: the two of app.xml plus the
			// one of more.xml.
			System.out.println("locations=" + XMLLogAdminHelper.getLogNexprList(lbm).size() + " records " + lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords().size());
			System.exit(0);
		}
	}

	@Test
	public void readsTheRecordsOfAnXmlFileByTheColumnsOfASample() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "xlogs/app.xml", "<log>\n<event id=\"1\"><time>2024-01-01 10:00:00</time><level>INFO</level><msg>started</msg></event>\n"
				+ "<event id=\"2\"><time>2024-01-01 10:01:00</time><level>ERROR</level><msg>failed</msg></event>\n</log>\n");
		TestProduct.write(root, "xlogs/more.xml", "<log>\n<event id=\"3\"><time>2024-01-01 10:02:00</time><level>WARN</level><msg>slow</msg></event>\n</log>\n");
		String out = TestProduct.run(root, Define.class);
		// Attributes come before child elements, and every proposal is a string until a column is
		// changed.
		assertEquals(out, "{string:id}{string:time}{string:level}{string:msg}", TestProduct.value(out, "proposed"));
		assertEquals(out, "1|true|INFO|started;2|true|ERROR|failed;", TestProduct.value(out, "records"));
		assertEquals(out, "app.xml", TestProduct.value(out, "files"));
		assertEquals(out, "xlogs", TestProduct.value(out, "dir"));
		assertEquals(out, "2 records 3", TestProduct.value(out, "locations"));
	}
}
