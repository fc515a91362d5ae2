/*
 * Reads a Windows event log over WMI one record at a time, forward or backward, for the log named
 * by logName. Connecting runs an init script whose output fixes oldestRecord and newestRecord.
 * Each later fetch builds a WQL query around currentRecordNumber, runs a second script into a
 * temporary file, and parses the events into the data buffer in reverse of the script's order.
 * nextEvent and prevEvent walk pointer through that buffer and refetch at its ends or when unfit
 * is set; goTo, seekToLine and goToEnd set unfit to force a fresh window. connect, nextEvent,
 * prevEvent, seekToLine, goToEnd and getEventsCount hold lock and reconnect on demand.
 */
package zalmerio.eye.data.log.winevent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.media.wmi.WMIMedia;
import zalmerio.eye.media.wmi.WMIProcessMedia;
import zalmerio.eye.media.wmi.WMIQuery;

/**
 * This class provides an access to WMI events.
 * 
 */

public class WMIWinEventInputSource extends AbstractWinEventInputSource {
	/** Date format for parsing time from wmi console */
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Entries are separated by ',' and each reads type=name, where several names for one type may
	 * be joined with ';'; the static block turns them into typesMap.
	 */
	protected final static String typesMapStr = Configuration.getInstance().getPropertiesManager().getProperty(
			"wmiWinEvent.namesToTypes",
			"0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");
	/** Map for relating string value for type and int. */
	
	protected static HashMap typesMap = new HashMap();

	/** Object to iterate log records. */
	protected WMIMedia wmiMedia;

	/** Object to lock on any calls to wmi object. */
	protected Object lock = new Object();

	/** Array of values for every record index. */
	protected IndexInfo indexes[];

	/** List of data rows read from wmi. */
	protected ArrayList data = new ArrayList();

	/** Current record number. */
	protected int currentRecordNumber = -1;

	/** boolean flag stating whether we need to read the data from Win32_NTLogEvent after setting the logFile */
	protected boolean unfit;

	/** newest Record number in the logFile. */
	protected int newestRecord = -1;
	
