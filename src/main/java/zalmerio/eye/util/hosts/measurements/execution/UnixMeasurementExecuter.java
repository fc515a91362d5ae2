/*
 * Collects one or more measurement types from a unix host by running configured shell commands,
 * over an ssh account or as local processes when no preferred account id is set, and parses their
 * output into one combined HostMeasurement. execute calls initMedia first, which fills the shared
 * sshMedia, sshUtil and osType fields that every later lookup reads: the error markers, the date
 * command, the date format and the commands. closeMedia in the finally block clears sshUtil again.
 * A command value may hold several alternatives, tried in order until one yields a measurement.
 * getAccountToUse prefers an account whose user name is root.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

/**
 * Executes host measurements on unix hosts, over ssh when an
 * account is configured or locally for localhost.
 * 
 * The commands, the date command, the date format and the
 * "command not found" errors are taken from the ssh configuration.
 *
 * @see HostMeasurement
 * @see HostMeasurements
 */
public class UnixMeasurementExecuter extends MeasurementExecuter {
        
    /**
     * The Ssh media to be used
     */
    protected TelShManager sshMedia = null;
    
    /**
     * Ssh utility
     */
    protected SshUtil sshUtil = null;
    
    /**
     * The ossType
     */
    protected String osType = null;
    
    
    /**
     * The configuration keys holding the result pattern
     * of each measurement type.
     */
    protected static final HashMap resultPatterns = new HashMap();
    protected static final HashMap resultValues = new HashMap();
    /**
     * Only cpu has a date format key and a time format key registered below, so lookups for other
     * types give null.
     */
    protected static final HashMap resultDateFormats = new HashMap();
    protected static final HashMap resultTimeFormats = new HashMap();
    
    static {
    	// Keys are measurement type names; values are configuration property keys, not the regular
    	// expressions themselves.
    	resultPatterns.put( "cpu", 
                "hostMeasurements.getCpuStatRegExp" );
        
    	resultPatterns.put( "memory", 
                "hostMeasurements.getMemoryStatRegExp" );
        
        resultPatterns.put( "diskSpace", 
                "hostMeasurements.getDiskSpaceStatRegExp" );
        
        resultPatterns.put( "processes", 
                "hostMeasurements.getProcessesListRegExp" );

        /**
         * The configuration key holding the
         * measurement result date format.
         */
        resultDateFormats.put( "cpu", 
                "hostMeasurements.getCpuStatDateFormat" );
    	
    	
         /**
         * The configuration key holding the
         * measurement result time format.
         */
        resultTimeFormats.put( "cpu", 
                "hostMeasurements.getCpuStatTimeFormat" );
    }
    
