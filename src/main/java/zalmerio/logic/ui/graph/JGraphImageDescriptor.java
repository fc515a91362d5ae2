/*
 * Holds the result of drawing a graph image, a plain value object filled by the constructor plus a
 * URL set afterwards.
 */
package zalmerio.logic.ui.graph;

/**
 * Describes a graph image written to a file: the laid out graph it was drawn from (for the
 * vertex and edge areas of the image map), its size, the file and the URL it is served under.
 */
public class JGraphImageDescriptor {

	JGraphImage graphImage;

	int width;

	int height;

	String imageFile;

	/**
	 * Not set by the constructor; null until setImageGraphURL is called.
	 */
	String imageGraphURL;

	public JGraphImageDescriptor(JGraphImage graphImage, int width, int height, String imageFile) {
		this.graphImage = graphImage;
		this.width = width;
		this.height = height;
		this.imageFile = imageFile;
	}

	public JGraphImage getGraphImage() {
		return graphImage;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getImageFile() {
		return imageFile;
	}

	public String getImageGraphURL() {
		return imageGraphURL;
	}

	public void setImageGraphURL(String imageGraphURL) {
		this.imageGraphURL = imageGraphURL;
	}
}
