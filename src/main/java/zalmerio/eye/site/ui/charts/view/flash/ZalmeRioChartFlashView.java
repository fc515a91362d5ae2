/*
 * A chart view whose content is the XML text a flash client draws. getType always reports the
 * flash builder type, and the XML stays null until set.
 */
package zalmerio.eye.site.ui.charts.view.flash;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;

/**
 * The chart view of a flash chart: the chart xml the flash client draws
 */
public class ZalmeRioChartFlashView extends ZalmeRioChartView
{
	protected String xml = null;

	public String getXml()
	{
		return xml;
	}

	public void setXml(String xml)
	{
		this.xml = xml;
	}

	public String getType()
	{
		return ZalmeRioChartBuilder.FLASH_BUILDER_TYPE;
	}
}