    /**
     * Separates alternative command lines inside one configured command value; execute splits on
     * it and tries each alternative in order.
     */
    public static final String MEASUREMENT_PROPERTY_VALUES_SEP = "[XPLG_SEP]";
    
        
	/* (non-Javadoc)
	 * @see zalmerio.eye.util.hosts.measurements.execution.MeasurementExecuter#execute()
	 */
	@Override
	public HostMeasurement execute() {
		// A false result returns null before the media is opened and without recording any
		// execution status.
		if ( !shouldExecute(getHost(), getMeasurementType() ) )
			return null;
		
		if (log.isDebugEnabled())
            log.debug( "Start executing ssh " + 
            		getMeasurementType() + " measurement for " 
                    + getHost() );
        // status stays 0 unless the try block throws; it is then 1 and is passed with the trimmed
        // message to updateExecutionStatus.
        int status = 0;
        long executionTime = System.currentTimeMillis();
        
        String[] measurementTypes = getMeasurementTypes();
        HostMeasurement hostMeasurement = null;
        HostMeasurement tmp = null;
        String errorMessage = null;
        // When getMeasurementTypes returns null, nothing runs, no status is recorded and null is
        // returned.
        if (measurementTypes != null) {
	        try{
	        	// Must run first because it sets sshUtil and osType; its false return for an
	        	// unconnected media is not checked here.
	        	initMedia();
	        	
	            // osType stays null when initMedia found no media to query and the host is not
	            // localhost.
	            if (osType == null)
	            	throw new Exception("Account is missing, cannot execute measurement " + measurementType );
	            if (sshUtil == null) {
	            	throw new Exception("Configuration problem");
	            }
	        	// The default value splits into two markers, and any command output containing
	        	// either one fails the whole run.
	        	String commandNotFoundErrorsStr = sshUtil.getProperty( "commandNotFoundErrors", "not found;not available" );
	        	List commandNotFoundErrors = new ArrayList();
	        	String[] errors = commandNotFoundErrorsStr.split( ";" );
	        	for ( int i=0; i< errors.length; i++)
	        		commandNotFoundErrors.add( errors[i] );
	            
	        	// The date command is prepended to each command line below, so its output comes
	        	// before the measurement output that the helper parses with dateFormat.
	        	String dateCmd = getDateCommand();
	        	if (dateCmd == null)
	        		throw new Exception("Date command is missing, cannot execute measurement " + measurementType );
	            	        	
	        	for ( int i=0; i<measurementTypes.length; i++ ) {
	        		boolean measurementFound = false;
	        		
	        		String measurementType = measurementTypes[i];
	        	
	        		// null when there is no command configured for this type, and the type is then
	        		// skipped silently.
	        		String cmdLine = UnixMeasurementExecutionHelper.getCommand( sshUtil, measurementType );
		        	String[] cmdLines = null;
	                if (cmdLine != null) {
	                	//Check to see if it is multiple commands
	                	//commands must match the command key in their order
	                	//otherwise result handling may be broken
	                	cmdLines = new String[] {cmdLine};
	                	// For example "A[XPLG_SEP]B" gives {"A", "B"}: A is run first, and B only
	                	// if A yields nothing.
	                	if ( cmdLine.indexOf( MEASUREMENT_PROPERTY_VALUES_SEP ) != -1 )
	                		cmdLines = ZalmerioUtil.split( cmdLine, MEASUREMENT_PROPERTY_VALUES_SEP );
	                	
	                	String commandKey = null;
	                	String result = null;
	                	// This is read once per type, and a missing format throws, which abandons
	                	// all remaining types.
	                	String dateFormat = getDateFormat();
	                	if (dateFormat == null)
	                		throw new Exception("Date format is missing, cannot execute measurement " + measurementType);
	                	
	                	// An empty output or a null parse result moves on to the next alternative.
	                	for (int j = 0; !measurementFound && j<cmdLines.length; j++) {
	                		// An alternative with no command key is skipped without being run.
	                		commandKey = UnixMeasurementExecutionHelper.getCommandKey( cmdLines[j], measurementType );
	                		if ( commandKey!=null ) {
	        	                // With date command D and alternative C, the line run is "D;C".
	        	                // Over ssh this is one command; locally runLocalCommand splits it
	        	                // again at each ";".
	        	                cmdLine = dateCmd + ";" + cmdLines[j];
	        	            	if ( log.isDebugEnabled() )
	        	                    log.debug( "Execute " + cmdLine );
	        	                result = runCommand( cmdLine );
			        	        		
	        	                if ( result != null && result.length() > 0 ) {
	        	                	// A match throws instead of trying the next alternative, so
	        	                	// one missing command fails every remaining type of this run.
	        	                	for ( int k=0; k<commandNotFoundErrors.size(); k++ )
	        	                		if ( result.indexOf( (String) commandNotFoundErrors.get(k) ) >=0 )
	        	                			throw new Exception( "command not found: (" + commandNotFoundErrors.get(k) + ") Running " + cmdLine + " return " + result );
	        	                	// The commandKey of the alternative that ran, together with
	        	                	// osType, tells the helper which output layout to parse.
	        	                	tmp = UnixMeasurementExecutionHelper.createHostMeasurementFromResult( sshUtil, osType, result, measurementType, commandKey, dateFormat );
						        	if ( tmp!=null ) {
						        		if ( hostMeasurement == null )
						        			hostMeasurement = tmp;
						        		else
						        			hostMeasurement = HostMeasurements.addHostMeasurement( hostMeasurement, tmp );
						        		measurementFound = true;
						        	}
	        	                }
	                		}
	                	}
	                }
	        	}
	        }
	        catch(Throwable e){
	            status = 1;
	            errorMessage = e.getMessage();
	            if (errorMessage != null)
	                errorMessage = errorMessage.trim();
	        }finally{
	            // Clears sshUtil, so each execute needs its own initMedia call.
	            closeMedia();
	            updateExecutionStatus(getHost(), status, executionTime, errorMessage, getMeasurementType() );
	        }
        }

        if (log.isDebugEnabled())
            log.debug( "Finished executing ssh " + getMeasurementType() + " colletion for " 
                    + getHost() );
        
        return hostMeasurement;
	}

	protected String runCommand(String cmd) throws Exception {
		// A null or empty preferred account id runs the command on this machine instead of over
		// ssh.
		if ( getPreferedAccountId() ==null || getPreferedAccountId().length() == 0 )
			return runLocalCommand( cmd );
		else
			return runSshCommand( cmd );
	}
	
	protected String runLocalCommand(String cmd) throws Exception {
		StringBuffer sb = new StringBuffer();
		
		// Each ";"-separated part runs as its own task, with single quotes stripped from its path,
		// and the outputs are concatenated in order.
		String[] cmds = ZalmerioUtil.split( cmd,";" );
		for ( int i=0; i< cmds.length; i++ ) {
			ExeTask exe = new ExeTask();
        	exe.setRetriveOutput( true );
        	exe.setWriteToEvent( false );
        	exe.setExePath( ZalmerioUtil.replaceAll( cmds[i], "'", "" ) );
        	// The task id combines host, type and, when present, the account id.
        	String id =  getHost() + "_" + getMeasurementType();
        	if ( getPreferedAccountId() != null)
        		id +=  "_" + getPreferedAccountId();
        	exe.setId(id);
        	exe.execute();
	        String result = exe.getOutput();
	        String error = exe.getError();
	        
	        // Any error text aborts the sequence, even if earlier parts produced output.
	        if ( error != null && error.length() > 0 )
	        	throw new Exception( "Failed to run local " + getMeasurementType() + " - " + error );
	        
	        if (result != null)
	        	sb.append(result);
		}
        
        return sb.toString();
	}
	
