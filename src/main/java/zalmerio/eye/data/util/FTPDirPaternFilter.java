/*
 * The FTP counterpart of DirPaternFilter. Null and non-directories are refused, and directories
 * pass unless a directory pattern exists. In that case the FTPFile name is matched as the path, so
 * the listing must fill names with full paths.
 */
package zalmerio.eye.data.util;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * Accepts the FTP directories that match the directory pattern of a name expression at their
 * depth; the file name must hold the full path. Without a name expression every directory is
 * accepted.
 */
public class FTPDirPaternFilter implements FTPFileFilter {

	protected NameExpression nexpr;

	public FTPDirPaternFilter() {
	}

	public FTPDirPaternFilter(NameExpression nexpr) {
		this.nexpr = nexpr;
	}

	public boolean accept(FTPFile f) {
		if (f == null || !f.isDirectory())
			return false;
		if (nexpr == null || !nexpr.isDirPatten())
			return true;
		return nexpr.acceptDirForDepth(f.getName());
	}
}
