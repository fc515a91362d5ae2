/*
 * Collects a reader adapter's data so that each run resumes where the last one stopped. collect()
 * loads the saved state of each data source and matches it with the data sources that exist now.
 * It then walks only the new or changed ones, and collectDataSource() moves each to its saved
 * reference, writes its accepted packets through the adapter's writers, commits them and returns
 * new state. The state list and the writers' info keys are rewritten to the meta file after every
 * run that finished matching, while checksums go through the writers' digest. setCollectionRequest
 * must come before collect(), and cancel() may be called from another thread while it runs.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.FileWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterException;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDataSource;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLinearDataSource;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDSMetaData;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDsRequest;

/**
 * Does the collection of a reader adapter over a product data source: it walks the data sources
 * of the request's collection data source, resumes each one after the data collected by the
 * previous run, hands every packet to the adapter's writers and, when a data source is done,
 * commits the writers and saves where it stopped.
 * <p>
 * What a run remembers is saved in the collection infos directory of the handler and adapter
 * (collection.meta): one ZalmerioCollectionDSMetaData a data source and the writers' info keys.
 * The checksums of the written files go to the writers' digest (LogCollectionHelper), because
 * the serialized writer metadata does not keep them.
 */
public class ZalmerioDataSourceReader {

	protected static final Logger log = Logger.getLogger(ZalmerioDataSourceReader.class);

	/**
	 * Name of the state file inside the collection infos directory that the helper gives for the
	 * unit id and the adapter id.
	 */
	public static final String META_FILE_NAME = "collection.meta";

	protected AdapterCollectionRequest request;
	protected ZalmeRioCollectionDataSource ds;
	protected ReaderAdapter adapter;
	protected CollectionAdapterStatus collectionAdapterStatus;
	/**
	 * Volatile because cancel() is called while collect() runs. It is checked before each data
	 * source and each packet, and a data source stopped this way is still committed and its
	 * position saved.
	 */
	protected volatile boolean cancel = false;
	/**
	 * State of the data source collected last, returned by createMetaData(); null until one data
	 * source has finished.
	 */
	protected ZalmerioCollectionDSMetaData currentMeta;
	/**
	 * Counts the packets written over every collect() of this instance; nothing in this class
	 * resets it.
	 */
	protected long packetsCount = 0;

	/**
	 * False when the request carries no product data source or its adapter is no reader.
	 */
	public boolean setCollectionRequest(AdapterCollectionRequest request) {
		this.request = request;
		// ds and adapter are cleared first, so a rejected request cannot leave the previous
		// request's pair for collect() to use.
		ds = null;
		adapter = null;
		if (request == null) {
			return false;
		}
		if (request.getDs() instanceof ZalmeRioCollectionDataSource) {
			ds = (ZalmeRioCollectionDataSource) request.getDs();
		}
		if (request.getAdapter() instanceof ReaderAdapter) {
			adapter = (ReaderAdapter) request.getAdapter();
			// A status given earlier through setCollectionAdapterStatus wins, and the adapter's
			// own status is taken only when none is set yet.
			if (collectionAdapterStatus == null) {
				collectionAdapterStatus = adapter.getStatus();
			}
		}
		return ds != null && adapter != null;
	}

	public void setCollectionAdapterStatus(CollectionAdapterStatus status) {
		this.collectionAdapterStatus = status;
	}

