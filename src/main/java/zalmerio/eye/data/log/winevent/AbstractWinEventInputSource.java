/*
 * Holds the shared settings and state for reading a Windows event log: the machine, the log name
 * and the log type set by setInputSource, a connection flag, a position counter, the column
 * selection, and optional CPU-limit and account settings. Subclasses supply connecting, reading
 * forward and backward, seeking, counting and disposal through the abstract methods. This class
 * turns a column selection into the useMessage, useCategory and useUserName flags. seekEventNum
 * only delegates to seekToLine.
 */
package zalmerio.eye.data.log.winevent;

import org.apache.log4j.Logger;

import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.CPULimitation;

public abstract class AbstractWinEventInputSource {

	/**
	 * The logger is registered under the WinEventInputSource class, not this one, so messages
	 * appear under that logger's name.
	 */
	static Logger log = Logger.getLogger(zalmerio.eye.data.log.winevent.WinEventInputSource.class);
	protected boolean writeToLog = true;
	protected String machineName;
	protected String logName;
	protected String logType;
	protected boolean connected;
	/**
	 * Current position, counted in events; getLineNumber returns it, and the file subclass replays
	 * a positive value after reconnecting.
	 */
	protected int counter = 0;
	/**
	 * The file subclass fills this from the log header, and record numbers passed to it are
	 * rebased by subtracting it.
	 */
	protected int oldestRecord = 0;
	protected int[] colIndexesInUse = null;
	
	protected boolean useMessage = true;
	protected boolean useCategory = true;
	protected boolean useUserName = true;
	protected CPULimitation cpuLimit;	 
	protected boolean useCpuLimit = true;
	protected AuthenticationAccount authAccount = null;
	protected boolean unicode = false;

	public void setInputSource(String machine, String logName, String type) {
		this.machineName = machine;
		this.logName = logName;
		this.logType = type;
		
		// A blank or whitespace-only type is stored as null, so later readers see either null or a
		// non-blank type.
		if (logType!=null && logType.trim().length()==0) logType=null;
	}

	public boolean isConnected() {
		return connected;
	}

	public abstract void connect();

	public String getMachineName() {
		return machineName;
	}

	public String getLogName() {
		return logName;
	}

	
	public String getLogType() {
		return logType;
	}

	protected Object[] copyData(Object[] rec) {
		if (rec == null) {
			return null;
		}

		Object[] result = new Object[rec.length];

		System.arraycopy(rec, 0, result, 0, rec.length);

		return result;
	}

	public abstract Object[] nextEvent() ;

	public abstract Object[] prevEvent();

	public abstract void seekToLine(int num);
	public void seekEventNum(int num) {
		seekToLine(num);
	}

	public abstract void goToEnd();

	public int getEventNumber() {
		// The base class has no event number to report.
		return -1;
	}
	
	public int getLineNumber() {
		return counter;
	}	
	
	public abstract int getEventsCount();

	public abstract void dispose();

	public int[] getColIndexesInUse() {
		return colIndexesInUse;
	}
	
	public void setColIndexesInUse(int[] colIndexesInUse) {
		this.colIndexesInUse = colIndexesInUse;
		
		// A null selection turns on all three flags. Otherwise a flag is on only if its index is
		// listed: {3, 7} turns on category and message and leaves user name off. Other indexes are
		// ignored.
		if (colIndexesInUse!=null) {
			useMessage=false;
			useCategory=false;
			useUserName=false;
			
			for (int i = 0; i < colIndexesInUse.length; i++) {
				switch (colIndexesInUse[i]) {
				case 7:
					useMessage=true;
					break;
				case 3:
					useCategory=true;
					break;
				case 5:
					useUserName=true;
					break;					
				default:
					break;
				}
			}
		}
		else {
			useMessage=true;
			useCategory=true;
			useUserName=true;
		}
	}
	
	/**
	 * Only drops the reference; useCpuLimit keeps its value.
	 */
	public void clearCpuLimit() {
		if (cpuLimit!=null) {
			cpuLimit=null;
		}
	}

	public CPULimitation getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	
	public boolean isUseCpuLimit() {
		return useCpuLimit;
	}

	public void setUseCpuLimit(boolean useCpuLimit) {
		this.useCpuLimit = useCpuLimit;
	}
	
	public AuthenticationAccount getAuthAccount() {
		return authAccount;
	}

	public void setAuthAccount(AuthenticationAccount authAccount) {
		this.authAccount = authAccount;
	}	
	
	public boolean isUnicode() {
		return unicode;
	}

	public void setUnicode(boolean unicode) {
		this.unicode = unicode;
	}
	
	/**
	 * @param writeToLog the writeToLog to set
	 */
	public void setWriteToLog(boolean writeToLog) {
		this.writeToLog = writeToLog;
	}
}
