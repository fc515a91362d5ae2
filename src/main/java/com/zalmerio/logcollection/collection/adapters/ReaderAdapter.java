/*
 * Base for adapters that pull data packets one at a time from a subclass and pass each one to a
 * list of packet writers. The writer list is filled from the PacketWriters XML element in
 * setConfiguration, or by addWriter and setWriters. init creates a fresh result and status, adds
 * the system default writer when the list is empty, and initializes each active writer with the
 * adapter id and request channel id. collect then loops getNextPacket until it returns null or
 * cancel is set, sending each packet through writePacket. The update, commit, close and lookup
 * methods walk the same shared list, and finish notifies listeners with a FINISH event that
 * carries the result.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.AdapterCollectionInfo;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.collection.CollectionAdapterResult;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.reader.ReaderAdapterStatus;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterException;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Base reader adapter. This adapter reads data with {@link #getNextPacket()} or {@link #collect()} methods and writes packets with provided writers.<br>
 * To write packets data should be cycled in {@link #collect()} method.<br>
 * Each reader should implement {@link #getNextPacket()} method in which reading should be handled and returned next data packet
 *
 */
public abstract class ReaderAdapter extends CollectionAdapter  {
	
	/**
	 * Value returned by getType for every reader adapter.
	 */
	public static final String READER_TYPE = "reader";
	
	/**
	 * List of {@link PacketWriter}s
	 */
	protected List writers = new LinkedList();
		
	/**
	 * Adds packet writer to list
	 * @param writer
	 */
	public void addWriter(PacketWriter writer) {
		// A null writer is ignored rather than stored.
		if (writer != null) 
			writers.add(writer);
	}
	
