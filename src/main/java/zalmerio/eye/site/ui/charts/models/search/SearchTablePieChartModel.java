/*
 * Builds a pie chart from a table search result that must be set through setTableResult before
 * init, making one slice for each row with a numeric value. With a single cell, the slice is
 * labelled with the first column's name. With several cells, the last cell is the value and the
 * earlier cells are joined with "_" into the label. Rows without data or with a non-numeric value
 * are skipped. The data set is always added, even when it holds no slices.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

public class SearchTablePieChartModel extends PieChartModel {

	public SearchTablePieChartModel() {
		this.chartType="pie";
	}

	protected UISearchTableDataResult tableResult;

	@Override
	public void init() {
		super.init();
		initGraph();

	}

	protected void initGraph() {
		
		setChart(createChart(chartType));
		if (tableResult != null) {

			List tableEvents = tableResult.getSearchResultEvents();

			// With no events the chart is created but no data set is added.
			if (tableEvents == null || tableEvents.size()==0){
				return;
			}
			SearchResultTableDataRow tableEvent=null;
			
			PieChartDataSet dataSet=new PieChartDataSet();

			Object[] realData=null;
			
			for(int i=0;i<tableEvents.size();i++){
				// Each event is cast without a check, so every event must be a
				// SearchResultTableDataRow.
				tableEvent=(SearchResultTableDataRow)tableEvents.get(i);
				
				realData=tableEvent.getRealData();
				
				if (realData!=null){

					if ( realData.length == 1 ){
						
						String label="";
						SearchDataModelMeta meta=tableResult.getSearchDataModelMeta();
						
						// If the meta has columns but the first column info is null, the label
						// stays empty; "Value" is used only when there is no meta or it has no
						// columns.
						if ( meta!=null && meta.getColumnsCount() > 0 ){
							
							SearchDataMetaColumnInfo column= meta.getColumnInfoAt(0); 
							
							if ( column != null ){
								label=column.getColumnName();
							}
							
						}else{
							label="Value";
						}

						Number value=getNumberValue(realData[0]);
						
						if ( value!=null){
						
							PieChartData pieData =new PieChartData();
							pieData.setLabel(label);
							pieData.setValue(value);	
							pieData.setLinkWrapper(tableEvent.getLinkWrapper());
							dataSet.addChartData(pieData);
						
						}						
					}else if (realData.length > 1){
					
						
						Number value=getNumberValue(realData[realData.length-1]);
						if ( value!=null){
							String label="";
							// For example, cells ["us", "web", 42] give the label "us_web" and the
							// value 42.
							for (int j=0;j<realData.length-1;j++){
								if (j>0){
									label+="_";
								}
								label+=realData[j].toString();
							}
							PieChartData pieData =new PieChartData();
							pieData.setLabel(label);
							pieData.setValue(value);
							pieData.setLinkWrapper(tableEvent.getLinkWrapper());
							dataSet.addChartData(pieData);
						}
					}
					
				}				
				

			}
					
			chart.addDataSet(dataSet);			

			
		}else{
			return;
		}
			
			
	}
	


	public UISearchTableDataResult getTableResult() {
		return tableResult;
	}

	public void setTableResult(UISearchTableDataResult tableResult) {
		this.tableResult = tableResult;
	}

}
