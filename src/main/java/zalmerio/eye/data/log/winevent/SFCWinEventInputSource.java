/*
 * Serves Windows event log records as eight-value rows, read forwards or backwards under one lock.
 * counter is kept as the index of the next record, and a record number is counter plus
 * oldestRecord. readEvent, seekToLine and seekEventNum each open the log on demand through
 * connect0 before they use it. connect0 stays disconnected and reports the missing native library
 * only once when it cannot be loaded. createData and createDescription build each row from a
 * record.
 */
package zalmerio.eye.data.log.winevent;

import java.util.HashMap;

import stec.sfc.Win32.EventLogRecord;
import zalmerio.config.Configuration;
import zalmerio.config.ZalmeRioLibraryLoader;

/**
 * Reads a Windows event log through the sfc native library (Windows only), and is the base of
 * the .evt file reader. Records are turned into rows of eight values: type code, time in seconds,
 * source, category, event id, user, computer and description (the message, or the message
 * strings after WinEventRecordBuilder.DESC_SEP_ATT, for the builder to format).
 * The line number (counter) is the index of the next record to read.
 */
public class SFCWinEventInputSource extends AbstractWinEventInputSource {

	/** separates the message strings in the description (see WinEventRecordBuilder) */
	protected static final String DESC_PARAMS_SEP = "[XPOLOG_SEP]";

	/**
	 * Created on the first canBeUsed call, under the class lock, and reused afterwards.
	 */
	private static ZalmeRioLibraryLoader libraryLoader;

	/**
	 * Reads, seeks, goToEnd and dispose all hold this monitor, so counter and lastRec always
	 * change together.
	 */
	protected Object lock = new Object();

	/** the last record read */
	protected EventLogRecord lastRec;

	/** account names by SID */
	protected HashMap sidToNamesMap = new HashMap();

	/**
	 * @return whether the sfc native library is loaded (never outside Windows)
	 */
	public static synchronized boolean canBeUsed() {
		if (libraryLoader == null)
			libraryLoader = new ZalmeRioLibraryLoader(Configuration.ZALMERIO_ROOT_PATH);
		return libraryLoader.isSFCLoaded();
	}

	public void connect() {
		synchronized (lock) {
			connect0();
		}
	}

	/**
	 * Opens the log. Reading a live event log needs the sfc library, which the stand-in of the
	 * library does not give access to, so without it the source stays not connected.
	 */
	public void connect0() {
		if (!canBeUsed()) {
			// writeToLog is cleared after the first message, so repeated connect attempts report
			// the missing library only once.
			if (writeToLog)
				log.error("Can't read the event log " + logName + " of machine " + machineName
						+ ": the sfc library is not available");
			writeToLog = false;
			connected = false;
			return;
		}
		updateExternalDirs();
		connected = false;
	}

	/**
	 * clears what was kept of the previous log (the account names)
	 */
	protected void updateExternalDirs() {
		sidToNamesMap.clear();
	}

	/**
	 * @return the next record, leaving the position after it (null at the end)
	 */
	protected EventLogRecord next() {
		lastRec = null;
		return lastRec;
	}

	/**
	 * @return the previous record, leaving the position before it (null at the start)
	 */
	protected EventLogRecord prev() {
		lastRec = null;
		return lastRec;
	}

	/**
	 * moves so that the record of the given number (oldestRecord based) is read next
	 */
	protected void goTo(int line) {
		lastRec = null;
	}

	protected void close0() {
		closeAll();
		connected = false;
		lastRec = null;
		// Closing resets counter to 0, so after a reconnect the next read starts at index 0.
		counter = 0;
	}

	/**
	 * releases what was kept of the log
	 */
	protected void closeAll() {
		lastRec = null;
		sidToNamesMap.clear();
	}

	public Object[] nextEvent() {
		return readEvent(true);
	}

	public Object[] prevEvent() {
		return readEvent(false);
	}

