/*
 * Builds a bar chart of search-term frequency over time from a SearchResult, which must be set
 * through setViewResult before init runs. init creates the base model state and then calls
 * initGraph, which makes the chart, lays out the time axis and chooses which result elements
 * become series. updateDataSets then turns each element's per-slot results into one series,
 * filling gaps between slots so every step on the axis has a point. Without a view result the
 * chart is created but stays empty.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;

/**
 * The Class SearchEngineChartModel. 
 */
public class SearchEngineChartModel extends OverTimeXYChartModel{

	
	/** The view result. */
	protected SearchResult viewResult=null;
	

	/**
	 * Instantiates a new search engine chart model.
	 */
	public SearchEngineChartModel(){
		this.chartType="bar";
	}
	
	/**
	 * Calls the superclass first so its state exists before initGraph replaces the chart and adds
	 * the data.
	 */
	@Override
	public void init() {
		super.init();
		initGraph();

	}
	
	/**
	 * Update data sets.
	 *
	 * @param elements the elements
	 */
	protected void updateDataSets(SearchResultElement[] elements){
		long startTime=viewResult.getStartTime();
		long endTime=viewResult.getEndTime();
		// The step length used to walk the time slots is derived from the result's start, end and
		// requested step count.
		long calStep=DateUtil.getSteps(startTime, endTime, viewResult.getSteps(), -1);
		long lastStartTime=-1;
		ArrayList<ZalmeRioChartDataSet> dataSetList=new ArrayList<ZalmeRioChartDataSet>();

		for(int i=0;i<elements.length;i++){
			SearchResultElement childViewResults=elements[i];

			String name=childViewResults.getName();

			// An element named "Root Node" gets an empty series name.
			if ( name!=null && name.equals("Root Node")){
				name="";
			}
			SearchResultElement[] overTimeResults=childViewResults.getResultsOverTime();
			
			// Starts one step before the step-aligned start time, so the first gap fill covers the
			// range from the very first slot.
			lastStartTime=DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
			XYChartDataSet set=createXYDataSet(name,null);

			for(int j=0;j<overTimeResults.length;j++){
					// Gets the gap from the previous slot's start to this slot's start, the step
					// and 0 as the fill value, before the real point is added.
					addEmptyTimeData(set, overTimeResults[j].getStartTime(), lastStartTime, calStep, 0);
					lastStartTime=overTimeResults[j].getStartTime();
					double total=overTimeResults[j].getSearchTermFrequency();
					addTimeData(set,lastStartTime,total);
					lastStartTime=overTimeResults[j].getStartTime();
			}

			dataSetList.add(set);
		}
		// One series goes on the chart directly; several become inner sets of one unnamed multi
		// data set; with no elements nothing is added.
		if (dataSetList.size()==1){
			chart.addDataSet(dataSetList.get(0));
		}else if (dataSetList.size()>1){
			XYChartDataSet multiDataSet=createXYDataSet("",null);
			for(int i=0;i<dataSetList.size();i++){
				ZalmeRioChartDataSet ds=dataSetList.get(i);
				multiDataSet.addInnerChartDataSet(ds);
			}
			chart.addDataSet(multiDataSet);

		}


	}

	/**
	 * Inits the graph.
	 */
	protected void initGraph(){

		setChart(createChart(chartType));
		if ( viewResult!=null){

			createTimeAxis(viewResult.getStartTime(),viewResult.getEndTime(),viewResult.getSteps());
			
			// By default the chart has a single series taken from the root node element.
			SearchResultElement[] elements = new SearchResultElement[]{viewResult.getRootNodeResultElement()};
			
			// When splitCount is positive, the top 10 elements from the result are used instead,
			// one series each.
			if (this.splitCount>0){
				List<SearchResultElement> list=viewResult.getTopResultElements(10);
				elements=new SearchResultElement[list.size()];
				elements=list.toArray(elements);
				
			}
			
			updateDataSets(elements);
		}
	}


	/**
	 * Gets the view result.
	 *
	 * @return the viewResult
	 */
	public SearchResult getViewResult() {
		return viewResult;
	}

	
	/**
	 * Sets the view result.
	 *
	 * @param viewResult the viewResult to set
	 */
	public void setViewResult(SearchResult viewResult) {
		this.viewResult = viewResult;
	}	
}
