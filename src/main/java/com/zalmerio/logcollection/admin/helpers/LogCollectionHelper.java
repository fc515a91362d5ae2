/*
 * Resolves units and their writers through the LogCollectionManager singleton, and reads, writes
 * and moves the per-adapter digest as a java.util.Properties file. The digest path is built only
 * in getWritersMetaFile, which the read and write methods share, so both always use the same file.
 * moveWritersMetaData chains the others: it reads at the source, writes at the target, reads the
 * target back and compares, and deletes the source only when the copy matches. Every digest method
 * skips a checksum location that has an account, so only local paths are touched.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/**
 * Static helpers over collection units, and the files where the collection keeps what it knows
 * about collected data:
 * <ul>
 * <li>the collection infos directory, infos/[handler id]/[adapter id]/, where a reader saves its
 * resume information;</li>
 * <li>the writers' digest, [checksum location]/[unit id]/[adapter id].properties, mapping every
 * collected file (parent path + "\" + name) to "checksum" or "checksum;status".</li>
 * </ul>
 */
public class LogCollectionHelper {

	protected static final Logger log = Logger.getLogger(LogCollectionHelper.class);

	public static final String WRITERS_META_SUFFIX = ".properties";

	public static String getCollectionInfosDirectory() {
		return Configuration.LOG_COLLECTION_INFOS_DIR;
	}

	/**
	 * infos/[chId]/ or infos/[chId]/[caId]/; null without a handler id.
	 */
	public static String getCollectionInfosDirectory(String chId, String caId) {
		// An empty handler id counts as missing.
		if (chId == null || chId.length() == 0) {
			return null;
		}
		// The ids are appended right after the infos directory, so chId "h1" with caId "a2" gives
		// [infos dir]h1/a2/, and with an empty caId [infos dir]h1/.
		StringBuilder sb = new StringBuilder(getCollectionInfosDirectory()).append(chId).append('/');
		if (caId != null && caId.length() > 0) {
			sb.append(caId).append('/');
		}
		return sb.toString();
	}

	/**
	 * The first adapter of the unit's flow, or null.
	 */
	public static CollectionAdapter getAdapterFromCollectionUnit(CollectionUnit cu) {
		if (cu == null) {
			return null;
		}
		CollectionHandler ch = cu.getCollectionHandler();
		// A unit without a handler, or a handler with no adapters, yields null.
		CollectionAdapter[] adapters = ch != null ? ch.getAdapters() : null;
		return adapters != null && adapters.length > 0 ? adapters[0] : null;
	}

	/**
	 * The first file writer of the unit's first adapter, or null.
	 */
	public static FilePacketWriter getFilePacketWriterFromCollectionUnit(CollectionUnit cu) {
		CollectionAdapter ca = getAdapterFromCollectionUnit(cu);
		// Only a ReaderAdapter has file writers here; any other type of first adapter gives null.
		if (ca instanceof ReaderAdapter) {
			return ReaderAdapterHelper.getFilePacketWriter((ReaderAdapter) ca);
		}
		return null;
	}

	public static FilePacketWriter getFilePacketWriterFromCollectionUnitId(String cuId) {
		// An unknown id gives a null unit from getCollectionUnit and therefore a null writer.
		CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(cuId);
		return getFilePacketWriterFromCollectionUnit(cu);
	}

	protected static File getWritersMetaFile(FileLocationInfo checksumLocationInfo, String cuId, String caId) {
		// With no checksum location, or one without a path, the digest falls back to the infos
		// directory; path /c, unit u1 and adapter a2 give /c/u1/a2.properties.
		String path = checksumLocationInfo != null ? checksumLocationInfo.getPath() : null;
		if (path == null) {
			path = getCollectionInfosDirectory();
		}
		return new File(new File(path, cuId), caId + WRITERS_META_SUFFIX);
	}

	/**
	 * The writers' digest of the unit's adapter, or null when none was saved. Only local
	 * checksum locations are read.
	 */
	public static Properties getWritersMeta(FileLocationInfo checksumLocationInfo, String cuId, String caId) {
		// A checksum location with an account is not read, and null comes back as if no digest
		// existed.
		if (cuId == null || caId == null || (checksumLocationInfo != null && checksumLocationInfo.getAccount() != null)) {
			return null;
		}
		File file = getWritersMetaFile(checksumLocationInfo, cuId, caId);
		if (!file.exists()) {
			return null;
		}
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			prop.load(in);
			return prop;
		} catch (Exception e) {
			log.error("Failed to read writers meta data " + file, e);
			return null;
		} finally {
			// Close failures are ignored: by then the properties are already loaded or the error
			// is already logged.
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	public static void saveWriterMetaDatasDigest(Properties prop, FileLocationInfo checksumLocationInfo, String cuId, String caId) {
		// Same guards as the read: a null digest, a missing id or a location with an account
		// writes nothing.
		if (prop == null || cuId == null || caId == null || (checksumLocationInfo != null && checksumLocationInfo.getAccount() != null)) {
			return;
		}
		File file = getWritersMetaFile(checksumLocationInfo, cuId, caId);
		// Creates [location]/[unit id]/ when it does not exist yet.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Properties.store rewrites the whole file, so the saved digest replaces any earlier
			// one for this adapter.
			prop.store(out, "collected files checksums");
		} catch (Exception e) {
			// A failed save is only logged and callers get no signal, which is why
			// moveWritersMetaData reads the target back.
			log.error("Failed to save writers meta data " + file, e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves the unit's adapter digest from one checksum location to another.
	 */
	public static void moveWritersMetaData(FileLocationInfo from, FileLocationInfo to, String cuId, String caId) {
		// Nothing moves when the source has no digest or has an account.
		Properties prop = getWritersMeta(from, cuId, caId);
		if (prop == null) {
			return;
		}
		saveWriterMetaDatasDigest(prop, to, cuId, caId);
		// The target is read back and compared entry by entry; if it differs, including when the
		// target has an account and reads as null, the source stays.
		if (!prop.equals(getWritersMeta(to, cuId, caId))) {
			log.error("Writers meta data not saved at target location, keeping " + getWritersMetaFile(from, cuId, caId));
			return;
		}
		File old = getWritersMetaFile(from, cuId, caId);
		// When both locations resolve to the same file, for example two locations without a path,
		// deleting it would lose the only copy, so the delete is skipped.
		if (!old.equals(getWritersMetaFile(to, cuId, caId))) {
			try {
				FileUtil.deleteFile(old);
			} catch (Exception e) {
				log.error("Failed to remove writers meta data " + old, e);
			}
		}
	}
}