	public void collect() {
		// Without an accepted request no metadata is read or written.
		if (ds == null || adapter == null) {
			return;
		}
		// Collecting all data starts from an empty history, so every data source counts as new and
		// the saved state is replaced at the end.
		List previous = request.isCollectAllData() ? new ArrayList() : loadMetaData();
		// Newest modification time of the previous run, or -1 when there is none. For example,
		// saved states at 1000 and 2500 give 2500, which the update request receives.
		long lastModified = -1;
		for (int i = 0; i < previous.size(); i++) {
			lastModified = Math.max(lastModified, ((ZalmerioCollectionDSMetaData) previous.get(i)).getLastModified());
		}
		List metas = new ArrayList();
		// Keyed by identity, so the data source objects given by ds are matched as instances, not
		// by equals.
		IdentityHashMap previousByDs = new IdentityHashMap();
		// Set only when matching is done, so a failed update or a disconnected source leaves the
		// meta file as it was.
		boolean matched = false;
		try {
			ds.update(false, new ZalmerioCollectionDsRequest(lastModified));
			if (!ds.isConnected()) {
				error("No data to collect from " + adapter.getName(), null);
				return;
			}
			// match every data source of the previous run with a data source of now
			HashSet mapped = new HashSet();
			// Metadata caching is on only for the matching pass and is then set back to its former
			// value.
			boolean cacheMetadata = ds.setFileDataSourceCacheMetadata(true);
			for (int i = 0; i < previous.size(); i++) {
				ZalmerioCollectionDSMetaData meta = (ZalmerioCollectionDSMetaData) previous.get(i);
				// mapped holds the data sources already claimed, so two saved states cannot match
				// the same data source.
				DataSource found = ds.getDataSourceByMetaData(meta, mapped);
				if (found != null) {
					previousByDs.put(found, meta);
				} else {
					// gone (for example rotated away): kept, so it is not collected again if it comes back
					metas.add(meta);
				}
			}
			ds.setFileDataSourceCacheMetadata(cacheMetadata);
			matched = true;
			// the files are walked from the first one that is new or changed since the previous run
			LinearMultiDataSourceManager files = ds.getDataSource() instanceof MultiFilesDataSource ? ((MultiFilesDataSource) ds.getDataSource()).getDataSourceManager() : null;
			if (files != null) {
				int first = 0;
				// Example: for files A, B and C, where A and B match unchanged states and C is
				// new, first ends at 2 and the walk starts at C. If every file is unchanged, first
				// equals the count.
				while (first < files.getDataSourceCount() && !isNewOrChanged(files.getDataSourceAt(first), previousByDs)) {
					first++;
				}
				files.setPosition(first);
			}

			LinearDataSource lds = null;
			while (!cancel && (lds = ds.getNextDataSource()) != null) {
				// This check still skips unchanged files after the first changed one; their state
				// stays in previousByDs and is saved again.
				if (!isNewOrChanged(lds, previousByDs)) {
					continue;
				}
				// Removed here so the finally block does not save the old state next to the new
				// one.
				ZalmerioCollectionDSMetaData prev = (ZalmerioCollectionDSMetaData) previousByDs.remove(lds);
				ZalmerioCollectionDSMetaData meta = collectDataSource(lds, prev);
				if (meta != null) {
					metas.add(meta);
				}
			}
			// Marked committed only when every data source was walked without an exception.
			adapter.getStatus().setCommited(true);
		} catch (PacketWriterException e) {
			error(e.getMessage(), e);
			// Error code 2 also adds the error key "2" to the status.
			if (e.getErrorCode() == 2 && collectionAdapterStatus != null) {
				collectionAdapterStatus.addErrorKey("2");
			}
		} catch (Exception e) {
			error("Failed to collect " + adapter.getName() + ": " + e.getMessage(), e);
		} finally {
			// what this run did not collect stays as the previous run left it
			if (matched) {
				// States of matched data sources that were not collected, because they were
				// unchanged, cancelled or failed, are written back as they were loaded.
				metas.addAll(previousByDs.values());
				saveMetaData(metas);
			}
		}
	}

	/**
	 * True for a data source that the previous run did not see, or whose file has since changed
	 * length or time.
	 */
	protected boolean isNewOrChanged(DataSource lds, IdentityHashMap previousByDs) {
		ZalmerioCollectionDSMetaData prev = (ZalmerioCollectionDSMetaData) previousByDs.get(lds);
		// Anything that cannot be compared as a file is collected: no saved state, not a file data
		// source, or saved metadata of another kind.
		if (prev == null || !(lds instanceof FileDataSource) || !(prev.getDsMetaData() instanceof FileDataSourceMetaData)) {
			return true;
		}
		FileDataSourceMetaData was = (FileDataSourceMetaData) prev.getDsMetaData();
		FileDataSourceMetaData now = ((FileDataSource) lds).getMetaData(-1, -1);
		// A change of length or time in either direction counts, so a file that got shorter is
		// read again from its saved reference.
		return now.getLength() != was.getLength() || now.getLastModified() != was.getLastModified();
	}

