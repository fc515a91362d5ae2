/*
 * Builds the script strings a chart uses for clickable regions: a zoom-in action over a time range
 * and next and previous time actions, each carrying the model timestamp. Each string is a
 * javascript: target followed by onMouseOver and onMouseOut handler fragments joined with '|', and
 * the flags hide a kind of action by making its method return null.
 */
package zalmerio.eye.site.ui.charts;

import java.io.Serializable;

public class ZoomInURLGenerator implements Serializable {

	private static final long serialVersionUID = -8079264511190563879L;
	
	protected long modelTimeStamp=-1;
	protected boolean showZoomIn=true;
	protected boolean showNextPrev=true;
	/**
	 * Name of a script-side tooltip table inserted verbatim, so by default the zoom tooltip reads
	 * dashboardTooltips['zoomInGraph'].
	 */
	protected String tooltips="dashboardTooltips";
	
	public ZoomInURLGenerator(){
		
	}
	
	public ZoomInURLGenerator(long modelTimeStamp){
		this.modelTimeStamp=modelTimeStamp;
	}
	
	public ZoomInURLGenerator(long modelTimeStamp,boolean showZoomIn,boolean showNextPrev){
		this.modelTimeStamp=modelTimeStamp;
		this.showZoomIn=showZoomIn;
		this.showNextPrev=showNextPrev;
	}

	
	public String generateURL(long startTime, long endTime,double x1,double y1,double x2,double y2){
		// The x bounds are rounded inward to whole numbers (x1 10.2 becomes 11, x2 50.8 becomes
		// 50), while the y values are truncated toward zero.
		String result=showZoomIn?"javascript:zoomInGraph(this,"+startTime+","+endTime+","+modelTimeStamp+")"
				+"| onMouseOver=\"javascript:onMouseOverZoomInGraphImage("+((long)Math.ceil(x1))+","+((long)y1)+","+((long)Math.floor(x2))+","+((long)y2)+", "+startTime+","+endTime+","+modelTimeStamp+");showTooltip("+tooltips+"['zoomInGraph'])\""
				+"| onMouseOut=\"javascript:onMouseOutZoomInGraphImage();hideTooltip()\"":null;
		return result;
	}

	
	public String generateNextURL(){
		// Next and previous both depend on showNextPrev, so they are shown or hidden together.
		String result=showNextPrev?"javascript:nextGraphTime("+modelTimeStamp+")"
				+"| onMouseOver=\"javascript:showTooltip("+tooltips+"['nextGraphTime'])\""
				+"| onMouseOut=\"javascript:hideTooltip()\"":null;
		return result;
	}
	
	public String generatePrevURL(){
		String result=showNextPrev?"javascript:previousGraphTime("+modelTimeStamp+")"
				+"| onMouseOver=\"javascript:showTooltip("+tooltips+"['previousGraphTime'])\""
				+"| onMouseOut=\"javascript:hideTooltip()\"":null;
		return result;
	}

	public long getModelTimeStamp() {
		return modelTimeStamp;
	}

	public void setModelTimeStamp(long modelTimeStamp) {
		this.modelTimeStamp = modelTimeStamp;
	}

	public boolean isShowZoomIn() {
		return showZoomIn;
	}

	public void setShowZoomIn(boolean showZoomIn) {
		this.showZoomIn = showZoomIn;
	}

	public boolean isShowNextPrev() {
		return showNextPrev;
	}

	public void setShowNextPrev(boolean showNextPrev) {
		this.showNextPrev = showNextPrev;
	}

	public String getTooltips() {
		return tooltips;
	}

	public void setTooltips(String tooltips) {
		this.tooltips = tooltips;
	}
	
}
