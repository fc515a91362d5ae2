/*
 * Abstract base for viewers that turn an aggregated case result into named tables and graphs for a
 * report page, print or mail. The constructor loads chart palettes from configuration; subclasses
 * implement init, initBasic and getTableViewer and override the empty init hooks. Each
 * create*TableModel method builds a fresh model by calling initColumns, then initFilters, then one
 * data hook, passing an InitInfo that carries the group and compare flags. While filling rows,
 * initSourceGrid caches one image or colour cell per source and records whether that source has
 * dates. shouldDisplayDatelessMessage reads that flag, so it is only meaningful after a model has
 * been built.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public  abstract  class AggCaseResultViewer {
	/**
	 * Default line-graph palette; the constructor replaces it whenever reports.view.graphColors
	 * yields a non-empty string, which its built-in default always does.
	 */
	public Color[] colors = { Color.decode("#A7FF9B"),Color.decode("#AABBFF"),Color.decode("#FEFE9E"), Color.decode("#FC9EB9"),Color.decode("#E5F3FE"), Color.decode("#FAD996"), Color.decode("#808080"),Color.decode("#FE0000"),Color.decode("#FEFE00"),Color.decode("#EC7A70")};
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	/**
	 * Pattern with a millisecond part; with the defaults it becomes "MM/dd/yyyy HH:mm:ss.SSS".
	 */
	protected String formatMilliseconds = format + Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".") + "SSS";
	protected int lineGraphWidth =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("report.ui.lineChartWidth",1000);
	protected int lineGraphHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("report.ui.lineChartHeight",200);
	protected boolean showPieChart = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("report.ui.showPieChart",true);
	/**
	 * Default pie palette, replaced in the constructor by the reports.view.pieColors list in the
	 * same way as colors.
	 */
	public Color[] pieColors = { Color.decode("#A7FF9B"),Color.decode("#AABBFF"),Color.decode("#FEFE9E"), Color.decode("#FC9EB9"),Color.decode("#E5F3FE"), Color.decode("#EC7A70")};
	public static final String DATELESS_LOG_MESSAGE = "* marks a log whose records don't have a date column";
	protected String baseDirectory = "";
	protected UserContext userContext = null;
	protected Report report = null;
	protected AggReportRuntime reportRuntime = null;
	protected AggSubReportRuntime subReportRuntime = null;
	/**
	 * Both counts start at -1 and are only stored and returned here; no method of this class reads
	 * them.
	 */
	protected int totalOfResults = -1;
	protected int topResults = -1;
	protected String name = "";
	protected String desc = "";
	protected String id = "";	
	/**
	 * Raw list that addGraphView fills with AggResultViewerGraph objects; getGraphsResults copies
	 * it into a typed array.
	 */
	protected List graphsList = new ArrayList();
	protected boolean isPrint = false;
	protected String applicationRoot = null;
	protected boolean mail = false;
	protected int index = -1;
	protected String type = "";
	/**
	 * Maps a source key to the first grid cell built for that source, so later rows of the same
	 * source reuse its image or colour instead of taking a new one.
	 */
	protected HashMap sourceImgesMap = new HashMap();
	
	/**
	 * Hex values without a leading '#': they become a directory name in getNextColorPath and a
	 * bgcolor value in getColoredCell.
	 */
	protected String[] sourceColors = new String[]{"7acb93","92b2d2","9bc27d","9cc2b5","a792d3","ca9dd2","cdc780","d4d2b7","d5948d","fcd736","ffb636"};
	/**
	 * Only ever incremented; getNextColor wraps it by taking it modulo the number of sourceColors.
	 */
	protected int currentColorIndex = 0;
	
	/**
	 * Starts true and is overwritten by initSourceGrid each time it caches a new source that has
	 * source info, so the last such source decides it.
	 */
	protected boolean hasDate = true;
    protected boolean includeLinksInTableModel = true;
	public AggCaseResultViewer(){
		
		String  graphColorsStr = Configuration.getInstance().getPropertiesManager().getProperty("reports.view.graphColors", "#82BA58,#4D9FCB,#DC713F,#F2EC5B,#C8E5FC,#9DE392,#72D2E5,#EFA876,#FEF08D,#A6F5D2");
		String pieColors = Configuration.getInstance().getPropertiesManager().getProperty("reports.view.pieColors", "#82BA58,#4D9FCB,#DC713F,#F2EC5B,#C8E5FC,#9DE392,#72D2E5,#EFA876,#FEF08D,#A6F5D2");
		// The list is split on commas with no trimming, and each entry is decoded on its own; an
		// entry Color.decode rejects is skipped, leaving that slot of the array null.
		if(graphColorsStr != null && graphColorsStr.length() > 0){
			String[] colorsArr = graphColorsStr.split(","); 
			colors = new Color[colorsArr.length];
			for (int i = 0 ; i < colorsArr.length ; i++){
				try{
					colors[i] = Color.decode(colorsArr[i]);
				}catch (Exception ee){					
				}
				
			}
		}
		if(pieColors != null && pieColors.length() > 0){
			String[] colorsArr = pieColors.split(","); 
			this.pieColors = new Color[colorsArr.length];
			for (int i = 0 ; i < colorsArr.length ; i++){
				try{
					this.pieColors[i] = Color.decode(colorsArr[i]);
				}catch (Exception ee){					
				}
				
			}
		}
		
	}
	/**
	 * Copies the result's name, description and id into this viewer so tables and graphs can be
	 * labelled with them.
	 */
	protected void initAggCaseResult(AggCaseResult result){
		setName(result.getName());
		setDesc(result.getDesc());
		setId(result.getId());
	}
	public abstract void initBasic();
	public abstract void init();	
	public abstract AggResultViewerTable[] getTableViewer();
	public int getTotalOfResults() {
		return totalOfResults;
	}
	public void setTotalOfResults(int totalOfResults) {
		this.totalOfResults = totalOfResults;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public List getGraphsList() {
		return graphsList;
	}
	public void setGraphsList(List graphsList) {
		this.graphsList = graphsList;
	}
	public void addGraphView(AggResultViewerGraph graphResult){
		graphsList.add(graphResult);
	}
	/**
	 * Because toArray is given a typed array, a list element that is not an AggResultViewerGraph
	 * fails with ArrayStoreException.
	 */
	public AggResultViewerGraph[] getGraphsResults(){
		return (AggResultViewerGraph[]) graphsList.toArray(new AggResultViewerGraph[graphsList.size()]);
	}
	public int getTopResults() {
		return topResults;
	}
	public void setTopResults(int topResults) {
		this.topResults = topResults;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBaseDirectory() {
		return baseDirectory;
	}
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public AggReportRuntime getReportRuntime() {
		return reportRuntime;
	}
	public void setReportRuntime(AggReportRuntime reportRuntime) {
		this.reportRuntime = reportRuntime;
	}
	public AggSubReportRuntime getSubReportRuntime() {
		return subReportRuntime;
	}
	public void setSubReportRuntime(AggSubReportRuntime subReportRuntime) {
		this.subReportRuntime = subReportRuntime;
	}
	
	/**
	 * The model is built before the message check, so the dateless note reflects the sources met
	 * while filling this table.
	 */
	public AggResultViewerTable[] createSimpleResultViewerTable(String name){
		AggResultViewerTable result = new AggResultViewerTable();
		result.setName(name);
		result.setTableModel(createTableModel());
		if(shouldDisplayDatelessMessage()){
			result.setMessage(DATELESS_LOG_MESSAGE);
		}
		return new AggResultViewerTable[]{result};
	}
	/**
	 * Builds up to three tables, new-only, old-only and shared, skipping any whose model is null
	 * or has no rows; the result can therefore hold zero to three entries.
	 */
	public AggResultViewerTable[] createCompareResultViewerTable(String name){
		List list = new ArrayList();
		AggCaseTableModel model = createNewTableModel();
		if (model != null && model.getRowsCount() > 0){
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName = name +" New Results (exist only in newest result)"; 
			// Print output names the row count in the title, e.g. "Errors New Results (exist only
			// in newest result), 12 results".
			if(isPrint()){
				currentName += ", "+ model.getRowsCount() + " results";
			}
			result.setName(currentName);
			result.setTableModel(model);
			if(shouldDisplayDatelessMessage()){
				result.setMessage(DATELESS_LOG_MESSAGE);
			}
			list.add(result);
		}
		
		model = createOldTableModel();
		if (model != null && model.getRowsCount() > 0){
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName = name +" Old Results (exist only in old results)"; 
			if(isPrint()){
				currentName += ", "+ model.getRowsCount() + " results";
			}		
			result.setName(currentName);
			result.setTableModel(model);
			if(shouldDisplayDatelessMessage()){
				result.setMessage(DATELESS_LOG_MESSAGE);
			}
			list.add(result);
		}
		
		model = createBothTableModel();
		if (model != null && model.getRowsCount() > 0){
			AggResultViewerTable result = new AggResultViewerTable();
			String currentName = name +" Shared Results (exist in all results)"; 
			if(isPrint()){
				currentName +=", " + model.getRowsCount() + " results";
			}
			result.setName(currentName);
			result.setTableModel(model);
			if(shouldDisplayDatelessMessage()){
				result.setMessage(DATELESS_LOG_MESSAGE);
			}
			list.add(result);
		}
		
		return (AggResultViewerTable[])list.toArray(new AggResultViewerTable[list.size()]);
		
	}
	/**
	 * Hook order matters: columns are defined first, then filters, and data last, which fills rows
	 * against those columns.
	 */
	public AggCaseTableModel createTableModel(){
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = showSource();
		info.showPath = showPath();
		initColumns(model,info);
		initFilters(model,info);
		initData(model,info);
		

		return model;
	}
	
	public AggCaseTableModel createNewTableModel(){
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = showSource();
		info.showPath = showPath();
		initColumns(model,info);
		initFilters(model,info);
		initNewData(model,info);
		return model;
	}
	
	public AggCaseTableModel createOldTableModel(){
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = showSource();
		info.showPath = showPath();
		initColumns(model,info);
		initFilters(model,info);
		initOldData(model,info);
		return model;
	}	
	
	public AggCaseTableModel createBothTableModel(){
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		InitInfo info = new InitInfo();
		info.showSource = showSource();
		info.showPath = showPath();
		// Only the shared-results model asks for the compare column.
		info.showCompareColumn = true;
		initColumns(model,info);
		initFilters(model,info);
		initBothCompareData(model,info);
		return model;
	}
	
	/**
	 * Empty default hooks; a subclass that overrides none of them gets a model with no columns and
	 * no rows.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo){
		
	}
	

	protected void initFilters(AggCaseTableModel model, InitInfo initInfo){
		
	}	
	
	protected void initData(AggCaseTableModel model, InitInfo initInfo){
		
	}
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo){
		
	}	
	
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo){
		
	}
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo){
		
	}	
	/**
	 * Flags handed to every hook of one model build; showSource and showPath both come from
	 * whether the report is a ReportGroup.
	 */
	static class InitInfo{
		boolean showCompareColumn = false;
		boolean showSource = false;
		boolean showPath = false;
	}
	public Report getReport() {
		return report;
	}
	public void setReport(Report report) {
		this.report = report;
	}
	public boolean isPrint() {
		return isPrint;
	}
	public void setPrint(boolean isPrint) {
		this.isPrint = isPrint;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	

	/**
	 * Each bound uses the report runtime's value when it is positive, otherwise the sub-report
	 * runtime's, otherwise -1. With a report start of 0 and a sub-report start of 500 the start
	 * becomes 500, so the result is true.
	 */
	protected boolean isOverTime(){
		if( reportRuntime != null){
			long startTime = reportRuntime.getStartTime() <= 0 ? (subReportRuntime != null ? subReportRuntime.getStartTime() : -1) : reportRuntime.getStartTime();
			long endTime = reportRuntime.getEndTime() <= 0 ? (subReportRuntime != null ? subReportRuntime.getEndTime() : -1) : reportRuntime.getEndTime();
			if (startTime > 0 ||  endTime > 0){
				return true;			
			}
		}
		return false;
	}
	protected boolean isShowPie(){
		return showPieChart;
	}
	protected boolean isGroup(){
		if(report != null && report instanceof ReportGroup){
			return true;			
		}
		return false;
	}
	protected boolean isCompare(){
		if(report != null && report instanceof AggReportCompare){
			return true;			
		}
		return false;
	}	
	
	/**
	 * Same test as isGroup: a ReportGroup report shows a source column.
	 */
	protected boolean showSource(){
		if(report != null && report instanceof ReportGroup){
			return true;			
		}
		return false;
	}
	
	/**
	 * Same test as isGroup, so the path cell appears exactly when the source column does.
	 */
	protected boolean showPath(){
		if(report != null && report instanceof ReportGroup){
			return true;			
		}
		return false;
	}	
	/**
	 * Falls back to "Report" when no runtime has been set.
	 */
	protected String getSourceDispayName(){
		if(reportRuntime != null){
			return reportRuntime.getSourceDisplayName();
		}
		return "Report";
		
	}
	
	/**
	 * With baseDirectory "/app/" the first call returns
	 * "/app/images/dashboard/colors/7acb93/app.gif"; each call consumes one colour from the
	 * rotation.
	 */
	protected String getNextColorPath(){
		String color = getNextColor();
		return this.baseDirectory+"images/dashboard/colors/"+color+"/app.gif";
		
	}
	
	
	/**
	 * Cycles through the eleven entries, so the twelfth call returns the first colour again.
	 */
	protected String getNextColor(){
		String color = sourceColors[currentColorIndex%sourceColors.length];
		currentColorIndex++;
		return color;
		
	}	
	/**
	 * Small HTML table whose only cell is filled with the given colour, used as a source marker in
	 * print output where image paths are not used.
	 */
	protected String getColoredCell(String color){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table width=\"14\" height=\"10\">");
		buffer.append("<tr>");
		buffer.append("<td width=\"10\" height=\"12\" style=\"font-size:2pt\" bgcolor=\"");
		buffer.append(color);
		buffer.append("\">");	
		buffer.append("&nbsp;");
		buffer.append("</td>");	
		buffer.append("</tr>");
		buffer.append("</table>");
		return buffer.toString();
		
	}		
	
	/**
	 * Writes into row i starting at col, and because col is a local copy the caller must advance
	 * its own column index. When showPath is set two cells are written (marker, then name),
	 * otherwise one, and the null-report branch writes the same number of placeholders so columns
	 * stay aligned.
	 */
	protected void initSourceGrid(ReportRuntimeUnit sourceUnit, GridValue[][]data, int i, int col, InitInfo initInfo, List reportSourceInfos){
		Report rep = sourceUnit == null ? null : sourceUnit.getReport();
		if (rep != null){
			String prefix = null;
			if(initInfo.showPath){
				String id = rep.getId();
				// For sources displayed as "Log" the cache key is the report name plus host
				// instead of the report id.
				if(getReportRuntime() != null && getReportRuntime().getSourceDisplayName().equals("Log")){
					id = rep.getReportName();
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						String host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0 ){
							id +=" (" + host +")";
						}
					}				
				}
				ReportSourceInfo sourceInfo = null;
				ReportSourceInfo tmp = null;
				// Several source infos are merged into a copy of the first; with none, a copy of
				// the unit's own source info is used.
				if (reportSourceInfos != null && reportSourceInfos.size() != 0 ) {
					for (int j = 0; j < reportSourceInfos.size(); j++) {
						tmp = (ReportSourceInfo) reportSourceInfos.get(j);
						if (j == 0) {
							tmp = (ReportSourceInfo) reportSourceInfos.get(j);
							sourceInfo = new ReportSourceInfo(tmp);
						} else {
							sourceInfo.addExtenralReportSourceInfo(tmp);
						}
					}
				}else {
					sourceInfo = new ReportSourceInfo(sourceUnit.getSourceInfo());
				}				
				// Cache hit: the cell already made for this key is reused so the source keeps its
				// marker.
				GridValue imgValue = (GridValue)sourceImgesMap.get(id);
				if(imgValue != null){
					if (reportSourceInfos != null && reportSourceInfos.size() != 0 ) {
						Object value = imgValue.getValue();
						if (value instanceof String) {
							String valueStr = (String) value;
							// Cached cells hold "image^info"; the part after '^' is dropped so the
							// current merged info can be appended instead.
							int index = valueStr.indexOf("^");
							if (index > -1) {
								valueStr = valueStr.substring(0, index);
							}
							value = valueStr;
						}

						if (sourceInfo != null
								&& sourceInfo.getAsString().length() > 0) {
							if (isPrint()) {
								data[i][col++] = new GridValue(value);
							} else {
								data[i][col++] = new GridValue(value + "^"
										+ sourceInfo.getAsString());
							}
						} else {
							data[i][col++] = new GridValue("");
						}
					} else {
						if (isPrint()) {
							data[i][col++] = imgValue;
						} else {
							data[i][col++] = imgValue;
						}
					}			
					
				}else{
					// Cache miss: print takes the next colour as an HTML cell, otherwise the next
					// image path joined to the info text by '^'.
					if(sourceInfo != null && sourceInfo.getAsString().length() > 0){
						if(isPrint()){
							String color = getNextColor();
							data[i][col++] = new GridValue(getColoredCell(color));
						}else{
							String img = getNextColorPath();
							data[i][col++] = new GridValue(img+"^"+sourceInfo.getAsString());							
						}
						setHasDate(sourceInfo.isHasDate());
					}else{
						data[i][col++] = new GridValue("");		
					}
					
					// The cell is cached even when it is empty, so a source without info stays
					// empty on later rows.
					sourceImgesMap.put(id, data[i][col -1]);
					
				}
				// The "* " prefix is the marker that DATELESS_LOG_MESSAGE explains.
				if (sourceInfo != null && !sourceInfo.isHasDate()){
					prefix = "* ";
				}
				
			}			
			String name = rep.getReportName();
			if(prefix != null){
				name = prefix +name ;
			}
			// The host is appended in brackets, e.g. "* Access (web1)" for a dateless source on
			// host web1.
			if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
				String host = sourceUnit.getSourceInfo().getHostName();
				if(host != null && host.length() > 0 ){
					name +=" (" + host +")";
				}
			}
			data[i][col++] = new GridValue(name);
		}else {
			if(initInfo.showPath){
				data[i][col++] = new GridValue("");
			}			
			data[i][col++] = new GridValue();			
		}

	}
	public boolean isHasDate() {
		return hasDate;
	}
	public void setHasDate(boolean hasDate) {
		this.hasDate = hasDate;
	}

	public boolean isIncludeLinksInTableModel() {
		return includeLinksInTableModel;
	}
	public void setIncludeLinksInTableModel(boolean includeLinksInTableModel) {
		this.includeLinksInTableModel = includeLinksInTableModel;
	}
	/**
	 * True only when the last newly cached source reported no date column.
	 */
	public boolean shouldDisplayDatelessMessage(){
		return !isHasDate();
	}
	public boolean isMail() {
		return mail;
	}
	public void setMail(boolean mail) {
		this.mail = mail;
	}
	public String getApplicationRoot() {
		return applicationRoot;
	}
	public void setApplicationRoot(String applicationRoot) {
		this.applicationRoot = applicationRoot;
	}
	
	/**
	 * Uses "ZalmeRio" as the component id.
	 */
	public String getDrillDownLink(String link){
		return getDrillDownLink(link,"ZalmeRio");
	}
	
	/**
	 * Replacements run in order, so the '%' produced for '&' is itself rewritten: '&' ends up as
	 * "%2526". Spaces become "%252520", and the encoded link is appended after
	 * "mainPage=reports/agg/". Null or empty links are returned unchanged.
	 */
	public String getDrillDownLink(String link, String compId){
		if( link != null && link.length() > 0){
			link = ZalmerioUtil.replaceAll(link,"&","%26");
			link = ZalmerioUtil.replaceAll(link,"%","%25");
			link = ZalmerioUtil.replaceAll(link," ","%252520");
			link = ZalmerioUtil.replaceAll(link,"?","%3F");
			link = getApplicationRoot()+"componentAction.jsp?selectedCompId="+compId+"&forward=root.jsp?mainPage=reports/agg/"+link;
		}
		return link;
	}
	/**
	 * True only when the report's type string equals "transaction".
	 */
	protected boolean isTxExpo(){
		String reportType = report.getReportType();
		if (reportType != null && reportType.equals("transaction")){
			return true;
		}else{
			return false;
		}
	}
	public int getLineGraphWidth() {
		return lineGraphWidth;
	}
	public void setLineGraphWidth(int lineGraphWidth) {
		this.lineGraphWidth = lineGraphWidth;
	}
	public int getLineGraphHeight() {
		return lineGraphHeight;
	}
	public void setLineGraphHeight(int lineGraphHeight) {
		this.lineGraphHeight = lineGraphHeight;
	}
	
	
	
}
