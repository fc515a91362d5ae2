/*
 * Gathers the permission names that checks such as checkForPermission and isHavePermission take,
 * one nested final class per area of the application. Each constant is a plain String and callers
 * pass its value, so renaming a constant changes no check, but changing its string changes which
 * permission is asked for. Values mostly use lower camel case, with a few capitalized or all lower
 * case, so each must be copied exactly as written.
 */
package zalmerio.eye.security;

public class ActionsPermissionConstants {

	
	/**
	 * Module, log, verifier and snapshot actions each get their own value; the snapshot values are
	 * plural ("addSnapshots", "viewSnapshots") though the constant names are singular.
	 */
	public final static class AdministrationPermissions
	{
		public final static String ADD_MODULE_PERMISSION =  "addModule";
		public final static String REMOVE_MODULE_PERMISSION = "removeModule";
		public final static String EDIT_MODULE_PERMISSION = "editModule";
		
		public final static String ADD_LOG_PERMISSION =  "addLog";
		public final static String REMOVE_LOG_PERMISSION = "removeLog";
		public final static String EDIT_LOG_PERMISSION = "editLog";
		
		public final static String ADD_VERIFY_PERMISSION =  "addVerify";
		public final static String REMOVE_VERIFY_PERMISSION = "removeVerify";
		public final static String EDIT_VERIFY_PERMISSION = "editVerify";
		public final static String EXECUTE_VERIFIER_PERMISSION = "executeVerifier";

		public final static String ADD_SNAPSHOT_PERMISSION = "addSnapshots";
		
		public final static String VIEW_SNAPSHOT_PERMISSION = "viewSnapshots";

	}
	
	public final static class SettingsPermissions
	{
		public final static String LICENSE_PERMISSION = "license";
		public final static String GENERAL_PERMISSION = "general";
		public final static String UPDATES_PERMISSION = "updates";
		public final static String UI_SETTINGS_PERMISSION = "uiSettings";
		/**
		 * The constant name is spelled SETTINGD and code refers to it that way, while its value is
		 * "logViewSettings".
		 */
		public final static String LOG_VIEW_SETTINGD_PERMISSION = "logViewSettings";
		/**
		 * Its value "systemAuditSettings" differs from ToolsPermissions.SYSTEM_AUDIT_PERMISSION
		 * ("systemAudit"), so the two are separate permissions.
		 */
		public final static String SYSTEM_AUDIT_SETTINGS_PERMISSION = "systemAuditSettings";
		public final static String ENV_VARS_PERMISSION = "envVars";
		public final static String ABOUT_PERMISSION = "about";
	}
	
	
	public final static class ConfigurationPermissions
	{
		 public final static String IMPORT_TEMPLATES_PERMISSION = "importTemplates";
		 public final static String IMPORT_WIZARDS_PERMISSION = "importWizards";
		 public final static String SAVE_AS_TEMPLATE_PERMISSION = "saveAsTemplate";
		 /**
		  * These values are all lower case, such as "configurationimage", unlike the camel case
		  * ones above them.
		  */
		 public final static String CONF_IMAGE_PERMISSION = "configurationimage";
		 public final static String GLOBAL_CUSTOM_PERMISSION = "globalcustom";
		 public final static String GLOBAL_FILTERS_PERMISSION = "globalfilters";
		 public final static String WIZARD_GENERATION_PERMISSION = "wizardGenerator";
		 
	}
	
	public final static class SecurityPermissions
	{
		 /**
		  * These three values start with a capital letter ("EditUsers"), unlike
		  * "generalUserSettings" below.
		  */
		 public final static String EDIT_USERS_PERMISSION = "EditUsers";
		 public final static String EDIT_GROUPS_PERMISSION = "EditGroups";
		 public final static String EDIT_POLICIES_PERMISSION = "EditPolicies";
		 public final static String GENERAL_USER_SETTINGS_PERMISSION = "generalUserSettings";
		 
	}

	
	public final static class DataSupportPermissions
	{
		public final static String EXPORT_MODULE_PERMISSION = "exportModule";
		public final static String IMPORT_MODULE_PERMISSION = "importModule";
		public final static String ADDRESS_BOOK_PERMISSION= "addressBook";
		public final static String IMPORT_LOG_PERMISSION= "importLog";
		public final static String EXPORT_LOG_PERMISSION= "exportLog";
		public final static String ENTERPRISE_PERMISSION= "enterprise";
		public final static String METADATA_PERMISSION= "metadata";
		
	}
	
