/*
 * Maps a builder type string to a new chart builder, matching "flash" or "image" regardless of
 * case; each call returns a fresh instance.
 */
package zalmerio.eye.site.ui.charts.view;

import zalmerio.eye.site.ui.charts.view.flash.FlashZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.image.ImageZalmeRioChartBuilder;

/**
 * The ZalmeRioChartBuilderFactory creates the ZalmeRioChartBuilder according to the
 * client requirements(which chart type to use)
 */
public class ZalmeRioChartBuilderFactory
{

	public static ZalmeRioChartBuilder createChartBuilder(String type) 
	{
		ZalmeRioChartBuilder result = null;
		if(type == null) 
		{
			return null;
		}
		
		if(type.equalsIgnoreCase(ZalmeRioChartBuilder.FLASH_BUILDER_TYPE))
		{
			result = new FlashZalmeRioChartBuilder();
		}
		else if(type.equalsIgnoreCase(ZalmeRioChartBuilder.IMAGE_BUILDER_TYPE))
		{
			result = new ImageZalmeRioChartBuilder();
		}
		// Any other type, such as "svg", matches neither branch and yields null, just as a null
		// type does.
		return result;
	}
	
}