	protected String runSshCommand(String cmd) throws Exception {
		ExeTask exe = new ExeTask();
        exe.setRetriveOutput( true );
        exe.setExePath( cmd );
        exe.setAccountId(getPreferedAccountId());
        String id =  getHost() + "_" + getMeasurementType();
    	if ( getPreferedAccountId() != null)
    		id +=  "_" + getPreferedAccountId();
        exe.setId(id);
        exe.setUseGlobalSshSession(true);
        exe.setWriteToEvent( false );
        exe.execute();
        String result = exe.getOutput();
        String error = exe.getError();
        
        if ( error != null && error.length() > 0 )
        	throw new Exception( "Failed to run " + getMeasurementType() + " for " + getHost() + " - " + error );
        
        return result;
	}
	
	protected boolean isError(String result) {
		return false;
		
	}

	
    
	/**
     * Open the media for the preferred account
     * @return false if the media did not connect, true otherwise
     */
    protected boolean initMedia(){
        // When the preferred account exists, its media is connected and supplies sshUtil and
        // osType.
        TelnetAccount acc = (TelnetAccount)AddressBook.getInstance().getAccountById(
                getPreferedAccountId());
        if (acc != null){
            sshMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount( acc );
            if (sshMedia != null) {
            	sshMedia.setAccount(acc);
                sshMedia.connect();
                sshUtil = sshMedia.getSshUtil();
                osType = sshMedia.getOsType();
                // This is the only false return. With no account and a host other than localhost,
                // nothing is set and true is returned.
                if (!sshMedia.isConnected())
                    return false;
            }
        } else if ( getHost() != null && getHost().equals("localhost") ) {
        	//No  account id - init ssh util but no need for a media
        	sshUtil = createSshUtil();
        }
        
        return true;
    }
    
    /**
     * Create the config obj
     */
    protected SshUtil createSshUtil(){
        SshConfigurationQuery sshConfigurationQuery = 
            SshConfigurationQuery.createSshConfigurationQuery( getHost() );
        
        // This sets osType as a side effect, so the localhost path in initMedia gets an os type
        // without any media.
        osType = sshConfigurationQuery.getFullOsType();
        
        return new SshUtil(sshConfigurationQuery);
    }

	@Override
	protected String getAccountToUse() {
		// Returns the first account whose user name is root, otherwise the last listed id found in
		// the address book, or null. For example, with ids [a, b, c] where b is root, b is
		// returned; with a and b found but not root and c unknown, b is returned.
		List accountsIds = getAccountsIds();
		if (accountsIds != null && accountsIds.size() > 0) {
			AddressBook addressBook = AddressBook.getInstance();
            TelnetAccount acc = null;
            String accountId = null;
            String lastAccId = null;
            for (int i=0; i<accountsIds.size(); i++) {
            	accountId = (String) accountsIds.get(i);
            	acc = (TelnetAccount) addressBook.getAccountById( accountId );
            	if (acc != null) {
            		if (acc.getUserName() != null && acc.getUserName().equals("root"))
            			return accountId;
            		else
            			lastAccId = accountId;
            	}
            }
            
            return lastAccId;
		}
		
		return null;
	}

    protected boolean closeMedia(){
        boolean result = true;
        // Only the ssh media is closed, and true is returned when there was none; sshUtil is
        // cleared either way.
        if (sshMedia != null)
            result = sshMedia.close();
        sshUtil = null;
        
        return result;
    }

	protected String getDateCommand() {
		String dateCmd = null;
		// Both this lookup and getDateFormat return null before initMedia or after closeMedia,
		// since sshUtil is null then.
		if ( sshUtil!=null )
			dateCmd = sshUtil.getProperty( "hostMeasurements.dateCmd" );
		
		return dateCmd;
	}

	/**
	 * get the dateFormat
	 * @return the dataFormat or null if not configured
	 */
	protected String getDateFormat() {
		String dateFormat = null;
		if ( sshUtil!=null )
			dateFormat = sshUtil.getProperty( "hostMeasurements.dateFormat" );
		
		return dateFormat;
	}

	/**
	 * @return the sshMedia
	 */
	public TelShManager getSshMedia() {
		return sshMedia;
	}

	/**
	 * @param sshMedia the sshMedia to set
	 */
	public void setSshMedia(TelShManager sshMedia) {
		this.sshMedia = sshMedia;
	}
	
	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs one cpu measurement for a fixed host and a single account id, discards the result
		// and exits.
		UnixMeasurementExecuter exec = new UnixMeasurementExecuter();
		exec.setHost( "10.0.0.12" );
		exec.setMeasurementType( "cpu" );
		String accountId = "1253105070539";
		ArrayList accountsIds = new ArrayList();
		accountsIds.add( accountId );
		exec.setAccountsIds(accountsIds);
		exec.execute();
		
		System.exit(0);
	}

}