	public final static class AutomationPermissions
	{
		public final static String SCHEDULER_PERMISSION = "scheduler";
		public final static String TASKS_PERMISSION = "tasks";
		public final static String EDIT_TASK_PERMISSION = "editTask";
		public final static String VIEW_TASK_PERMISSION = "viewTask";
		public final static String EXECUTE_TASK_PERMISSION = "executeTask";

		
	}
	
	/**
	 * Reports and certificates have one value per action (view, edit, and for reports also
	 * execute), plus "reports" for the area itself.
	 */
	public final static class ToolsPermissions
	{
		public final static String SQL_ANALYZER_PERMISSION = "sqlAnalyzer";
		public final static String REPORTS_PERMISSION = "reports";
		public final static String EDIT_REPORTS_PERMISSION = "editReports";
		public final static String EXECUTE_REPORTS_PERMISSION = "executeReports";
		public final static String VIEW_REPORTS_PERMISSION = "viewReports";

		public final static String EDIT_CERTIFICATES_PERMISSION = "editCertificates";
		public final static String VIEW_CERTIFICATES_PERMISSION = "viewCertificates";

		public final static String SYSTEM_AUDIT_PERMISSION = "systemAudit";

	}
	
	
	public final static class LogViewingPermissions
	{
		public final static String CUSTOMIZE_LOG_PERMISSION = "logCustomization";
		public final static String SHOW_MASKED_DATA_PERMISSION = "showMaskedData";
	
		

	}
	
	public final static class LogCollectionPermissions
	{
		public final static String LOG_COLLECTION_PERMISSION = "logCollection";
		public final static String EDIT_LOG_COLLECTOR_PERMISSION = "editLogCollector";
		public final static String VIEW_LOG_COLLECTION_PERMISSION = "viewLogCollection";
		public final static String LOG_COLLECTION_SETTINGS_PERMISSION = "logCollectionSettings";
	

	}
	
	/**
	 * The class name is spelled Traqcking; references must use it as written.
	 */
	public final static class IssueTraqckingPermissions
	{
		public final static String ISSUE_TRACKING_SETTINGS_PERMISSION = "issueTrackingSettings";
		public final static String OPEN_ISSUE_PERMISSION = "openIssue";
	
		

	}
	
	/**
	 * Constant names and values differ here: DASHBOARD_SETTINGS_PERMISSION holds
	 * "generalAdminSettings" and DASHBOARD_LOGS_PERMISSION holds "logsFiltersSelection", and a
	 * check receives the value.
	 */
	public final static class DashboardPermissions
	{
		public static final String DASHBOARD_VIEW_PERMISSION = "systemHealthViewData";
		public static final String DASHBOARD_GENERATE_PERMISSION = "systemHealthGenData";
		public static final String DASHBOARD_SETTINGS_PERMISSION = "generalAdminSettings";
		public static final String DASHBOARD_LOGS_PERMISSION = "logsFiltersSelection";
	}
	
	/**
	 * A separate class from DashboardPermissions, with its own values; DASHBOARDS_PERMISSION is
	 * "Dashboards" with a capital D.
	 */
	public final static class DashboardsPermissions
	{
		public static final String DASHBOARDS_PERMISSION = "Dashboards";
		
		public static final String VIEW_DASHBOARDS_PERMISSION = "viewDashboards";
		
		public static final String EDIT_DASHBOARD_PERMISSION = "editDashboard";

		
	}
	
	

}