	/**
	 * Collects one data source from where the previous run stopped and returns what this run
	 * knows about it now.
	 */
	protected ZalmerioCollectionDSMetaData collectDataSource(LinearDataSource lds, ZalmerioCollectionDSMetaData prev) throws Exception {
		// Writer metadata of the previous run for this data source; null for a new data source.
		HashMap prevWritersMeta = prev != null ? prev.getWritersMetaData() : null;
		// A saved reference moves the data source past what was already collected, and a key that
		// gives no reference leaves it at its start. Checksums are restored before getWriterInfo
		// so the writers receive metadata that carries them.
		if (prev != null && prev.getRefKey() != null) {
			DataReference ref = DataReference.createInstanceFromKey(prev.getRefKey());
			if (ref != null) {
				lds.goToByRef(ref);
			}
			restoreChecksums(prevWritersMeta);
		}
		WriterInfo info = ds.getWriterInfo(true, prevWritersMeta);
		info.setChId(request.getChId());
		info.setCaId(adapter.getId());
		// The writers resume from previous metadata only when there is some.
		info.setReadMetaData(prevWritersMeta != null && !prevWritersMeta.isEmpty());
		// Writers may return their starting metadata, and null becomes an empty map so that packet
		// metadata can be merged into it.
		HashMap writersMeta = adapter.updateWriters(info);
		if (writersMeta == null) {
			writersMeta = new HashMap();
		}
		// the writers' current metadata, which a writer rotating its file updates while writing
		info.setWritersMetaData(writersMeta);
		DataPacket packet = null;
		while (!cancel && (packet = nextPacket(lds)) != null) {
			// A packet is dropped first by the data source's own acceptance, then by the request's
			// filter manager when there is one.
			if (!ds.dataPacketAccepted(packet)) {
				continue;
			}
			if (request.getFilterMgr() != null && !request.getFilterMgr().accept(packet)) {
				continue;
			}
			HashMap md = adapter.writePacket(packet);
			if (md != null && !md.isEmpty()) {
				// Metadata returned for a packet replaces earlier entries with the same key, so
				// the map keeps each writer's latest state.
				writersMeta.putAll(md);
			}
			packetsCount++;
		}
		// The map is set on the writer info again after commit and then stored through the
		// adapter; the writers' locations are gathered into the result after that.
		adapter.commit(info);
		info.setWritersMetaData(writersMeta);
		adapter.updateWritersMetaData(info);
		addResults();

		ZalmerioCollectionDSMetaData meta = new ZalmerioCollectionDSMetaData(lds.getMetaData());
		// The resume point comes from the collection data source's reference, else from the walked
		// data source's. When neither gives one, the previous key is kept, so the next run resumes
		// where this one began.
		DataReference ref = ds.getRef();
		if (ref == null) {
			ref = lds.getRef();
		}
		meta.setRefKey(ref != null ? ref.getKey() : (prev != null ? prev.getRefKey() : null));
		meta.setWritersMetaData(writersMeta);
		// This refreshed time becomes part of the maximum that the next run passes in its update
		// request.
		ds.updateLastModified();
		meta.setLastModified(ds.getLastModified());
		// Called once the metadata is final, so each digest entry takes the checksum left after
		// the last write.
		saveChecksums(writersMeta, info);
		currentMeta = meta;
		return meta;
	}

	protected DataPacket nextPacket(LinearDataSource lds) throws Exception {
		// The linear and log kinds of collection data source keep their own cursor and ignore lds;
		// any other kind reads the packet at lds.next().
		if (ds instanceof ZalmeRioCollectionLinearDataSource) {
			return ((ZalmeRioCollectionLinearDataSource) ds).getNextPacket();
		}
		if (ds instanceof ZalmeRioCollectionLogDataSource) {
			return ((ZalmeRioCollectionLogDataSource) ds).getNextPacket();
		}
		return ds.getNextPacket(lds, lds.next());
	}

