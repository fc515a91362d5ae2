/*
 * Turns API request properties into a report and runs it. A report is found by session key, id or
 * name; otherwise it is created from a template, updated from the properties and saved.
 * `prepareReportAPI` resolves a report, marks its generator's start point and parks it in
 * `ReportsSessionManager` under a key. A later `generateReportAPI` call with that `sessionKey`
 * takes it out, marks the end point and generates it. `doGenerateReportAPI` does the run itself
 * and then hands the report's tasks, and optional compare tasks, to `TasksExecutionManager`.
 */
package zalmerio.eye.reports.api;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggReportCompareRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReport;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.site.UserContext;

public class ReportAPIHelper {
	protected static final Logger log = Logger.getLogger(ReportAPIHelper.class);

	/**
	 * Registers the report under its template id, deletes an environment analysis report's
	 * properties file, tags the report with metadata for each application id and writes an audit
	 * entry. `appIds` is split on semicolons, so "a;b" tags applications "a" and "b".
	 */
	public static void saveReportAPI(Report report, Properties prop, UserContext userContext) {

		ReportsManager.getInstance().addNewReport(report.getTemplateId(), report, userContext);

		if (report instanceof EnvironmentAnalysisReport) {
			File environmentAnalysisPropertiesFile = ((EnvironmentAnalysisReport) report).getEnvironmentAnalysisPropertiesFile();
			if (environmentAnalysisPropertiesFile.exists())
				environmentAnalysisPropertiesFile.delete();
		}

		String appIdsStr = prop.getProperty("appIds");
		if (appIdsStr != null && appIdsStr.length() > 0) {
			String[] appIds = appIdsStr.split(";");
			if (appIds != null)
				MetaDataHelper.addMetaData(appIds, "Report", report.getId(), userContext);
		}

		String name = report.getReportName();

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit/save report", "REPORTS", "save report " + name);

	}

	/**
	 * The report is found in this order: session key, `reportId`, `reportName`, then `reportType`
	 * as a template id and finally as a report type. A predefined-only API policy throws if none
	 * of the first three match. Only a template hit sets `doSave`. The caller's `Properties`
	 * object is changed along the way, since `name` and `appids` may be set on it.
	 */
	public static Report generateReportAPI(Properties prop, UserContext userContext) throws Exception {
		Report report = null;

		String apiPolicy = ZalmerioSecurityHelper.checkForAPIPolicy(userContext == null ? null : userContext.getUser());

		ReportsManager repMgr = ReportsManager.getInstance();
		boolean doSave = false;

		boolean runInBackGround = prop.getProperty("runInBackGround", "false").equals("true");

		String sessionKey = prop.getProperty("sessionKey");

		if (sessionKey != null && sessionKey.length() > 0) {
			report = ReportsSessionManager.getInstance().getReportFromSession(sessionKey);
			if (report != null) {
				// The session slot is removed as soon as it is found, so a second call with the
				// same key falls back to the id and name lookups.
				ReportsSessionManager.getInstance().removeReportFromSession(sessionKey);
				report.getGenerator().updateEndPoint();
			}
		}

		String reportType = prop.getProperty("reportType");

		String reportId = prop.getProperty("reportId");
		if (report == null && reportId != null && reportId.length() > 0) {
			report = repMgr.getReportById(reportId);
		}
		String reportName = prop.getProperty("reportName");
		if (report == null && reportName != null && reportName.length() > 0) {
			report = repMgr.getReportByName(reportName);
		}

		// `checkForAPIPolicy` must return a non-null policy here; a predefined policy also stops
		// existing reports from being changed by the properties below.
		boolean isPredefined = apiPolicy.equals("predefined") || apiPolicy.equals("userPaswordPredefined");
		if ((report == null) && isPredefined) {
			throw new Exception("API policy allow to use only predefined reports");
		}

		if (report == null && reportType != null && reportType.length() > 0) {
			report = repMgr.getReportTemplateById(reportType);
			if (report == null) {
				report = repMgr.getReportTemplateByReportType(reportType);
			}
			doSave = true;
		}

		if (report == null) {
			throw new Exception("No report was selected");
		}

		if (prop.getProperty("name") == null) {
			if (reportName != null && reportName.length() > 0) {
				prop.setProperty("name", reportName);
			}
		}
		// Only an existing report under a policy that is not predefined-only takes the request
		// properties; a template is updated in the save branch below.
		if (!doSave) {
			if (!isPredefined) {
				report.updateFromProperties(prop);
			}
		}

		if (doSave) {

			String appIds = prop.getProperty("appIds");

			if (appIds != null) {
				// The ids are copied under the lower-case key `appids`; `saveReportAPI` still
				// reads the original `appIds` key.
				prop.setProperty("appids", appIds);
			}
			// The `properties` entry is held back during the first update and the save, then
			// restored and applied in a second update. The report is therefore saved before that
			// entry takes effect, and `prop` ends with the entry back in place.
			String properties = prop.getProperty("properties");
			if (properties != null) {
				prop.remove("properties");
			}

			report.updateFromProperties(prop);

			saveReportAPI(report, prop, userContext);
			if (properties != null) {
				prop.setProperty("properties", properties);
				report.updateFromProperties(prop);
			}
		}

		// Only the exact string "true" turns either flag on; a missing key or any other value
		// means false.
		final boolean doCompare = prop.getProperty("doCompare", "false").equals("true");
		final boolean sendCompareOnly = prop.getProperty("sendCompareOnly", "false").equals("true");

		// In the background case the report is returned before generation ends, and an exception
		// from the thread does not reach the caller.
		if (runInBackGround) {
			final Report runReport = report;
			final UserContext userContext1 = userContext;
			final String sessionKey1 = sessionKey;
			Thread thread = new Thread() {
				public void run() {
					try {
						doGenerateReportAPI(runReport, userContext1, sessionKey1, doCompare, sendCompareOnly);
					} catch (Exception e) {
					}
				};
			};
			thread.start();
		} else {
			doGenerateReportAPI(report, userContext, sessionKey, doCompare, sendCompareOnly);
		}
		return report;
	}