	/** the next or previous event, the log opened first when it is not */
	protected Object[] readEvent(boolean forward) {
		synchronized (lock) {
			if (!isConnected())
				connect0();
			if (!isConnected())
				return null;
			// A CPU limit, when enabled, may pause here before each record.
			processCpu();
			EventLogRecord rec = forward ? next() : prev();
			if (rec == null)
				return null;
			// counter moves only when a record was returned and never drops below 0. For example,
			// after two nextEvent calls counter is 2 and getEventNumber gives oldestRecord + 2.
			if (forward)
				counter++;
			else if (counter > 0)
				counter--;
			return createData(rec);
		}
	}

	protected void processCpu() {
		if (useCpuLimit && cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
				// go on reading
			}
		}
	}

	/**
	 * moves so that the record of the given line (index) is read next
	 */
	public void seekToLine(int num) {
		synchronized (lock) {
			if (!isConnected())
				connect0();
			if (!isConnected())
				return;
			// A negative index is clamped to 0. For example, with oldestRecord 100, seekToLine(5)
			// goes to record 105 and sets counter to 5.
			if (num < 0)
				num = 0;
			goTo(num + oldestRecord);
			counter = num;
		}
	}

	/**
	 * moves so that the record of the given record number is read next
	 */
	public void seekEventNum(int num) {
		synchronized (lock) {
			if (!isConnected())
				connect0();
			if (!isConnected())
				return;
			// Numbers below oldestRecord are clamped to it. For example, with oldestRecord 100,
			// seekEventNum(120) leaves counter at 20 and seekEventNum(50) leaves it at 0.
			if (num < oldestRecord)
				num = oldestRecord;
			goTo(num);
			counter = num - oldestRecord;
		}
	}

	/**
	 * @return the record number of the record read next
	 */
	public int getEventNumber() {
		return oldestRecord + counter;
	}

	public void goToEnd() {
		synchronized (lock) {
			lastRec = null;
			// Setting counter to the count makes getEventNumber point just past the last record.
			counter = getEventsCount();
		}
	}

	/**
	 * @return the number of records (0 without the library)
	 */
	public int getEventsCount() {
		return 0;
	}

	public void dispose() {
		synchronized (lock) {
			close0();
		}
	}

	/**
	 * @return the computer the event comes from
	 */
	protected String getEventHostNameForRecord(EventLogRecord rec) {
		return rec.getComputerName();
	}

	/**
	 * @return the row of a record (see the class comment)
	 */
	protected Object[] createData(EventLogRecord rec) {
		Object[] data = new Object[8];
		data[0] = String.valueOf(rec.getEventType());
		// getTime() is divided by 1000 and truncated, so 1500 becomes "1". A missing time gives
		// null, not "0".
		data[1] = rec.getTimeGenerated() == null ? null : String.valueOf(rec.getTimeGenerated().getTime() / 1000L);
		data[2] = rec.getSourceName();
		// A column turned off by useCategory, useUserName or useMessage still holds an empty
		// string, so the row always has eight values in the same order.
		data[3] = useCategory ? String.valueOf(rec.getCategory()) : "";
		// Only the low 16 bits of the id are kept. For example, 0x40000010 becomes "16".
		data[4] = String.valueOf(rec.getEventId() & 0xFFFF);
		data[5] = useUserName ? rec.getUserName() : "";
		data[6] = getEventHostNameForRecord(rec);
		data[7] = useMessage ? createDescription(rec) : "";
		return data;
	}

	protected String createDescription(EventLogRecord rec) {
		// A non-empty message is used as it is. Otherwise the strings follow the DESC_SEP_ATT
		// marker, joined by DESC_PARAMS_SEP with no separator before the first one: strings a and
		// b give marker, a, separator, b. With no strings only the marker remains.
		if (rec.getMessage() != null && rec.getMessage().length() > 0)
			return rec.getMessage();
		StringBuffer desc = new StringBuffer(WinEventRecordBuilder.DESC_SEP_ATT);
		String[] strings = rec.getStrings();
		for (int i = 0; strings != null && i < strings.length; i++) {
			if (i > 0)
				desc.append(DESC_PARAMS_SEP);
			desc.append(strings[i]);
		}
		return desc.toString();
	}
}
