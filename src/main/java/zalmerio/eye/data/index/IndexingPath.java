/*
 * Describes one index directory and its disk limits, an absolute threshold with a unit code plus a
 * percentage, and converts them to and from an IndexingPath XML element. Reading splits the
 * threshold text into a number and an optional unit suffix. Writing omits unset values and the
 * default percentage, so those come back as defaults when read.
 */
package zalmerio.eye.data.index;

import com.zalmerio.logcollection.util.constants.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class IndexingPath {
	public static final String INDEXING_PATH_TAG = "IndexingPath";
	public static final String PATH_ATT = "path";
	public static final String DISK_SPACE_THRESHOLD_ATT = "diskSpaceThreshold";
	public static final String DISK_SPACE_THRESHOLD_PERCENT_ATT = "diskSpaceThresholdPercent";
	
	protected String indexPath = null;
	/**
	 * -1 means no absolute threshold; getConfiguration writes the attribute only when the value is
	 * above 0.
	 */
	protected long diskSpaceThreshold = -1;	
	protected int diskSpaceThresholdUnit = 1;	
	
	protected double diskSpaceThresholdPercent = 80.0;
	
	protected static final Logger log = Logger.getLogger(IndexingPath.class);
	
	public IndexingPath() {}
	
	public IndexingPath(String indexPath, long diskSpaceThreshold,int diskSpaceThresholdUnit){
		this.indexPath = indexPath;
		this.diskSpaceThreshold = diskSpaceThreshold;
		this.diskSpaceThresholdUnit = diskSpaceThresholdUnit;
	}
	
	
	public void setConfiguration(Element elem) {
		setIndexPath(XMLUtil.getAttribute(elem, PATH_ATT, null));
		
		String diskSpaceThresholdStr = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_ATT, null);
		
		if(diskSpaceThresholdStr!=null) {
			// number followed by an optional unit suffix
			Pattern p = Pattern.compile("(\\d+)(\\w*)");
			Matcher m = p.matcher(diskSpaceThresholdStr);
			// Text not of this form, such as 1.5GB or -10, is ignored and the current threshold
			// and unit stay.
			if(m.matches()) {
				String sizeStr = m.group(1);
				try {
					// A digit run too long for a long, such as twenty nines, throws here; the
					// error is logged and the old threshold kept, but the unit suffix is still
					// applied.
					setDiskSpaceThreshold(Long.parseLong(sizeStr));
				} catch(Throwable t) {
					log.error(new StringBuilder("Failed to parse threshold ").append(sizeStr).toString(), t);
				}
				
				String unitStr = m.group(2);
				// Example: 500MB gives threshold 500 and whatever unit code InformationUnits
				// returns for MB, while a bare 500 keeps the current unit.
				if(unitStr!=null && unitStr.length()>0) {
					int unit = Constants.InformationUnits.getUnit(unitStr);					
					setDiskSpaceThresholdUnit(unit);
				}
			}
			
		}
		
		// The percentage falls back to 80.0 when the attribute is absent.
		diskSpaceThresholdPercent = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_PERCENT_ATT, 80.0);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(INDEXING_PATH_TAG);
		String path = getIndexPath();
		if(path!=null && path.length()>0) {
			elem.setAttribute(PATH_ATT, path);
		}
		
		long threshold = getDiskSpaceThreshold();
		if(threshold>0) {
			int thresholdUnit = getDiskSpaceThresholdUnit();
			String thresholdStr = String.valueOf(threshold);
			// Unit codes 0 and 1 are written as a bare number, as is any code that has no
			// description.
			if(thresholdUnit!=0 && thresholdUnit!=1) {
				String unit = Constants.InformationUnits.getUnitDescription(thresholdUnit);
				if(unit!=null) {
					thresholdStr = new StringBuilder(thresholdStr).append(unit).toString();					
				}
			}						
			
			elem.setAttribute(DISK_SPACE_THRESHOLD_ATT, thresholdStr);
		}
		
		// The default 80.0 and values of 0 or below are left out, so they read back as 80.0.
		if(diskSpaceThresholdPercent>0.0 && diskSpaceThresholdPercent!=80.0) {
			elem.setAttribute(DISK_SPACE_THRESHOLD_PERCENT_ATT, String.valueOf(diskSpaceThresholdPercent));
		}
		
		return elem;
	}
		
	public long getDiskSpaceThresholdInBytes() {
		return ZalmerioUtil.getSizeInBytes(diskSpaceThreshold, diskSpaceThresholdUnit);
	}
		
	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public long getDiskSpaceThreshold() {
		return diskSpaceThreshold;
	}

	public void setDiskSpaceThreshold(long diskSpaceThreshold) {
		this.diskSpaceThreshold = diskSpaceThreshold;
	}

	public double getDiskSpaceThresholdPercent() {
		return diskSpaceThresholdPercent;
	}

	public void setDiskSpaceThresholdPercent(double diskSpaceThresholdPercent) {
		this.diskSpaceThresholdPercent = diskSpaceThresholdPercent;
	}

	public int getDiskSpaceThresholdUnit() {
		return diskSpaceThresholdUnit;
	}

	public void setDiskSpaceThresholdUnit(int diskSpaceThresholdUnit) {
		this.diskSpaceThresholdUnit = diskSpaceThresholdUnit;
	}
	
	
}