	/**
	 * Finds packet writer by id
	 * @param id
	 * @return
	 */
	public PacketWriter getWriterById(String id) {
		// Returns the first writer in list order whose id equals the argument. Writers with a null
		// id are skipped, and a null argument never matches.
		if (writers != null) {
			PacketWriter pw = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.getId() != null && pw.getId().equals(id))
					return pw;
			}
			return null;
		}
		
		return null;
	}
	
	/**
	 * Finds packet writers by type
	 * @param type
	 * @return
	 */
	public PacketWriter[] getWritersByType(String type) {
		// Matches are kept in list order. When none match, the result is an empty array, not null.
		List list = new LinkedList();
		if (writers != null) {
			PacketWriter pw = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.getType() != null && pw.getType().equals(type)) 
					list.add(pw);
			}
		}
		
		return (PacketWriter[])list.toArray(new PacketWriter[list.size()]);
	}
	
	/**
	 * A null or empty set means no filter, so every writer is returned. For example, with types
	 * {a, b} and writers of types a, c, b in that order, the result is [a, b].
	 */
	public PacketWriter[] getWritersByTypes(HashSet types) {
		if (types != null && !types.isEmpty()) {
			List list = new LinkedList();
			if (writers != null) {
				PacketWriter pw = null;
				for (int i = 0; i < writers.size(); i++) {
					pw = (PacketWriter)writers.get(i);
					if (pw.getType() != null && types.contains(pw.getType())) 
						list.add(pw);
				}
			}
			return (PacketWriter[])list.toArray(new PacketWriter[list.size()]);
		} else
			return (PacketWriter[])writers.toArray(new PacketWriter[writers.size()]);
	}

	/**
	 * Initializes reader
	 * @return
	 */
	public CollectionAdapterStatus init() {
		// Each init replaces any earlier result with a new one stamped with the current time.
		result = new CollectionAdapterResult(System.currentTimeMillis());
		result.setAdapterId(getId());
		CollectionAdapterStatus status = new ReaderAdapterStatus();
		
		// init writers
		if (writers != null) {
			PacketWriter pw = null;
			PacketWriterStatus pwStatus = null;
			// One WriterInfo is shared by all writers. It carries this adapter's id and, only when
			// a request is set, the request's chId.
			WriterInfo writerInfo = new WriterInfo();
			writerInfo.setCaId(getId());
			if (request != null)
				writerInfo.setChId(request.getChId());
			// With no configured writers, the system default writer is added to the list itself,
			// so later writePacket, commit and close calls use it too. If there is no system
			// manager, the list stays empty.
			if (writers.size() == 0) {
				LogCollectionSystemManager mgr = LogCollectionManager.getInstance().getSystemMgr();
				if (mgr != null) {
					pw = mgr.getDefaultPacketWriter();
					writers.add(pw);
				}
			}
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				// Inactive writers are skipped and get no status. A null status from init is not
				// recorded.
				if (pw.isActive()) {
					pwStatus = pw.init(writerInfo);
					if (pwStatus != null) 
						((ReaderAdapterStatus)status).addWriterStatus(pwStatus);
				}
			}
		}
				
		// The status is stored on the adapter as well as returned.
		setStatus(status);
		
		return status;
	}
	
	/**
	 * No connection needed
	 */
	public void connect() throws Exception {
	}
		
	/**
	 * Reading cycle 
	 */
	public void collect() {
		DataPacket dataPacket = null;
		try {
			// cancel is checked before each read, so a packet that has already been read is still
			// written before the loop sees the flag.
			while (!cancel && (dataPacket = getNextPacket()) != null) {
				writePacket(dataPacket);
			}
		} catch (Exception e) {
			// Any exception from reading or writing ends the whole cycle once it is logged.
			// Packets written earlier stay written, and collect itself does not throw.
			log.error("Failed to read next packet", e);
		}
	}
	
	/**
	 * Gets next packet
	 * @throws Exception
	 * @return
	 */
	protected abstract DataPacket getNextPacket() throws Exception;
	
	/**
	 * Writes packet
	 * @param dataPacket
	 * @return {@link HashMap} with writers meta data
	 * @throws Exception
	 */
	public HashMap writePacket(DataPacket dataPacket) throws Exception { 
		// Results are keyed by writer key, and writers that return null metadata are left out. Two
		// writers with the same key keep only the later one's metadata. An exception from any
		// writer propagates and skips the writers after it.
		HashMap writersMetaData = new HashMap();
		
		if (writers != null) {
			PacketWriter pw = null;
			PacketWriterMetaData md = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					md = pw.writePacket(dataPacket);
					if (md != null) 
						writersMetaData.put(pw.getWriterKey(), md);
				}
			}
		}
		
		return writersMetaData;
	}
	
	/**
	 * Nothing to stop
	 */
	public void stop() {
	}
	
	/**
	 * Closes writers
	 */
	public void close() {
		if (writers != null) {
			PacketWriter pw = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				// Every writer is closed, active or not.
				pw.close();
			}
		}
	}
	
	/**
	 * Returns adapter collection info {@link AdapterCollectionInfo}
	 */
	public AdapterCollectionInfo getAdapterCollectionInfo() {
		return null;
	}
		
	/**
	 * Sets adapter properties from configuration xml element
	 */
	public void setConfiguration(Element elem) {
		// The parent configuration is read first. Each PacketWriter child element is then
		// instantiated and configured, and the new writers are appended to any already in the
		// list.
		super.setConfiguration(elem);
		
		Element pwElem = XMLUtil.getFirstElementByTagName(elem, "PacketWriters"); //$NON-NLS-1$
		if (pwElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(pwElem, "PacketWriter"); //$NON-NLS-1$
			if (list != null) {
				Element e = null;
				PacketWriter pw = null;
				for (int i = 0; i < list.size(); i++) {
					e = (Element)list.get(i);
				    
					pw = (PacketWriter)Configurator.createInstance(e);
				    if (pw != null) {
				    	pw.setConfiguration(e);
				    	addWriter(pw);
				    }
				}
			}
		}
	}
	
	/**
	 * Mirror of setConfiguration. The PacketWriters element is appended even when the list is
	 * empty, and writers returning a null element are left out.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem != null && writers != null) {
			PacketWriter pw = null;
			Element e = null;
			Element pwElem = doc.createElement("PacketWriters"); //$NON-NLS-1$
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				e = pw.getConfiguration(doc);
				if (e != null)
					pwElem.appendChild(e);	
			}
			elem.appendChild(pwElem);
		}
		return elem;
	}
	
	public String getType() {
		return READER_TYPE;
	}


	/**
	 * Returns the field itself, so changes to the returned list change this adapter's writers.
	 */
	public List getWriters() {
		return writers;
	}


	/**
	 * A null list turns the null-guarded loops below into no-ops.
	 */
	public void setWriters(List writers) {
		this.writers = writers;
	}
	
	/**
	 * Null info returns null rather than an empty map. A PacketWriterException from a writer is
	 * rethrown at once, skipping the remaining writers. Any other exception is logged and the loop
	 * continues.
	 */
	public HashMap updateWriters(WriterInfo info) throws PacketWriterException {
		if (info == null)
			return null;
		
		HashMap writersMetaData = new HashMap();
		
		if (writers != null) {
			PacketWriter pw = null;
			PacketWriterMetaData md = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					try {
						md = pw.update(info);
						if (md != null)
							writersMetaData.put(pw.getWriterKey(), md);
					} catch (PacketWriterException writerException) {
						throw writerException;
					} catch (Exception e) {
						log.error(new StringBuilder("Failed to write packet to writer ").append(pw.getName()).append("[").append(pw.getId()).append("]").toString(), e);				
					}
				}
			}
		}
		
		return writersMetaData;
	}
	
	public boolean updateWritersMetaData(WriterInfo info) {
		// Starts true and turns false if any active writer returns a null or error status. All
		// active writers are still updated after a failure. Null info or a null list yields true.
		boolean result = true;
		if (info == null || writers == null)
			return result;
				
		PacketWriter pw = null;
		PacketWriterStatus status = null;
		for (int i = 0; i < writers.size(); i++) {
			pw = (PacketWriter)writers.get(i);
			if (pw.isActive()) {
				status = pw.updateWritersMetaData(info);
				boolean updateOk = status != null && !status.isError();
				if (!updateOk)
					result = false;
			}
		}
		return result;
	}
	
	/**
	 * keys maps writer id to info key. Writers without an id or without an entry are left
	 * untouched.
	 */
	public void initWritersFromKeys(HashMap keys) {
		if (writers == null || keys == null)
			return;
		
		PacketWriter pw = null;
		String key = null;
		for (int i = 0; i < writers.size(); i++) {
			pw = (PacketWriter)writers.get(i);
			if (pw.getId() != null) {
				key = (String)keys.get(pw.getId());
				if (key != null) 
					pw.initFromInfoKey(key);
			}
		}
	}
	
	/**
	 * Adds the writer's location info wrapper to the current result. Nothing happens before init
	 * has created a result.
	 */
	protected void updateResult(PacketWriter pw) {
		if (getResult() != null) 
			getResult().addLocationInfoWrapper(pw.getLocationInfoWrapper());
	}
	
	/**
	 * One event is built and handed to every listener in list order.
	 */
	protected void finish() {
		if (listeners != null && listeners.size() > 0) {
			CollectionAdapterListener listener = null;
			CollectionAdapterEvent event = createFinishedCollectingEvent();
			for (int i = 0; i < listeners.size(); i++) {
				listener = (CollectionAdapterListener)listeners.get(i);
				listener.handleCollectionAdapterEvent(event);
			}
		}
	}
	
	/**
	 * Carries the result field set by init, which is still null if init has not run.
	 */
	protected CollectionAdapterEvent createFinishedCollectingEvent() {
		CollectionAdapterEvent event = new CollectionAdapterEvent();
		event.setType("FINISH");
		event.setResult(result);

		return event;
	}
	
	/**
	 * Maps writer id to target id for every writer, active or not. Writers sharing an id leave
	 * only the last one's target.
	 */
	public HashMap getWritersTargets() {
		HashMap map = new HashMap();
		if (writers != null) {
			PacketWriter pw = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				map.put(pw.getId(), pw.getTargetId());
			}
		}
		
		return map;
	}
	
	public boolean commit(WriterInfo info) {
		boolean committed = false;
		if (writers != null) {
			PacketWriter pw = null;
			boolean pwCommitted;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					try {
						// commit is called before the OR, so every active writer commits even
						// after an earlier one returned true. The method returns true if at least
						// one writer committed, and a failing writer is logged without stopping
						// the others.
						pwCommitted = pw.commit();
						committed = committed || pwCommitted;
					} catch (Exception e) {
						log.error(new StringBuilder("Failed to commit by writer ").append(pw.getName()).append("[").append(pw.getId()).append("]").toString(), e);				
					}
				}
			}
		}
		
		return committed;
	}
	
	public void removeExternalWritersMetaDataDirs(String dir) {
		if (writers != null) {
			LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
			// The system default checksum location stands in for any writer that has none of its
			// own.
			FileLocationInfo defaultChecksumInfo = sysMgr.getDefaultChecksumLocationInfo();
			PacketWriter pw = null;
			FileLocationInfo checksumInfo = null;
			String path = null;
			Account acc = null;
			File metaDataDir = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw != null) {
					checksumInfo = pw.getChecksumLocationInfo();
					if (checksumInfo == null && defaultChecksumInfo != null) 
						checksumInfo = defaultChecksumInfo;
					if (checksumInfo != null) {
						path = checksumInfo.getPath();
						acc = checksumInfo.getAccount();
						// Only local locations, those without an account, have the dir
						// subdirectory deleted. Locations with an account are skipped. A delete
						// failure is logged and the loop moves on.
						if (acc == null) { 
							// local files 
							metaDataDir = new File(path, dir);
							if (metaDataDir.exists()) {
								try {
									FileUtil.deleteFile(metaDataDir);
								} catch (IOException e) {
									log.error(new StringBuilder("Failed to remove external meta data directory ").append(metaDataDir).toString(), e);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the checksum location of the first writer in list order that has one. Unlike
	 * removeExternalWritersMetaDataDirs, there is no fallback to the system default, so this
	 * returns null when no writer has one.
	 */
	public FileLocationInfo getChecksumLocationInfo() {
		if (writers != null) {
			PacketWriter pw = null;
			FileLocationInfo checksumLocationInfo = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				checksumLocationInfo = pw.getChecksumLocationInfo();
				if (checksumLocationInfo != null) 
					return checksumLocationInfo;
			}
		}
		
		return null;
	}
}
