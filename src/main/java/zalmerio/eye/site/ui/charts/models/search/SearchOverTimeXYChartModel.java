/*
 * Builds a time-based XY chart, bar by default, from an over-time search result that must be set
 * through setOverTimeResult before init. initGraph makes the chart and the time axis from the
 * result's meta, and updateDataSets fills it. That gives one series per value column, or, when the
 * total event carries keyed rows, one series for each of up to ten keys, all read from the first
 * column only. Each series has gap points added between the slots. A line chart whose time axis
 * holds more slots than the configured minimum is switched to the "zoomLine" type.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;

public class SearchOverTimeXYChartModel extends OverTimeXYChartModel {

	/**
	 * Read from configuration once per instance, 15 by default; zero or a negative value turns off
	 * the switch to zoomLine.
	 */
	public final int CHARTS_ZOMM_MIN_SLOTS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.minSlots", 15);
	
	public SearchOverTimeXYChartModel() {
		this.chartType="bar";
	}

	protected UISearchOverTimeDataResult overTimeResult;

	@Override
	public void init() {
		super.init();
		initGraph();

	}

	protected void initGraph() {
		
		String chartType=this.chartType;
				
		setChart(createChart(chartType));
		if (overTimeResult != null) {

			// The meta is cast without a check, so the result must carry a
			// SearchDataModelOverTimeMeta.
			SearchDataModelOverTimeMeta overTimeMeta=(SearchDataModelOverTimeMeta)overTimeResult.getSearchDataModelMeta();
			
			createTimeAxis(overTimeMeta.getStartTime(),overTimeMeta.getEndTime(),overTimeMeta.getStep());
			List overTimeEvents = overTimeResult.getSearchResultEvents();
			updateDataSets(overTimeEvents, overTimeMeta);
			
			if (chartType.equals("line")){
				TimeChartAxis timeAxis =(TimeChartAxis)getXYChart().getxAxis();
				
				if (timeAxis!=null){
					int size=timeAxis.getTimes().size();
					// For example, with the default of 15, an axis of 30 slots switches to
					// zoomLine and one of exactly 15 stays a line.
					if ( CHARTS_ZOMM_MIN_SLOTS > 0 && size > CHARTS_ZOMM_MIN_SLOTS){
						getChart().setChartType("zoomLine");
					}
				}
			}
		}
	}

	protected void updateDataSets(List overTimeEvents,
			SearchDataModelOverTimeMeta overTimeMeta) {
		long startTime = overTimeMeta.getStartTime();
		long endTime = overTimeMeta.getEndTime();
		
		// A positive step from the meta is used as it is; otherwise a step is computed from start
		// and end.
		long calStep=overTimeMeta.getStep()<=0 ? DateUtil.getSteps(startTime, endTime, overTimeMeta.getStep(), -1) : overTimeMeta.getStep();  
		
		// With no usable step the method returns with the axis already built but no data sets.
		if ( calStep == -1){
			return;
		}
		
		int columnsCount = overTimeMeta.getColumnsCount();
		SearchDataMetaColumnInfo[] cols = overTimeMeta.getColumns(); 

		SearchDataModelSlotEvent totalEvent = (SearchDataModelSlotEvent) overTimeResult.getTotalEvent();
		// one data set per split key, taken from the first 10 rows of the total event
		HashMap splitmap = new HashMap();
		XYChartDataSet[] splitSets = null;
		if (totalEvent != null) {
			if (totalEvent.getRowsModel() != null) {
				SearchResultTableDataModel rowsModel = totalEvent.getRowsModel();
				// At most the first 10 rows become split series; with 4 rows, 4 series are made.
				long max = 10;
				if (rowsModel.eventsCount() < max) {
					max = rowsModel.eventsCount();
				}
				ArrayList l = new ArrayList();
				for (int i = 0; i < max; i++) {
					SearchResultTableDataRow row = rowsModel.getRowAt(i);
					String name = row.getEventKey();
					// Rows without a key get no series.
					if (name != null) {
						XYChartDataSet set = createXYDataSet(name, null);
						if (set != null) {
							l.add(set);
							splitmap.put(name, set);
						}
					}
				}
				if (l.size() > 0) {
					splitSets = new XYChartDataSet[l.size()];
					splitSets = (XYChartDataSet[]) l.toArray(splitSets);
				}
			}
		}
		long lastStartTime = -1;
		ArrayList<ZalmeRioChartDataSet> dataSetList = new ArrayList<ZalmeRioChartDataSet>();
		HashMap spltLastStartTimes = new HashMap();
		for (int i = 0; i < columnsCount; i++) {
			
			SearchDataMetaColumnInfo columnInfo=overTimeMeta.getColumnInfoAt(i);
			
			String name = columnInfo.getColumnName();
			// When splitting, the per-column series is unnamed, because the named split series
			// carry the data.
			name = (splitSets == null) ? name : "";
			lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep)
					- calStep;
			// Every split key's last start time begins at the same point, one step before the
			// aligned start.
			if (splitSets != null) {
				for (int j = 0; j < splitSets.length; j++) {
					XYChartDataSet xyChartDataSet = splitSets[j];
					spltLastStartTimes.put(xyChartDataSet.getName(), new Long(
							lastStartTime));
				}
			}
			XYChartDataSet set = createXYDataSet(name, null);

			// Selects column i's value from each split row of a slot.
			SearchDataMetaQuery metaQuery = new SearchDataMetaQuery();
			metaQuery.setColumnName(cols[i].getColumnName());
			for (int j = 0; j < overTimeEvents.size(); j++) {
				SearchDataModelSlotEvent dataSlotEvent = (SearchDataModelSlotEvent) overTimeEvents
						.get(j);
				addEmptyTimeData(set, dataSlotEvent.getStartTime(),
						lastStartTime, calStep, 0);
				lastStartTime = dataSlotEvent.getStartTime();
				
				Object obj=dataSlotEvent.getValueAt(i);
				Number value=getNumberValue(obj);
				// A missing or non-numeric cell becomes NaN instead of being dropped, so every
				// slot keeps a point.
				double total=(value==null) ? Double.NaN : value.doubleValue();
				
				addTimeData(set,lastStartTime,total, dataSlotEvent.getLinkWrapper());
				
				if (splitSets != null) {

					SearchResultTableDataModel rowsModel = dataSlotEvent
							.getRowsModel();
					for (int k = 0; k < rowsModel.eventsCount(); k++) {
						SearchResultTableDataRow row = rowsModel.getRowAt(k);
						String key = row.getEventKey();
						// Keys that were not among the first ten rows of the total event are
						// ignored.
						if (key != null) {
							XYChartDataSet rowSet = (XYChartDataSet) splitmap
									.get(key);
							if (rowSet != null) {
								Long lastStartTimeL = (Long) spltLastStartTimes
										.get(key);
								if (lastStartTimeL != null) {
									addEmptyTimeData(rowSet, dataSlotEvent
											.getStartTime(), lastStartTimeL
											.longValue(), calStep, 0);
									
									Object splitObj=row.getDataByMeta(metaQuery);
									Number splitValue=getNumberValue(splitObj);
									double splitTotal=(splitValue==null) ? Double.NaN : splitValue.doubleValue();									
									
									addTimeData(rowSet, lastStartTime,
											splitTotal, row.getLinkWrapper());
									
									// Each key's series tracks its own last time, so gaps are
									// filled separately: a key seen in slots 1 and 4 gets fill for
									// slots 2 and 3 when slot 4 is reached.
									spltLastStartTimes.put(key, new Long(
											lastStartTime));
								}
							}
						}
					}

				}
				lastStartTime = dataSlotEvent.getStartTime();
			}
			// In split mode only the first column is charted: the split series are collected, the
			// per-column set is not added, and the column loop stops.
			if (splitSets != null) {
				for (int j = 0; j < splitSets.length; j++) {
					XYChartDataSet xyChartDataSet = splitSets[j];
					dataSetList.add(xyChartDataSet);
				}
				break;
			} else {
				dataSetList.add(set);
			}
		}

		// A single series is added directly; several are wrapped as inner sets of one unnamed
		// multi data set.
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



	public UISearchOverTimeDataResult getOverTimeResult() {
		return overTimeResult;
	}

	public void setOverTimeResult(UISearchOverTimeDataResult overTimeResult) {
		this.overTimeResult = overTimeResult;
	}

}