	/**
	 * Generates one runtime, saves it and dispatches follow-up work. A verifier takes precedence;
	 * otherwise the report's tasks run, and when `doCompare` finds a previous runtime, compare
	 * tasks run as well. Any failure, including an `Error`, is logged and thrown again as a plain
	 * `Exception` that carries the report name and session key.
	 */
	public static void doGenerateReportAPI(Report report, UserContext userContext, String sessionKey, boolean doCompare, boolean sendCompareOnly) throws Exception {
		if (report == null)
			return;

		String name = "";

		if (report != null) {
			name = report.getReportName();
		}

		ReportGenerator reportGenerator = report.getGenerator();

		JobStatus jobStatus = reportGenerator.createJobStatus();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "API - execute report", "REPORTS", "API - execute report " + name);

		try {
			ReportRuntime reportRuntime = null;

			try {
				// Process info is removed in `finally`, so it is cleared even if generation
				// throws.
				reportGenerator.addProcessInfo(userContext, jobStatus, "User report generation");
				reportRuntime = reportGenerator.generateReport(null, jobStatus);
			} finally {
				reportGenerator.removeProcessInfo();
			}

			ReportRuntime previousRuntime = null;
			try {
				// A failure to fetch the previous runtime is only logged; the run then goes on as
				// if there were none, so no compare tasks run.
				previousRuntime = doCompare ? report.getLastReportRuntime() : null;
			} catch (Exception e) {
				log.error("Failed to get last previous runtime for report " + report.getReportName(), e);
			}

			if (reportRuntime != null) {
				reportRuntime.saveData();

				ReportVerifier rv = report.getReportVerifier(reportRuntime);
				if (rv != null) {
					rv.execute(null, true);
				} else if (report.getTasks().size() > 0) {
					List tasks = report.getTasks();
					// With `sendCompareOnly` the normal tasks are skipped, but only when a
					// previous runtime exists to compare against.
					if (!sendCompareOnly || previousRuntime == null) {
						for (int i = 0; i < tasks.size(); i++) {
							XpoTask task = (XpoTask) tasks.get(i);
							// Each task is cloned and given fresh task data, so the task objects
							// stored on the report are not changed.
							task = (XpoTask) task.clone();
							TaskData data = ReportsManager.getInstance().createTaskData(report, reportRuntime);
							if (data != null)
								task.setTaskData(data);
							TasksExecutionManager.getInstance().addTaskToExecution(task);
						}
					}
					try {

						if (previousRuntime != null) {
							// The shared "AggregationCompare" report is renamed on every call. For
							// report "r1" with new runtime "7" and previous runtime "5", the
							// compare runtime id is "r1-7|r1-5".
							AggReportCompare compareReport = (AggReportCompare) ReportsManager.getInstance().getReportById("AggregationCompare");
							if (compareReport != null) {
								compareReport.setReportName(report.getReportName() + " Compare");
								String runtimeId = report.getId() + "-" + reportRuntime.getId() + "|" + report.getId() + "-" + previousRuntime.getId();
								AggReportCompareRuntime compareRuntime = (AggReportCompareRuntime) compareReport.getReportRuntimeById(runtimeId);
								if (compareRuntime != null) {
									ReportRuntime runtime = compareRuntime.getAggRuntime();
									if (runtime != null) {
										runtime.setId(runtimeId);

										for (int i = 0; i < tasks.size(); i++) {
											XpoTask task = (XpoTask) tasks.get(i);
											task = (XpoTask) task.clone();
											// The compare tasks reuse the report's task list, but
											// their data comes from the compare report and its
											// aggregated runtime.
											TaskData data = ReportsManager.getInstance().createTaskData(compareReport, runtime);
											if (data != null)
												task.setTaskData(data);
											TasksExecutionManager.getInstance().addTaskToExecution(task);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// A compare failure is only logged, so the main run still counts as
						// successful.
						log.error("Failed to execute compare tasks for test report " + report.getReportName(), e);
					}
				}
			} else {
				ReportsManager reportMgr = ReportsManager.getInstance();
				// With no runtime produced, the runtime entry under the generator's id is removed
				// from the report.
				reportMgr.removeReportRuntime(report.getId(), reportGenerator.getId());
			}

		} catch (Throwable e) {
			log.error("Faild to execute rport from API for report " + name + " ,sessionkey=" + sessionKey, e);
			throw new Exception("Faild to execute rport from API for report " + name + " ,sessionkey=" + sessionKey + " from reason: " + e.getMessage());
		}
	}

	/**
	 * Resolves a report the same way as `generateReportAPI`, without the session lookup. It
	 * records the generator's start point and stores the report in the session map before any
	 * template save. A later `generateReportAPI` call with the same key picks the report up.
	 */
	public static Report prepareReportAPI(Properties prop, UserContext userContext) throws Exception {
		Report report = null;
		String apiPolicy = ZalmerioSecurityHelper.checkForAPIPolicy(userContext == null ? null : userContext.getUser());

		ReportsManager repMgr = ReportsManager.getInstance();
		boolean doSave = false;
		String reportType = prop.getProperty("reportType");

		String reportId = prop.getProperty("reportId");
		if (reportId != null && reportId.length() > 0) {
			report = repMgr.getReportById(reportId);
		}
		String reportName = prop.getProperty("reportName");
		if (report == null && reportName != null && reportName.length() > 0) {
			report = repMgr.getReportByName(reportName);
		}

		boolean isPredefined = apiPolicy.equals("predefined") || apiPolicy.equals("userPaswordPredefined");
		if ((report == null) && isPredefined) {
			throw new Exception("API policy allow to use only predefined reports");
		}

		if (report == null && reportType != null && reportType.length() > 0) {
			report = repMgr.getReportTemplateById(reportType);
			if (report == null) {
				report = repMgr.getReportTemplateByReportType(reportType);
			}
			doSave = true;
		}

		if (report == null) {
			throw new Exception("No report was selected");
		}
		// Without an explicit session key the report id, or else its name, identifies the session
		String sessionKey = prop.getProperty("sessionKey");
		if (sessionKey == null || sessionKey.length() == 0) {
			sessionKey = (reportId != null && reportId.length() > 0) ? reportId : reportName;
		}

		String name = "";

		if (report != null) {
			name = report.getReportName();
		}
		if (prop.getProperty("name") == null) {
			if (reportName != null && reportName.length() > 0) {
				prop.setProperty("name", reportName);
			}
		}
		if (!doSave) {
			if (!isPredefined) {
				report.updateFromProperties(prop);
			}
		}

		ReportGenerator reportGenerator = report.getGenerator();

		reportGenerator.updateStartPoint();
		// A keep time of -1 makes the session manager use its default expiry; an existing slot
		// under the same key is replaced.
		ReportsSessionManager.getInstance().addSessionReport(report, sessionKey, -1);
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "edit/save report", "REPORTS", "API - prepare report " + name);
		if (doSave) {

			String appIds = prop.getProperty("appIds");

			if (appIds != null) {
				prop.setProperty("appids", appIds);
			}

			String properties = prop.getProperty("properties");
			if (properties != null) {
				prop.remove("properties");
			}

			report.updateFromProperties(prop);

			saveReportAPI(report, prop, userContext);
			if (properties != null) {
				prop.setProperty("properties", properties);
				report.updateFromProperties(prop);
			}

		}
		return report;

	}

}
