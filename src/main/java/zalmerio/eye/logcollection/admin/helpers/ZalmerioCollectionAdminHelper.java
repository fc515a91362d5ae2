/*
 * Connects collection units with the product's logs. It finds the log a unit collects, adds the
 * unit to that log or removes it, saving the log through the admin instance each time, and can
 * delete the logs that showed the collected data. It also builds file, SSH and database packet
 * writers from admin form parameters, returning null when a writer is not requested or its fields
 * add errors.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.SshPacketWriter;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;

/**
 * Links collection units with the product's logs: the log a unit collects from, registering the
 * unit on that log, and the packet writers the admin forms ask for.
 * <p>
 * Writer form fields: the writer is wanted when the parameter "[writer type]_[suffix]" is "true";
 * its location fields use the suffix "[writer type][suffix]" (see LogCollectionAdminHelper).
 */
public class ZalmerioCollectionAdminHelper {

	protected static final Logger log = Logger.getLogger(ZalmerioCollectionAdminHelper.class);

	/**
	 * The id of the log the unit collects from, or null when the unit does not collect a log.
	 */
	public static String getLbmId(CollectionUnit cu) {
		// Only an adapter of this kind carries a log id; any other adapter, or none, gives null.
		CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cu);
		if (ca instanceof ZalmerioCollectionAdapter) {
			return ((ZalmerioCollectionAdapter) ca).getLbmId();
		}
		return null;
	}

	/**
	 * Registers the unit on the log it collects and applies the request's indexing and dashboard
	 * choices to the log.
	 */
	public static void addCollectionUnitToLbm(CollectionUnit cu, String lbmId, HashMap storageLbmIds,
			ZalmerioCollectionUnitAdminRequest request) {
		if (cu == null || lbmId == null) {
			return;
		}
		// A missing log is logged and the unit is not registered anywhere.
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		if (lbm == null) {
			log.error("No log " + lbmId + " to add collection unit " + cu.getId() + " to");
			return;
		}
		lbm.addCollectionUnit(cu.getId());
		// These options only switch indexing and dashboard use off; a request without them leaves
		// the log's settings unchanged.
		if (request != null && request.isDisableIndexing()) {
			lbm.setUseIndexing(false);
		}
		if (request != null && request.isDisableDashboard()) {
			lbm.setUseInDashboard(false);
		}
		SiteManagment.getAdminInstance().saveLogBrowsingManager(lbm);
	}

	/**
	 * Removes the unit from the log it collected and, when asked, removes the logs that showed the
	 * collected data.
	 */
	public static void removeCollectionUnitFromLbm(String cuId, String lbmId, HashMap storageLbmIds,
			boolean removeStorageLbm) {
		if (cuId == null || lbmId == null) {
			return;
		}
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		// A missing log is skipped quietly, and the storage logs are still handled.
		if (lbm != null) {
			lbm.removeCollectionUnit(cuId);
			SiteManagment.getAdminInstance().saveLogBrowsingManager(lbm);
		}
		if (removeStorageLbm && storageLbmIds != null) {
			Iterator it = storageLbmIds.values().iterator();
			while (it.hasNext()) {
				String storageLbmId = (String) it.next();
				// The source log itself is never deleted, even when it also appears among the
				// storage logs. A failed deletion is logged and the rest are still tried.
				if (storageLbmId != null && !storageLbmId.equals(lbmId)) {
					try {
						SiteManagment.getAdminInstance().removeLogBrowser(storageLbmId);
					} catch (Exception e) {
						log.error("Failed to remove collected data log " + storageLbmId, e);
					}
				}
			}
		}
	}

	public static FilePacketWriter createFilePacketWriter(HttpServletRequest request, String lbmId, String suffix, ErrorModel errmodel) {
		return createFilePacketWriter(request, lbmId, suffix, errmodel, FilePacketWriter.FILE_PACKET_WRITER_TYPE);
	}

	/**
	 * A file writer (or, for the type "SshPacketWriter", an SSH writer) to the location the form
	 * gives; null when the form does not ask for it or its location has errors.
	 */
	public static FilePacketWriter createFilePacketWriter(HttpServletRequest request, String lbmId, String suffix,
			ErrorModel errmodel, String writerType) {
		// A null suffix becomes empty. With the type "FilePacketWriter" and the suffix "1", the
		// flag is "FilePacketWriter_1" and the location fields use "FilePacketWriter1".
		if (suffix == null) {
			suffix = "";
		}
		if (!"true".equals(request.getParameter(writerType + "_" + suffix))) {
			return null;
		}
		// The error count is noted first, so only errors added while reading this writer's
		// location reject it.
		int errors = errmodel.getErrorCount();
		FileLocationInfo info = LogCollectionAdminHelper.getFileLocationInfo(request, writerType + suffix, "[FILE_NAME]", writerType, errmodel);
		if (info == null || errmodel.getErrorCount() > errors) {
			return null;
		}
		// Id and name are both the writer type.
		FilePacketWriter writer = SshPacketWriter.SSH_PACKET_WRITER_TYPE.equals(writerType) ? new SshPacketWriter() : new FilePacketWriter();
		writer.setId(writerType);
		writer.setName(writerType);
		writer.setLocationInfo(info);
		writer.setChecksumLocationInfo(LogCollectionAdminHelper.getChecksumFileLocationInfo(request, writerType + suffix, errmodel));
		String checksum = request.getParameter("checkSum_" + writerType + suffix);
		// An empty value or "none" leaves the checksum algorithm unset.
		if (checksum != null && checksum.length() > 0 && !checksum.equals("none")) {
			writer.setCheckSumAlgorithm(checksum);
		}
		return writer;
	}

	/**
	 * A database writer to the table the form gives; null when the form does not ask for it or
	 * the table settings have errors.
	 */
	public static DbPacketWriter createDbPacketWriter(HttpServletRequest request, String lbmId, String suffix, ErrorModel errmodel) {
		if (suffix == null) {
			suffix = "";
		}
		String writerType = "DbPacketWriter";
		if (!"true".equals(request.getParameter(writerType + "_" + suffix))) {
			return null;
		}
		// The same error-count check as for file writers: only errors added by this table's
		// settings reject the writer.
		int errors = errmodel.getErrorCount();
		DbLocationInfo info = LogCollectionAdminHelper.getDbLocationInfo(request, writerType + suffix, errmodel);
		if (info == null || errmodel.getErrorCount() > errors) {
			return null;
		}
		DbPacketWriter writer = new DbPacketWriter();
		writer.setId(writerType);
		writer.setName(writerType);
		writer.setLocationInfo(info);
		// The writer keeps the log id it was created for.
		writer.setLbmId(lbmId);
		return writer;
	}
}
