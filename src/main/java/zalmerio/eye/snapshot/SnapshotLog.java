/*
 * Collects raw text lines and log records in memory, and on flush writes them into one snapshot
 * file per log under the base directory, each entry wrapped in SNAPSTART/SNAPEND markers with its
 * source reference. It can also cut queued entries out of that file. A serialized SnapshotLogIndex
 * beside the data keeps each file's first and last record time, and entries are kept in time
 * order: a late record is spliced in through a temporary file. The base directory and log id must
 * be set first, then saveConf or init prepares the snapshot's LogBrowsingManager before addData,
 * removeData and flush, and dispose releases it.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmUtil;

public class SnapshotLog {
	/**
	 * Written after every entry; it falls back to "\n" when the property is unset.
	 */
	public static final String LINE_SEP = System.getProperty("line.separator", "\n");
	protected Logger log = Logger.getLogger(getClass());
	protected String logId = null;
	protected LogBrowsingManager snapLbm = null;
	protected File baseDir = null;
	/**
	 * Pending String or Record entries in arrival order; flushAdd clears it in its finally block,
	 * so entries that failed to write are dropped too.
	 */
	protected ArrayList list = new ArrayList();
	/**
	 * Pending DataReference values to delete; they are handled only by a flush that finds no
	 * pending additions.
	 */
	protected ArrayList removeList = new ArrayList();
	/**
	 * Stays null until init reads a non-empty index file or a flush creates a fresh index.
	 */
	protected SnapshotLogIndex logIndex = null;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public LogBrowsingManager getSnapLbm() {
		return snapLbm;
	}

	public void setSnapLbm(LogBrowsingManager snapLbm) {
		this.snapLbm = snapLbm;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	
	public synchronized void addData(String data) {
		list.add(data);
	}
	
	public synchronized void addData(Record rec) {
		list.add(rec);
	}
	
	/**
	 * Nothing changes on disk here; the entry is removed when flush reaches flushRemove.
	 */
	public void removeData(DataReference ref) {
		removeList.add(ref);
	}
	
	/**
	 * A null or empty log id yields null, which every caller treats as "nothing to do"; a missing
	 * base directory is an error instead.
	 */
	protected File getDataDir() throws Exception {
		if (logId == null || logId.length() == 0) return null;
		if (baseDir == null || !baseDir.exists()) {
			throw new Exception("Snapshot no base directory " + baseDir);
		}
		return new File(baseDir, "data/logs/" + logId + "/Location_0");
	}
	
	protected File getConfDir() throws Exception {
		if (logId == null || logId.length() == 0) return null;
		if (baseDir == null || !baseDir.exists()) {
			throw new Exception("Snapshot no base directory " + baseDir);
		}
		return new File(baseDir, "data/logs/" + logId + "/conf");
	}
	
	/**
	 * snapLbm is built only when conf/<logId>.xml exists. A missing or empty index file leaves
	 * logIndex null, while an unreadable one is logged and replaced by an empty index.
	 */
	public void init() throws Exception {
		File confDir = getConfDir();
		if (confDir == null) return;
		File confFile = new File(confDir, getLogId() + ".xml");
		if (confFile.exists()) { 
			LogBrowsingManager lbm = createSnapLbm();
			setSnapLbm(lbm);
		}
		File indexFile = new File(baseDir, "data/logs/" + logId + "/index").getAbsoluteFile();
		if (indexFile.exists() && indexFile.length() > 0) {
			ObjectInputStream inStream = null;
			try {
				inStream = new ObjectInputStream(new FileInputStream(indexFile));
				logIndex = (SnapshotLogIndex)inStream.readObject();
			} catch(Exception e) {
				log.error("Failed to read serialize object from file " + indexFile, e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();	
					} catch(Exception e) {}
				}
			}
			if (logIndex == null) logIndex = new SnapshotLogIndex();
		}
	}
	
	protected LogBrowsingManager createSnapLbm() throws Exception {
		File confDir = getConfDir();
		if (confDir == null) return null;
		File confFile = new File(confDir, getLogId() + ".xml");
		if (confFile.exists()) {
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(confFile);
			lbm.setTemporary(true);
			return lbm;	
		}
		return null;
	}
	
	/**
	 * Overwrites the whole index file; write errors are only logged, so a flush still finishes
	 * when the index could not be saved.
	 */
	protected synchronized void saveIndex() throws Exception {
		if (logIndex != null) {
			File indexFile = new File(baseDir, "data/logs/" + logId + "/index").getAbsoluteFile();
			ObjectOutputStream outStream = null;
			try {
				outStream = new ObjectOutputStream(new FileOutputStream(indexFile));
				outStream.writeObject(logIndex);
			} catch(Exception e) {
				log.error("Failed to read serialize object from file " + indexFile, e);
			} finally {
				if (outStream != null) {
					try {
						outStream.close();	
					} catch(Exception e) {}
				}
			}
		}	
	}
	
	/**
	 * Additions take priority: with both lists non-empty, removals wait for the next flush call.
	 */
	public synchronized void flush() throws Exception {
		if (list.size() > 0) {
			flushAdd();
		} else if (removeList.size() > 0) {
			flushRemove();
		}
	}
	
	/**
	 * Each entry's time decides where it goes: at or after its file's end time it is appended to
	 * <logId>.log, and otherwise the file is split at the first existing record later than that
	 * time. The bytes before it are copied to snaptmp.log, new entries are written there, and
	 * closeTmpFile appends the rest and swaps the files. Example: records at 100, 200 and 300,
	 * with 200 starting at byte 80, and a new record at 150: bytes 0-79 are copied, the entry is
	 * written, then bytes from 80 follow.
	 */
	protected synchronized void flushAdd() throws Exception  { 
		File dataDir = getDataDir();
		if (dataDir == null) return;
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			throw new Exception("Snapshot Log cannot create log data directory " + dataDir);		
		}
		if (logIndex == null) logIndex = new SnapshotLogIndex();
		File f = new File(dataDir, logId + ".log");
		File tmpFile = new File(dataDir, "snaptmp.log");
		// Drops records whose source reference is already in the snapshot file, so re-adding them
		// does not duplicate entries.
		checkForExists(list, dataDir);
		RandomAccessFile rac = null;
		SnapshotLogFileIndex logFileIndex = null;
		boolean isTempFile = false;
		LogBrowsingManager lbm = null;
		long fromPos = -1;
		long lastposTime = -1;
		long lastTime = -1;
		try {
			// Without snapLbm the index is -1, every time stays -1, and every entry is appended to
			// the end of the file.
			int dateIndex = snapLbm == null ? -1 : snapLbm.getRecordMask().getDateColumnIndex(); 
			for (int i = 0 ; i < list.size() ; i++) {
				Object obj = list.get(i);
				LogRecord rec = null;
				String data = null;
				String dataRef = null;
				if (obj instanceof Record) {
					rec = (LogRecord)obj;
					// Plain strings have no record yet, so they are parsed with snapLbm to find
					// their date.
					data = rec.getOriginalData() == null ? null : rec.getOriginalData().toString();
					dataRef = rec.getKey();				
				} else {
					data = obj.toString();
					if (snapLbm != null && dateIndex >= 0) {
						RecordsMaskTableModel model = snapLbm.getResultFromStringData(data);
						if (model != null && model.getRowCount() > 0) {
							rec = (LogRecord)model.getRecordAt(0);
						}
					}
				}
				long time = -1;
				// Records of special type 2 get no time and are appended wherever the writer
				// currently points.
				if (rec != null && dateIndex >= 0 && !rec.isSpecialType(2)) {
					Object dateObj = rec.getFieldAt(dateIndex);
					if (dateObj != null && dateObj instanceof Date)
						time = ((Date)dateObj).getTime();
				}
				// records falling inside the range currently being rewritten keep using the open file
				if (time > 0 && (lastTime == -1 || lastposTime == -1 || time < lastTime || time >= lastposTime)) {
					SnapshotLogFileIndex fileIndex = logIndex.getFileIndexByTime(time);
					// Switching to another file index first finishes any pending splice on the
					// previous file.
					if (logFileIndex != null && fileIndex != null && logFileIndex != fileIndex) {
						if (rac != null) {
							rac.close();
							if (fromPos >= 0 && isTempFile) {
								closeTmpFile(tmpFile, f, fromPos);
								lastposTime = -1;
								lastTime = -1;
								fromPos = -1;
								isTempFile = false;
							}
							rac = null;	
						}
					}
					logFileIndex = fileIndex;
					if (logFileIndex != null) {
						// At or past the known end the entry is a plain append, and the end time
						// moves forward to it.
						if (time >= logFileIndex.getEndTime()) {
							if (rac != null && isTempFile) {
								rac.close();
								closeTmpFile(tmpFile, f, fromPos);
								lastposTime = -1;
								lastTime = -1;
								fromPos = -1;
								isTempFile = false;
								rac = null;
							}
							if (rac == null) {
								rac = new RandomAccessFile(f, "rw");
								if (rac.length() > 0) rac.seek(rac.length());
							} else {
								rac.seek(rac.length());
							}
							logFileIndex.setEndTime(time);
						} else {
							// Any open writer is finished before a new split, because each splice
							// needs its own prefix copy of the current file.
							if (rac != null) {
								rac.close();
								if (fromPos >= 0 && isTempFile) {
									closeTmpFile(tmpFile, f, fromPos);
									lastposTime = -1;
									lastTime = -1;
									fromPos = -1;
									isTempFile = false;
								}
								rac = null;
							}
							if (time >= logFileIndex.getStartTime()) {
								if (lbm == null) {
									lbm = getLogBrowingManager(f);
								}
								DataReference ref = null;
								// If no later record is found, fromPos stays 0: the entry goes at
								// the start of the temp file and closeTmpFile then appends the
								// whole original file after it.
								fromPos = 0;
								Record foundRec = getRecordbyTime(lbm, time, true);
								if (foundRec != null && (foundRec instanceof LogRecord)) {
									ref = ((LogRecord)foundRec).getDataReference();
									if (ref instanceof MultiFilesDataReference) {
										MultiFilesDataReference multiRef = (MultiFilesDataReference)ref;
										if (multiRef.getDataReferenceCount() > 0) {
											ref = multiRef.getDataReferenceAt(0);
										} 	
									}
									if (ref instanceof FileDataReference) {
										fromPos = ((FileDataReference)ref).getPointer();
									}
								}
								if (foundRec != null && dateIndex >= 0) {
									Object o = foundRec.getFieldAt(dateIndex);
									if (o != null && o instanceof Date) {
										// lastposTime marks where the split happened, so following
										// entries older than it reuse the same temp file.
										lastposTime = ((Date)o).getTime();
									}
									if (fromPos > 0) {
										FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
										copyInfo.setKeepFileLastUpdate(true);
										copyInfo.setNumBytesToCopy(fromPos);
										FileUtil.copy(f, tmpFile, true, null, copyInfo);
										rac = new RandomAccessFile(tmpFile, "rw");
										if (rac.length() > 0) {
											rac.seek(rac.length());
										}
										isTempFile = true;
									}									
								}
								if (rac == null) {
									rac = new RandomAccessFile(tmpFile, "rw");
									isTempFile = true;
								}
								// The start time is lowered only when the entry is inserted at the
								// very head of the file.
								if (fromPos == 0) {
									logFileIndex.setStartTime(time);
								}
							} else {
								// Older than the file's first record: the entry goes first in a
								// new temp file, and the whole original is copied after it later.
								rac = new RandomAccessFile(tmpFile, "rw");
								isTempFile = true;
								fromPos = 0;
								logFileIndex.setStartTime(time);
							}
						}	
					} else {
						// The first timed entry with no matching index gets a new index whose
						// start and end are both that time; rac stays null, so the entry is
						// appended below.
						logFileIndex = new SnapshotLogFileIndex();
						logFileIndex.setStartTime(time);
						logFileIndex.setEndTime(time);
						logFileIndex.setFilePath(f.getName());
					}	
				}
				// Default path when no splice is open: append to the end of the snapshot file.
				if (rac == null) {
					rac = new RandomAccessFile(f, "rw");
					if (rac.length() > 0) {
						rac.seek(rac.length());
					}
				}
				if (data != null) {
					// Entries have the form <[SNAPSTART[sourceRef=key]]>data[SNAPEND] encoded as
					// UTF-8; the sourceRef is empty when there is no record or data reference.
					StringBuffer buffer = new StringBuffer();
					buffer.append("<[SNAPSTART[");
					buffer.append("sourceRef=").append(rec == null || rec.getDataReference() == null ? "" : rec.getDataReference().getKey());
					buffer.append("]]>");
					buffer.append(data);
					buffer.append("[SNAPEND]");
					rac.write(buffer.toString().getBytes("UTF-8"));
					rac.write(LINE_SEP.getBytes());
				} 
				if (logFileIndex != null) {
					logIndex.addFileIndex(logFileIndex);
				}
				// Remembered so the next entry can tell whether it still falls inside the open
				// splice.
				lastTime = time;
			}
			// Completes the last splice, if any, by appending the rest of the original file and
			// replacing it.
			if (rac != null) {
				rac.close();
				if (fromPos >= 0 && isTempFile) {
					closeTmpFile(tmpFile, f, fromPos);
					lastposTime = -1;
					lastTime = -1;
					fromPos = -1;
					isTempFile = false;
				}
				if (logFileIndex != null) {
					logIndex.addFileIndex(logFileIndex);
				}
				rac = null;
			}	
		} finally {
			if (rac != null) {
				try {
					rac.close();
				} catch(Exception e) {}
			}
			if (lbm != null) lbm.dispose();
			list.clear();
			saveIndex();	
		}
	}
	
	/**
	 * Maps each queued LogRecord key to its record, reads the snapshot file one result at a time,
	 * and removes from the list every record whose key equals an entry's sourceRef metadata. The
	 * scan stops early once every key has been matched. Read errors are logged, leaving the list
	 * only partly filtered.
	 */
	protected synchronized void checkForExists(ArrayList list, File dataDir) throws Exception {
		File f = new File(dataDir, logId + ".log");
		if (!f.exists()) return;
		HashMap map = new HashMap();
		for (int i = 0 ; i < list.size() ; i++) {
			Object obj = list.get(i);
			if (obj instanceof LogRecord) {
				String key = ((LogRecord)obj).getKey();
				if (key != null && key.length() > 0) map.put(key, obj);
			}
		}
		if (map.size() > 0) {
			SnapshotFileDataSource ds = null;
			try {
				ds = new SnapshotFileDataSource();
				ds.setFile(f);
				LogDataSourceResult result = null;
				while ((result = ds.nextLogResult()) != null && map.size() > 0) {
					if (ds.getMetaData() != null) {
						Properties prop = result.getMetaDataProp();
						String key = prop.getProperty("sourceRef", null);
						if (key != null && key.length() > 0 && map.containsKey(key)) {
							Object obj = map.remove(key);
							if (obj != null) list.remove(obj);
						}
					}
				}
			} catch(Exception e) {
				log.error("Failed to read file " + f, e);
			} finally {
				if (ds != null) ds.dispose();
			}
		}
	}
	
	/**
	 * Rebuilds the file in snaptmp.log, skipping each referenced entry: the bytes from the
	 * previous entry's end up to this entry's start are copied, and the pointer of the following
	 * record becomes the new end. Example: removing entries at bytes 100-149 and 300-399 copies
	 * 0-99, then 150-299, and closeTmpFile appends from 400 to the end. References must come in
	 * ascending file order, since a start at or before the last end copies nothing.
	 */
	protected synchronized void flushRemove() throws Exception {
		File dataDir = getDataDir();
		if (dataDir == null) return;
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			throw new Exception("Snapshot Log cannot create log data directory " + dataDir);		
		}
		if (logIndex == null) logIndex = new SnapshotLogIndex();
		File f = new File(dataDir, logId + ".log");
		File tmpFile = new File(dataDir, "snaptmp.log");
		SnapshotLogFileIndex logFileIndex = null;	
		LogBrowsingManager lbm = null;
		long fromPos = -1;
		long toPos = -1;
		long lastEndPos = -1;
		boolean dirDeleted = false;
		boolean removed = false;
		try {
			for (int i = 0 ; i < removeList.size() ; i++) {
				DataReference ref = (DataReference)removeList.get(i);
				if (lbm == null) {
					lbm = getLogBrowingManager(f);
				}
				FileDataReference fileRef = getFileDataReference(ref);
				if (fileRef != null) {
					fromPos = fileRef.getPointer();
					// A pointer at or past the end of the file refers to nothing present and is
					// ignored.
					if (fromPos < f.length()) {
						removed = true;
						// An entry starting at byte 0 has no prefix to keep.
						if (fromPos > 0) {
							if (lastEndPos == -1) {
								FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
								copyInfo.setKeepFileLastUpdate(true);
								copyInfo.setNumBytesToCopy(fromPos);
								FileUtil.copy(f, tmpFile, true, true, null, copyInfo);
							} else { 
								if (fromPos > lastEndPos) {
									FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
									copyInfo.setKeepFileLastUpdate(true);
									copyInfo.setNumBytesToCopy(fromPos - lastEndPos);
									if (lastEndPos > 0) copyInfo.setStartFromByte(lastEndPos);
									FileUtil.copy(f, tmpFile, true, true, null, copyInfo);
								}
							}
						}
						// Positions the reader on the removed entry and reads one entry further to
						// learn where the next record begins.
						lbm.getDefaultLinearDataBuilder().reset();
						lbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
						lbm.getNextEntries(1);
						ref = lbm.getDefaultLinearDataBuilder().getCurrentReference();
						if (ref != null) {
							fileRef = getFileDataReference(ref);
							toPos = fileRef.getPointer();			
						}
						// -1 means the removed entry runs to the end of the file, so closeTmpFile
						// appends nothing more.
						if (toPos >= f.length() || toPos <= fromPos) {
							toPos = -1;
						}
						lastEndPos = toPos;
					}
				}
			}
			if (removed) closeTmpFile(tmpFile, f, lastEndPos);
			logFileIndex = logIndex.getFileIndexByPath(f.getName());
			if (logFileIndex == null) {
				logFileIndex = new SnapshotLogFileIndex();
				logFileIndex.setFilePath(f.getName());
			}
			// Recomputes the file's time range from what remains after the removal.
			updateFileIndexerTime(lbm, logFileIndex);
			logIndex.addFileIndex(logFileIndex);
			// The file is missing when nothing was left to keep: no temp file was written, so
			// closeTmpFile deleted the original without a replacement. The log's directory is then
			// deleted, but only while data/logs holds more than one entry.
			if (f != null && !f.exists()) {
				File base = new File(baseDir, "data/logs/");
				File logDir = new File(baseDir, "data/logs/" + logId);
				if( logDir != null && 
						logDir.exists() && 
						base.list() != null &&
						base.list().length > 1 ) {
					try {
						FileUtil.deleteFile(logDir);
						dirDeleted = true;
					} catch (IOException e) {
						log.error("Couldn't delete empty dir " + logDir + "while removing data from snapshot.", e );
					}
				}
			}
		} finally {
			if (lbm != null) lbm.dispose();
			removeList.clear();
			// With its directory gone there is nowhere to write the index.
			if (!dirDeleted) saveIndex();	
		}
	}
	
	/**
	 * Multi-file references are reduced to their first part; any other non-file type is logged and
	 * yields null.
	 */
	protected FileDataReference getFileDataReference(DataReference ref) {
		if (ref == null) return null;
		if (ref instanceof MultiFilesDataReference) {
			MultiFilesDataReference multiRef = (MultiFilesDataReference)ref;
			if (multiRef.getDataReferenceCount() > 0) {
				ref = multiRef.getDataReferenceAt(0);
			} 	
		}
		if (!(ref instanceof FileDataReference)) {
			log.error("data reference is in valid = " + ref);
			return null;
		}
		return (FileDataReference)ref;
	}
	
	/**
	 * Opens a temporary manager from the saved conf that bypasses the proxy, pointed at the file
	 * named f in its log directory; it returns null without a conf file.
	 */
	protected LogBrowsingManager getLogBrowingManager(File f) throws Exception  {
		File confDir = getConfDir();
		if (confDir == null) return null;
		File confFile = new File(confDir, getLogId() + ".xml");
		if (confFile.exists()) {
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(confFile);
			lbm.setTemporary(true);
			lbm.setIgnoreProxy(true);
			if (f != null) {
				LogAdminHelper.updateLogDirectory(lbm, LogAdminHelper.getLogDirectory(lbm), f.getName());
				lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
			}
			return lbm;
		}
		return null;
	}
	
	/**
	 * Adds a temporary filter collection holding one date filter that is strictly after or
	 * strictly before the time, then reads the first or last matching entry. Example: time 1000
	 * with after=true sets the minimum date to 1001. The previously active filter id is restored
	 * afterwards.
	 */
	protected Record getRecordbyTime(LogBrowsingManager lbm, long time, boolean after) throws Exception {
		if (lbm == null) {
			lbm = getLogBrowingManager(null);
		}
		DateFilter dateFilter = new DateFilter();
		dateFilter.setColIndex(lbm.getRecordMask().getDateColumnIndex());
		dateFilter.setColInd(lbm.getRecordMask().getDateColumnIndex());
		if (after) {
			dateFilter.setMinDate(new Date(time + 1));
		} else {
			dateFilter.setMaxDate(new Date(time - 1));
		}
		dateFilter.setIndexing(lbm.getRecordMask());
		FilterCollection col = new FilterCollection();
		col.setId("snapTimeFilter");
		col.setName("snapTimeFilter");
		col.addFilter(dateFilter);
		String activeFilterId = lbm.getFilterManager().getActiveFilterId();
		lbm.getFilterManager().addFilterCollection(col);
		RecordsMaskTableModel model = null;
		if (after) {
			model = lbm.getFirstEntries(1);
		} else {
			model = lbm.getLastEntries(1);
		}
		Record result = null;
		if (model != null && model.getRowCount() > 0) {
			result = model.getRecordAt(0);
		}
		lbm.getFilterManager().setActiveFilterId(activeFilterId);
		return result;
	}
	
	/**
	 * Scans forward from the first entry in batches of 100 for the first dated record that is not
	 * special type 2, then backward from the last entry for the last such record. The row count is
	 * shared by both scans, so once 1000 rows are passed each scan stops after its current batch.
	 * Times are kept only when found.
	 */
	protected void updateFileIndexerTime(LogBrowsingManager lbm, SnapshotLogFileIndex logFileIndex) throws Exception {
		if (lbm == null) {
			lbm = getLogBrowingManager(null);
		}
		int dateIndex = lbm.getRecordMask().getDateColumnIndex();
		if (dateIndex == -1) return;
		RecordsMaskTableModel model = lbm.getFirstEntries(1);
		Record rec = null;
		long time = -1;
		int count = 0;
		while (model != null && time <= 0 && model.getRowCount() > 0) {
			rec = null;
			count += model.getRowCount();
			for (int i = 0 ; i < model.getRowCount() ; i++) {
				rec = model.getRecordAt(i);
				if (rec == null || rec.isSpecialType(2)) continue;
				Object dateObj = rec.getFieldAt(dateIndex);
				if (dateObj == null || !(dateObj instanceof Date)) continue;
				time = ((Date)dateObj).getTime();
				break;
			}
			if (count > 1000) break;
			if (time <= 0) {
				model = lbm.getNextEntries(100);
			}
		}
		if (time > 0) {
			logFileIndex.setStartTime(time);
		}
		time = -1;
		model = lbm.getLastEntries(1);
		while (model != null && time <= 0 && model.getRowCount() > 0) {
			rec = null;
			count += model.getRowCount();
			for (int i = 0 ; i < model.getRowCount() ; i++) {
				rec = model.getRecordAt(i);
				if (rec == null || rec.isSpecialType(2)) continue;
				Object dateObj = rec.getFieldAt(dateIndex);
				if (dateObj == null || !(dateObj instanceof Date)) continue;
				time = ((Date)dateObj).getTime();
				break;
			}
			if (count > 1000) break;
			if (time <= 0) {
				model = lbm.getPrevEntries(100);
			}
		}
		if (time > 0) {
			logFileIndex.setEndTime(time);
		}	
	}
	
	/**
	 * Appends the source from lastPos to its end onto the temp file, then deletes the source and
	 * renames the temp file to it. Example: lastPos 150 on a 500-byte file copies 350 bytes, and a
	 * negative lastPos copies nothing. Delete and rename share one retry counter, with 10 ms
	 * pauses.
	 */
	protected void closeTmpFile(File tmpFile, File source, long lastPos) throws Exception {											  
		if (lastPos >= 0 && lastPos < source.length()) {
			FileUtil.CopyInfo copyInfo = new FileUtil.CopyInfo();
			copyInfo.setKeepFileLastUpdate(true);
			copyInfo.setStartFromByte(lastPos);
			copyInfo.setNumBytesToCopy(source.length() - lastPos);
			FileUtil.copy(source, tmpFile, true, true, null, copyInfo);
		}
		int count = 0;
		while (!source.delete() && count++ < 3) {
			Thread.sleep(10);
		}
		if (tmpFile.exists()) {
			while (!tmpFile.renameTo(source) && count++ <3) {
				Thread.sleep(10);
			}
		}
	}
	
	/**
	 * Derives a local manager from lbm that reads <logId>-prefixed files in the data directory
	 * through SnapshotFileDataSource as UTF-8 without indexing. It gets a unique id from the
	 * current time, records lbm's id as its source, is saved as conf/<logId>.xml, and becomes
	 * snapLbm.
	 */
	public synchronized void saveConf(LogBrowsingManager lbm) throws Exception {
		File dataDir = getDataDir();
		if (dataDir == null) return;
		LbmUtil.LbmUtilRequest request = new LbmUtil.LbmUtilRequest(dataDir.getAbsolutePath(), logId + "{0}", logId + "{string}");
		SimpleLogBrowserBuilder builder = LbmUtil.createLocalLbm(lbm, request);
		builder.setID(logId + "_" + System.currentTimeMillis());
		builder.setName(lbm.getName());
		builder.setUseIndexing(false);
		builder.setUseInDashboard(false);
		builder.setDataSourceFactory(new SimpleDataSourceFactory(SnapshotFileDataSource.class.getName()));
		builder.setCharset("UTF-8");
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(dataDir.getAbsolutePath());
		nameExpr.setZalmerioNamePatternsStr(logId + "{string}");
		nameExprList.add(nameExpr);
		builder.setNameExprList(nameExprList);
		builder.updateBuilder();
		LogBrowsingManager newLbm = builder.getLogBrowserManager();
		newLbm.setSourceLogId(lbm.getId());
		File confDir = getConfDir();
		if (!confDir.exists() && !confDir.mkdirs()) {
			throw new Exception("Snapshot Log cannot create log conf directory " + confDir);		
		}
		File confFile = new File(confDir, getLogId() + ".xml");
		SiteManagment.getAdminInstance().saveLogBrowser(newLbm, confFile.getAbsolutePath());
		newLbm.setTemporary(true);
		setSnapLbm(newLbm);
	}
	
	/**
	 * Releases only snapLbm; the managers made during a flush are disposed by the flush itself.
	 */
	public void dispose() {
		if (snapLbm != null) {
			snapLbm.dispose();
		}	
	}
}
