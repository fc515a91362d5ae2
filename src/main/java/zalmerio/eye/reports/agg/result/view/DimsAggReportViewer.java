/*
 * Turns one dimensions result into pie and over-time graphs and into grid tables whose rows are
 * context strings with totals. Each context can be split into several name columns, optionally led
 * by a source column and followed by a previous-total column. The data methods split rows by
 * whether their source unit is compared. A row's identity is its source name (plus host), an
 * underscore and its context, and that key matches rows across the two sides. initData fills the
 * grid from a chosen row array, and the three filtering variants feed it their selections.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class DimsAggReportViewer extends AggCaseResultViewer {
	/**
	 * Must be set through setResult before init or initBasic; while it is null both of them do
	 * nothing.
	 */
	protected AggDimsResult result = null;
	
	public void initBasic() {
		if(this.result != null){
			this.initAggCaseResult(result);
		}
	}

	/**
	 * Unlike initBasic, also records the row count and builds the graphs.
	 */
	public void init() {
		if(this.result != null){
			this.initAggCaseResult(result);
			this.setTotalOfResults(result.getDimsResults().length);
			this.initGraphs();
		}
	}
	
	/**
	 * The pie image path gates everything. If genDimsPie returns null, neither the summary nor the
	 * over-time graph is added.
	 */
	protected void initGraphs(){
		int maxDims = 10;
		String newPath = AggReportHelper.genDimsPie(this.result,  
		   			 	 Color.decode("#FFFFFF"),
		   			 	 pieColors, 250, 200, maxDims);
		
		String pieChartPath =  newPath == null ? null : (getBaseDirectory() + newPath);
		


		if(newPath != null){
			if(this.isShowPie()){
				AggReportHelper.PieChartInfo pie = AggReportHelper.genDimsPieChartInfo(this.result, 250, 200, maxDims);
				graphsList.add(new AggResultViewerGraph("Summary", pieChartPath, pie));
			}
				
			if(this.isOverTime()){
				try{
					AggReportHelper.OverTimeChartInfo xy = AggReportHelper.genDimsXYChartInfo(this.getReportRuntime(), this.getSubReportRuntime(), 
							this.result,  
							250, 200, maxDims);
					// When the pie is also shown, the line graph is drawn at half the configured
					// width.
					String lineDimsChartPath = getBaseDirectory() + AggReportHelper.genDimsLineGraph(this.getReportRuntime(), this.getSubReportRuntime(), 
							this.result,  
		   			 	 Color.decode("#FFFFFF"),
		   			 	 pieColors, isShowPie() ? getLineGraphWidth() / 2 : getLineGraphWidth(), getLineGraphHeight(), maxDims);
				
					graphsList.add(new AggResultViewerGraph("Contexts Over time", lineDimsChartPath, xy));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		
		}
	}
	
	
	public AggDimsResult getResult() {
		return result;
	}

	public void setResult(AggDimsResult result) {
		this.result = result;
	}

	public AggResultViewerTable[] getTableViewer(){
		if(this.getReport() instanceof AggReportCompare){
			return this.createCompareResultViewerTable("");
		}else{
			return this.createSimpleResultViewerTable("");
		}
	}
	 
	/**
	 * Column order is source, one column per name (or a single Name), Total, then Previous Total.
	 * Example: source shown, names A and B, compare on gives 5 columns.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo ) {

		List list = new ArrayList();
		if(initInfo.showSource){
			list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150));
		}
		
		if(result.getColumnsNames() != null){
			String [] names = result.getColumnsNames();
			for(int i=0;i<names.length; i++){
				list.add(GridTableHelper.createGridColumn(1, names[i], -1));
			}
		}else
			list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		

		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		if(initInfo.showCompareColumn){
			list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));
		}
		
		//Create columns;
		model.setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		
	}

	protected void initFilters(AggCaseTableModel model, InitInfo initInfo) {
		GridColumn[] columns = model.getColumns();
		if(columns != null && columns.length > 1){
			// Text filters go on every column before the numeric ones, 1 or 2 of them depending on
			// the compare column. The source column is then switched to a select filter.
			for(int i=0; i<columns.length - (initInfo.showCompareColumn ? 2 : 1); i++){
				columns[i].setClientColumnFilter("text");
			}
			
			if(initInfo.showSource)
				columns[0].setClientColumnFilter("select");
			
			// Needs at least two columns; with one, the guard above skips all filter setup.
			if(initInfo.showCompareColumn)
				columns[columns.length - 2].setClientColumnFilter("number");
			
			columns[columns.length - 1].setClientColumnFilter("number");
			
		}
	}

	protected void initData(AggCaseTableModel model, InitInfo initInfo) {
		this.initData(model, result.getDimsResults(), initInfo, null);
	}

	protected void initData(AggCaseTableModel model,DimResult[] dims, InitInfo initInfo, Map compareMap){
		// Multiple name columns exist only when the result supplies column names, and only then is
		// the context split.
		boolean multiColumns = result.getColumnsNames() != null;
		int colCount = model.getColumnsCount();
		GridValue[][] data = new GridValue[dims.length][colCount];
		
		boolean showSource = initInfo.showSource;
		for(int i=0; i<dims.length; i++){
			String name = dims[i].getContext() == null ? "" : dims[i].getContext();
			String[] names = null;
			if(multiColumns){
				// The regex matches the literal separator "*^*". Parts beyond the name columns are
				// ignored, and name columns with no matching part stay null.
				names = name.split("\\*\\^\\*");
			}else{
				names = new String[1];
				names[0] = name;
			}
			
			int j=0;
			if(showSource){
				Report rep = dims[i].getSourceUnit() == null ? null : dims[i].getSourceUnit().getReport(); 
				if(rep != null)
					data[i][0] = new GridValue(rep.getReportName());
				else
					data[i][0] = new GridValue();
				
					
			}
			// After this loop j equals the bound, and the total is written at that index. Example:
			// source shown, two names, compare map given: colCount 5, bound 3, names at 1 and 2,
			// total at 3, previous total at 4.
			for(j=0; j< (compareMap != null && initInfo.showCompareColumn ? (colCount - 2) : (colCount - 1)); j++){
				if(j < names.length)data[i][showSource ? (j + 1) : j] = new GridValue(names[j]);
			}
			
			data[i][j] = new GridValue(""  + dims[i].getTotal());
			
			if(compareMap != null && initInfo.showCompareColumn){
				// Builds the same key as the filtering methods: "report name (host)_context", with
				// the host part only when it is non-empty. Without a source report the key is the
				// bare context.
				String key = name;
				String sourceName = null;
				ReportRuntimeUnit sourceUnit = dims[i].getSourceUnit();
				if(sourceUnit != null && sourceUnit.getReport() != null){
					sourceName = sourceUnit.getReport().getReportName();
					if(sourceName != null){
						
						String host = null;
						if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
							host = sourceUnit.getSourceInfo().getHostName();
							if(host != null && host.length() > 0){
								sourceName += " (" + host + ")";
							}
						}
						key = sourceName + "_" + key;
					}
				}
				
				
				Long l = (Long)compareMap.get(key);
				// A key absent from the compare map shows a previous total of 0.
				long total = l == null ? 0 : l;
				data[i][j+1] = new GridValue(""  + total);
			}
			
			
		}
		model.setData(data);
	}
	
	/**
	 * Keeps rows from compared source units whose key appears in no other row. Rows with no source
	 * unit count as the other side, so they can hide a compared row but are never shown.
	 */
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo ){
		List list = new ArrayList();
		boolean addList = true;
		Set set = new HashSet();
		DimResult[] dims = this.result.getDimsResults();
		for(int i=0; i<dims.length; i++){
			ReportRuntimeUnit sourceUnit = dims[i].getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null && sourceUnit != null && sourceUnit.getSourceInfo() != null){
					String host = sourceUnit.getSourceInfo().getHostName();
					if(host != null && host.length() > 0){
						sourceName += " (" + host + ")";
					}
				}
			}
			
			
			String name = dims[i].getContext() == null ? "" : dims[i].getContext();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			
			// Rows without a source unit are never shown here; their keys only go into the
			// exclusion set.
			addList = dims[i].getSourceUnit() != null && dims[i].getSourceUnit().isCompared();
			
			if(addList)
				list.add(dims[i]);
			else
				set.add(key);
			
		}
		
		List newList = new ArrayList();
		
		for(int i=0; i<list.size(); i++){
			DimResult result = (DimResult)list.get(i);
			String key = result.getContext() == null ? "" : result.getContext();
			
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					
					String host = null;
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += " (" + host + ")";
						}
					}
					
					key = sourceName + "_" + key;
				}
			}
			
			// Duplicate keys on the compared side are all kept, since only the exclusion set is
			// checked.
			if(!set.contains(key))
				newList.add(result);			
		}
		
		this.initData(model, (DimResult[])newList.toArray(new DimResult[newList.size()]), initInfo, null);
	}
	
	/**
	 * Mirror of initNewData: keeps rows from units that are not compared whose key appears in no
	 * compared or unit-less row.
	 */
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo){
		List list = new ArrayList();
		boolean addList = false;
		Set set = new HashSet();
		DimResult[] dims = this.result.getDimsResults();
		for(int i=0; i<dims.length; i++){
			
			ReportRuntimeUnit sourceUnit = dims[i].getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null && sourceUnit != null && sourceUnit.getSourceInfo() != null){
					String host = sourceUnit.getSourceInfo().getHostName();
					if(host != null && host.length() > 0){
						sourceName += " (" + host + ")";
					}
				}
			}
			
			
			String name = dims[i].getContext() == null ? "" : dims[i].getContext();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			
			// Unlike initNewData, rows without a source unit join the exclusion set instead of the
			// shown list.
			addList = dims[i].getSourceUnit() != null && !dims[i].getSourceUnit().isCompared();
			
			if(addList)
				list.add(dims[i]);
			else
				set.add(key);
			
		}
		
		List newList = new ArrayList();
		
		for(int i=0; i<list.size(); i++){
			DimResult result = (DimResult)list.get(i);
			String key = result.getContext() == null ? "" : result.getContext();
			
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					
					String host = null;
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += " (" + host + ")";
						}
					}
					
					key = sourceName + "_" + key;
				}
			}
			
			if(!set.contains(key))
				newList.add(result);			
		}
		
		this.initData(model, (DimResult[])newList.toArray(new DimResult[newList.size()]), initInfo, null);
	}
	
	/**
	 * Shows compared rows that also exist on the other side, with the other side's summed total as
	 * the previous total.
	 */
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo){
		List list = new ArrayList();
		boolean addList = true;
		Map map = new HashMap();
		DimResult[] dims = this.result.getDimsResults();
		for(int i=0; i<dims.length; i++){
			ReportRuntimeUnit sourceUnit = dims[i].getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null && sourceUnit != null && sourceUnit.getSourceInfo() != null){
					String host = sourceUnit.getSourceInfo().getHostName();
					if(host != null && host.length() > 0){
						sourceName += " (" + host + ")";
					}
				}
			}
			
			
			String name = dims[i].getContext() == null ? "" : dims[i].getContext();
			String key = name;
			if(sourceName != null){
				key = sourceName + "_" + key;
			}
			
			addList = dims[i].getSourceUnit() != null && dims[i].getSourceUnit().isCompared();
			
			if(addList)
				list.add(dims[i]);
			else{
				// Several rows on the other side with the same key are added together, e.g. totals
				// 2 and 3 give 5.
				Long total = (Long)map.get(key);
				if(total == null)
					total = new Long(dims[i].getTotal());
				else
					total = new Long(total.longValue() + dims[i].getTotal());
				map.put(key, total);
			}
			
		}
		
		List newList = new ArrayList();
		
		for(int i=0; i<list.size(); i++){
			DimResult result = (DimResult)list.get(i);
			String key = result.getContext() == null ? "" : result.getContext();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if(sourceUnit != null && sourceUnit.getReport() != null){
				sourceName = sourceUnit.getReport().getReportName();
				if(sourceName != null){
					
					String host = null;
					if(sourceUnit != null && sourceUnit.getSourceInfo() != null){
						host = sourceUnit.getSourceInfo().getHostName();
						if(host != null && host.length() > 0){
							sourceName += " (" + host + ")";
						}
					}
					
					key = sourceName + "_" + key;
				}
			}
			
			Long l = (Long)map.get(key);
			if(l != null){
				long total = result.getTotal();
				long compareTotal = l;
				// A row is kept only when both totals are zero or both are positive. Example: 5
				// against 3 is kept, 5 against 0 is dropped, and a key missing from the map is
				// dropped.
				if(total == 0 && compareTotal == 0 || total >0 && compareTotal > 0)
					newList.add(result);
			}
		}
		// Passing the map lets initData fill the Previous Total column, which the new and old
		// variants leave out by passing null.
		this.initData(model, (DimResult[])newList.toArray(new DimResult[newList.size()]), initInfo, map);
		
	}
	
	
	
	
	
}