	protected void addResults() {
		// Without a result nothing is added; inactive writers and writers without a location are
		// left out.
		if (adapter.getResult() == null) {
			return;
		}
		List writers = adapter.getWriters();
		for (int i = 0; writers != null && i < writers.size(); i++) {
			PacketWriter pw = (PacketWriter) writers.get(i);
			if (pw.isActive()) {
				LocationInfoWrapper w = pw.getLocationInfoWrapper();
				if (w != null) {
					adapter.getResult().addLocationInfoWrapper(w);
				}
			}
		}
	}

	/**
	 * The key of a written file in the writers' digest: its parent path, "\" and its name.
	 */
	protected static String getDigestKey(FileWriterMetaData md) {
		FileLocationInfo target = md.getFileLocationInfoTarget();
		if (target == null || target.getFileNamePattern() == null) {
			return null;
		}
		String name = target.getFileNamePattern();
		File f = target.getPath() != null ? new File(target.getPath(), name) : new File(name);
		// Example: path "/data" and pattern "out.log" give "/data\out.log"; a relative path is
		// first resolved against the working directory. When the target or its pattern is missing
		// the key is null and callers skip the entry.
		return f.getAbsoluteFile().getParentFile().getAbsolutePath() + "\\" + f.getName();
	}

	protected FileLocationInfo getChecksumLocationInfo(PacketWriterMetaData md) {
		// The writer's own checksum location comes first, then the adapter's, then the system
		// default; the result is null when none is set or there is no system manager.
		FileLocationInfo csli = md.getChecksumLocationInfo();
		if (csli == null) {
			csli = adapter.getChecksumLocationInfo();
		}
		if (csli == null) {
			LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
			csli = sysMgr != null ? sysMgr.getDefaultChecksumLocationInfo() : null;
		}
		return csli;
	}

