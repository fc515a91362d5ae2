/*
 * Exposes a Windows event log as a navigable log data source. Configuration reads an XML element,
 * picks an input-source implementation and an optional authentication account, and then delegates
 * each read, seek and count to that input. Before most operations, connectAuthMedia makes one
 * attempt to open authentication media against the machine; dispose closes the media and allows
 * another attempt. Each result takes its position from the input's line number. A data reference
 * pairs a line number with an event number, and the comparator and goToByRef prefer the event
 * number when it is set. input stays null until setInputSource runs, directly or through
 * setConfiguration.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class WinEventDataSource extends LogDataSource {
	
	private static final long serialVersionUID = -1982859239872007762L;

	protected static final Comparator EventDataSourceComparator = new Comparator(){

		public int compare(final Object o1, final Object o2) {
			if(o1 == o2){
				return 0;
			}
			if (o2 == null){
				return 1;
			}
			if(o1 == null){
				return -1;
			}
			
			final WinEventDataReference ref1 = (WinEventDataReference)o1;
			final WinEventDataReference ref2 = (WinEventDataReference)o2;
			
			long diff = ref1.getEventID() - ref2.getEventID();
			if(ref1.getEventID() == -1 || ref2.getEventID() == -1){
				diff = ref1.getLineNumber() - ref2.getLineNumber(); 
			}
			return diff > 0 ? 1 : (diff < 0 ? -1 :0);
		}
		
	};
    
    public static final String MACHINE_ATT = "machine";
    public static final String LOG_NAME_ATT = "logName";
    public static final String LOG_TYPE_ATT = "logType";
    public static final String WMI_ATT = "wmi";
    public static final String UNICODE_ATT = "unicode";
    public static final String WIN_EVENT_DATA_SOURCE = "WinEventDs";
	
	/**
	 * Transient, so after deserialization it is null until setInputSource or setConfiguration runs
	 * again.
	 */
	protected transient AbstractWinEventInputSource input;
	/**
	 * -1 means unknown. Only updateSize sets it, and the result methods fill position fields only
	 * when it is 0 or more.
	 */
	protected long size = -1;
	protected transient AuthenticationAccount authAcc = null;
	protected transient AuthenticationMedia authMedia = null;
	/**
	 * Cleared when the Account element has no id attribute, so getConfiguration strips the id from
	 * the account element it writes back.
	 */
	protected boolean useAccountId = true;
	/**
	 * Together these allow only one connectAuthMedia attempt. dispose resets them, but only when
	 * media exists.
	 */
	protected boolean connected = false,  isFirstConnect = true;
	protected boolean useWMI = false;
	protected boolean isUnicode = false;
	
	public String getID() {
		return "WinEventDataSource";
	}

	public String getName() {
		return "Windows event log Data Source";
	}

        protected String getInstanceKey(){
            return "WinEventDataSource";
        }        
        
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		final String machine = elem.getAttribute(MACHINE_ATT);
		
		// The WMI and unicode flags are set first because setInputSource reads them to choose and
		// configure the input.
		setUseWMI(XMLUtil.getAttribute(elem, WMI_ATT, false));
		setUnicode(XMLUtil.getAttribute(elem, UNICODE_ATT, false));		
		setInputSource(machine,elem.getAttribute(LOG_NAME_ATT),elem.getAttribute(LOG_TYPE_ATT));
		
		final Element accountElem = XMLUtil.getFirstElementByTagName(elem,"Account");
		
		authAcc = null;
		Account acc = null;
		if (accountElem != null){
			if(accountElem.hasAttribute("id")){
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				if(acc instanceof AuthenticationAccount){
					authAcc = (AuthenticationAccount) acc;
				}
			}else{
				useAccountId = false;
			}
			// Falls back to building the account from the element itself when the id lookup found
			// nothing or found an account that cannot authenticate.
			if(authAcc == null){
				acc = (Account) Configurator.createInstance(accountElem);
				if(acc instanceof AuthenticationAccount){
					authAcc = (AuthenticationAccount) acc;
				}
				
				if(authAcc != null){
					authAcc.setConfiguration(accountElem);
				}
			}			
		}
		if(input != null){
			input.setAuthAccount(authAcc);
		}
	}

	/**
	 * Writes back only the input attributes that are non-null, plus both flags, so a later
	 * setConfiguration rebuilds the same input.
	 */
	public Element getConfiguration(final Document doc) {
		final Element e = super.getConfiguration(doc);
		if (input != null){
			if ( input.getMachineName() != null){
				e.setAttribute(MACHINE_ATT,input.getMachineName());
			}
			if ( input.getLogName() != null){
				e.setAttribute(LOG_NAME_ATT,input.getLogName());
			}
			if ( input.getLogType() != null){
				e.setAttribute(LOG_TYPE_ATT,input.getLogType());
			}			
		}
		e.setAttribute(WMI_ATT,String.valueOf(isUseWMI()));
		e.setAttribute(UNICODE_ATT,String.valueOf(isUnicode()));
		
		if(authAcc != null){
			final Element authAccElem = authAcc.getConfiguration(doc);
			if(authAccElem != null){
				if(!useAccountId){
					authAccElem.removeAttribute("id");
				}
				e.appendChild(authAccElem);
			}
		}
		return e;
	}	

	public void setInputSource(final String machine,final String logName){
		setInputSource(machine, logName, null);
	}
	
	/**
	 * Uses WMI when it is requested or the native library is unavailable. A file-backed input
	 * overrides both choices when a log type is given and the log name is not one of the three
	 * standard logs. For example, logName "C:\logs\app.evt" contains a backslash, so it is read as
	 * a file. Column indexes, account and unicode are copied to each new input, but a CPU limit is
	 * not.
	 */
	public void setInputSource(final String machine,final String logName,String logType){
		if(isUseWMI() || !SFCWinEventInputSource.canBeUsed()){
			input = new WMIWinEventInputSource();	
		}else{
			input = new SFCWinEventInputSource();
		}
		
		if(logType != null && logType.length()>0 && logName != null && logName.length() > 0 
				&& !logName.equals("Application") && !logName.equals("System") && !logName.equals("Security")){
			File f = new File(logName);
			// Text from the first "?" onward is ignored when checking existence, so "app.evt?x"
			// checks "app.evt".
			int index = logName.indexOf("?");
			if(index != -1){
				f = new File(logName.substring(0, index));
			}
			if(f.exists() || logName.indexOf("/") != -1 || logName.indexOf("\\") != -1){
				input = new SFCFileWinEventInputSource(); 
			}			
		}
		input.setInputSource(machine, logName,logType);
		input.setColIndexesInUse(getColIndexesInUse());
		input.setAuthAccount(getAuthAcc());
		input.setUnicode(isUnicode());
	}
	
	public String getMachineName(){
		return input.getMachineName();
	}
	
	public String getLogName(){
		return input.getLogName();
	}
	
	public String getLogType(){
		return input.getLogType();
	}	
	
	/**
	 * Requires that setInputSource has run, because input is dereferenced unconditionally.
	 */
	public void dispose(){
		input.dispose();
		if (authMedia != null){
			try {
				authMedia.close();
			} catch (Exception e) {
                                log.error("Failed to close authentication media",e);
			}
			connected = false;
			isFirstConnect = true;
		}		
	}
	
	public void connectAuthMedia(){
		// Makes a single attempt. If no media is found or connect fails, isFirstConnect is still
		// false, so there is no retry.
		if(!connected && authAcc != null && isFirstConnect){
			final MediaManager mgr = MediaManager.newInstace();
			authMedia = (AuthenticationMedia)mgr.getMediaByAccount(authAcc);
			
			if(authMedia != null){
				if(authMedia instanceof WinAuthenticationMedia){
					WinAuthenticationMedia winMedia = (WinAuthenticationMedia)authMedia;
					winMedia.setGoToHome(true);
					// Points the media at the machine's UNC root; for example, machine "srv01"
					// gives "\\srv01".
					winMedia.setPath("\\\\"+getMachineName());
				}
				connected = authMedia.connect(authAcc);	
			}
			isFirstConnect = false;
		}
	}
	
	public LogDataSourceResult nextLogResult() throws Exception {
		LogDataSourceResult result = null;
		connectAuthMedia();
		if(!input.isConnected()){
			input.connect();
		}
		if(!input.isConnected()){
			setStatus(new DataStatus(2, "Failed to connect to log", 2));
			return null;
		}
		// The line number and reference are captured before nextEvent advances the input, so they
		// describe the event being returned rather than the next one.
		int lineNumber = input.getLineNumber();
		long position = lineNumber;
		final DataReference ref = createDataReference();
		final Object[] data = input.nextEvent();
		
		if (data != null){	
			result = new LogDataSourceResult();
			result.setValue(data);
			result.setDataReference(ref);
			result.setID(input.getLogName());
			result.setLineNumber(lineNumber);
					
			if (size >= 0){
				long currSize = position > size ? position : size;
				result.setPosition(position);				
				result.setLength(currSize);
				result.setTotalLength(currSize);				
				result.setTotalPosition(position);					
			}else if(!input.isConnected()){
				setStatus(new DataStatus(2, "Failed to connect to log", 2));
			}
		}
		return result;
	}
	
	
	public long getSize() {
		connectAuthMedia();
		return input.getEventsCount();
	}


	public LogDataSourceResult prevLogResult() throws Exception {
		connectAuthMedia();
		if(!input.isConnected()){
			input.connect();
		}
		if(!input.isConnected()){
			setStatus(new DataStatus(2, "Failed to connect to log", 2));
			return null;
		}
		
		LogDataSourceResult result = null;
		final Object[] data = input.prevEvent();

		// Unlike nextLogResult, the line number and reference are read after the input has stepped
		// back.
		if (data != null){
			int lineNumber = input.getLineNumber();
			long position = lineNumber;
			
			result = new LogDataSourceResult();
			result.setValue(data);
			result.setID(input.getLogName());
			result.setLineNumber(lineNumber);
					
			if (size >= 0){
				long currSize =  position > size ? position :size;		
				result.setPosition(position);				
				result.setLength(currSize);
				result.setTotalLength(currSize);
				result.setTotalPosition(position);
			}
			result.setDataReference(createDataReference());
		}else if(!input.isConnected()){
			setStatus(new DataStatus(2, "Failed to connect to log", 2));
		}		
		return result;
	}

        protected DataReference createDataReference()throws Exception{
            connectAuthMedia();
            return createDataReference(input.getLineNumber(),input.getEventNumber());
        }
        
        public int getLineNumber(){
            return input.getLineNumber();
        }

	public int getEventNumber(){
		return input.getEventNumber();
	}

	/**
	 * Event IDs of -1 mark references that are located by line only.
	 */
	protected DataReference createDataReference(int lineNumber,int eventID) throws Exception {
		final WinEventDataReference ref = new WinEventDataReference();
		ref.setLineNumber(lineNumber);
		ref.setEventID(eventID);
		
		return ref;
	}

	public void goToByRef(final DataReference ref) throws Exception {	
		connectAuthMedia();
		if(ref==null){
			return;
		}
		
		final WinEventDataReference fileRef = (WinEventDataReference)ref;
		final int eventID = fileRef.getEventID();
		final int line = fileRef.getLineNumber();
		// A non-negative event ID takes precedence over the line. If both are negative, the call
		// leaves the input where it is.
		if(eventID >= 0){
			input.seekEventNum(eventID);
		}else if(line>=0){
			input.seekToLine(line);
		}
	}
	

	public void goToByEvent(final int eventID){
		input.seekEventNum(eventID);
	}

	public void goToByLine(final int lineNumber){
		input.seekToLine(lineNumber);
	}	
	
	public DataReference getRef() throws Exception {
		connectAuthMedia();
		return input.isConnected() ? createDataReference(): null;
	}
	
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception{
		final WinEventDataReference fileRefFrom = (WinEventDataReference)from;
		final WinEventDataReference fileRefTo = (WinEventDataReference)to;
		
		final int lineFrom = fileRefFrom == null ? 0 : fileRefFrom.getLineNumber();
		final int lineTo = fileRefTo == null ? input.getEventsCount() : fileRefTo.getLineNumber();
		
		if(lineTo >= lineFrom){
			final int lineMiddle = lineFrom + (lineTo - lineFrom)/2;
			
			if(lineMiddle == lineFrom){
				return from;
			}		
			return createDataReference(lineMiddle,-1);				
		}else{
			final int lineMiddle = lineTo + (lineFrom - lineTo)/2;		
			
			if(lineMiddle == lineTo){
				return to;
			}			
			return createDataReference(lineMiddle,-1);	
		}
	}
	
	public void goStart() throws Exception {
		connectAuthMedia();
		input.seekToLine(0);
	}

	
	public void goEnd() throws Exception {
		connectAuthMedia();	
		input.goToEnd();
	}

	public Comparator getDataRefComparator(){
		return EventDataSourceComparator;
	}

	public File[] getDataAsFiles() {
		return new File[0];
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}

	public JobStatus getJobStatus() {
		return null;
	}
	
	/**
	 * Any failure resets size to -1, which stops the result methods from filling position fields.
	 */
	protected void updateSize(){
		try{
			this.size = input == null ? -1 : input.getEventsCount();
		}catch(Exception e){
			this.size = -1;
		}
	}
	
	public void update() throws Exception{
		connectAuthMedia();
		updateSize();
	}

	public void setColIndexesInUse(int[] colIndexesInUse) {
		super.setColIndexesInUse(colIndexesInUse);
		if(input != null){
			input.setColIndexesInUse(colIndexesInUse);
		}
	}
	
	/**
	 * Applies only to the current input and is not stored here, so an input created later by
	 * setInputSource starts without the limit.
	 */
	public void setCpuLimit(CPULimitation cpuLimit){
		if(input != null){
			input.setCpuLimit(cpuLimit);
		}
	}
	
	public void clearCpuLimit(){
		if(input != null){
			input.clearCpuLimit();
		}
	}

	public AuthenticationAccount getAuthAcc() {
		return authAcc;
	}

	public void setAuthAcc(final AuthenticationAccount authAcc) {
		this.authAcc = authAcc;
		if(input != null){
			input.setAuthAccount(authAcc);
		}
	}


	public boolean isUseWMI() {
		return useWMI;
	}

	public void setUseWMI(boolean useWMI) {
		this.useWMI = useWMI;
	}

	public boolean isUnicode() {
		return isUnicode;
	}

	public void setUnicode(boolean isUnicode) {
		this.isUnicode = isUnicode;
		if(input != null){
			input.setUnicode(isUnicode);
		}
	}	

	public boolean isConnected(){
		if(input != null){
			return input.isConnected();
		}
		return false;
	}
	
	public AbstractWinEventInputSource getInput(){
		return input;
	}
}
