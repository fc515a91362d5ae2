/*
 * Holds the shared constants for auditing: the numeric audit levels, action names, process and job
 * states, and action target names. AuditManager compares event levels against the configured
 * level, and the string values are matched exactly as written.
 */
package zalmerio.eye.audit;

public class AuditConstants {

/////////////////// AUDIT CONSTANTS /////////////  
   public static final int BASIC_AUDIT_LEVEL =   10;
   /**
    * AuditManager.write drops an event whose level is greater than the configured level. With the
    * level set to 20, events at 10 and 20 are written and events at 30 are dropped.
    */
   public static final int MEDIUM_AUDIT_LEVEL =  20;
   public static final int DETAILED_AUDIT_LEVEL =  30;	
   
//	 Action Types
   public static final String CHANGE = "CHANGE";	
   /**
    * The action values are plain uppercase words and are stored in the audit record exactly as
    * given.
    */
   public static final String VIEW = "VIEW";	
   public static final String LOGIN = "LOGIN";
	
	// Extra constants
	public static final String START_PROCESS = "START PROCESS";     
	/**
	 * The process and job state values contain a space, unlike the other constants, so any exact
	 * comparison or configured type list must include that space.
	 */
	public static final String END_PROCESS = "END PROCESS"; 
	public static final String IN_PROCESS = "IN PROCESS";
	public static final String STOP_PROCESS = "STOP PROCESS"; 
	public static final String START_JOB = "START JOB";
	public static final String END_JOB = "END JOB"; 
	public static final String IN_JOB = "IN JOB";
	public static final String STOP_JOB = "STOP JOB";
	public static final String IGNORE_JOB = "IGNORE JOB"; 
	public static final String STOP_THREAD = "STOP THREAD"; 
	
	// Action Targets   
   public static final String CONFIGURATION = "CONFIGURATION";
   /**
    * The target values equal their constant names, so the text that appears in records and in
    * settings is the same as the name.
    */
   public static final String LOGS = "LOGS";
   public static final String MODULES = "MODULES";
   /**
    * The value here differs from the constant name, so records and any matching text carry
    * "MONITORS".
    */
   public static final String VERIFIERS = "MONITORS";
   public static final String REPORTS = "REPORTS";
   public static final String NODES = "NODES";
   public static final String SEARCH_ENGINE = "SEARCH_ENGINE";
   public static final String SECURITY = "SECURITY";
   public static final String TASKS = "TASKS";
   public static final String JOBS = "JOBS";
   public static final String WORKSPACE = "WORKSPACE";
   public static final String PROJECT = "PROJECT";
   public static final String TRANSACTION = "TRANSACTION";
   public static final String WIZARDS = "WIZARDS";
   public static final String DIAGNOSTICS = "DIAGNOSTICS";
   public static final String BROWSER = "BROWSER";
   public static final String TRANSACTION_DETECTION = "TRANSACTION_DETECTION";
   public static final String COMPUTATION = "COMPUTATION";
   public static final String LOG_COLLECTION = "LOG_COLLECTION";
   public static final String ACCOUNTS = "ACCOUNTS";
   public static final String DASHBOARD = "DASHBOARD";
   public static final String ISSUE_TRACKING = "ISSUE_TRACKING";
   public static final String USER_PORTAL_SEARCH = "USER_PORTAL_SEARCH";
   public static final String SUPPORT_CONSOLE = "SUPPORT_CONSOLE";			
   public static final String SAVED_SEARCH = "SAVED_SEARCH";
   public static final String UPGRADE = "UPGRADE";
   public static final String WIDGETS = "WIDGETS";
 
 
}
