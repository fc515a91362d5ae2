/*
 * Builds a bar chart over named categories from a table search result whose rows have exactly two
 * cells: a category label and a number. initGraph first builds the category axis from every row,
 * then updateDataSets adds one series named after the first column. Rows with any other number of
 * cells are left out of both steps. Rows whose value is not numeric keep their category on the
 * axis but get no point. The table result must be set through setTableResult before init.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

public class SearchTableCategoriesXYChartModel extends CategoriesXYChartModel {

	public SearchTableCategoriesXYChartModel() {
		this.chartType="bar";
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

			// With no events the chart is created but gets neither an axis nor data.
			if (tableEvents == null || tableEvents.size()==0){
				return;
			}
			String[] categories=new String[tableEvents.size()];
			
			SearchDataModelEvent dataEvent=null;
			SearchResultTableDataRow tableEvent=null;
			Object[] data=null;
			for(int i=0;i<tableEvents.size();i++){
				dataEvent=(SearchDataModelEvent)tableEvents.get(i);
				
				if ( dataEvent instanceof SearchResultTableDataRow){					
					tableEvent=(SearchResultTableDataRow) dataEvent;
					
					data =tableEvent.getRealData();
					
					// Categories keep the same index as their event, so rows that are not two
					// cells wide leave a null entry in the array.
					if (data!=null && data.length == 2 ){
						categories[i]=data[0].toString();
					}

				}				
			}
			
			createCategoriesAxis(categories);
			
			SearchDataModelMeta dataMeta=tableResult.getSearchDataModelMeta();
			// Data sets are only added when the meta is a SearchDataModelTableMeta; otherwise the
			// chart has an axis but no data.
			if (dataMeta instanceof SearchDataModelTableMeta){
				updateDataSets(tableEvents, (SearchDataModelTableMeta)dataMeta);	
			}else{
				return;
			}
			
		}
	}

	protected void updateDataSets(List tableEvents, SearchDataModelTableMeta tableMeta) {


		
		String name=tableMeta.getColumnInfoAt(0).getColumnName();
		
		XYChartDataSet set = createXYDataSet(name, null);
		ArrayList<ZalmeRioChartDataSet> dataSetList = new ArrayList<ZalmeRioChartDataSet>();

		for (int i = 0; i < tableEvents.size(); i++) {
			
			// Every event must be a SearchResultTableDataRow here, since the cast has no
			// instanceof check.
			SearchResultTableDataRow tableEvent=(SearchResultTableDataRow)tableEvents.get(i);
			Object[] data =tableEvent.getRealData();
			
			if (data==null ||  data.length != 2 ){
				continue;
			}
			
			String category =data[0].toString();
			
			Object obj=data[1];
			Number value=getNumberValue(obj);
			// A value that getNumberValue cannot turn into a number adds no point for that
			// category.
			if (value!=null){
				addCategoryData(set, category, value.doubleValue(),tableEvent.getLinkWrapper());
			}
			

		}

		dataSetList.add(set);
		if (dataSetList.size() == 1) {
			chart.addDataSet(dataSetList.get(0));
		} else if (dataSetList.size() > 1) {
			XYChartDataSet multiDataSet = createXYDataSet("", null);
			for (int i = 0; i < dataSetList.size(); i++) {
				ZalmeRioChartDataSet ds = dataSetList.get(i);
				multiDataSet.addInnerChartDataSet(ds);
			}
			chart.addDataSet(multiDataSet);
		}
	}


	public UISearchTableDataResult getTableResult() {
		return tableResult;
	}


	public void setTableResult(UISearchTableDataResult tableResult) {
		this.tableResult = tableResult;
	}

}
