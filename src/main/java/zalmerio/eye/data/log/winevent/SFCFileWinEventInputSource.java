/*
 * Reads a Windows event log saved as a binary file and turns each record into an EventLogRecord;
 * the file is on disk, or inside a zip archive when the name is written as archive?entry. connect0
 * locates the file, opens a LinearFileDynamicByteReader, checks the header in readInfo (which sets
 * headerLength, footerOffset, eventsCount and oldestRecord) and puts the pointer on the first
 * record. next reads forward, prev steps back using the length stored in the four bytes just
 * before the pointer, and goTo skips whole records by length alone, starting from whichever end or
 * current point is nearer. readRec decodes one record's fixed fields and its UTF-16LE strings,
 * resolving the user SID to an account name through a cache.
 */
package zalmerio.eye.data.log.winevent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stec.sfc.Win32.EventLogRecord;

import zalmerio.config.Configuration;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.util.FileUtil;

public class SFCFileWinEventInputSource extends SFCWinEventInputSource{
	protected LinearFileDynamicByteReader reader;
	protected int headerLength = -1;
	protected int eventsCount = -1;
	protected int footerOffset = -1;
	
	@Override
	public void connect0() {
		String machine = machineName;
		// This local copy is used only in the failure message below.
		if (machine!=null && machine.equals("localhost")) machine="";
		try {
			ZalmeRioFileWrapper f = null; 
			int index = getLogName().indexOf("?");

			// For "logs.zip?App.evt" the archive logs.zip is scanned for the entry App.evt,
			// comparing names case-insensitively.
			if (index!=-1) {
				String pathName = getLogName().substring(0, index);
				String innerPathName = getLogName().substring(index+1);
				ZipFile zipFile = new ZipFile(new File(pathName), ZipFile.OPEN_READ);
				ZipEntry entry = null;
				for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
					entry = (ZipEntry) e.nextElement();
					if (entry.getName().toLowerCase().equals(innerPathName.toLowerCase())) {
						break;
					}
					// Cleared on each miss, so entry is non-null only after a break on a match.
					entry = null;
				}
				zipFile.close();
				if (entry!=null) {
					f = new InnerZipFile(pathName,entry);
					f.setOffline(true);
				}
			}
			else {
				f = new ZalmeRioFileWrapper(new File(getLogName()));
			}
			
			// A missing zip entry or file leaves the source disconnected without throwing.
			if (f==null) {
				connected=false;
				return;
			}
			
			f.setOffline(true);
			
			if (!f.exists()) {
				connected=false;
				return;
			}
			
			reader = new LinearFileDynamicByteReader();
			reader.setUpdateLines(false);
			
			reader.setFile(f);
			oldestRecord=0;
			// readInfo must run before the seek below because it sets headerLength; it reads the
			// header from the reader's starting position.
			readInfo(f);
			updateExternalDirs();
			connected=true;
			reader.seek(headerLength);
			
			// On a reconnect with a saved position, for example counter 7, the counter is zeroed
			// and seekToLine(7) walks back to the same event.
			if (connected && counter>0) {
				int tmp = counter;
				counter=0;
				seekToLine(tmp);
			}			
		}
		catch (Exception e) {
			if (writeToLog) log.error("Failed to connect machine " + machine + " with log name " + logName , e);
			// After the first failure further connect failures are not logged until setWriteToLog
			// turns logging back on.
			writeToLog = false;
			connected=false;
			close0();
		}
	}
	
	/**
	 * Reads the header as twelve consecutive 4-byte words (48 bytes, which matches the required
	 * first word 0x30). The fifth word is skipped, the sixth is the footer offset, the seventh and
	 * eighth are the next and oldest record ids, and the last four are read but not used. With
	 * next 120 and oldest 100 the file holds 20 events and oldestRecord becomes 100.
	 */
	protected boolean readInfo(File file) throws Exception{
		byte[] bytes = new byte[4];
		int bytesRead = reader.read(bytes);
		int hex1 = FileUtil.readInt(bytes, true);
		
		bytesRead = reader.read(bytes);
		int hex2 = FileUtil.readInt(bytes, true);
		
		bytesRead = reader.read(bytes);
		int hex3 = FileUtil.readInt(bytes, true);
		
		bytesRead = reader.read(bytes);
		int hex4 = FileUtil.readInt(bytes, true);
		
		// header size, "LfLe" signature, major and minor version
		if (hex1 != 0x00000030 || hex2 != 0x654C664C 
				|| hex3 != 0x00000001 || hex4 != 0x00000001){
			throw new IllegalArgumentException("Invalid file format - " 
					+ file);
		}
		
		headerLength = hex1;
		bytesRead = reader.read(bytes);
	
		//Footer
		bytesRead = reader.read(bytes);
		this.footerOffset = FileUtil.readInt(bytes, true);

		//Next record id
		bytesRead = reader.read(bytes);
		int nextRecordId = FileUtil.readInt(bytes, true);
		
		//Oldest record id
		bytesRead = reader.read(bytes);
		int oldestRecordId = FileUtil.readInt(bytes, true);

		bytesRead = reader.read(bytes);
		bytesRead = reader.read(bytes);
		bytesRead = reader.read(bytes);
		bytesRead = reader.read(bytes);
		
		//end
		int endHeader = FileUtil.readInt(bytes, true);
		
		eventsCount = nextRecordId - oldestRecordId;
		oldestRecord = oldestRecordId;
		
		return true;
	}
	
	@Override
	protected EventLogRecord next(){
		if (reader!=null) {
			try {
				long p = reader.getPointer();
				// A pointer still inside the header is moved to the first record; a pointer at or
				// past the footer means there are no more records.
				if (p<headerLength) {
					reader.seek(headerLength);
				}
				if (p>=footerOffset) {
					lastRec = null;
				}
				else {
					lastRec = readRec();
				}
			}
			catch (Exception e) {
				if (writeToLog) log.error("Failed to get next window event", e);
				lastRec = null;
			}
		}
		else {
			lastRec = null;
		}
		return lastRec;
	}

	@Override
	protected EventLogRecord prev(){
		if (reader!=null) {
			try {
				long p = reader.getPointer();
				if (p<=headerLength) {
					lastRec = null;
				}
				else {
					// The four bytes just before the pointer hold the preceding record's length.
					// The record is read from its start, and the pointer is set back to that
					// start, so repeated calls walk backward. With the pointer at 200 and length
					// 56, the record at 144 is read and the pointer stays at 144.
					reader.seek(p-4);
					int recLen = reader.readInt(true);
					
					// A non-positive length ends the backward walk instead of seeking forward or
					// in place.
					if (recLen<=0) {
						lastRec = null;
						return lastRec;
					}
					reader.seek(p-recLen);
					lastRec = readRec();
					reader.seek(p-recLen);
				}
			}
			catch (Exception e) {
				if (writeToLog) log.error("Failed to get previous window event", e);
				lastRec = null;
			}
		}
		else {
			lastRec = null;
		}
		return lastRec;
	}
	
	protected EventLogRecord readRec() throws Exception {
		if (reader == null) {
			return null;
		}
		
		long currP = reader.getPointer();
		
		int len = reader.readInt(true);		
		reader.readHex(true, 4);
		int numMsg = reader.readInt(true);
		long created = reader.readInt(true);
		long writtenDate = reader.readInt(true);
		int eventId = reader.readInt(true);
		int evtType = reader.readShort(false);
		int numStrings = reader.readShort(false);
		int cat = reader.readInt(true);
		
		reader.readInt(true);
		reader.readInt(true);
		
		int userSidLength = reader.readInt(true);			
		long userSidOffset = reader.readInt(true);
		
		reader.readInt(true);
		
		long dataOffset = reader.readInt(true);
		String sourceName = "";
		String computerName = "";
		String userName = "";
		long p = reader.getPointer();
		long end = currP + len;
		// Counts the bytes consumed by the fixed fields above, measured from the record start.
		long fixedPartLength = p - currP;
		// Rejects records that run past the footer, whose dataOffset lies before the fixed part or
		// beyond the record, or whose SID length is out of range. The exception reaches next or
		// prev, which log it and return null.
		if (len <= fixedPartLength || end > (footerOffset&0x0FFFFFFFFL)
				|| dataOffset + 2 < fixedPartLength || dataOffset + 2 > len
				|| userSidLength < 0 || userSidLength > len) {
			throw new IllegalArgumentException("Invalid event record at offset " + currP);
		}
		// Reads from the end of the fixed fields through dataOffset + 2, the region holding the
		// strings and the SID.
		byte[] readBytes = new byte[(int)(dataOffset + 2 - fixedPartLength)];
		int read = reader.read(readBytes);
		ArrayList list = new ArrayList();
		
		if (read>0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			String str;
			int count = 0;
			// UTF-16LE strings separated by a double zero byte: source name, computer name (followed by the SID), then the message strings
			for (int i = 0; i < read-1;) {
				if (readBytes[i]==0 && readBytes[i+1]==0) {
					i+=2;
					
					byte[] inBytes = out.toByteArray();
					
					if (inBytes.length>0) {
						str = new String(inBytes, "UTF-16LE");
						
						if (count ==0) {
							sourceName = str;
							count++;
							out = new ByteArrayOutputStream();
							continue;
						}
						else if (count ==1) {
							computerName = str;
							count++;
							out = new ByteArrayOutputStream();

							// The userSidLength bytes right after the computer name are taken raw
							// as the SID.
							for (int j = 0; j < userSidLength && i < read; j++) {
								out.write(readBytes[i++]);
							}
							inBytes = out.toByteArray();
							
							if (inBytes.length>0) {
								String sid = ConvertByteToStringSid(inBytes);
								try {
									String name = (String) sidToNamesMap.get(sid);
									if (name==null) {
										// Lookups are cached in sidToNamesMap. When a lookup
										// throws, the SID text itself is cached as the name, so
										// that SID is shown instead of an account.
										name = stec.sfc.Win32.System.getAccountName("", sid);
										sidToNamesMap.put(sid, name);
									}
									if (name!=null) {
										userName = name;
									}
								}
								catch (Exception e) {
									userName = sid;
									sidToNamesMap.put(userName, userName);
								}
							}
							
							out = new ByteArrayOutputStream();							
							continue;
						}
						
						list.add(str);
						
						// Stops once numStrings message strings are collected; with numStrings 2
						// the loop ends after the second one.
						if (list.size()>=numStrings) {
							out = new ByteArrayOutputStream();
							break;
						}
					}
					out = new ByteArrayOutputStream();
					continue;
					
				}
				out.write(readBytes[i++]);
				out.write(readBytes[i++]);
			}
			
			// Leftover bytes with no closing double zero become one final string.
			byte[] inBytes = out.toByteArray();
			
			if (inBytes.length>0) {
				str = new String(inBytes, "UTF-16LE");
				list.add(str);
			}
		}
		
		p = reader.getPointer();

		// Skips whatever part of the record was not consumed, such as its data section, so the
		// pointer lands on the next record.
		if (end>p) {
			reader.seek(end);
		}
		
		
		EventLogRecord result = new EventLogRecord(null, numMsg, created, writtenDate, eventId, evtType, cat, sourceName, computerName, userName, (String[])list.toArray(new String[list.size()]), null);
		result.setHostname(getMachineName());
		result.setEventlogName(getLogType());
		result.setLocalMode(true);
		
		return result;
	}

	@Override
	public void goToEnd() {
		synchronized (lock) {
			if (!isConnected()) {
				connect0();
			}
			
			if (!isConnected()) {
				return;
			}
			
			try {
				// The footer offset is masked to treat it as unsigned; prev from here walks back
				// through the last records.
				reader.seek(footerOffset&0x0FFFFFFFFL);
				counter = getEventsCount();
			}
			catch (Exception e) {
				log.error("Failed to go to end", e);
			}
			
			lastRec = null;
		}
	}

	@Override
	protected void close0() {
		try {
			if (reader!=null) reader.dispose();
		}
		catch (Exception e) {
		}
		finally {
			// Runs even when dispose throws, and its errors are swallowed.
			closeAll();
		}
		
		reader = null;
		connected=false;
		lastRec=null;
		oldestRecord=0;
		// Resetting counter means a later connect0 does not replay an old position.
		counter=0;
	}	
	
	@Override
	public int getEventsCount() {
		synchronized (lock) {
			// Connects lazily and reports 0 when the connection cannot be made.
			if (!isConnected()) {
				connect0();
			}
			
			if (!isConnected()) {
				return 0;
			}

			try {
				return eventsCount;
			}
			catch (Exception e) {
			}
			
			return 0;
		}
	}

	@Override
	protected void goTo(int line) {
		if (reader == null) {
			lastRec=null;
			return;
		}
		
		try {
			line=line-oldestRecord;
			
			int c = counter;
			boolean forward = true;
			
			if (line == counter){
				return;
			}
			else if (line < counter){
				// A backward target in the upper half of the current position is reached by
				// walking back; a lower target restarts from the first record.
				if (line > counter/2){
					forward = false;
				}
				else {
					reader.seek(headerLength);
					c = 0;
				}
			}
			else {
				if (counter < 0){
					reader.seek(headerLength);
					c = 0;
				}
				else if (line > counter+(getEventsCount() - counter)/2){
					reader.seek(footerOffset&0x0FFFFFFFFL);
					c = getEventsCount();
					forward = false;
				}				
			}
				
			
			long p = reader.getPointer();
			int i = c;
			if (forward){
				// Skips line - 1 records by their lengths, leaving next() to read the target
				// record itself.
				for (i = c; i < line-1 && p < footerOffset; p = reader.getPointer()){
					int len = reader.readInt(true);
					if (len>4) {
						reader.seek(p + len);
					}
					i++;
				}
			}
			else {
				for (i = c; i >= line && p > headerLength; p = reader.getPointer()){
					reader.seek(p-4);
					int len = reader.readInt(true);

					if (len>4) {	
						reader.seek(p-len);
					}
					i--;
				}
			}
			
			// Position 0 means before the first record: the pointer returns to the header end with
			// no current record.
			if (line == 0){
				reader.seek(headerLength);
				lastRec = null;
			}
			else {
				lastRec = next();
			}
		}
		catch (Exception e) {
			try {
				// A failed walk resets the position and reconnects.
				counter=0;
				connect0();	
				
				if ((oldestRecord<line-1) && writeToLog) {
					log.error("Failed to go to line " + (line-1) + " in window event for host " + machineName + " from type logName , oldestRecord = " + oldestRecord, e);
				}
			} catch (Exception e2){
				if (writeToLog) log.error("Failed to go to line " + (line-1) + " in window event for host " + machineName + " from type logName , oldestRecord = " + oldestRecord, e);
				lastRec = null;
			}
		}
	}	

	@Override
	protected String getEventHostNameForRecord(EventLogRecord rec) {
		String hostname = null;
		// File records always report an empty host name.
		hostname = "";
		return hostname;
	}	

	/**
	 * Builds the text form: byte 0 is the revision, bytes 2 to 7 form a big-endian authority, and
	 * each later group of four bytes is appended as a little-endian number. Bytes 1,1,0,0,0,0,0,5
	 * followed by 18,0,0,0 give "S-1-5-18".
	 */
	private String ConvertByteToStringSid(byte[] sidBytes) throws Exception {
		if (sidBytes.length==0) return "";

		StringBuffer strSid = new StringBuffer();
		strSid.append("S-");
        int first = sidBytes[0] & 0xff;
        strSid.append(first);              
        int count = sidBytes[1] & 258; 
        long iVal = (((((sidBytes[7] & 0xffL) + ((sidBytes[6] & 0xffL)  << 8)) + ((sidBytes[5] & 0xffL) << 16)) + ((sidBytes[4] & 0xffL) << 24)) + ((sidBytes[3] &0xffL) << 32)) + ((sidBytes[2] & 0xffL) << 40);
        iVal = iVal & 0xffffffffffL;
        strSid.append("-");
        strSid.append(iVal);    
    
        for (int i = 8; i < sidBytes.length; i += 4) { 
            long subauthority =(((sidBytes[i] & 0xff) + ((sidBytes[i+1] & 0xff) << 8)) + ((sidBytes[i+2] & 0xff) << 16)) + ((sidBytes[i+3] & 0xffL) << 24);  
            strSid.append("-");            
            strSid.append(subauthority);
        }

        return strSid.toString();
	}

	/**
	 * Manual run: opens a file, prints the event count, reads one event, prints its date and first
	 * eight fields, then disposes and exits.
	 */
	public static void main(String[] args) throws Exception {
		Configuration.getInstance();
		SFCFileWinEventInputSource input = new SFCFileWinEventInputSource();
		input.setInputSource("","c:/workspace/test/AppEvent.Evt", "Application");

		input.connect();
		System.out.println("num = " + input.getEventsCount());
		long ctime = System.currentTimeMillis();
		int count = 0;

		Object [] tupleData = input.nextEvent();
		System.out.println("line number = " + input.getEventNumber());
		
		if (tupleData[1]!=null && tupleData[1].toString().length()>0) {
			System.out.println("date = " + new Date(Long.parseLong(tupleData[1].toString())*1000L));
		}
		for (int i=0; tupleData!=null && i<8; i++)  {
			System.out.println(i + " = " + tupleData[i]);
		}

		input.dispose();
		System.exit(0);
	}
}
