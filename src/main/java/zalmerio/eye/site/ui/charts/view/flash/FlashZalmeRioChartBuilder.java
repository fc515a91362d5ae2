/*
 * Turns the chart held in a query's model into one XML string that a Flash client reads, and
 * stores it on a new flash view. toXml wraps chart-type-specific markup in a response element and
 * a CDATA section. XY charts write chart attributes, a categories block, one dataset element per
 * leaf data set and a fixed trend line. Pie charts write one set per item of their single data
 * set. Both kinds share the palette colors attribute and the link attribute built from each item's
 * link wrapper.
 */
package zalmerio.eye.site.ui.charts.view.flash;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartConstants;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The FlashZalmeRioChartBuilder implements the ZalmeRioChartBuilder to display a
 * flash chart
 */
public class FlashZalmeRioChartBuilder extends ZalmeRioChartBuilder
{

	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query)
	{
		ZalmeRioChartModel chartModel = query.getChartModel();
		ZalmeRioChart chart = chartModel.getChart();

		ZalmeRioChartFlashView view = new ZalmeRioChartFlashView();
		// A model without a chart still yields a view, just with no XML set on it.
		if (chart != null)
		{
			setFlashDataFromChart(view, chart);
		}

		return view;
	}

	public void setFlashDataFromChart(ZalmeRioChartFlashView flashView,
			ZalmeRioChart chart)
	{
		String xml = toXml(chart);
		// toXml always returns a string, so the view gets XML for every non-null chart.
		if (xml != null)
		{
			flashView.setXml(xml);
		}
	}

	/**
	 * Wraps the chart markup in CDATA inside an ZalmeRioChartResponse element. A chart that is
	 * neither XYChart nor PieChart produces an empty CDATA section.
	 */
	protected String toXml(ZalmeRioChart chart)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<ZalmeRioChartResponse>");

		buffer.append("<ZalmeRioChart chartType='");
		buffer.append(chart.getChartType());
		buffer.append("'>");
		buffer.append("<![CDATA[");
		if (chart instanceof XYChart)
		{
			toXYXml(buffer, (XYChart) chart);
		} else if (chart instanceof PieChart)
		{
			toPieXml(buffer, (PieChart) chart);
		}
		buffer.append("]]>");
		buffer.append("</ZalmeRioChart>");
		buffer.append("</ZalmeRioChartResponse>");

		return buffer.toString();
	}

	/**
	 * The palette and extra attributes must be appended before the closing '>' of the chart start
	 * tag. Categories, data sets and trend lines then follow in that order.
	 */
	protected void toXYXml(StringBuffer buffer, XYChart chart)
	{
		buffer
				.append("<chart bgColor='FFFFFF' showShadow='0' use3DLighting='0' showBorder='0' showPlotBorder='0' legendBorderColor='FFFFFF' legendShadow='0' plotGradientColor=' ' baseFont='Verdana' baseFontSize='10' canvasBorderAlpha='0' chartLeftMargin='2' chartRightMargin='2' xAxisName='' yAxisName='' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='0' drawToolbarButtons='0' ");
		buffer.append(toPaletteColorsAttribute());
		// spcial xy chart attributes extracted from here
		String chartExtraAttributes = toXYChartExtraAttributesXml(chart);
		buffer.append(chartExtraAttributes);
		buffer.append(">\n");

		toXAxisXml(buffer, chart);
		toDataSetsXml(buffer, chart);
		toTrendLinesXml(buffer, chart);

		buffer.append("</chart>\n");
	}

	/**
	 * Each attribute ends in a space. labelStep is added only when the chart asks for it, the x
	 * axis lists categories, the configured divisor is positive (the default -1 turns this off)
	 * and the category count exceeds the divisor. For example, 50 categories with divisor 12 give
	 * integer step 4, while 20 categories with divisor 12 give step 1, which is left out.
	 */
	protected String toXYChartExtraAttributesXml(XYChart chart)
	{
		StringBuffer chartExtraAttributes = new StringBuffer();

		if (chart.isHandleLabelStep())
		{
			ZalmeRioChartAxis xAxis = chart.getxAxis();
			if (xAxis instanceof CategoriesChartAxis)
			{
				int numberOfCategories = ((CategoriesChartAxis) xAxis)
						.getCategoriesNames().size();
				int categoriesDividor = Configuration.getInstance()
						.getPropertiesManager().getPropertyAsInt(
								"widget.charts.xy.categoriesDividor",
								(-1));
				if (categoriesDividor > 0
						&& numberOfCategories > categoriesDividor)
				{
					int labelStep = numberOfCategories / categoriesDividor;
					if (labelStep > 1)
					{

						chartExtraAttributes.append("labelStep='");
						chartExtraAttributes.append(labelStep);
						chartExtraAttributes.append("' ");
					}
				}
			}
		}
		// Zoom line charts get a fixed count of visible labels, and every XY chart gets two y-axis
		// value decimals.
		if (chart.getChartType().equals(ZalmeRioChartConstants.ZOOM_LINE_CHART))
		{
			chartExtraAttributes.append("numVisibleLabels='12' ");
		}
		chartExtraAttributes.append("yAxisValueDecimals='2' ");
		return chartExtraAttributes.toString();
	}

	/**
	 * Returns an empty string when no colors are configured, so callers can append the result
	 * without checking.
	 */
	protected String toPaletteColorsAttribute()
	{
		StringBuffer buffer = new StringBuffer();
		if (chartDataItemsColors != null && chartDataItemsColors.length() > 0)
		{
			buffer.append("paletteColors='");
			buffer.append(chartDataItemsColors);
			buffer.append("' ");
		}
		return buffer.toString();
	}

	protected void toXAxisXml(StringBuffer buffer, XYChart chart)
	{
		ZalmeRioChartAxis xAxis = chart.getxAxis();
		// Only category axes produce a categories block; other axis types leave it out.
		if (xAxis instanceof CategoriesChartAxis)
		{
			toCategoriesAxisXml(buffer, chart, (CategoriesChartAxis) xAxis);
		}
	}

	protected void toCategoriesAxisXml(StringBuffer buffer, XYChart chart,
			CategoriesChartAxis categoriesAxis)
	{
		buffer.append("<categories>\n");
		List categories = categoriesAxis.getCategoriesNames();
		for (int counter = 0; counter < categories.size(); counter++)
		{
			String categoryName = (String) categories.get(counter);
			// Labels are escaped because they are placed inside single-quoted attributes.
			categoryName = XMLUtil.replaceXmlAttributeSpecialChar(categoryName);
			buffer
					.append("<category label='" + categoryName + "' />\n");
		}
		buffer.append("</categories>\n");
	}

	/**
	 * Flattens one level of nesting: a data set with inner data sets is replaced by its inner
	 * sets, each written as its own dataset element, and the outer set itself is not written.
	 */
	protected void toDataSetsXml(StringBuffer buffer, XYChart chart)
	{
		List dataSets = chart.getDataSets();
		for (int counter = 0; counter < dataSets.size(); counter++)
		{
			ZalmeRioChartDataSet chartDataSet = (ZalmeRioChartDataSet) dataSets
					.get(counter);
			if (chartDataSet.getInnerDatasets() != null
					&& chartDataSet.getInnerDatasets().size() > 0)
			{
				List innerDatasets = chartDataSet.getInnerDatasets();
				for (int innerDatasetsCounter = 0; innerDatasetsCounter < innerDatasets
						.size(); innerDatasetsCounter++)
				{
					ZalmeRioChartDataSet innerChartDataSet = (ZalmeRioChartDataSet) innerDatasets
							.get(innerDatasetsCounter);
					toDataSetsXml(buffer, chart, innerChartDataSet);
				}
			} else
			{
				toDataSetsXml(buffer, chart, chartDataSet);
			}
		}
	}

	protected void toDataSetsXml(StringBuffer buffer, XYChart chart,
			ZalmeRioChartDataSet chartDataSet)
	{
		String seriesName = chartDataSet.getName();
		seriesName = XMLUtil.replaceXmlAttributeSpecialChar(seriesName);
		String renderAs = chartDataSet.getChartType();
		// A null or empty per-set chart type leaves the renderAs attribute out entirely.
		if (renderAs == null || renderAs.length() == 0)
		{
			renderAs = "";
		} else
		{
			renderAs = "renderAs='" + renderAs + "'";
		}
		buffer.append("<dataset seriesName='" + seriesName + "'  " + renderAs
				+ ">\n");

		List seriesData = chartDataSet.getDataset();
		String link = null;
		for (int dataCounter = 0; dataCounter < seriesData.size(); dataCounter++)
		{

			// Every item of an XY data set must be XYChartData, or this cast throws
			// ClassCastException.
			XYChartData chartData = (XYChartData) seriesData.get(dataCounter);
			Object yAxis = chartData.getYAxis();
			String value = "";
			// A null y value is written as an empty value attribute.
			if (yAxis != null)
			{
				value = yAxis.toString();
			}
			value = XMLUtil.replaceXmlAttributeSpecialChar(value);
			// set link here
			link = getLinkAttribute(chart, chartData.getLinkWrapper());
			buffer.append("<set value='" + value + "' " + link + " />\n");
		}

		buffer.append("</dataset>\n");
	}

	protected void toTrendLinesXml(StringBuffer buffer, XYChart chart)
	{
		buffer.append("<trendLines>\n");
		buffer
				.append("<line startValue='0' color='000000' displayValue='0' alpha='30'/>\n");
		buffer.append("</trendLines>\n");
	}

	protected void toPieXml(StringBuffer buffer, PieChart chart)
	{
		buffer
				.append("<chart bgColor='FFFFFF'  showShadow='0' use3DLighting='0' showBorder='0' showPlotBorder='0' legendBorderColor='FFFFFF' legendShadow='0' plotGradientColor=' ' baseFont='Verdana' baseFontSize='10' startingAngle='90' skipOverlapLabels='0' ");
		buffer.append(this.toPaletteColorsAttribute());
		buffer.append(">\n");

		toPieSetsXml(buffer, chart);

		buffer.append("</chart>\n");
	}

	protected void toPieSetsXml(StringBuffer buffer, PieChart chart)
	{
		// Pie supports one dataset for now
		List dataSets = chart.getDataSets();
		// Pie output needs exactly one data set; none or several give a chart element with no set
		// elements.
		if (dataSets == null || dataSets.size() != 1)
		{
			return;
		}

		// The single data set must be a PieChartDataSet, or the cast throws.
		PieChartDataSet dataSet = (PieChartDataSet) dataSets.get(0);
		PieChartData data = null;

		String link = null;
		List dataList = dataSet.getDataset();
		for (int counter = 0; counter < dataList.size(); counter++)
		{
			data = (PieChartData) dataList.get(counter);
			link = getLinkAttribute(chart, data.getLinkWrapper());

			// String.valueOf turns a null label or value into the text "null" before it is
			// escaped.
			String label = XMLUtil.replaceXmlAttributeSpecialChar(String
					.valueOf(data.getLabel()));
			String value = XMLUtil.replaceXmlAttributeSpecialChar(String
					.valueOf(data.getValue()));
			buffer.append("<set label='" + label + "' value='"
					+ value + "' " + link + " />\n");
		}
	}

	/**
	 * Without a wrapper this returns an empty string, so the set gets no link. With a non-empty
	 * target the link becomes link='F-target-url' in single quotes. Otherwise it becomes a
	 * double-quoted Javascript: link starting with isJavaScriptCall=true. In both forms the
	 * [BASE_DIRECTORY] placeholder is replaced by the chart's base directory when that is
	 * non-null.
	 */
	protected String getLinkAttribute(ZalmeRioChart chart,
			GridValueWrapper linkWrapper)
	{
		String link = "";
		if (linkWrapper != null)
		{
			String tempLink = GridValueWrapper.getLink(linkWrapper, false);
			StringBuffer linkBuffer = new StringBuffer();
			if (linkWrapper.getTarget() != null
					&& linkWrapper.getTarget().length() > 0)
			{
				linkBuffer.append("link='F-");
				linkBuffer.append(linkWrapper.getTarget());
				linkBuffer.append("-");

				if (chart.getBaseDirectory() != null)
				{
					tempLink = ZalmerioUtil.replaceAll(tempLink,
							"[BASE_DIRECTORY]", chart.getBaseDirectory());
				}
				linkBuffer.append(tempLink);
				linkBuffer.append("'");
			} else
			{
				linkBuffer.append("link=\"");
				linkBuffer.append("Javascript: isJavaScriptCall=true; ");
				if (chart.getBaseDirectory() != null)
				{
					tempLink = ZalmerioUtil.replaceAll(tempLink,
							"[BASE_DIRECTORY]", chart.getBaseDirectory());
				}
				linkBuffer.append(tempLink);
				linkBuffer.append("\"");
			}

			link = linkBuffer.toString();
		}
		return link;
	}
}
