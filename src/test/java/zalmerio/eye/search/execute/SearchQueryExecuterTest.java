package zalmerio.eye.search.execute;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ext.ExtComputationUnit;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.site.SystemUserConext;

/**
 * The pipe query language ("search | function | group by | interval ..."), parsed and run the way
 * the search gadgets run it (SearchDataRequest, SearchQueryExecuter) over an indexed log whose
 * records are read from just behind the licence check.
 */
public class SearchQueryExecuterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the log as the site opens it, its records read from just behind the licence check */
	public static class BehindLicence extends LogBrowsingManager
	{
		protected RecordsMaskTableModel getEntries0(LinearDataQuery query)
		{
			return createTableModel(getRecordsResult(query), getRecordMask(), getCustomizationManager(), null);
		}
	}

	/**
	 * The log "app" of logs/app.log with the record pattern, defined in conf/logsconf and indexed
	 * the way the indexing jobs index it (LogIndexerRunner)
	 */
	public static void indexedLog(String pattern) throws Exception
	{
		definedLog("app", pattern);
		LogIndexerRunner runner = new LogIndexerRunner();
		runner.setRequest(new LogIndexingRequest("app", true));
		runner.run(null);
	}

	/** The log &lt;id&gt; of logs/&lt;id&gt;.log with the record pattern, defined in conf/logsconf */
	public static void definedLog(String id, String pattern) throws Exception
	{
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(id);
		builder.setID(id);
		NameExpression files = new NameExpression();
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(id + ".log");
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern(pattern);
		builder.updateBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		lbm.setUseIndexing(true);
		new File(SiteManagment.LOGS_CONF_DIR).mkdirs();
		SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + id + ".xml");
	}

	public static final String PATTERN = "{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message} took {number:Took}";

	static String rows(SearchResultDataModel model)
	{
		if (model instanceof SearchResultOverTimeDataModel)
			model = ((SearchResultOverTimeDataModel) model).convertOverTimeToTableDataModel();
		StringBuilder sb = new StringBuilder();
		if (model instanceof SearchResultTableDataModel)
			for (Object row : ((SearchResultTableDataModel) model).getRows())
				sb.append(Arrays.toString(((SearchResultTableDataRow) row).getRealData()));
		return sb.toString();
	}

	public static class Run
	{
		public static void main(String[] args) throws Exception
		{
			indexedLog(PATTERN);

			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0; i < args.length; i++)
			{
				SearchDataRequest request = new SearchDataRequest();
				request.setQuery(args[i]);
				request.setUserContext(SystemUserConext.getSystemUserContext());
				request.setStartTime(f.parse("2024-01-01 00:00").getTime());
				request.setEndTime(f.parse("2024-01-02 00:00").getTime());
				request.setStep(3600000L);
				request.updateComplexQuery();
				SearchQueryExecuter executer = new SearchQueryExecuter();
				executer.setDataRequest(request);
				executer.init();
				LogBrowsingManager behind = new BehindLicence();
				behind.setConfiguration(SiteManagment.getInstance().getBrowserElem("app"));
				executer.getResourceMgr().getLogsResourcesManager().addSearchedLbm(new SearchedLbm("app", behind));
				executer.execute();
				String error = request.getComplexQuery().getErrorMessage();
				System.out.println(args[i] + "=" + (error != null ? "error " + error : rows(executer.getDataResult().getResultModel())));
				executer.dispose();
			}
			System.exit(0);
		}
	}

	/**
	 * The pipe functions over a log without an index, as the log gadgets run them: its records
	 * (from just behind the licence check) fed to ExtComputationUnit by a SearchResultRecordsModel.
	 */
	public static class OverRecords
	{
		public static void main(String[] args) throws Exception
		{
			definedLog("app", PATTERN);
			for (int i = 0; i < args.length; i++)
			{
				SearchResultRecordsModel records = new SearchResultRecordsModel();
				records.setLogIds(new String[] { "app" });
				records.addLogIdToFilterCollection("app", null);
				SearchResourcesManager resources = new SearchResourcesManager();
				resources.init();
				LogBrowsingManager behind = new BehindLicence();
				behind.setConfiguration(SiteManagment.getInstance().getBrowserElem("app"));
				resources.getLogsResourcesManager().addSearchedLbm(new SearchedLbm("app", behind));
				records.setResourcesManager(resources);
				ExtComputationUnit unit = new ExtComputationUnit(args[i], records);
				unit.execute();
				System.out.println(args[i] + "=" + rows(unit.getOutputModel()));
			}
			System.exit(0);
		}
	}

	@Test
	public void computesFunctionsOverTheRecordsOfALogWithoutIndex() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", LINES);
		String out = TestProduct.run(root, OverRecords.class, "count | group by Level", "max Took");
		assertEquals(out, "[ERROR, 2][WARN, 1][INFO, 2]", TestProduct.value(out, "count | group by Level"));
		assertEquals(out, "[50.0]", TestProduct.value(out, "max Took"));
	}

	static final String LINES = "2024-01-01 10:00:00 [INFO] started service took 10\n2024-01-01 10:01:00 [ERROR] disk full on sda took 30\n"
			+ "2024-01-01 10:02:00 [INFO] all good took 20\n2024-01-01 11:03:00 [WARN] disk slow took 5\n2024-01-01 11:04:00 [ERROR] network down took 50\n";

	static final String MAP = "* | execute m = mapAggMax(column.Level, column.Took); invoke(m, \"put\", \"disk;sda\", \"30;full\"); m as Key, Part, Max";
	static final String LIST = "* | execute l = (1, 2); invoke(l, \"clear\"); invoke(l, \"add\", \"disk;30\"); l as Key, Max";

	@Test
	public void computesFunctionsGroupsAndIntervalsOverTheSearchedRecords() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "conf/modules/m1.xml", "<Zalmerio><Module id=\"m1\" name=\"m1\" type=\"Module\">"
				+ "<ModuleMember id=\"app\" name=\"app\" type=\"Log\" logType=\"SIMPLE_LOG_TYPE\" useIndexing=\"true\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", LINES);
		String out = TestProduct.run(root, Run.class, "ERROR | count", "* | sum Took | group by Level", "disk | max Took", "* | min Took, avg Took",
				"* | count | interval 1 hour", "* | count | group by Level | order by Level asc | first 2", "* | sum Nope", "* | group by Level", MAP, LIST);
		assertEquals(out, "[2]", TestProduct.value(out, "ERROR | count"));
		assertEquals(out, "[ERROR, 80.0][WARN, 5.0][INFO, 30.0]", TestProduct.value(out, "* | sum Took | group by Level"));
		assertEquals(out, "[30.0]", TestProduct.value(out, "disk | max Took"));
		assertEquals(out, "[5.0, 23.0]", TestProduct.value(out, "* | min Took, avg Took"));
		assertEquals(out, "[01/01/2024 10:00:00, 3][01/01/2024 11:00:00, 2]", TestProduct.value(out, "* | count | interval 1 hour"));
		assertEquals(out, "[ERROR, 2][INFO, 2]", TestProduct.value(out, "* | count | group by Level | order by Level asc | first 2"));
		// a map entry whose key and value are both split over the columns
		assertEquals(out, "[disk, sda, 30.0][ERROR, null, 50.0][INFO, null, 20.0][WARN, null, 5.0]", TestProduct.value(out, MAP));
		// a list of strings, each split over the columns up to the last
		assertEquals(out, "[disk, 30.0]", TestProduct.value(out, LIST));
		// errors of the query: a column no searched log has, a group by without a function
		assertEquals(out, "error Column Nope does not exist", TestProduct.value(out, "* | sum Nope"));
		assertEquals(out, "error Group by and Interval operations cannot be used without a function execution", TestProduct.value(out, "* | group by Level"));
	}

	@Test
	public void formatsWithAnExpressionReadBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(SearchDataFormat.createSearchDataFormat("expression format ((2) * (3))"));
		SearchDataFormat format = (SearchDataFormat) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(6.0, format.format(null, null));
	}
}
