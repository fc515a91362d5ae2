/*
 * Wraps a file path so that, while offline is on, exists, isDirectory, lastModified and length
 * each ask the file system once and then answer from fields. While offline is off, every call goes
 * to the file system. getName can give the path below preffixDir instead of the last path element,
 * and the result is cached until updateName. setOffline with clearCache puts the fields back to
 * their unknown markers so they are read again.
 */
package zalmerio.eye.data.util;

import java.io.File;

/**
 * A File that can work "offline": its existence, length and modification time are read once
 * and then kept, so listing many files (or files on a slow drive) does not stat them again.
 * Its name can be the path relative to a prefix directory, so files of the same name in
 * different directories get different names.
 */
public class ZalmeRioFileWrapper extends FileExtend {
	private static final long serialVersionUID = -2955429409096212231L;

	/** the cached name, null until computed */
	protected String name = null;
	/** the cached modification time, -1 until read */
	protected long lastModified = -1;
	/** the cached length, -1 until read */
	protected long len = -1;
	/** the cached existence: 0 unknown, 1 exists, 2 does not exist */
	protected int exists = 0;
	/** the cached directory state: 0 unknown, 1 directory, 2 not a directory */
	protected int directory = 0;

	/**
	 * Off by default, so a new wrapper behaves like a plain file until setOffline(true).
	 */
	protected boolean offline = false;

	/** the directory the name is relative to, or null */
	protected String preffixDir = null;

	public ZalmeRioFileWrapper(File file) {
		super(file.getPath());
		// The location index and dynamic type are copied, so the wrapper keeps the FileExtend
		// values of the file it replaces.
		if (file instanceof FileExtend) {
			setLocationClsIndx(((FileExtend) file).getLocationClsIndx());
			setLogDynamicType(((FileExtend) file).getLogDynamicType());
		}
	}

	public ZalmeRioFileWrapper(File file, String preffixDir) {
		this(file);
		setPreffixDir(preffixDir);
	}

	/**
	 * @param offline whether values are read once and kept
	 */
	public void setOffline(boolean offline) {
		setOffline(offline, false);
	}

	/**
	 * @param offline whether values are read once and kept
	 * @param clearCache whether the values kept so far are dropped (read again on next use)
	 */
	public void setOffline(boolean offline, boolean clearCache) {
		this.offline = offline;
		if (clearCache) {
			// Reset uses the markers the getters test for unknown: -1 for the time and the length,
			// and 0 for both flags.
			lastModified = -1;
			len = -1;
			exists = 0;
			directory = 0;
		}
	}

	public boolean isOffline() {
		return offline;
	}

	public String getPreffixDir() {
		return preffixDir;
	}

	public void setPreffixDir(String preffixDir) {
		this.preffixDir = preffixDir;
	}

	/**
	 * drops the cached name, so it is computed again (after the prefix directory changed)
	 */
	public void updateName() {
		name = null;
	}

	/**
	 * sets the modification time known from outside (e.g. from a zip entry cache)
	 */
	public void setExtLastModified(long time) {
		// The value is returned only while offline; online calls ask the file system and ignore
		// it.
		lastModified = time;
	}

	@Override
	public String getName() {
		if (name == null) {
			name = createName();
		}
		return name;
	}

	protected String createName() {
		if (preffixDir != null && preffixDir.length() > 0) {
			String path = getAbsolutePath();
			String prefix = new File(preffixDir).getAbsolutePath();
			// The prefix is made absolute so relative and absolute forms compare. The relative
			// name is used only when the path is longer than the prefix: prefix /logs and path
			// /logs/a/b.log give a/b.log, while /logs itself keeps its plain name.
			if (path.startsWith(prefix) && path.length() > prefix.length()) {
				String rest = path.substring(prefix.length());
				// Both the platform separator and '/' are stripped, so leading separators never
				// reach the name.
				while (rest.startsWith(File.separator) || rest.startsWith("/")) {
					rest = rest.substring(1);
				}
				if (rest.length() > 0)
					return rest;
			}
		}
		return super.getName();
	}

	@Override
	public boolean exists() {
		if (!offline)
			return super.exists();
		// The flags use 0 for unknown, so either answer, true or false, is kept after the first
		// call.
		if (exists == 0)
			exists = super.exists() ? 1 : 2;
		return exists == 1;
	}

	@Override
	public boolean isDirectory() {
		if (!offline)
			return super.isDirectory();
		if (directory == 0)
			directory = super.isDirectory() ? 1 : 2;
		return directory == 1;
	}

	@Override
	public long lastModified() {
		if (!offline)
			return super.lastModified();
		if (lastModified == -1)
			lastModified = super.lastModified();
		return lastModified;
	}

	@Override
	public long length() {
		if (!offline)
			return super.length();
		if (len == -1)
			len = super.length();
		return len;
	}
}
