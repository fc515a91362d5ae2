/*
 * Loads a map model from three XML files under xmlsPath: areas, then stations attached to those
 * areas, then a report id and a station-to-node mapping. computeStatus reads per-station statuses
 * from the last runtime of the configured report and derives each area's status from them through
 * Area.getAreaStatus. updateStationStatuForTranExpo can then overlay results from LogicApi for
 * active mapped stations. Callers read the results through getStationStatus and getAreaStatus,
 * which map any code other than 1 or 2 to 0 (unknown).
 */
package zalmerio.ext.delek.map;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.ext.delek.reports.DailyTransactionReport;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.api.LogicApi;
import zalmerio.logic.api.LogicResult;
import zalmerio.logic.api.SessionResult;

public class MapManager {
	static Logger log = Logger.getLogger(MapManager.class);
	public final String xmlsPath = Configuration.ZALMERIO_ROOT_PATH + "applications//delek";
	
	public static final int UNKNOWN_STATUS = 0;
	public static final int SUCCESS_STATUS = 1;
	public static final int FAILURE_STATUS = 2;

	/**
	 * Boxed forms of the codes, stored directly into stationsStatus by the logic-result update.
	 */
	public static final Integer IUNKNOWN_STATUS = new Integer(UNKNOWN_STATUS);
	public static final Integer ISUCCESS_STATUS = new Integer(SUCCESS_STATUS);
	public static final Integer IFAILURE_STATUS = new Integer(FAILURE_STATUS);
	
	public static final int NOT_ACTIVE = 0;

	/**
	 * Initial active flag for each new StationNodeData, taken from the first Project's defStat; a
	 * value equal to NOT_ACTIVE excludes a station from the logic query.
	 */
	public int DEF_STAT = 0;
	
	String reportId = null;
	String lastReportRuntimeId = null;
	
	/**
	 * Maps delek station id to StationNodeData; areasStatus maps area id and stationsStatus maps
	 * station id to Integer status codes; areas maps area id to Area.
	 */
	HashMap stationToNode = null;
	HashMap areasStatus   = null;
	HashMap stationsStatus = null;
	HashMap areas 		  = null;
	
	public MapManager() {
		stationToNode = new HashMap();
		areasStatus   = new HashMap();
		stationsStatus = new HashMap();
		areas 		  = new HashMap();
		// Construction reads all three XML files at once.
		loadData();
	}
	
	/**
	 * Areas must load before stations, because createStationFromElement attaches each station to
	 * an already-loaded area.
	 */
	public void loadData() {
		loadAreaData();
		loadStationsData();
		loadConfigurationData();
	}
	
