package zalmerio.eye.data.util;

/**
 * Masking is on unless setMaskData(false) is called.
 */
public class DataPatternTransformerQuery {
	//value shows if data should be masked
	protected boolean maskData = true;

	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}

}
