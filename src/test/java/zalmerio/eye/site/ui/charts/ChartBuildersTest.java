/*
 * Builds chart models from hand-made search results and draws them through the chart builder
 * factory in a separate headless JVM running in UTC. Draw turns an hourly over-time result with a
 * missing hour into a PNG with its image map and into chart XML, and turns a level/count table
 * into bar and pie XML. Split gives each hourly slot a per-level rows model and reads the line
 * chart's series straight from the model. Every model gets its result and then init, and is then
 * wrapped in an image query that the "image" or "flash" builder turns into a view. The mains print
 * key=value lines for the tests.
 */
package zalmerio.eye.site.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTableCategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTablePieChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilderFactory;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.flash.ZalmeRioChartFlashView;
import zalmerio.eye.site.ui.charts.view.image.ZalmeRioChartImageView;

/**
 * Search results drawn as the chart pages draw them: events over time as a PNG under the site's
 * temp folder with its image map, and a count per value as bar and pie chart XML.
 */
public class ChartBuildersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Draw
	{
		/**
		 * A two-column table, Level then count. INFO's count "12 events" is text with a number in
		 * front, and the charts below show it as 12.0.
		 */
		static UISearchTableDataResult table()
		{
			UISearchTableDataResult result = new UISearchTableDataResult();
			SearchDataModelTableMeta meta = new SearchDataModelTableMeta();
			meta.setColumns(new SearchDataMetaColumnInfo[] { new SearchDataMetaColumnInfo("Level", "string", (String) null),
					new SearchDataMetaColumnInfo("count", "number", (String) null) });
			result.setSearchDataModelMeta(meta);
			List rows = new ArrayList();
			String[][] values = { { "ERROR", "7" }, { "WARN", "3" }, { "INFO", "12 events" } };
			for (String[] v : values)
			{
				SearchResultTableDataRow row = new SearchResultTableDataRow();
				row.setData(new Object[] { v[0], v[1] });
				rows.add(row);
			}
			result.setSearchResultEvents(rows);
			return result;
		}

		/** Events per hour, three hours from 2024-01-01 10:00 UTC, with the middle hour empty. */
		static UISearchOverTimeDataResult overTime()
		{
			long hour = 3600000L, start = 1704103200000L;
			UISearchOverTimeDataResult result = new UISearchOverTimeDataResult();
			SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
			meta.setColumns(new SearchDataMetaColumnInfo[] { new SearchDataMetaColumnInfo("count", "number", (String) null) });
			meta.setStartTime(start);
			meta.setEndTime(start + 3 * hour);
			meta.setStep(hour);
			result.setSearchDataModelMeta(meta);
			List slots = new ArrayList();
			for (int i : new int[] { 0, 2 })
			{
				SearchDataModelSlotEvent slot = new SearchDataModelSlotEvent();
				slot.setStartTime(start + i * hour);
				slot.setEndTime(start + (i + 1) * hour);
				// Slot values are 5 + i: 5 for hour 0 and 7 for hour 2. Hour 1 gets no slot at
				// all.
				slot.setData(new Object[] { Integer.valueOf(5 + i) });
				slots.add(slot);
			}
			result.setSearchResultEvents(slots);
			return result;
		}

		/** The category labels and set elements of chart XML. */
		static String values(String xml)
		{
			StringBuilder sb = new StringBuilder();
			// Matches each self-closing category or set element up to "/>" and collapses runs of
			// whitespace, so the printed result does not depend on the XML's line breaks or
			// indentation.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(category label|set)=?([^/]*)/>").matcher(xml);
			while (m.find())
				sb.append(m.group(0).replaceAll("\\s+", " ")).append(' ');
			return sb.toString().trim();
		}

		public static void main(String[] args) throws Exception
		{
			SearchOverTimeXYChartModel overTime = new SearchOverTimeXYChartModel();
			overTime.setOverTimeResult(overTime());
			overTime.init();
			ZalmeRioChartImageQuery query = new ZalmeRioChartImageQuery(overTime);
			query.setWidth(400);
			query.setHeight(200);
			// The map name appears as both the id and the name of the map element the test checks.
			query.setImageMapName("levels");
			ZalmeRioChartImageView image = (ZalmeRioChartImageView) ZalmeRioChartBuilderFactory.createChartBuilder("image")
					.createChartView(query);
			// The image path is relative to the site root and, as the test checks, lies under
			// temp/images/.
			BufferedImage png = ImageIO.read(new File(Configuration.ZALMERIO_SITE_ROOT, image.getImagePath()));
			System.out.println("png=" + image.getImagePath().startsWith("temp/images/") + "," + png.getWidth() + "x" + png.getHeight());
			System.out.println("map=" + image.getMapStr().replace("\n", " "));
			// The same query also yields flash XML for the over-time model, where the missing hour
			// appears as 0.0 between 5.0 and 7.0.
			String timeXml = ((ZalmeRioChartFlashView) ZalmeRioChartBuilderFactory.createChartBuilder("flash").createChartView(query))
					.getXml();
			System.out.println("overTimeXml=" + values(timeXml));

			SearchTableCategoriesXYChartModel bars = new SearchTableCategoriesXYChartModel();
			bars.setTableResult(table());
			bars.init();
			ZalmeRioChartFlashView xml = (ZalmeRioChartFlashView) ZalmeRioChartBuilderFactory.createChartBuilder("flash")
					.createChartView(new ZalmeRioChartImageQuery(bars));
			// Bars give one category per row label and one set per value, both in row order.
			System.out.println("barXml=" + values(xml.getXml()));
			SearchTablePieChartModel pie = new SearchTablePieChartModel();
			pie.setTableResult(table());
			pie.init();
			xml = (ZalmeRioChartFlashView) ZalmeRioChartBuilderFactory.createChartBuilder("flash").createChartView(
					new ZalmeRioChartImageQuery(pie));
			// The pie puts the label and the value on each set element instead of using separate
			// categories.
			System.out.println("pieXml=" + values(xml.getXml()));
			System.exit(0);
		}
	}

	/** An over-time search split by level, with two value columns, drawn as a line chart. */
	public static class Split
	{
		/**
		 * The rows model of one slot. Level is marked as not a function column and labels each
		 * row, count holds the row's value, and the series read below are named by these labels.
		 */
		static SearchResultTableDataModel levels(int error, int warn)
		{
			SearchDataMetaColumnInfo level = new SearchDataMetaColumnInfo("Level", "string", (String) null);
			level.setFunctionColumn(false);
			SearchResultTableDataModel model = new SearchResultTableDataModel();
			model.setMeta(new SearchDataMetaColumnInfo[] { level, new SearchDataMetaColumnInfo("count", "number", (String) null) });
			for (Object[] row : new Object[][] { { "ERROR", Integer.valueOf(error) }, { "WARN", Integer.valueOf(warn) } })
			{
				SearchResultTableDataRow r = new SearchResultTableDataRow();
				r.setData(row);
				model.addRow(r);
			}
			return model;
		}

		public static void main(String[] args) throws Exception
		{
			UISearchOverTimeDataResult result = Draw.overTime();
			((SearchDataModelOverTimeMeta) result.getSearchDataModelMeta()).setColumns(new SearchDataMetaColumnInfo[] {
					new SearchDataMetaColumnInfo("count", "number", (String) null), new SearchDataMetaColumnInfo("avg", "number", (String) null) });
			// The total event holds the per-level sums over all slots: ERROR 2 + 4 = 6 and WARN 3
			// + 3 = 6.
			SearchDataModelSlotEvent total = new SearchDataModelSlotEvent();
			total.setRowsModel(levels(6, 6));
			result.setTotalEvent(total);
			((SearchDataModelSlotEvent) result.getSearchResultEvents().get(0)).setRowsModel(levels(2, 3));
			((SearchDataModelSlotEvent) result.getSearchResultEvents().get(1)).setRowsModel(levels(4, 3));
			// The event list holds only hours 0 and 2, so list index 1 is the hour-2 slot. That is
			// why ERROR 4 and WARN 3 appear at hour 2 and not at hour 1.
			SearchOverTimeXYChartModel model = new SearchOverTimeXYChartModel();
			model.setChartType("line");
			model.setOverTimeResult(result);
			model.init();
			ZalmeRioChartImageQuery query = new ZalmeRioChartImageQuery(model);
			query.setWidth(400);
			query.setHeight(200);
			ZalmeRioChartImageView image = (ZalmeRioChartImageView) ZalmeRioChartBuilderFactory.createChartBuilder("image")
					.createChartView(query);
			// Only checks that the PNG exists; the values are read from the model's data sets
			// instead.
			System.out.println("png=" + new File(Configuration.ZALMERIO_SITE_ROOT, image.getImagePath()).exists());
			// each series by hour from the start: its value
			StringBuilder sb = new StringBuilder();
			// The first data set holds one inner data set per level, and each point pairs a
			// timestamp x with the level's value y.
			List sets = ((ZalmeRioChartDataSet) model.getChart().getDataSets().get(0)).getInnerDatasets();
			for (Object set : sets)
			{
				// Each x is printed as an hour index from the 10:00 start: (x - 1704103200000) /
				// 3600000, so a point two hours in prints as 2.
				sb.append(((ZalmeRioChartDataSet) set).getName());
				for (Object d : ((ZalmeRioChartDataSet) set).getDataset())
					sb.append(' ').append((((Long) ((XYChartData) d).getXAxis()) - 1704103200000L) / 3600000L).append('=')
							.append(((XYChartData) d).getYAxis());
				sb.append(';');
			}
			System.out.println("series=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void drawsASplitSearchResultAsALineChart() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		String out = TestProduct.run(root, new String[] { "-Djava.awt.headless=true", "-Duser.timezone=UTC" }, Split.class);
		assertEquals(out, "true", TestProduct.value(out, "png"));
		// one series per level, each value at its own hour and the empty hour as zero
		assertEquals(out, "ERROR 0=2.0 1=0.0 2=4.0;WARN 0=3.0 1=0.0 2=3.0;", TestProduct.value(out, "series"));
	}

	@Test
	public void drawsSearchResultsAsImagesAndChartXml() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		// Headless lets AWT draw without a display, and UTC keeps the hour buckets aligned with
		// the timestamps.
		String out = TestProduct.run(root, new String[] { "-Djava.awt.headless=true", "-Duser.timezone=UTC" }, Draw.class);
		// 400x200 confirms that the PNG is drawn at the query's size.
		assertEquals(out, "true,400x200", TestProduct.value(out, "png"));
		// The map carries its name but contains no areas.
		assertEquals(out, "<map id=\"levels\" name=\"levels\"> </map>", TestProduct.value(out, "map"));
		// the empty hour is drawn as zero
		assertTrue(out, TestProduct.value(out, "overTimeXml").contains("<set value='5.0' /> <set value='0.0' /> <set value='7.0' />"));
		// INFO's "12 events" appears as 12.0, the number read from the front of the text.
		assertEquals(out, "<category label='ERROR' /> <category label='WARN' /> <category label='INFO' /> "
				+ "<set value='7.0' /> <set value='3.0' /> <set value='12.0' />", TestProduct.value(out, "barXml"));
		assertEquals(out, "<set label='ERROR' value='7.0' /> <set label='WARN' value='3.0' /> <set label='INFO' value='12.0' />",
				TestProduct.value(out, "pieXml"));
	}
}
