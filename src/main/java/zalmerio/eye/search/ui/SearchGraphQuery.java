/*
 * Holds chart drawing options. By default, a 650 by 200 chart with image map "searchMap" and
 * image, tooltips and zoom links all on.
 */
package zalmerio.eye.search.ui;

/**
 * How to draw a search over-time chart: size, image map name, and whether to make the image, the
 * tooltips and the zoom links.
 */
public class SearchGraphQuery {

	protected int width = 650;

	protected int height = 200;

	/**
	 * The name of the HTML image map tied to the drawn image.
	 */
	protected String imageMapName = "searchMap";

	/**
	 * When false, no image is generated; the other flags still say whether tooltips and zoom links
	 * apply.
	 */
	protected boolean generateImage = true;

	protected boolean showTooltip = true;

	protected boolean showZoom = true;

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

	public boolean isGenerateImage() {
		return generateImage;
	}

	public void setGenerateImage(boolean generateImage) {
		this.generateImage = generateImage;
	}

	public boolean isShowTooltip() {
		return showTooltip;
	}

	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}

	public boolean isShowZoom() {
		return showZoom;
	}

	public void setShowZoom(boolean showZoom) {
		this.showZoom = showZoom;
	}
}