	/** Max events could be read at once. */
	protected int maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"wmiWinEvent.maxRows", 100);
	
	/** Time of last access to the analyser. */
	protected long lastAccessTime = -1;
	/** Directory for temporary query result files. */
	protected File dir;
	
	/** Current pointer in the data buffer. */
	protected int pointer = -1;

	/** Line read ahead and pushed back for the next read. */
	protected String lastLine = null;
	
	static {
		// loading string->type map
		HashMap map = new HashMap();
		// Builds into a local map and assigns typesMap only after every entry has parsed, so a
		// non-numeric type leaves typesMap empty and updateData falls back to its built-in names.
		if (typesMapStr != null && typesMapStr.length() > 0) {
			try {
				String[] types = typesMapStr.split(",");
				if (types != null) {
					for (int i = 0; i < types.length; i++) {
						String typeStr = types[i];
						int index = typeStr.indexOf("=");
						// Entries with no '=' or with nothing before it are skipped.
						if (index <= 0) {
							continue;
						}
						Integer type = new Integer(typeStr.substring(0, index));
						String value = typeStr.substring(index + 1);
						String[] names = value.split(";");
						if (names != null) {
							for (int j = 0; j < names.length; j++) {
								String name = names[j];
								// Names are stored lowercased because updateData looks them up by
								// the lowercased type name; a name listed twice keeps the last
								// type.
								map.put(name.toLowerCase(), type);
							}
						}
					}
				}
				typesMap = map;
			} catch (Exception th) {
				log.error("wmi failed to load typesMapStr" + typesMapStr);
			}
		}

	}

	/**
	 * Temporary query result files go under temp/wmi in the configured root; connect0 creates the
	 * directory.
	 */
	public WMIWinEventInputSource() {
		dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/wmi/").getAbsoluteFile();
	}
	
	/**
	 * Connects to the remote host, closing any existing connection first.
	 */
	@Override
	public void connect() {
		// Unlike connect0, an open connection is dropped first so a reconnect re-reads the record
		// range.
		synchronized (lock) {
			if (isConnected()) {
				close0();
			}
			connect0();
		}

	}

	/**
	 * connected is set only by initIndexes once it finds at least one record, so isConnected stays
	 * false if the directory cannot be made or no records are returned; data is recreated here
	 * because close0 nulls it.
	 */
	public void connect0() {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log.error("Failed to create directories for " + dir);
				return;
			}
		}
		if (data == null) {
			data = new ArrayList();
		}
		wmiMedia = new WMIProcessMedia(); 
		
		wmiMedia.connect(authAccount, getMachineName());
		connected = false;
		try {
			initIndexes();
		} catch (Exception ex) {
			log.error("Failed to init indexes", ex);
		}

	}

	/**
	 * Initialize indexes and the oldest and newest record numbers.
	 * 
	 * @throws Exception
	 */

	protected void initIndexes() throws Exception {
		if (wmiMedia == null) {
			return;
		}
		// The init script writes to a temporary file that the outer finally deletes whatever
		// happens.
		File f = File.createTempFile("winEventWMI", ".txt", dir);
		WMIQuery query = null;
		try {
			query = new WMIQuery("conf/scripts/win32/WinEventInit.vbs", logName, null);

			wmiMedia.executeWMIQuery(query, f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			try {
				ArrayList list = new ArrayList();
				String line = null;
				boolean isStarted = false;
				int maxIndex = 0;
				while ((line = readLine(reader)) != null) {
					// Lines before the result marker are ignored; after it each nonblank line
					// holds an index and a record number, and lines that do not parse are dropped.
					if (line.startsWith("****START RESULT***")) {
						isStarted = true;
						continue;
					}
					if (isStarted) {
						line = line.trim();
						if (line.length() > 0) {
							StringTokenizer tokens = new StringTokenizer(line);
							try {
								IndexInfo info = new IndexInfo();
								info.index = Integer.parseInt(tokens.nextToken());
								info.recordNumber = Integer.parseInt(tokens.nextToken());
								list.add(info);
								maxIndex = info.index;
							} catch (Exception th) {
								// skip lines that cannot be parsed
							}
						}
					}
				}
				indexes = new IndexInfo[list.size()];
				// Reverses the list so the last line becomes indexes[0], and rebases index as
				// maxIndex minus the read index. Example: lines '0 500', '1 499', '2 498' give
				// maxIndex 2 and entries {0,498}, {1,499}, {2,500}, so oldestRecord is 498 and
				// newestRecord 500.
				for (int i = list.size(); --i >= 0;) {
					int j = list.size() - i - 1;
					IndexInfo info = (IndexInfo) list.get(i);
					info.index = maxIndex - info.index;
					indexes[j] = info;
				}
				if (indexes.length > 0) {
					oldestRecord = indexes[0].recordNumber;
					newestRecord = indexes[indexes.length - 1].recordNumber;
					connected = true;
				}
			} catch (Exception th) {
				log.error("Failed to read result of initIndexes with query " + query.getQuery(), th);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception th) {
						// ignore
					}
				}
			}
		} finally {
			f.delete();
		}

	}

	/**
	 * Updates the data list using data from WMI. Data is read incrementaly,
	 * around the current record number.
	 * 
	 * @param forward
	 *            - true if the navigation direction is forward.
	 */
	protected void updateData(boolean forward) {
		// Backward fetches run only while records exist before currentRecordNumber or a seek is
		// pending; otherwise data and pointer stay as they are, which is how prevEvent stops at
		// the oldest record.
		if (forward || unfit || currentRecordNumber > oldestRecord) {
			String cmd = createDataQuery(forward);
			File f = null;
			try {
				f = File.createTempFile("winEventWMIData", ".txt", dir);
				WMIQuery query = new WMIQuery("conf/scripts/win32/WinEvent.vbs", cmd, new String[] {
						"2" });
				query.setUnicode(isUnicode());
				// Output goes to a temporary file that the outer finally deletes.
				String result = wmiMedia.executeWMIQuery(query, f);
				int tmpRecord = newestRecord;
				int newPointer = -1;
				ArrayList tmp = new ArrayList();

				// The file is read as UTF-16LE when isUnicode is true, otherwise in the platform
				// charset.
				BufferedReader reader = null;
				if (isUnicode())
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-16LE"));
				else
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				try {
					ArrayList list = new ArrayList();
					String line = null;
					while ((line = readLine(reader)) != null) {
						WMILogEvent event = null;
						// Only a line starting with the event marker begins an event; any other
						// line read here is skipped. getLine pushes back the marker that ends each
						// field, so the next event's marker reaches this loop.
						if (line.startsWith("******START Event******")) {
							try {
								event = new WMILogEvent();
								Object[] eventData = new Object[8];
								// Fields come in a fixed order, one getLine call each: log file,
								// an unused value, category, computer, event code, two unused
								// values, record number, source, time written, type name, user and
								// message. An empty computer value is replaced by the field after
								// it.
								String logFile = getLine(reader);
								getLine(reader);// Don't use
								String categoryString = getLine(reader);
								
								String computerName = getLine(reader);
								if (computerName != null && computerName.length() == 0) {
									computerName = getLine(reader);
								}
								
								String eventCode = getLine(reader);
								getLine(reader);// Don't use
								getLine(reader);// Don't use

								String recordNumberStr = getLine(reader);
								// A blank record number becomes -1, which keeps the event out of
								// the buffer below.
								int recordNumber = (recordNumberStr == null || recordNumberStr.length() == 0) ? -1
										: Integer.parseInt(recordNumberStr);

								String sourceName = getLine(reader);

								String timeWritten = getLine(reader);
								long time = 0;
								if (timeWritten != null && timeWritten.length() > 0) {
									// Everything from the first '.' on is dropped, except a trailing
									// offset in minutes, which is applied to the time read as UTC.
									// Without an offset the rest is parsed with the pattern above in
									// the JVM default time zone.
									int index = timeWritten.indexOf(".");
									int sign = index == -1 ? -1 : Math.max(timeWritten.indexOf('+', index),
											timeWritten.indexOf('-', index));
									boolean negative = sign != -1 && timeWritten.charAt(sign) == '-';
									String offset = sign == -1 ? "" : timeWritten.substring(sign + 1);
									timeWritten = index == -1 ? timeWritten : timeWritten.substring(0, index);
									if (offset.matches("\\d+")) {
										SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss");
										utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
										// Example: offset digits 60 after a '+' give 60 minutes,
										// so 3,600,000 ms are subtracted from the time read as
										// UTC; after a '-' they are added instead.
										int minutes = Integer.parseInt(offset);
										if (negative) {
											minutes = -minutes;
										}
										time = utcFormat.parse(timeWritten).getTime() - minutes * 60000L;
									} else {
										Date date = dateFormat.parse(timeWritten);
										time = date.getTime();
									}
								}
								String typeName = getLine(reader);
								int type = -1;
								if (typeName != null && typeName.length() > 0) {
									// Configured names apply when typesMap loaded; the built-in
									// names below are used only when it is empty, and an unknown
									// name leaves type at -1.
									if (typesMap != null && typesMap.size() > 0) {
										Integer typeInteger = (Integer) typesMap.get(typeName.toLowerCase());
										if (typeInteger != null) {
											type = typeInteger.intValue();
										}
									} else {
										if (typeName.equalsIgnoreCase("Success")) {
											// Success	0
											type = 0;
										} else if (typeName.equalsIgnoreCase("Error")) {
											// Error	1
											type = 1;
										} else if (typeName.equalsIgnoreCase("Warning")) {
											// Warning	2
											type = 2;
										} else if (typeName.equalsIgnoreCase("Information")) {
											// Information	4
											type = 4;
										} else if (typeName.equalsIgnoreCase("Audit Success")) {
											// Audit Success	8
											type = 8;
										} else if (typeName.equalsIgnoreCase("Audit Failure")) {
											// Audit Failure	16
											type = 16;
										}
									}
								}

								String userName = getLine(reader);

								String message = getLine(reader);
								
								// Row layout handed to callers: type, time in seconds, source,
								// category, event code, user, computer and message; missing
								// strings become empty and a blank event code becomes 0.
								eventData[0] = new Integer(type);
								eventData[1] = new Long(time / 1000);
								eventData[2] = sourceName == null ? "" : sourceName;
								eventData[3] = categoryString == null ? "" : categoryString;
								eventData[4] = new Integer(eventCode == null || eventCode.length() == 0 ? "0"
										: eventCode);
								eventData[5] = userName == null ? "" : userName;
								eventData[6] = computerName == null ? "" : computerName;
								eventData[7] = message == null ? "" : message;
								event.recordNumber = recordNumber;
								event.data = eventData;
								// Only events from the requested log that carry a record number
								// are kept. When unfit, newPointer remembers where
								// currentRecordNumber fell in script order, and newestRecord grows
								// if the log has gained records.
								if (logFile.equalsIgnoreCase(logName) && recordNumber >= 0) {
									if (unfit && recordNumber == currentRecordNumber) {
										newPointer = list.size();
									}
									if (recordNumber > newestRecord) {
										newestRecord = recordNumber;
									}
									list.add(event);
								}
							} catch (Exception th) {
								th.printStackTrace();
								log.error("Failed to read line " + line, th);
								line = null;
							}
						} else {
							line = null;
						}
					}
					// Events are added to tmp in reverse, so a position counted in script order is
					// mirrored; position 1 of 5 becomes 3.
					if (unfit && newPointer >= 0) {
						// counted from end.
						newPointer = list.size() - 1 - newPointer;
					}
					// Forward page: keep at most the last maxRows buffered events, then the new
					// ones, with pointer on the first new event. When unfit, tmp holds only the
					// new events.
					if (forward && !unfit) {
						if (data.size() > maxRows) {
							tmp.addAll(data.subList(data.size() - maxRows, data.size()));
						} else {
							tmp.addAll(data);
						}
						newPointer = tmp.size();
					}				
					for (int i = list.size(); --i >= 0;) {
						tmp.add(list.get(i));
					}
					// Backward page: new events go before at most the first maxRows old ones, and
					// pointer sits just past the new events because prevEvent decrements before
					// reading.
					if (!forward && !unfit) {
						newPointer = tmp.size();
						if (data.size() > maxRows) {
							tmp.addAll(data.subList(0, maxRows));
						} else {
							tmp.addAll(data);
						}
					}					
					if (newPointer == -1) {
						// record is not found
						if (currentRecordNumber > 0 && currentRecordNumber < Integer.MAX_VALUE) {
							newPointer = 0;
							for (int i = 0; i < tmp.size(); i++) {
								WMILogEvent event = (WMILogEvent) tmp.get(i);
								if (currentRecordNumber == event.recordNumber) {
									newPointer = i;
									break;
								} else if (currentRecordNumber > event.recordNumber) {
									newPointer = i + 1;
								}
							}

						} else {
							if (forward) {
								newPointer = 0;
							} else {
								newPointer = tmp.size();
							}
						}
					}
				} catch (Exception th) {
					log.error("Failed to read result of initIndexes with query " + query.getQuery(), th);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception th) {
							// ignore
						}
					}
				}
				// The buffer is replaced even if parsing stopped part way; a failure before this,
				// such as the query itself throwing, leaves data, pointer and unfit unchanged so
				// the fetch is retried on the next call.
				data = tmp;
				pointer = newPointer;
				unfit = false;
				if (log.isDebugEnabled()) {
					log.debug("data size  " + data.size() + " , " + newPointer + " with result " + result);
				}
			} catch (Exception ex) {
				log.error("WMIWinEvent failed to update data with query " + cmd, ex);
			} finally {
				if (f != null) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Reads a value from the reader, joining following lines until the next
	 * line starting with the marker.
	 * @param reader
	 * @return the trimmed value, or null
	 * @throws Exception
	 */
	protected String getLine(BufferedReader reader) throws Exception {
		// A field starts with one line and takes every following line, joined without separators,
		// until a line beginning with six asterisks, which is pushed back into lastLine. The
		// six-asterisk prefix is then cut, the value trimmed, and the text null returned as null.
		// Example: '******Application' yields 'Application'.
		String result = readLine(reader);
		if (result != null) {
			StringBuffer buffer = new StringBuffer(result);
			String tmp = null;
			while ((tmp = readLine(reader)) != null) {
				if (tmp.startsWith("******")) {
					lastLine = tmp;
					break;					
				}
				buffer.append(tmp);
			}
			result = buffer.toString();
		}
		if (result != null && result.startsWith("******")) {
			result = result.substring(6);
		}
		result = result == null ? null : result.trim();
		if (result != null && result.equalsIgnoreCase("null")) {
			return null;
		}
		return result;
	}
	
	/**
	 * reads the line from the reader and takes in account pushed back last
	 * line
	 * @param reader
	 * @return the next line, or null at the end of the stream
	 * @throws Exception
	 */
	protected String readLine(BufferedReader reader) throws Exception {
		// A pushed-back line is returned once and cleared before the stream is read again.
		String result = lastLine;
		if (lastLine != null) {
			lastLine = null;
		} else {
			result = reader.readLine();
		}
		return result;
	}
	
	/**
	 * composes a wql query to be executed for reading the event data
	 * 
	 * @param forward
	 * @return the query
	 */
	protected String createDataQuery(boolean forward) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("select * from Win32_NTLogEvent where " + "LogFile = '" + logName + "' ");
		long recNumber = -1;
		boolean moreThen = true;
		boolean doMiddle = false;
		long currNumber = currentRecordNumber;
		// After a seek or with an empty buffer: goToEnd's Integer.MAX_VALUE asks for records above
		// newestRecord minus 2*maxRows, any other positive target except oldestRecord gets a
		// window of maxRows on each side, and otherwise records below oldestRecord plus 2*maxRows
		// are asked for. Example with maxRows 100: newest 5000 gives 'RecordNumber >4800'; target
		// 1000 gives '> 900 AND < 1100'.
		if (data.size() == 0 || unfit) {
			if (currentRecordNumber > 0 && currentRecordNumber != oldestRecord) {
				if (currentRecordNumber == Integer.MAX_VALUE) {
					recNumber = newestRecord - (maxRows * 2);
				} else {
					doMiddle = true;
				}
			} else {
				recNumber = oldestRecord + (maxRows * 2);
				moreThen = false;
				// Lowering currNumber by one makes the '>' clause below include oldestRecord
				// itself.
				if (currNumber == oldestRecord) {
					currNumber = currNumber - 1;
				}
			}
		} else {
			// With a buffer, the page spans maxRows records beyond currentRecordNumber, excluding
			// it: forward gives '< current+maxRows AND > current', backward '> current-maxRows AND
			// < current'.
			if (forward) {
				recNumber = currentRecordNumber + maxRows;
				moreThen = false;
			} else {
				recNumber = currentRecordNumber - maxRows;
			}
		}
		if (doMiddle) {
			buffer.append("AND RecordNumber > " + (currNumber - maxRows) + " AND RecordNumber < "
					+ (currNumber + maxRows));
		} else {
			// A negative bound, as when going backward from record 50 with maxRows 100, is left
			// out so the query caps only the other side.
			if (recNumber >= 0) {
				buffer.append("AND RecordNumber " + (moreThen ? ">" : "<") + recNumber);
			}

			if (currNumber >= 0 && currNumber != Integer.MAX_VALUE) {
				buffer.append(" AND RecordNumber " + (moreThen ? "< " : "> ") + currNumber);
			}
		}
		return buffer.toString();
	}

	/**
	 * @see zalmerio.eye.data.interfaces.InputSource#dispose()
	 */
	@Override
	public void dispose() {
		close0();
	}

	/**
	 * connected is not cleared here; isConnected still reports false because wmiMedia is null, and
	 * connect0 rebuilds data.
	 */
	protected void close0() {
		if (wmiMedia != null) {
			wmiMedia.close();
		}
		wmiMedia = null;
		indexes = null;
		data = null;
	}

	@Override
	public int getEventsCount() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			
			if (!isConnected()) {
				return 0;
			}
			// Counts the span of record numbers, so gaps between records are counted too; a
			// newestRecord of 0 counts as empty.
			return newestRecord == 0 ? 0 : (newestRecord - oldestRecord) + 1;
		}
	}

	/**
	 * @see AbstractWinEventInputSource#goToEnd()
	 */
	@Override
	public void goToEnd() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			if (!isConnected()) {
				return;
			}
			// Integer.MAX_VALUE marks the end for createDataQuery and updateData; unfit forces the
			// next read to fetch the newest records.
			unfit = true;
			pointer = 0;
			currentRecordNumber = Integer.MAX_VALUE;
			counter = getEventsCount();
		}
	}

	@Override
	public int getEventNumber() {
		if(! isConnected()) {
			return -1;
		}
		// counter is an offset from oldestRecord, so adding them turns it back into a record
		// number.
		return counter < 0 ? -1 : (oldestRecord + counter);
	}



	protected WMILogEvent getEventAt(int index) {
		return index >= 0 && index < data.size() ? (WMILogEvent) data.get(index) : null;
	}
	
	/**
	 * @see zalmerio.eye.data.interfaces.InputSource#nextEvent()
	 */
	@Override
	public Object[] nextEvent() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			if (!isConnected()) {
				return null;
			}
			long time = System.currentTimeMillis();
			// A new page is fetched when a seek is pending, the buffer is empty or every buffered
			// event has been read.
			if (unfit || data.size() == 0 || pointer == data.size()) {
				
				// At the tail, calls within 500 ms of the previous one return null without a
				// query, so polling for new records does not run the script on every call.
				if (!unfit && lastAccessTime > 0 && currentRecordNumber >= newestRecord
						&& time - lastAccessTime < 500) {
					lastAccessTime = time;
					return null;
				}
				
				updateData(true);
			}
			lastAccessTime = System.currentTimeMillis();
			if (data.size() == 0 || pointer >= data.size()) {
				return null;
			}
			WMILogEvent event = getEventAt(pointer);
			if (event != null) {
				currentRecordNumber = event.recordNumber;
				pointer++;
				// counter becomes the offset just past this record, while prevEvent sets it to the
				// record's own offset.
				counter = (event.recordNumber - oldestRecord) + 1;
				return getDataCopy(event);
			}
			currentRecordNumber = -1;
			return null;
		}
	}

	/**
	 * Copies only the array so callers cannot alter the buffered row's slots; the elements are
	 * shared.
	 */
	protected Object[] getDataCopy(WMILogEvent event) {
		Object data[] = new Object[event.data.length];
		System.arraycopy(event.data, 0, data, 0, data.length);
		return data;
	}

	/**
	 * @see zalmerio.eye.data.interfaces.InputSource#prevEvent()
	 */
	@Override
	public Object[] prevEvent() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			if (!isConnected()) {
				return null;
			}
			// prevEvent reads pointer-1, so a page is fetched when nothing is left before pointer.
			if (unfit || pointer == 0) {
				updateData(false);
			}
			if (pointer <= 0) {
				return null;
			}
			pointer--;
			WMILogEvent event = getEventAt(pointer);
			if (event != null) {
				currentRecordNumber = event.recordNumber;
				counter = event.recordNumber - oldestRecord;
				return getDataCopy(event);
			}
			currentRecordNumber = -1;
			return null;
		}
	}

	@Override
	public void seekEventNum(int eventNum) {
		if (!isConnected()) {
			connect0();
		}
		if (!isConnected()) {
			return;
		}
		// Here eventNum is a record number, with -1 meaning the oldest; past the last record it
		// jumps to the end. Unlike seekToLine this runs without holding lock.
		if (eventNum == -1) {
			if (oldestRecord >= 0) {
				goTo(oldestRecord);
				counter = 0;
			}
		} else if (eventNum > oldestRecord + getEventsCount()) {
			goToEnd();
		} else {
			goTo(eventNum);
			counter = eventNum - oldestRecord;
			if (counter < 0) {
				counter = 0;
			}
		}
	}

	/**
	 * Skips to some line in the logFile.
	 */
	@Override
	public void seekToLine(int line) {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			if (!isConnected()) {
				return;
			}
			if (line > getEventsCount()) {
				goToEnd();
			} else {
				// line is an offset from oldestRecord; beyond the record count it moves to the
				// end.
				goTo(oldestRecord + line);
				counter = line;
			}
		}
	}

	/**
	 * If the target is already buffered, pointer moves to it and unfit is cleared so no query is
	 * needed; otherwise unfit stays set and the next read fetches a window around recordNum. The
	 * range check relies on data rising by record number.
	 */
	protected void goTo(int recordNum) {
		currentRecordNumber = recordNum;
		unfit = true;
		if (data.size() > 0 && getEventAt(0).recordNumber <= recordNum
				&& getEventAt(data.size() - 1).recordNumber >= recordNum) {
			for (int i = 0; i < data.size(); i++) {
				if (((WMILogEvent) data.get(i)).recordNumber == recordNum) {
					pointer = i;
					unfit = false;
					break;
				}
			}

		}
	}

	/**
	 * checks if the source is connected to a remote host and its indexes
	 * were loaded.
	 * 
	 * @return true if connected, false otherwise.
	 */
	@Override
	public boolean isConnected() {
		if (wmiMedia == null || !connected) {
			return false;
		}
		return true;
	}

	/**
	 * One parsed event: its record number and the eight-slot row built by updateData.
	 */
	static class WMILogEvent {
		int recordNumber = -1;
		Object[] data = null;
	}
	
	/**
	 * A record number with its position counted from the oldest record, as filled in by
	 * initIndexes.
	 */
	static class IndexInfo {
		int recordNumber = -1;
		int index = -1;
	}
}
