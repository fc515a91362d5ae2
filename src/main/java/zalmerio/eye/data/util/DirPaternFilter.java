/*
 * A FileFilter for directory walks. Null and non-directories are refused, and every directory
 * passes when there is no expression or no directory pattern. Otherwise the directory's full path
 * is matched against the pattern for its depth.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the directories that match the directory pattern of a name expression at their depth
 * (see NameExpression.acceptDirForDepth), so a directory tree can be walked down to the
 * directories the pattern names.
 */
public class DirPaternFilter implements FileFilter {

	protected NameExpression nexpr;

	public DirPaternFilter(NameExpression nexpr) {
		this.nexpr = nexpr;
	}

	public boolean accept(File f) {
		if (f == null || !f.isDirectory())
			return false;
		if (nexpr == null || !nexpr.isDirPatten())
			return true;
		return nexpr.acceptDirForDepth(f.getPath());
	}
}