	/**
	 * Gives the file metadata of the previous run back its checksums from the writers' digest.
	 */
	protected void restoreChecksums(HashMap writersMeta) {
		if (writersMeta == null) {
			return;
		}
		Iterator it = writersMeta.values().iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof FileWriterMetaData) {
				FileWriterMetaData md = (FileWriterMetaData) o;
				// The digest is read again for each file entry, because each entry may name
				// another checksum location.
				Properties prop = LogCollectionHelper.getWritersMeta(getChecksumLocationInfo(md), request.getChId(), adapter.getId());
				String key = getDigestKey(md);
				String checksum = prop != null && key != null ? prop.getProperty(key) : null;
				// Only the text before the first ';' is restored; for example, a stored "a1;b2"
				// gives "a1". A missing key sets the checksum to null.
				if (checksum != null && checksum.indexOf(';') != -1) {
					checksum = checksum.substring(0, checksum.indexOf(';'));
				}
				md.setCheckSum(checksum);
			}
		}
	}

	/**
	 * Records the checksum of every written file in the writers' digest.
	 */
	protected void saveChecksums(HashMap writersMeta, WriterInfo info) {
		// writersMeta is not null here, because collectDataSource replaces a null map with an
		// empty one.
		Iterator it = writersMeta.values().iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof FileWriterMetaData)) {
				continue;
			}
			FileWriterMetaData md = (FileWriterMetaData) o;
			// Entries without a checksum or without a digest key are skipped, so their earlier
			// digest value stays.
			if (md.getCheckSum() == null) {
				continue;
			}
			String key = getDigestKey(md);
			if (key == null) {
				continue;
			}
			// The writer info's metadata location comes before the writer's checksum location.
			FileLocationInfo csli = info.getMetaDataLocationInfo() != null ? info.getMetaDataLocationInfo() : getChecksumLocationInfo(md);
			// Read, updated and saved once per file, so files that share a location build up in
			// the same digest.
			Properties prop = LogCollectionHelper.getWritersMeta(csli, request.getChId(), adapter.getId());
			if (prop == null) {
				prop = new Properties();
			}
			prop.setProperty(key, md.getCheckSum());
			LogCollectionHelper.saveWriterMetaDatasDigest(prop, csli, request.getChId(), adapter.getId());
		}
	}

	protected File getMetaFile() {
		String dir = LogCollectionHelper.getCollectionInfosDirectory(request.getChId(), adapter.getId());
		// Null when the helper gives no directory; loading then returns nothing and saving is
		// skipped.
		return dir != null ? new File(dir, META_FILE_NAME) : null;
	}

	/**
	 * What the previous run saved, or an empty list. The writers get back their info keys.
	 */
	protected List loadMetaData() {
		List result = new ArrayList();
		File file = getMetaFile();
		if (file == null || !file.exists()) {
			return result;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// Read in the order saveMetaData writes: the state list, then the map from writer id
			// to writer info key.
			List list = (List) in.readObject();
			HashMap keys = (HashMap) in.readObject();
			if (list != null) {
				result.addAll(list);
			}
			// Done only after both objects were read; any read or cast failure is logged and the
			// run goes on with an empty history.
			adapter.initWritersFromKeys(keys);
		} catch (Exception e) {
			log.error("Failed to read collection meta data " + file, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	protected void saveMetaData(List metas) {
		File file = getMetaFile();
		if (file == null) {
			return;
		}
		HashMap keys = new HashMap();
		List writers = adapter.getWriters();
		for (int i = 0; writers != null && i < writers.size(); i++) {
			PacketWriter pw = (PacketWriter) writers.get(i);
			// Only writers that have both an id and an info key are recorded.
			if (pw.getId() != null && pw.getWriterInfoKey() != null) {
				keys.put(pw.getId(), pw.getWriterInfoKey());
			}
		}
		// The directory is created on the first save, and the file is replaced whole each time.
		file.getParentFile().mkdirs();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			// Copied into an ArrayList, so the stored object is a plain list whatever kind of list
			// metas is.
			out.writeObject(new ArrayList(metas));
			out.writeObject(keys);
		} catch (Exception e) {
			log.error("Failed to save collection meta data " + file, e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks the adapter status as failed and sends the adapter's alert tasks, unless the last
	 * success or the last alert is too recent for the request's thresholds.
	 */
	protected void error(String message, Exception e) {
		log.error(message, e);
		// A status set from outside wins over the adapter's own status.
		CollectionAdapterStatus status = collectionAdapterStatus != null ? collectionAdapterStatus : adapter.getStatus();
		if (status != null) {
			status.addErrorMessage(message);
		}
		long now = System.currentTimeMillis();
		long firstAfter = request.getMinTimeForFirstAlert();
		// Alerts wait until the failure has lasted minTimeForFirstAlert since the last success; a
		// negative threshold or no recorded success lets them through at once. Example: a
		// threshold of 600000 ms with the last success 300000 ms ago gives false.
		boolean failingLongEnough = firstAfter < 0 || request.getLastSuccessfulRun() <= 0 || now - request.getLastSuccessfulRun() >= firstAfter;
		// Alerts are spaced by minTimeForSuccessiveAlerts, and when no alert has been sent yet the
		// last alert counts as old enough.
		boolean lastAlertOld = request.getLastAlertSent() <= 0 || now - request.getLastAlertSent() >= request.getMinTimeForSuccessiveAlerts();
		if (failingLongEnough && lastAlertOld && adapter.getTasks() != null && adapter.getTasks().size() > 0) {
			ZalmerioDataSourceReaderHelper.sendAlerts(adapter, getCollectionUnitName(), message);
			if (status != null) {
				status.setAlertSent(true);
			}
		}
	}

	protected String getCollectionUnitName() {
		// Alerts name the collection unit of the request's chId, or the adapter when that unit is
		// unknown.
		CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(request.getChId());
		return cu != null ? cu.getName() : adapter.getName();
	}

	/**
	 * What this run knows about the data source it collected last.
	 */
	public DataSourceMetaData createMetaData() {
		return currentMeta;
	}

	public void cancel() {
		// Only raises the flag; the running collect() stops at its next check.
		cancel = true;
	}

	public void close() {
		if (ds != null) {
			ds.close();
		}
	}

	public long getPacketsCount() {
		return packetsCount;
	}

	public CollectionAdapter getAdapter() {
		return adapter;
	}
}
