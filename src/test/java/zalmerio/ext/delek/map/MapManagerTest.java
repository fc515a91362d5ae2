/*
 * Writes a small station map into a product root and checks it in separate processes: MapManager's
 * own main, a scenario querying names, project data, area bounds and statuses, and a map whose
 * stations include one of an unknown area. Statuses are given as a map from station id to status;
 * the expected values show that a success gives 1, a failure in the area gives 2 and an area with
 * no reported station gives 0.
 */
package zalmerio.ext.delek.map;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The Delek station map read from applications/delek (areas.xml, stations.xml, generalConf.xml):
 * MapManager.main finds its area and station; the stations are found by id and name, the project
 * and node of a station come from generalConf.xml, and an area's status follows its stations'.
 */
public class MapManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			MapManager mgr = new MapManager();
			System.out.println("report=" + mgr.getReportId());
			System.out.println("names=" + mgr.getStationNameById("068") + "," + mgr.getStationIdByName("Haifa Port"));
			// The third value, DEF_STAT, is read after construction and is expected to be 1.
			System.out.println("node=" + mgr.getProjectIdForStattion("068") + "," + mgr.getNodeIdForStattion("068") + "," + mgr.DEF_STAT);
			Area area = mgr.getAreaById("34_35");
			// Area 34_35 holds stations 068 and 071; 10 and 220 are its topLeftX and bottomRightY.
			System.out.println("area=" + area.getAllStations().length + "," + area.getTopLeftX() + "," + area.getBottomRightY());
			HashMap statuses = new HashMap();
			statuses.put("068", MapManager.ISUCCESS_STATUS);
			System.out.println("status1=" + area.getAreaStatus(statuses));
			statuses.put("071", MapManager.IFAILURE_STATUS);
			// A failure at 071 alongside a success at 068 raises the area to 2.
			System.out.println("status2=" + area.getAreaStatus(statuses));
			// Area 12_13's only station, 090, has no entry in the statuses, giving 0.
			System.out.println("status3=" + mgr.getAreaById("12_13").getAreaStatus(statuses));
		}
	}

	public static class Unmapped
	{
		public static void main(String[] args) throws Exception
		{
			MapManager mgr = new MapManager();
			// Station 091's area 99 is not in areas.xml, so its name is expected to be null while
			// 071 is found.
			System.out.println("names=" + mgr.getStationNameById("071") + "," + mgr.getStationNameById("091"));
		}
	}

	/** The map of root: area 34_35 of stations 068 and 071, area 12_13 of station 090; report "daily" */
	public static void map(File root) throws Exception
	{
		TestProduct.write(root, "applications/delek/areas.xml", "<Areas>"
				+ "<Area id=\"34_35\" topLeftX=\"10\" topLeftY=\"20\" bottomRightX=\"110\" bottomRightY=\"220\"/>"
				+ "<Area id=\"12_13\" topLeftX=\"0\" topLeftY=\"0\" bottomRightX=\"5\" bottomRightY=\"5\"/></Areas>");
		TestProduct.write(root, "applications/delek/stations.xml", "<Stations>"
				+ "<Station name=\"Haifa Port\" delekId=\"068\" siteId=\"s68\" location=\"Haifa\" area=\"North\" coorX=\"40\" coorY=\"50\" imageId=\"34_35\"/>"
				+ "<Station name=\"Akko\" delekId=\"071\" siteId=\"s71\" location=\"Akko\" area=\"North\" coorX=\"60\" coorY=\"30\" imageId=\"34_35\"/>"
				+ "<Station name=\"Eilat\" delekId=\"090\" siteId=\"s90\" location=\"Eilat\" area=\"South\" coorX=\"1\" coorY=\"2\" imageId=\"12_13\"/>"
				+ "</Stations>");
		// Only station 068 has a project entry.
		TestProduct.write(root, "applications/delek/generalConf.xml", "<Conf><Report reportId=\"daily\"/>"
				+ "<Project delekId=\"068\" nodeId=\"n68\" projectId=\"p1\" defStat=\"1\"/></Conf>");
	}

	@Test
	public void mapIsReadAndStatusFollowsTheStations() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		map(root);
		String out = TestProduct.run(root, MapManager.class);
		// Lines starting with SLF4J or log4j are removed with their line break so only the main's
		// own four lines are compared.
		assertEquals(out, "start\nar not null\nst not null\nend", out.replaceAll("(?m)^(SLF4J|log4j).*\\R", "").trim());
		out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "daily", TestProduct.value(out, "report"));
		assertEquals(out, "Haifa Port,068", TestProduct.value(out, "names"));
		assertEquals(out, "p1,n68,1", TestProduct.value(out, "node"));
		assertEquals(out, "2,10,220", TestProduct.value(out, "area"));
		assertEquals(out, "1", TestProduct.value(out, "status1"));
		assertEquals(out, "2", TestProduct.value(out, "status2"));
		assertEquals(out, "0", TestProduct.value(out, "status3"));
	}

	@Test
	public void stationOfAnAreaNotInTheMapIsLeftOut() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		map(root);
		// Rewrites only the stations file of map(root), keeping its areas and general
		// configuration.
		TestProduct.write(root, "applications/delek/stations.xml", "<Stations>"
				+ "<Station name=\"Akko\" delekId=\"071\" imageId=\"34_35\"/><Station name=\"Hadera\" delekId=\"091\" imageId=\"99\"/></Stations>");
		String out = TestProduct.run(root, Unmapped.class);
		assertEquals(out, "Akko,null", TestProduct.value(out, "names"));
	}
}
