/*
 * Copies a ZipEntry's name, time, sizes, crc and method into serializable fields and back. A cache
 * can then rebuild entries without reading the archive again. -1 marks a value that was not known.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;
import java.util.zip.ZipEntry;

/**
 * The serializable part of a zip entry (name, time, sizes, crc), kept in the zip entries cache
 * so a zip file does not have to be listed again.
 */
public class ZalmeRioZipEntry implements Serializable {
	private static final long serialVersionUID = -6633219860413306577L;

	protected String name;
	protected long time = -1;
	protected long size = -1;
	protected long compressedSize = -1;
	protected long crc = -1;
	protected int method = -1;

	public ZalmeRioZipEntry(String name) {
		this.name = name;
	}

	/**
	 * @return an entry holding the values of the passed zip entry
	 */
	public static ZalmeRioZipEntry createFromZipEntry(ZipEntry entry) {
		ZalmeRioZipEntry result = new ZalmeRioZipEntry(entry.getName());
		result.time = entry.getTime();
		result.size = entry.getSize();
		result.compressedSize = entry.getCompressedSize();
		result.crc = entry.getCrc();
		result.method = entry.getMethod();
		return result;
	}

	/**
	 * @return a zip entry with the kept values
	 */
	public ZipEntry createZipEntry() {
		ZipEntry entry = new ZipEntry(name);
		// Values still at -1 are not set, so the rebuilt entry reports them as unknown, as a new
		// ZipEntry does. For example, a kept size of -1 leaves the new size unset.
		if (time != -1)
			entry.setTime(time);
		if (size >= 0)
			entry.setSize(size);
		if (compressedSize >= 0)
			entry.setCompressedSize(compressedSize);
		// ZipEntry.setCrc refuses values outside 0 to 0xFFFFFFFF, so only non-negative kept values
		// are passed.
		if (crc >= 0)
			entry.setCrc(crc);
		// The kept method comes from getMethod, so a value that was known is one setMethod
		// accepts.
		if (method >= 0)
			entry.setMethod(method);
		return entry;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	public long getSize() {
		return size;
	}
}
