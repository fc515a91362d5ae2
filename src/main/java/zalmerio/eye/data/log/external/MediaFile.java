/*
 * Describes a file by its path alone, without touching the local disk. The path is shown with
 * forward slashes, parent and name are cut from that string, and size, modification time and the
 * directory flag are values set by the caller. It reports itself as existing and readable, and
 * refuses writes, deletes and renames.
 */
package zalmerio.eye.data.log.external;

import java.io.File;

import zalmerio.eye.data.util.FileExtend;

public class MediaFile extends FileExtend {

	private static final long serialVersionUID = -2908477523809953033L;
	private long length;
	private long lastModified;
	private boolean isDirectory;

	public MediaFile(String path) {
		super(path);

	}

	public MediaFile(String parent, String child) {
		super(parent, child);
	}

	public String getPath() {
		return super.getPath().replaceAll("\\\\", "/");
	}

	public String getParent() {
		// Cuts at the last slash, e.g. "logs/app/a.log" gives "logs/app"; a path with no slash is
		// returned whole.
		String parent = getPath();
		int index = parent.lastIndexOf("/");
		if (index > -1) {
			parent = parent.substring(0, index);
		}
		return parent;
	}

	public File getParentFile() {
		String parent = getPath();
		int index = parent.lastIndexOf("/");
		if (index > -1) {
			parent = parent.substring(0, index);
		}
		return new MediaFile(parent);
	}

	public String getName() {
		String path = getPath();
		String name = path;
		// The root "/" is its own name; otherwise the name is the text after the last slash, e.g.
		// "a.log".
		if (!path.equals("/")) {
			name = path.substring(path.lastIndexOf("/") + 1);
		}
		return name;
	}

	/**
	 * Zero until setLength() is called; lastModified() likewise stays zero until setLastModified()
	 * is called.
	 */
	public long length() {
		return length;
	}

	public long lastModified() {
		return lastModified;
	}

	public void close() {

	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public boolean delete() {
		return false;
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public boolean renameTo(File dest) {
		return false;
	}

	public boolean setLength(long length) {
		this.length = length;
		return true;
	}

	public boolean setLastModified(long time) {
		this.lastModified = time;
		return true;
	}

	public boolean setReadOnly(long time) {
		return false;
	}

}
