/*
 * Holds a chart's title, the path of its image and the chart model it was drawn from, all fixed at
 * construction; chartInfo is untyped, so users must cast it.
 */
package zalmerio.eye.reports.agg.result.view;

/**
 * A titled chart of a case result view: the path of its PNG image and the chart info (the chart
 * model) it was drawn from.
 */
public class AggResultViewerGraph
{
	protected String title;
	protected String imagePath;
	protected Object chartInfo;

	public AggResultViewerGraph(String title, String imagePath, Object chartInfo)
	{
		this.title = title;
		this.imagePath = imagePath;
		this.chartInfo = chartInfo;
	}

	public String getTitle()
	{
		return title;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public Object getChartInfo()
	{
		return chartInfo;
	}
}
