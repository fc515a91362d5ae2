package zalmerio.eye.data.util;

import java.io.File;
import java.net.URI;

public class FileExtend extends File {
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 5526580121669527223L;

	//when data file changes: log dynamic type 
	public static final int DATA_CHANGE_NAME_CHANGE_ATT = 0;
	/**
	 * The constants 0 to 4 are the values meant for logDynamicType. The setter does not check the
	 * range.
	 */
	public static final int DATA_CHANGE_NAME_FIXED_ATT = 1;
	public static final int DATA_FIXED_NAME_CHANGE_ATT = 2;
	public static final int DATA_FIXED_NAME_FIXED_ATT = 3;
	public static final int OFFLINE_ATT = 4;
	
	/**
	 * Stays -1 until setLocationClsIndx is called.
	 */
	protected int locationClsIndx = -1;
	
	//log att: dynamic type
	protected int logDynamicType = DATA_CHANGE_NAME_CHANGE_ATT;
	
	public FileExtend(File parent, String child) {
		super(parent, child);
	}

	public FileExtend(String parent, String child) {
		super(parent, child);
	}

	public FileExtend(String pathname) {
		super(pathname);
	}

	public FileExtend(URI uri) {
		super(uri);
	}

	/**
	 * @return the locationClsIndx
	 */
	public int getLocationClsIndx() {
		return locationClsIndx;
	}

	/**
	 * @param locationClsIndx the locationClsIndx to set
	 */
	public void setLocationClsIndx(int locationClsIndx) {
		this.locationClsIndx = locationClsIndx;
	}

	/**
	 * @return the logDynamicType
	 */
	public int getLogDynamicType() {
		return logDynamicType;
	}

	/**
	 * @param logDynamicType the logDynamicType to set
	 */
	public void setLogDynamicType(int logDynamicType) {
		this.logDynamicType = logDynamicType;
	}
}
