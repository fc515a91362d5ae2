/*
 * Carries the settings for one graph image request: pixel size, image map name, and switches for
 * generating the image, zoom, tooltips and measurements.
 */
package zalmerio.eye.reports.health.ui;

public class HealthViewGraphQuery {
	// -1 when not set
	protected int width=-1;
	/**
	 * Also -1 when not set.
	 */
	protected int height=-1;
	protected String imageMapName=null;
	/**
	 * Image generation, zoom and tooltips are on by default.
	 */
	protected boolean generateImage=true;
	protected boolean showZoom=true;
	protected boolean showTooltip=true;

	
	public HealthViewGraphQuery() {
		;
	}
	
	/**
	 * Only size and map name are set, and the switches keep their defaults.
	 */
	public HealthViewGraphQuery(int width, int height, String imageMapName) {
		this.width = width;
		this.height = height;
		this.imageMapName = imageMapName;
	}
	
	public boolean isGenerateImage() {
		return generateImage;
	}
	public void setGenerateImage(boolean generateImage) {
		this.generateImage = generateImage;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getImageMapName() {
		return imageMapName;
	}
	public void setImageMapName(String imageMapName) {
		this.imageMapName = imageMapName;
	}
	
	public boolean isShowZoom() {
		return showZoom;
	}
	public void setShowZoom(boolean showZoom) {
		this.showZoom = showZoom;
	}
	public boolean isShowTooltip() {
		return showTooltip;
	}
	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}
	
	public boolean isShowMeasurments() {
		return showMeasurments;
	}
	public void setShowMeasurments(boolean showMeasurments) {
		this.showMeasurments = showMeasurments;
	}
	/**
	 * Although it is declared last, this field is initialized before either constructor body runs,
	 * so it starts as false in both.
	 */
	protected boolean showMeasurments=false;
}
