/*
 * Helpers for time-based XY charts: createTimeAxis lays out time categories between a start and an
 * end, and addEmptyTimeData pads gaps in a series with zero points at the same spacing. Steps
 * above 1209600000 advance by whole months through DateUtil instead of by a fixed amount.
 */
package zalmerio.eye.site.ui.charts.models;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.DateUtil;

public class OverTimeXYChartModel extends XYChartModel {


	protected long addEmptyTimeData(XYChartDataSet set,long newTime,long lastStartTime,long calStep,double value){
		
		// Only gaps longer than one step are padded: lastStartTime 0, newTime 35 and calStep 10
		// add zero points at 10, 20 and 30 and return 30.
		if(newTime-lastStartTime>calStep){
    	//gap on time line->need to fill
    	while(newTime-lastStartTime>calStep){
    		if(calStep>1209600000L){
      		int monthsToAdd=Math.max(1,(int)(calStep/2592000000L));
      		lastStartTime=DateUtil.getMonthStartTime(lastStartTime,monthsToAdd);
    		}else{
    			lastStartTime+=calStep;
    		}
    		addTimeData(set,lastStartTime,0);
    	}
    	return lastStartTime;
    }
    
    return lastStartTime;
		
	}
	
	protected void addTimeData(XYChartDataSet set,long time,double value){
		addTimeData(set, time, value, null);
	}
	
	protected void addTimeData(XYChartDataSet set,long time,double value,GridValueWrapper linkWrapper){
		XYChartData data=new XYChartData();
		data.setXAxis(new Long(time));
		data.setYAxis(new Double(value));
		data.setLinkWrapper(linkWrapper);
		set.addChartData(data);
	}
	
	
	protected void createTimeAxis(final long startTime,final long endTime,long step){
		
		TimeChartAxis timeAxis=new TimeChartAxis();
		
		long calStep=step;
		if(step<=0){
			calStep=DateUtil.getSteps(startTime, endTime, step, -1);
		}
		// Starting one step before the aligned start makes the first pass land on it. The check
		// runs before each advance, so the last category can pass endTime: aligned start 0, step
		// 10 and end 25 give 0, 10, 20 and 30.
		long lastStartTime=DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
		
		SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM HH:mm");
		while(lastStartTime<=endTime){
			if(calStep>1209600000L){
  			int monthsToAdd=Math.max(1,(int)(calStep/2592000000L));
  			lastStartTime=DateUtil.getMonthStartTime(lastStartTime,monthsToAdd);
			}else{
				lastStartTime+=calStep;
			}
			String category=sdf.format(new Date(lastStartTime));
			timeAxis.addTimeCategory(lastStartTime,category);
		}
		
		timeAxis.setStartTime(startTime);
		timeAxis.setEndTime(endTime);
		// Stores the step as passed, not the computed one.
		timeAxis.setStep(step);
		
		getXYChart().setxAxis(timeAxis);
	}
	
	
}
