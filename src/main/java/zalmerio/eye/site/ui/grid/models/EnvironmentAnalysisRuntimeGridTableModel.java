/*
 * Fills one grid row per environment-analysis report runtime by overriding the reports runtime
 * model's row hook. Column 0 gets a label built from the runtime's start, end and running times.
 * Column 3 gets the display string of its environment properties. The runtime must be an
 * EnvironmentAnalysisAggReportRuntime, or the cast throws.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.Date;
import java.util.List;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisAggReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisHelper;
import zalmerio.eye.site.ui.grid.GridValue;

/** 
 * Reports runtime model
 * 
 */
public class EnvironmentAnalysisRuntimeGridTableModel extends ReportsRuntimeGridTableModel{
    /**
     * Init view row data
     * @param data
     * @param index
     * @param runtime
     */
    @Override
    protected void initRowData(GridValue[][] data, int index, ReportRuntime runtime)
    {
        // With no outer columns the row is left untouched.
        if(outerColumns != null)
        {
                // A time of -1 means unset: a missing generation time becomes an empty string, and
                // a missing start or end time becomes N/A.
                String generationTime  = runtime.getRunningTime() == -1L ? "" : dateFormat.format(new Date(runtime.getRunningTime()));
                String startTime = runtime.getStartTime() == -1L ? "N/A" : dateFormat.format(new Date(runtime.getStartTime()));
                String endTime = runtime.getEndTime() == -1L ? "N/A" : dateFormat.format(new Date(runtime.getEndTime()));
                String name = "";
                // The label depends on which bounds are set: only a start gives "From <start>",
                // both give "<start> - <end>", and neither gives "Generated on <running time>".
                if(startTime.equals("N/A") && endTime.equals("N/A"))
                    name = "Generated on "+ generationTime;
                else if(endTime.equals("N/A"))
                    name = "From "+ startTime;
                else if (startTime.equals("N/A"))
                    name = "To "+endTime;
                else
                    name = startTime+" - "+endTime;

                //name
                data[index][0] = new GridValue(name);
                //properties                
                List environmentAnalysisProperties = ((EnvironmentAnalysisAggReportRuntime)runtime).getEnvironmentAnalysisProperties();
                // This override writes only columns 0 and 3 of the row.
                String propertiesString = EnvironmentAnalysisHelper.getEnvironmentPropertiesDisplayString(environmentAnalysisProperties);
                data[index][3] = new GridValue(propertiesString);
        }
    }
 }
