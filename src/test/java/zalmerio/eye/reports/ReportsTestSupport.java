package zalmerio.eye.reports;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.icegreen.greenmail.util.GreenMail;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.NameExpression;

/**
 * Test support for the report scenarios: file logs defined in conf/logsconf as the log pages leave
 * them, read by the reports through PagedLog (from just behind the licence check of the log
 * paging), and the mail server settings of conf/general/Zalmerio.xml.
 */
public class ReportsTestSupport
{
	public static final String PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}";

	/** Defines a log of logs/&lt;file&gt; (relative to the product root); returns its id. */
	public static String defineLog(String name, String file, String pattern) throws Exception
	{
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(name);
		NameExpression files = new NameExpression();
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(file);
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern(pattern);
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		String id = lbm.getId();
		File f = new File(SiteManagment.LOGS_CONF_DIR + id + ".xml");
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, f.getPath());
		lbm.dispose();
		TestProduct.write(new File("."), "conf/logsconf/" + id + ".xml", TestProduct.read(f)
				.replace("classKey=\"zalmerio.eye.LogBrowsingManager\"", "classKey=\"" + PagedLog.class.getName() + "\""));
		return id;
	}

	/** Adds to the log a filter "Errors" (id errors) of its ERROR records and saves the log; returns the log. */
	public static LogBrowsingManager errorsFilter(String log) throws Exception
	{
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(log);
		FilterCollection errors = new FilterCollection();
		errors.setId("errors");
		errors.setName("Errors");
		StringFilter level = new StringFilter(lbm.getRecordMask());
		level.setColIndex(1);
		level.addField(new FilterField("ERROR", false, false));
		errors.addFilter(level);
		lbm.getFilterManager().addFilterCollection(errors);
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + log + ".xml");
		return lbm;
	}

	/**
	 * Runs the scenario from a product root in root whose mail settings point at the SMTP server
	 * and whose logs/app.log holds the lines given; returns what it printed.
	 */
	public static String runWithMail(File root, GreenMail mail, String lines, Class scenario, String... args) throws Exception
	{
		TestProduct.make(root);
		mailServer(root, mail.getSmtp().getPort());
		TestProduct.write(root, "logs/app.log", lines);
		return TestProduct.run(root, scenario, args);
	}

	/** Points the product's mail settings at an SMTP server on loopback. */
	public static void mailServer(File root, int port) throws IOException
	{
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replaceAll("<MailConfigSection [^>]*/>",
				"<MailConfigSection SmtpHost=\"127.0.0.1\" SmtpPort=\"" + port + "\" SmtpIsAuth=\"false\""
						+ " systemMailAddress=\"zalmerio@localhost\" adminMail=\"admin@localhost\"/>"));
	}

	/** Copies the shipped report templates and system reports (product/reports) into root. */
	public static void reports(File root) throws IOException
	{
		copy(new File("product/reports"), new File(root, "reports"));
	}

	private static void copy(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		}
		else
			java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
