/*
 * Holds the data for one table cell of the "link" type: a target href plus the value and tooltip
 * handed to OCellData, with an optional image path, id and extra data string. The image and the
 * extra data count as present whenever they are non-null, so callers can test isUsedImage or
 * useExtraData before reading them.
 */
package omega.ui.html.table.data;

/**
 * Render class for <i>link</i> column data type
 */
public class OLinkedCellData extends OCellData {
	
	public final static String LINK_CELL_DATA = "link";
	
	protected String href;
	protected String imagePath;
	protected String id;
	protected String extraData;
	
    public OLinkedCellData(String href, String value, String tooltip) {
        // Leaves id and extra data null, so useExtraData reports false until setExtraData is
        // called.
        this(href, value, tooltip, null, null);
    }
    
	public OLinkedCellData(String _href,String _value,String _tooltip,String _id, String _extraData) {
		super(LINK_CELL_DATA,_value,_tooltip);
		this.href = _href;
        this.id = _id;
        this.extraData = _extraData;
	}
	
	public String getHref() {
		return this.href;
	}
	
	public String getImagePath() {
		return this.imagePath;
	}
	
	public void setImage(String _imagePath) {
		this.imagePath = _imagePath;
	}
	
	public boolean isUsedImage() {
		if(this.imagePath != null) {
			return true;
		}
		return false;
	}
	
	public String getExtraData() {
	    return extraData;
	}
	
	public void setExtraData(String _extraData) {
	    this.extraData = _extraData;
	}
	
	public boolean useExtraData() {
	    if(this.extraData != null) {
            return true;
        }
        return false;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
	
}
