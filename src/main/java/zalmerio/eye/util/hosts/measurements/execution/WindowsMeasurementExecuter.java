/*
 * Collects one measurement type from a Windows host by running a WMI script through a
 * WMIProcessMedia and turning each output line into a HostMeasurement. execute connects the media
 * with the preferred account, or with neither account nor host for localhost. It then picks the
 * script from the static type-to-script map and hands non-empty output to
 * createHostMeasurementFromScriptResult, which merges the per-line measurements. Whenever
 * shouldExecute allows the run, the outcome is recorded through updateExecutionStatus.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.wmi.WMIMedia;
import zalmerio.eye.media.wmi.WMIProcessMedia;
import zalmerio.eye.media.wmi.WMIQuery;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

/**
 * Executes host measurements on Windows hosts by running
 * a WMI script per measurement type.
 */
public class WindowsMeasurementExecuter extends MeasurementExecuter {
        
    /**
     * The path of the WMI scripts. Each measurement type
     * is mapped to a script in this directory, for example
     * memory is run by host_memory.vbs
     */
    public static final String WMI_SCRIPTS_PATH = 
        Configuration.ZALMERIO_ROOT_PATH + 
            "conf/scripts/win32/";
    
    /**
     * Splits the field values within one line of script output; the lines themselves are split on
     * newlines.
     */
    public static final String SCRIPT_RESULT_VALUES_SEP = ";";
    
    /**
     * Maps each measurement type to a script file name relative to WMI_SCRIPTS_PATH.
     */
    protected static final HashMap scripts = new HashMap();
    
    protected HostMeasurement result = null;
    
    static {
        scripts.put( "cpu", "host_cpu.vbs" );
        scripts.put( "memory", "host_memory.vbs" );
        scripts.put( "diskSpace", "host_drive.vbs" );
        scripts.put( "processes", "host_processes.vbs" );
    }
    
    /* (non-Javadoc)
     * @see zalmerio.eye.util.hosts.measurements.execution.MeasurementExecuter#execute()
     */
    @Override
    public HostMeasurement execute() {
        // A false result returns null without connecting or recording a status.
        if ( !shouldExecute(getHost(), getMeasurementType() ) )
            return null;
        
        long executionTime = System.currentTimeMillis();
        int status = 0;
        WMIMedia wmiMedia = new WMIProcessMedia();
        String host = getHost();
        AuthenticationAccount acc = (AuthenticationAccount)AddressBook.getInstance().getAccountById( 
                getPreferedAccountId() );
        boolean addAccountArgs = true;
        // For localhost, both host and account are passed as null and the query adds no account
        // arguments.
        if (host.equals("localhost")) {
        	host = null;
        	acc = null;
        	addAccountArgs = false;
        }
        wmiMedia.connect( acc, host );
        String errorMessage = null;
        try{
        	String scriptFile = getScriptFile();
        	WMIQuery query = new WMIQuery( scriptFile, null, null );
        	// Script errors are written to a file, and the script's output is returned as the
        	// query result.
        	query.setWriteErrorToFile( true );
            query.setRetrieveResult( true );//Script should return data
            query.setAddAccountArgs( addAccountArgs );
            
            String result = wmiMedia.executeWMIQuery( query, null );
            // A null or empty output returns null with status still 0.
            if ( result!=null && result.length()>0) {
                HostMeasurement m = createHostMeasurementFromScriptResult( result );
                // The finally block still runs, so the status is recorded before the measurement
                // is returned.
                return m;
            }
        }catch(Throwable e){
        	errorMessage = e.getMessage();
            if (errorMessage != null)
                errorMessage = errorMessage.trim();
            status = 1;
        }finally{
            updateExecutionStatus(getHost(), status, executionTime, errorMessage,
                    getMeasurementType());
        }
        
        return null;
    }
    
    protected HostMeasurement createHostMeasurementFromScriptResult( String result ) {
    	// Each line gets a fresh measurement of the current type, filled from its values. For
    	// example, line "a;b;c" calls update with {"a","b","c"}.
    	String[] results = result.split( "\n" );
    	HostMeasurement measurement = null;
    	HostMeasurement tmp = null;
    	
    	for ( int i=0; i<results.length; i++ ) {
    		tmp = HostMeasurement.getHostMeasurementByType(getMeasurementType());
    		// An unknown type makes getHostMeasurementByType return null, so every line is skipped
    		// and the result is null.
    		if (tmp!=null && results[i] != null) {
    			String[] values = results[i].split( SCRIPT_RESULT_VALUES_SEP );
    			try {
    				tmp.update( values );
    				if ( tmp!=null ) {
    	        		if ( measurement == null )
    	        			measurement = tmp;
    	        		else
    	        			measurement = HostMeasurements.addHostMeasurement( measurement, tmp );
    				}
    			}
    			catch (Exception e) {
    				// The error is only logged, and returning null discards lines already merged;
    				// execute then returns null with status 0.
    				log.error( "Failed to create " + getMeasurementType() + " measurement from script result " 
    						+ results[i], e );
    				return null;
    			}
    		}
    	}
    	
        return measurement;
    }
    
    /**
     * Get the full path for the script according
     * to measurementType
     * @return The full script path
     */
    protected String getScriptFile(){
        String scriptFile = (String)scripts.get(getMeasurementType());
        scriptFile = WMI_SCRIPTS_PATH + scriptFile;
        return scriptFile;
    }
    
    public static void main(String[] args) {
    	// Runs a cpu measurement for a fixed host and exits; the account built here is never given
    	// to the executer.
    	WindowsMeasurementExecuter exec = new WindowsMeasurementExecuter();
    	exec.setHost( "10.0.0.622" );
		exec.setMeasurementType( "cpu" );
		WinAuthenticationAccount acc = new WinAuthenticationAccount();
		acc.setUser( "sample_user" );
		acc.setPassword( "<password>" );
		exec.execute();
		System.exit(0);
	}

}
