/*
 * Describes where a multi-file source finds its files: a directory, a NameExpression for matching
 * names, and a LogFileFilter built from that expression. There is also a list of extra
 * directories. Callers can rebuild the filter with a FileFilterConfiguration or copy the whole
 * description.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;

public class MultiFileLocationInfo {

	protected File dir = null;
	protected NameExpression nexpr = null;
	protected LogFileFilter logfilt = null;

	protected List multiDirsList = new ArrayList();

	public MultiFileLocationInfo() {
		this.dir = null;
		this.nexpr = new NameExpression();
		this.logfilt = new LogFileFilter(nexpr);
	}

	public MultiFileLocationInfo(NameExpression nexpr) {
		// The directory is taken from the expression, or left null when no expression is given.
		this.dir = nexpr != null ? new File(nexpr.getDirectory()) : null;
		this.nexpr = nexpr;
		this.logfilt = new LogFileFilter(nexpr);
	}

	public MultiFileLocationInfo(File dir, NameExpression nexpr,
			LogFileFilter logfilt) {
		this.dir = dir;
		this.nexpr = nexpr;
		this.logfilt = logfilt;
	}

	/**
	 * Replaces the filter with one built from the current expression plus the given configuration.
	 */
	public void updateLofFilter(FileFilterConfiguration fileFilterConfiguration) {
		logfilt = new LogFileFilter(nexpr, fileFilterConfiguration);
	}

	public File getDir() {
		return dir;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	public LogFileFilter getLogfilt() {
		return logfilt;
	}

	public void setLogfilt(LogFileFilter logfilt) {
		this.logfilt = logfilt;
	}

	public NameExpression getNexpr() {
		return nexpr;
	}

	public void setNexpr(NameExpression nexpr) {
		this.nexpr = nexpr;
	}

	/**
	 * A shallow copy: directory, expression and filter objects are shared, while the directory
	 * list is a new list holding the same elements. A null list on this instance leaves the copy's
	 * own empty list in place.
	 */
	public Object clone() {
		MultiFileLocationInfo locationInfo = null;
		try {
			locationInfo = new MultiFileLocationInfo();
			locationInfo.setDir(getDir());
			locationInfo.setNexpr(getNexpr());
			locationInfo.setLogfilt(getLogfilt());
			if (this.multiDirsList != null) {
				locationInfo.multiDirsList.addAll(this.multiDirsList);
			}
		} catch (Exception e) {
		}
		return locationInfo;
	}

	public List getMultiDirsList() {
		return multiDirsList;
	}

	public void setMultiDirsList(List multiDirsList) {
		this.multiDirsList = multiDirsList;
	}

}