	public void loadAreaData() {
		Area			area    	= null;
		File 			source  	= null;
		Element 		elem    	= null;
		Document 		doc 		= null;		//TODO - Check if needed here or should moved
		
		try { 
			source = new File(xmlsPath, "areas.xml");
            doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(Area.AREA_TAG);
			for (int i=0; i < nl.getLength() ; i++) {
				elem = (Element)nl.item(i); 
				createAreaFromElement(elem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the areas data from xmls Path - "+xmlsPath,e);
		}
	}
	public void loadStationsData() {
		Area			area    	= null;
		File 			source  	= null;
		Element 		elem    	= null;
		Document 		doc 		= null;		//TODO - Check if needed here or should moved
		
		try { 
			source = new File(xmlsPath, "stations.xml");
            doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("Station");
			for (int i=0; i < nl.getLength() ; i++) {
				elem = (Element)nl.item(i); 
				createStationFromElement(elem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the stations data from xmls Path - "+xmlsPath,e);
		}
	}
	
	public void loadConfigurationData(){
		Area			area    	= null;
		File 			source  	= null;
		Element 		elem    	= null;
		Document 		doc 		= null;		//TODO - Check if needed here or should moved
		
		try { 
			source = new File(xmlsPath, "generalConf.xml");
            doc = XMLUtil.parseXML(source.getAbsolutePath());
			// Only the first Report element is read. If there is none, the resulting
			// NullPointerException is caught below and no Project is read either.
			elem = (Element)(doc.getElementsByTagName("Report")).item(0);
			
			String reportIdStr = elem.getAttribute("reportId");
			setReportId((reportIdStr != null) && (!reportIdStr.equals("")) ? reportIdStr : "");  
			
			NodeList list = (doc.getElementsByTagName("Project")); 
			Element te = null;
			for (int i = 0; i < list.getLength(); i++) {
				te = (Element)list.item(i);
				// defStat is read from the first Project only, before its mapping is created, so
				// it applies to every entry created here. Bad numbers leave DEF_STAT unchanged.
				if (i == 0) {
					String s = te.getAttribute("defStat");
					if (s != null && s.length() > 0) {
						try {
							DEF_STAT = Integer.parseInt(s);
						} catch (Exception e) {}
					}
				}
				addStationNodeData(te.getAttribute("delekId"),te.getAttribute("nodeId"),te.getAttribute("projectId"));
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the configuration from xmls Path - "+xmlsPath,e);
		}
	}

	/**
	 * Unmapped ids and unexpected codes both come back as UNKNOWN_STATUS.
	 */
	public int getAreaStatus(String id) {
		if (areasStatus == null) {
			return UNKNOWN_STATUS;
		}
		Integer statusStr = (Integer)areasStatus.get(id); 
		if (statusStr == null) {
			return UNKNOWN_STATUS;
		}
		int status = statusStr.intValue();
		if (status == SUCCESS_STATUS) {
			return SUCCESS_STATUS;
		}
		if (status == FAILURE_STATUS) {
			return FAILURE_STATUS;
		}
		return UNKNOWN_STATUS;
	}
	
	public int getStationStatus(String id) {
		if (stationsStatus == null) {
			return UNKNOWN_STATUS;
		}
		Integer statusStr = (Integer)stationsStatus.get(id);
		if (statusStr == null) {
			return UNKNOWN_STATUS;
		}
		int status = statusStr.intValue();
		if (status == SUCCESS_STATUS) {
			return SUCCESS_STATUS;
		}
		if (status == FAILURE_STATUS) {
			return FAILURE_STATUS;
		}
		return UNKNOWN_STATUS;
	}
	
	public Area getAreaById(String id) {
		if (areas == null) {			
			return null;
		}
		return (Area)areas.get(id);
	}
	
	// calculates the statuses of stations and areas from the last report runtime
	public void computeStatus() {
		// Runs only while stationsStatus or areas is empty. Once statuses have been computed with
		// areas loaded, later calls change nothing.
		if (!(stationsStatus.size() > 0 && areas.size()>0)) {
			String reportId = getReportId();
			ReportsManager reportMgr = ReportsManager.getInstance();
			
			DailyTransactionReport report = (DailyTransactionReport)reportMgr.getReportById(reportId,true);
			MultiReportRuntime reportRuntime = (MultiReportRuntime)reportMgr.getLastReportRuntime(reportId);
			// If the report or its last runtime can't be found, no statuses are set and
			// lastReportRuntimeId is left as it was.
			if ((report != null) && (reportRuntime != null)) {
				setLastReportRuntimeId(reportRuntime.getId());
			
				report.getStations();
				List list 			 = reportRuntime.getReportRuntimes();  
				ReportRuntime[] reportsRuntimes  = (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
				
				// read the status for each station
				for (int i = 0 ; i < reportsRuntimes.length ; i++) {
					// Each child runtime's id serves as the station id; its raw status is stored,
					// and getStationStatus normalizes it later.
					stationsStatus.put(reportsRuntimes[i].getId(), new Integer(reportsRuntimes[i].getStatus()));
				}
				// calculate area statuses according to station's.
				
				Area[] areas = getAllAreas();
				// Area statuses must be computed after the station loop, since Area.getAreaStatus
				// reads stationsStatus.
				for (int i = 0 ; i < areas.length ; i++) {
					int status = areas[i].getAreaStatus(stationsStatus);
					areasStatus.put(areas[i].getId(), new Integer (status));
				}
			} else {
				return;
			}
		}
	}
	
	/**
	 * Builds three parallel arrays (project, node, station id at the same index) from active
	 * mappings and queries LogicApi once. For each node that has a session result, "ok" sets
	 * success only where the station's status is missing or unknown, so a report failure is kept;
	 * any other session status forces failure. Exceptions are printed and end the update.
	 */
	protected void updateStationStatuForTranExpo() {
		try {
			// Updates station statuses from the TranExpo logic results
			if (stationToNode == null) {
				log.error("No Station to node mapping no logic status to present");
				return;
			}
			
			Set statIds = stationToNode.keySet();
			String[] statIdArr = (String[])statIds.toArray(new String[statIds.size()]);
			ArrayList prjIds = new ArrayList();
			ArrayList nodeIds = new ArrayList();
			ArrayList actStatIds = new ArrayList();
			
			for (int i =0;i < statIdArr.length;i++) {
				StationNodeData std = (StationNodeData)stationToNode.get(statIdArr[i]);
				
				// Entries whose active flag equals NOT_ACTIVE (0) are left out of the query and
				// keep their current status.
				if ((std != null) && (std.active != NOT_ACTIVE)){						
					prjIds.add(std.projectId);
					nodeIds.add(std.nodeId);
					actStatIds.add(statIdArr[i]);
				}
			}
			
			String[] prjId = (String[])prjIds.toArray(new String[prjIds.size()]);
			String[] nodeId = (String[])nodeIds.toArray(new String[nodeIds.size()]);
			statIdArr = (String[])actStatIds.toArray(new String[actStatIds.size()]);
			
			LogicApi lpi = new LogicApi();
			LogicResult lrs = lpi.getStatusResultForProjects(prjId,nodeId);
			if(lrs == null) {
				log.error("Did not get reslt from LogicAPI - got null");
				return;
			}
			for (int i = 0 ;i < statIdArr.length;i++) {
				if (nodeId[i] != null) {
					SessionResult sesRs = (SessionResult)lrs.nodeIdToSessionResult.get(nodeId[i]);
					if (sesRs == null) {
						log.error("No Session result from API continue to next node");
						continue;
					}
					Integer stat = (Integer)stationsStatus.get(statIdArr[i]);
					if (sesRs.sessionStatus.equals("ok")) {
						if ((stat == null) || (stat.intValue() == UNKNOWN_STATUS)) {
							stationsStatus.put(statIdArr[i],ISUCCESS_STATUS);
						}
					}
					else {
						stationsStatus.put(statIdArr[i],IFAILURE_STATUS);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Missing coordinates become -1; a non-numeric value throws to loadAreaData. The area is
	 * stored under the raw id, so a duplicate id replaces the earlier area.
	 */
	protected void createAreaFromElement(Element elem) {
		Area area = new Area();
	
		String id = elem.getAttribute("id");
		area.setId(id == null ? "" : id);
		
		String topLeftX = elem.getAttribute("topLeftX");
		area.setTopLeftX(((topLeftX != null) && (!topLeftX.equals(""))) ? Integer.parseInt(topLeftX) : -1);
		
		String topLeftY = elem.getAttribute("topLeftY");
		area.setTopLeftY(((topLeftY != null) && (!topLeftY.equals(""))) ? Integer.parseInt(topLeftY) : -1);
		
		String bottomRightX = elem.getAttribute("bottomRightX");
		area.setBottomRightX(((bottomRightX != null) && (!bottomRightX.equals(""))) ? Integer.parseInt(bottomRightX) : -1);
		
		String bottomRightY = elem.getAttribute("bottomRightY");
		area.setBottomRightY(((bottomRightY != null) && (!bottomRightY.equals(""))) ? Integer.parseInt(bottomRightY) : -1);

		areas.put(id, area);
	}

	/**
	 * The station id comes from delekId and its area link from imageId. A station with an empty
	 * imageId, or with an area that has not been loaded, is built but not stored anywhere, so
	 * lookups by name or id won't find it.
	 */
	protected void createStationFromElement(Element elem) {
		Station station = new Station();
		
		String stationName = elem.getAttribute("name");
		station.setName(stationName == null ? "" : stationName);
		
		String delekId = elem.getAttribute("delekId");
		station.setId(delekId == null ? "" : delekId);
		
		String siteId = elem.getAttribute("siteId");
		station.setSiteId(siteId == null ? "" : siteId);
		
		String location = elem.getAttribute("location");
		station.setLocation(location == null ? "" : location);
		
		String area = elem.getAttribute("area");
		station.setArea(area == null ? "" : area);
		
		String coordinateX = elem.getAttribute("coorX");
		station.setCoordinateX(((coordinateX != null) && (!coordinateX.equals(""))) ? Integer.parseInt(coordinateX) : -1);

		String coordinateY = elem.getAttribute("coorY");
		station.setCoordinateY(((coordinateY != null) && (!coordinateY.equals(""))) ? Integer.parseInt(coordinateY) : -1);

		String areaId = elem.getAttribute("imageId");
		station.setAreaId(areaId == null ? "" : areaId);
		if (areaId == null || areaId.length() == 0) {
			return;
		}
		Area stationArea = (Area)areas.get(areaId);
		if (stationArea != null) {
			stationArea.addStation(station);
			areas.put(areaId, stationArea);
		}
	}
	
	public Area[] getAllAreas() {
		if (areas == null) {			
			return null;
		}
		return (Area[])areas.values().toArray(new Area[areas.values().size()]);
	}
	
	/**
	 * Linear scan over every area's stations, returning the first match. If the same id appears in
	 * two areas, the HashMap's iteration order decides which name is returned.
	 */
	public String getStationNameById(String stationId) {
		if (areas == null) {			
			return null;
		}
		Area[] areas = getAllAreas();
		for (int i = 0 ; i < areas.length ; i++) {
			Station[] stations = areas[i].getAllStations();
			for (int j = 0 ; j < stations.length ; j++) {
				if (stations[j].getId().equals(stationId)) {
					return stations[j].getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan keyed on name; the first match's id is returned, and null if none.
	 */
	public String getStationIdByName(String stationName) {
		if (areas == null) {			
			return null;
		}
		Area[] areas = getAllAreas();
		for (int i = 0 ; i < areas.length ; i++) {
			Station[] stations = areas[i].getAllStations();
			for (int j = 0 ; j < stations.length ; j++) {
				if (stations[j].getName().equals(stationName)) {
					return stations[j].getId();
				}
			}
		}
		return null;
	}
	
	/**
	 * Dumps every area and its stations to standard output, for debugging.
	 */
	public void test() {
		Area[] arr = (Area[])areas.values().toArray(new Area[areas.values().size()]);
		for (int i = 0 ; i < arr.length ; i++) {
			System.out.println("---START AREA---");
			System.out.println(arr[i].getId() + " , " +
							   arr[i].getTopLeftX() + " , " +
							   arr[i].getTopLeftY() + " , " +
							   arr[i].getBottomRightX() + " , " +
							   arr[i].getBottomRightY());

			Station[] arrSt = arr[i].getAllStations();
			System.out.println("-stations start-");
			for (int j =0 ; j < arrSt.length ; j++) {
				System.out.println(arrSt[j].getName() + " , " +
								   arrSt[j].getId() + " , " +
								   arrSt[j].getLocation() + " , " +
								   arrSt[j].getArea() + " , " +
								   arrSt[j].getCoordinateX() + " , " +
								   arrSt[j].getCoordinateY() + " , " +
								   arrSt[j].getAreaId());
			}
			System.out.println("-stations end-");
			System.out.println("---END AREA---");
			System.out.println();
			
		}
	}
	
	protected HashMap getAreas() {
		return areas;
	}

	protected void setAreas(HashMap areas) {
		this.areas = areas;
	}
		
	/**
	 * Returns null when the station has no mapping from generalConf.xml.
	 */
	public String getProjectIdForStattion(String delekId) {
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node == null) 
			return null;
		return node.projectId;
	}
	
	/**
	 * Does nothing for an unmapped station; only addStationNodeData creates entries.
	 */
	public void setProjectIdForStationId(String delekId, String _projectId) {
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node != null) {
			node.projectId = _projectId;
		}
	}

	public String getNodeIdForStattion(String delekId) {
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node == null) 
			return null;
		return node.nodeId;
	}
	
	public void setNodeIdForStationId(String delekId, String _nodeId) {
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node != null) {
			node.nodeId = _nodeId;
		}
	}
	
	/**
	 * Updates ids in place when the station is already mapped, keeping its existing active flag. A
	 * new entry takes the current DEF_STAT.
	 */
	public void addStationNodeData(String delekId, String nodeId, String projectId) {
		StationNodeData stnode = (StationNodeData)stationToNode.get(delekId);
		if (stnode != null) {
			stnode.nodeId = nodeId;
			stnode.projectId = projectId;
			stnode.delekId = delekId;
		} else {
			stnode = new StationNodeData(delekId,nodeId,projectId);
			stationToNode.put(delekId,stnode);
		}
	}
	
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
	/**
	 * Manual check: loads the configured files and prints whether one area, and a station in it,
	 * were found.
	 */
	public static void main(String[] args) {
		System.out.println("start");
		MapManager mgr = new MapManager();
		
		Area ar = mgr.getAreaById("34_35");
		if (ar == null) 
			System.out.println("ar null");
		else 
			System.out.println("ar not null");
		Station st = ar.getStationById("068");
		if (st == null) 
				System.out.println("st null");
			else 
				System.out.println("st not null");

		System.out.println("end");
	}


	/**
	 * Non-static inner class, so its constructor reads the enclosing instance's DEF_STAT at
	 * creation time; later changes to DEF_STAT don't affect existing entries.
	 */
	public class StationNodeData{
		public String delekId;
		public String nodeId;
		public String projectId;
		public int active;
		public StationNodeData(String _delekId, String _nodeId, String _projectId) {
			active = DEF_STAT;
			this.delekId = _delekId;
			this.nodeId = _nodeId;
			this.projectId = _projectId;
		}
	}

	/**
	 * Set by computeStatus to the id of the runtime its statuses came from.
	 */
	public String getLastReportRuntimeId() {
		return lastReportRuntimeId;
	}

	public void setLastReportRuntimeId(String lastReportRuntimeId) {
		this.lastReportRuntimeId = lastReportRuntimeId;
	}
}
