/*
 * Helpers called inside product child processes, whose working directory is the product root.
 * lines builds log text in the PATTERN layout, addLog saves a log definition under conf/logsconf
 * and lists it in the root module, and addPagedLog rewrites that saved definition to load as
 * PagedLog.
 */
package zalmerio.eye.site;

import java.io.File;
import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;

/**
 * Test support for the site scenarios: file logs defined in conf/logsconf and put in the root
 * module's file, as the administration pages leave them (adding through the site is licence-gated).
 */
public class SiteTestLogs
{
	/**
	 * The record layout shared by lines and by every saved log: a timestamp, a level from DEBUG to
	 * ERROR in brackets, then the message.
	 */
	public static final String PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}";

	/** Log lines at one minute steps from the given hour of 2024-01-01, e.g. "INFO a", "ERROR b". */
	public static String lines(int hour, String... entries)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length; i++)
		{
			// Each entry splits at its first space into level and message. An entry with no space
			// has no p[1] and throws.
			String[] p = entries[i].split(" ", 2);
			// Entry i lands i minutes after the hour and carries into the next hour every 60
			// entries; with hour 10, index 61 gives 11:01.
			sb.append(String.format("2024-01-01 %02d:%02d:00 [%s] %s%n", hour + i / 60, i % 60, p[0], p[1]));
		}
		return sb.toString();
	}

	/**
	 * Defines a log of the files logs/&lt;file&gt; (relative to the product root) and adds it to the
	 * root module, with the member attributes given (e.g. useInDashboard="false").
	 * @return the log's id
	 */
	public static String addLog(String name, String file, String memberAttributes) throws Exception
	{
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(name);
		NameExpression files = new NameExpression();
		// The path is relative to the working directory, so this must run inside the product
		// process, whose root holds logs.
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(file);
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern(PATTERN);
		// updateBuilder must follow the setters so the manager fetched next reflects them.
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		String id = lbm.getId();
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + id + ".xml");
		// Only the manager's id and its saved file are needed afterwards, so it is disposed
		// straight away.
		lbm.dispose();
		// memberAttributes goes into the element exactly as given, so it must be well-formed
		// attribute text or null.
		TestProduct.rootMembers(new File("."), "<ModuleMember id=\"" + id + "\" name=\"" + name + "\" type=\"Log\" "
				+ (memberAttributes == null ? "" : memberAttributes) + "/>");
		return id;
	}

	/** As addLog, the log's records read from just behind the licence check of its paging (PagedLog). */
	public static String addPagedLog(String name, String file, String memberAttributes) throws Exception
	{
		String id = addLog(name, file, memberAttributes);
		File conf = new File(SiteManagment.LOGS_CONF_DIR + id + ".xml");
		// Swaps the class key in the saved XML so the log loads as PagedLog, and writes the file
		// back under conf/logsconf with the same id.
		TestProduct.write(new File("."), "conf/logsconf/" + id + ".xml", TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
				"classKey=\"" + zalmerio.eye.reports.PagedLog.class.getName() + "\""));
		return id;
	}
}
