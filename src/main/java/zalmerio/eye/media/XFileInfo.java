/*
 * A serializable record of one listing entry, filled field by field through setters. A new
 * instance has a null name and directory, zero size and time, and is not a directory.
 */
package zalmerio.eye.media;

import java.io.Serializable;

/**
 * Describes one entry of a remote or local file listing made by a media (name, directory, size,
 * last update time).
 */
public class XFileInfo implements Serializable
{
	private static final long serialVersionUID = 4519043710328746152L;

	protected String name = null;
	protected String directory = null;
	protected long size = 0;
	protected long lastupdate = 0;
	protected boolean isDirectory = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * same as setSize
	 */
	public void setLength(long length) {
		// Writes the same size field as setSize, for callers that use the length naming of
		// java.io.File.
		this.size = length;
	}

	public long getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(long lastupdate) {
		this.lastupdate = lastupdate;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public String toString() {
		// Joins directory and name with a forward slash whatever the platform: directory logs and
		// name a.txt give logs/a.txt. With no directory only the name is shown, and a null name
		// prints as null.
		return (directory != null ? directory + "/" : "") + name;
	}
}
