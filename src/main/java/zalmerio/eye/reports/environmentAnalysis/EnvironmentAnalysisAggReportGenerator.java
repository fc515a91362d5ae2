/*
 * Builds an aggregate report group from the configured environment locations, creating one
 * aggregation child report for each log the scanner wizard finds. geneateSubReports calls
 * updateReportLogs before the superclass generates children. updateReportLogs drives the scanner
 * for each location and hangs the results under a module tree of root, report name, host and
 * scanned items. It then walks that tree through createWizardNode, createWizardModuleNode and
 * createWizardScannerResultNode, which fill reportsList, lbmIds, noTimeReports and reportsToHosts.
 * updateStartPoint fills hostsMap with per-host clock differences, and updateReportTimeRule uses
 * them to shift each child's date filter. The shared control field is set and cleared under the
 * object lock so that stopGenerating can interrupt a running scan.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerResult;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerViewControl;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.AggReportGroupGenerator;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGenerator;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Manages creation of environment analysis report.
 */
public class EnvironmentAnalysisAggReportGenerator extends AggReportGroupGenerator
{
	/**
	 * Maps a child report id to the HostInfo of the host its log came from; filled only when
	 * hostsMap already had an entry for that host, and read by updateReportTimeRule.
	 */
	protected HashMap reportsToHosts = new HashMap();
	/**
	 * Ids of child reports whose log has no date column; updateReportTimeRule gives these no time
	 * rule at all.
	 */
	protected HashSet noTimeReports = new HashSet();
	/**
	 * Cache from host name to HostInfo, filled only by updateStartPoint; without an entry, reports
	 * from that host keep the group time rule unshifted.
	 */
	protected HashMap hostsMap = new HashMap();
		
	/**
	 * Scanner step currently running, or null between scans; every access is inside
	 * synchronized(this) so stopGenerating on another thread sees a consistent value.
	 */
	protected WizardScannerViewControl control = null;

	/**
	 * Environment analysis properties are copied onto the runtime only when the report really is
	 * an EnvironmentAnalysisReport; otherwise the runtime is returned without them.
	 */
	protected ReportRuntime createReportRuntime()
	{
		EnvironmentAnalysisAggReportRuntime runtime = new EnvironmentAnalysisAggReportRuntime();
		if (report instanceof EnvironmentAnalysisReport)
			runtime.setEnvironmentAnalysisProperties(((EnvironmentAnalysisReport)report).getEnvironmentAnalysisProperties());
		return runtime;
	}

	/**
	 * Scanning must come first, because updateReportLogs stores the child report ids on the report
	 * that the superclass then generates from. Log actions follow only when module members are
	 * saved and at least one log browser was added or changed.
	 */
	protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime)
	{
		List reportsList = new ArrayList();
		List lbmIdsList = new ArrayList();
		
		updateReportLogs(jobStatus,reportRuntime,reportsList,lbmIdsList);

		super.geneateSubReports(parentReportRuntime,jobStatus, reportRuntime);

		if (SiteManagment.getInstance().isSaveModuleMembers() && lbmIdsList.size() > 0)
		{
			String[] lbmIds = (String[])lbmIdsList.toArray(new String[lbmIdsList.size()]);

			executeLogActions(reportRuntime, reportsList, lbmIds);
		}
	}

	/**
	 * Runs the scanner wizard once for each location and turns every found log into a child
	 * report. Any exception in the loop is logged and ends the whole pass, so setReportsIds is
	 * then skipped.
	 */
	protected void updateReportLogs(JobStatus status, ReportRuntime reportRuntime, List reportsList, List lbmIds)
	{
		EnvironmentAnalysisReport testReport = (EnvironmentAnalysisReport)getReport();

		List locationsList = testReport.getEnvironmentAnalysisLocationInfos();

		SiteManagment mgmt = SiteManagment.getInstance();
		AddressBook addressBook = AddressBook.getInstance();

		ReportsManager reportMgr = ReportsManager.getInstance();

		if (reportsList == null)
			reportsList = new ArrayList();

		try
		{
			// A cancel stops the loop between locations, and the ids gathered so far are still
			// stored by setReportsIds.
			for (int i = 0; !isCanceled && i < locationsList.size(); i++)
			{
				EnvironmentAnalysisLocationInfo info = (EnvironmentAnalysisLocationInfo) locationsList.get(i);

				WizardManager wmg = mgmt.getWizardManager(Configuration.ZALMERIO_SITE_HTTP_PATH);
				WizardInfo wizardInfo = null;

				// If the scanner wizard cannot be found, the stack trace is printed and this
				// location yields no reports.
				try
				{
					wizardInfo = wmg.getWizardByPath("scanner");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (wizardInfo != null)
				{
					DefaultWizardBuilder wizardBuilder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();

					synchronized(this)
					{
						// Step 1 of the scanner wizard is the scan settings view; it is fetched
						// under the lock because stopGenerating reads the same field.
						control = (WizardScannerViewControl) wizardBuilder.getControler().getWizardViewControlByPosition(1, true);
					}
					
					String includeFiles = info.getFilesToInclude();
					String excludeFiles = info.getFilesToExclude();

					int subdirScanLevel = info.getSubdirsScanLevel();

					int fileModificationFilterType = info.getFileModificationFilterType();
					FilterCollection timeRule = testReport.getTimeRule();

					// Fixed values handed to the scanner for every location, independent of the
					// location's own settings.
					int scanMethod = 0;
					int namePatternLogic = 1;

					control.setFilesToInclude(includeFiles);
					control.setFilesToExclude(excludeFiles);
					control.setSubdirsScanLevel(subdirScanLevel);
					control.setFileModificationFilterType(fileModificationFilterType);

					// The report's time rule reaches the scanner only when the location asks for a
					// modification filter (type other than 0).
					if (fileModificationFilterType != 0)
						control.setTimeRule(timeRule);

					control.setScanMethod(scanMethod);
					control.setNamePatternLogic(namePatternLogic);

					control.setLocationType(info.getLocationType());
					// A location without an account id scans with a null account.
					Account acc = info.getAccountId() == null ? null : addressBook.getAccountById(info.getAccountId());
					control.setAccount(acc);

					String rootDir = info.getDir();
					if (rootDir != null)
					{
						// Environment variables in the directory are expanded first; a location
						// with no directory is skipped entirely.
						rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);

						control.setRootDirectory(rootDir);

						control.setStatus(status);

						// doNext performs the scan; when it returns false nothing is built for
						// this location.
						boolean suc = control.doNext();

						if (suc)
						{
							if (status != null)
								status.reset();

							// Step 2 of the wizard is the list view that holds the scan result
							// tree.
							WizardListViewControl view = (WizardListViewControl) wizardBuilder.getControler().getWizardViewControlByPosition(2, true);
							WizardNode rootNode = view.getRootNode();

							if (rootNode != null)
							{
								// Giving the root node the rootModule value, then inserting a
								// report-named node and, if known, a host node between each parent
								// and its children yields the hierarchy rootModule > report name >
								// host > scanned items.
								Module parent = mgmt.getModuleFromId("rootModule");
								rootNode.setValue(parent);

								WizardModuleNode reportModuleNode = new WizardModuleNode();
								reportModuleNode.setName(testReport.getReportName());
								rootNode.replaceParentOfChilds(reportModuleNode);

								String host = getHostForLocation(info);

								if (host != null && host.length() > 0)
								{
									WizardModuleNode hostModuleNode = new WizardModuleNode();
									hostModuleNode.setName(host);

									reportModuleNode.replaceParentOfChilds(hostModuleNode);
								}

								// When module members are saved, the tree is walked recursively so
								// that modules are created; otherwise only scanner results in the
								// flattened node list produce reports.
								if (SiteManagment.getInstance().isSaveModuleMembers())
								{
									createWizardNode(reportRuntime, reportMgr, info, rootNode, reportsList, lbmIds, true);
								}
								else
								{
									List nodesList = WizardUtil.getNodesAsList(rootNode);

									for (int j = 0; !isCanceled && j < nodesList.size(); j++)
									{
										WizardUtil.NodeInfo nodeInfo = (WizardUtil.NodeInfo) nodesList.get(j);

										WizardNode node = nodeInfo.node;

										if (node instanceof WizardScannerResult)
										{
											createWizardScannerResultNode(reportRuntime, reportMgr, info, (WizardScannerResult)node, reportsList, lbmIds);
										}
									}
								}
							}
						}
					}
				}
			}

			testReport.setReportsIds(reportsList);
		}
		catch (Exception e)
		{
			log.error("An error occured while updating report logs", e);
		}
		finally
		{
			synchronized(this)
			{
				// Cleared in finally, even after an error, so a later stopGenerating does not stop
				// a scanner step that is no longer running.
				control = null;
			}
		}
	}


	/**
	 * Dispatches on node type; null nodes, other node types and calls made after a cancel are
	 * ignored.
	 */
	protected void createWizardNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardNode node, List reportsList, List lbmIds, boolean addToMetadata)
	{
		if (node != null && !isCanceled)
		{
			if (node instanceof WizardModuleNode)
			{
				createWizardModuleNode(reportRuntime, reportMgr, info, (WizardModuleNode)node, reportsList, lbmIds, addToMetadata);
			}
			else if (node instanceof WizardScannerResult)
			{
				createWizardScannerResultNode(reportRuntime, reportMgr, info, (WizardScannerResult)node, reportsList, lbmIds);
			}
		}
	}


	/**
	 * When module members are saved, this makes sure the node has a Module and attaches it under
	 * the freshly loaded parent module. An existing member with the same name is reused by id
	 * instead of being added again. Only a newly added module receives the report's metadata.
	 * setNewObjectId records the final id on the node.
	 */
	public void createWizardModuleNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardModuleNode moduleNode, List reportsList, List lbmIds, boolean addToMetadata)
	{
		Module mod = (Module)moduleNode.getValue();

		if (SiteManagment.getInstance().isSaveModuleMembers())
		{
			if (mod == null)
			{
				mod = new Module();

				mod.setName(moduleNode.getName());

				moduleNode.setValue(mod);
			}

			WizardNode parentNode = moduleNode.getFirstSelectedParent();

			if (parentNode != null && parentNode instanceof WizardModuleNode)
			{
				Module modParent = (Module)parentNode.getValue();

				if (modParent != null)
				{
					try
					{
						modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());

						if (mod != null && modParent != null)
						{
							ModuleMember mm = modParent.getMemberByName(mod.getName());

							if (mm == null)
							{
								SiteManagment.getAdminInstance().addModule(mod, modParent);

								if (addToMetadata && getReport() != null)
								{
									MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();

									String[] mdIds = mdMgr.getMetaDataIdsByXplgObjectAndType("Report", getReport().getId());

									if (mdIds != null && mdIds.length > 0)
									{
										for (int i = 0; i < mdIds.length; i++)
										{
											mdMgr.addXplgObjMetaData("Module", mod.getId(), mdIds[i], true, true);
										}
									}
								}
							}
							else
							{
								mod.setId(mm.getId());
							}

							moduleNode.setNewObjectId(mod.getId());
						}
					}
					catch (Exception e)
					{
						log.error("Failed to save module in environment analysis", e);
					}
				}
			}
		}

		// Metadata propagates one level only: rootModule's node passes true to its children, so
		// the report-named module gets the report's metadata, but that module's own id is not
		// rootModule, so its children get false.
		boolean addChildToMetadata = addToMetadata && mod != null && mod.getId().equals("rootModule");

		for (int i = 0; !isCanceled && i < moduleNode.getChildsCount(); i++)
		{
			WizardNode child = moduleNode.getChildAt(i);

			// Children are marked selected so that getFirstSelectedParent, called further down,
			// finds this node as their parent.
			child.setSelected(true);

			createWizardNode(reportRuntime, reportMgr, info, child, reportsList, lbmIds, addChildToMetadata);
		}
	}


	/**
	 * Builds the aggregation report for one scanned log and, when module members are saved,
	 * registers or updates its log browser under the parent module. Every outcome records nothing
	 * or adds the report id to reportsList and the side maps. The log browser is disposed on every
	 * path that has one.
	 */
	protected void createWizardScannerResultNode(ReportRuntime reportRuntime, ReportsManager reportMgr, EnvironmentAnalysisLocationInfo info, WizardScannerResult scannerResult, List reportsList, List lbmIds)
	{
		LogBrowsingManager lbm = scannerResult.getCurrentData();

		if (lbm != null)
		{
			WizardNode parentNode = scannerResult.getFirstSelectedParent();

			Module modParent = (Module)parentNode.getValue();

			ModuleMember mm = null;

			// Reusing an existing member's id keeps the log browser, and the report built from it,
			// on the same id across repeated runs.
			if (SiteManagment.getInstance().isSaveModuleMembers())
			{
				if (modParent != null)
				{
					try
					{
						modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
					}
					catch (Exception e){}
				}

				if (modParent != null)
				{
					mm = modParent.getMemberByName(lbm.getName());

					if (mm != null)
					{
						lbm.setID(mm.getId());
					}
				}
			}

			String host = getHostForLocation(info);

			HostInfo hostInfo = host == null ? null : (HostInfo)hostsMap.get(host);

			// A date column index of -1 marks a dateless log; unless the location includes
			// dateless logs, it is disposed and produces no report.
			boolean noTime = lbm.getRecordMask().getDateColumnIndex() == -1;

			if (!info.isIncludeDatelessLogs() && noTime)
			{
				lbm.dispose();
				return;
			}

			AggReportBuilder builder = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, false, false, false, -1, true, true);

			if (builder != null)
			{
				Report rep = builder.buildReport();

				// Child reports live under <base>/reports/, which is the same place getChildReport
				// later reads them from; if the directory cannot be created, this log is dropped.
				File dir = new File(reportRuntime.getBaseFile().getAbsoluteFile(),"reports/");

				if (!dir.exists())
				{
					if (!dir.mkdirs())
					{
						lbm.dispose();
						return;
					}
				}

				try
				{
					rep.setReportName(lbm.getName());

					reportMgr.addNewReport("Aggregation", rep, null, dir.getAbsolutePath(), lbm.getId());

					if (SiteManagment.getInstance().isSaveModuleMembers())
					{
						// A log that is not yet a member is added as a new log browser and queued
						// in lbmIds for log actions.
						if (mm == null && modParent != null)
						{
							SiteManagment.getAdminInstance().addLogBrowser(lbm, modParent);
							
							lbmIds.add(lbm.getId());
						}
						else if (modParent != null)
						{
							try
							{
								LogBrowsingManager oldLbm = SiteManagment.getInstance().getLogBrowserManager(mm.getId());

								if (oldLbm != null)
								{
									List oldLocations = LogAdminHelper.getLogLocations(oldLbm);
									List newLocations = LogAdminHelper.getLogLocations(lbm);

									// When both lists have the same number of locations, patterns
									// are compared pairwise by position. The old pattern is kept
									// if it equals the new one or starts with it. For example, old
									// "app.log;debug.log" and new "app.log" keep the old one,
									// while old "app.log" and new "app.log;debug.log" take the new
									// one.
									if (oldLocations != null && newLocations != null && oldLocations.size() == newLocations.size())
									{
										boolean changed = false;

										for (int i = 0; i < newLocations.size(); i++)
										{
											MultiFileLocationInfo newLocationInfo  = (MultiFileLocationInfo)newLocations.get(i);
											MultiFileLocationInfo oldLocationInfo = (MultiFileLocationInfo)oldLocations.get(i);

											String newPattern = newLocationInfo.getNexpr().getZalmerioNamePatternsStr().toLowerCase();
											String oldPattern = oldLocationInfo.getNexpr().getZalmerioNamePatternsStr().toLowerCase();

											if (!newPattern.equalsIgnoreCase(oldPattern) && !oldPattern.startsWith(newPattern))
											{
												oldLocationInfo.setNexpr(newLocationInfo.getNexpr());

												changed = true;
											}
										}

										if (changed)
										{
											SiteManagment.getAdminInstance().addLogBrowser(oldLbm, modParent);

											lbmIds.add(lbm.getId());
										}
									}
									else
									{
										// When the location counts differ, the newly scanned log
										// browser is added under the parent in place of comparing
										// patterns.
										SiteManagment.getAdminInstance().addLogBrowser(lbm, modParent);

										lbmIds.add(lbm.getId());
									}
								}
							}
							catch (Exception e)
							{
								log.error("Failed to update an existing log browing manager for log "+lbm, e);
							}
						}
					}
					else
					{
						// Without module members, the log browser configuration is saved beside
						// the report as conf/<lbm id>.xml.
						File file = new File(rep.getBaseFile(), "conf/"+lbm.getId()+".xml");

						SiteManagment.getAdminInstance().saveLogBrowser(lbm, file.getAbsolutePath());
					}

					// Remembered so that updateReportTimeRule removes the time rule from this
					// report instead of filtering a log that has no dates.
					if (noTime)
					{
						noTimeReports.add(rep.getId());
					}

					reportsList.add(rep.getId());

					if (hostInfo != null)
					{
						reportsToHosts.put(rep.getId(), hostInfo);
					}
				}
				catch (Exception e)
				{
					log.error("Failed to add new report in environment analysis report "+lbm, e);
				}
			}

			lbm.dispose();
		}
	}

	/**
	 * Starts dashboard and indexing work for the changed log browsers, never report runs. The
	 * dashboard date filter is the report's own time rule when set. Otherwise a group runtime
	 * gives one filter per child runtime, keyed by its source report id, and any other runtime
	 * gives a single filter.
	 */
	protected void executeLogActions(ReportRuntime reportRuntime, List reportsList, String[] lbmIds)
	{
		boolean runReports = false;
		
		boolean runDashboard = LogActionsConfiguration.getInstance().isRunDashboard();
		boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();

		LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, 
				runDashboard, runIndexing);
		
		query.setUseDefaultDashboardFilterCollection(false);
		
		if (getReport().getTimeRule() == null)
		{
			if (reportRuntime != null)
			{
				if (reportRuntime instanceof AggReportGroupRuntime)
				{
					AggReportGroupRuntime groupRuntime = (AggReportGroupRuntime)reportRuntime;
					
					ReportRuntime[] runtimes = groupRuntime.getRuntimesObjects();
					
					for (int i = 0; i < runtimes.length; i++)
					{
						if (runtimes[i].getSourceReport() != null)
						{
							String lbmId = runtimes[i].getSourceReport().getId();
							
							if (lbmId != null && lbmId.length() > 0)
							{
								FilterCollection fc = createFilterCollectionFromReportRuntime(runtimes[i]);
								
								// Children whose runtime has neither a start nor an end time add
								// no filter.
								if (fc != null && fc.getFilters().size() > 0)
								{
									query.addDashboardFilterCollectionByLbmId(lbmId, fc);
								}
							}
						}
					}
				}
				else
				{
					FilterCollection fc = createFilterCollectionFromReportRuntime(reportRuntime);
					
					if (fc != null && fc.getFilters().size() > 0)
					{
						query.setDashboardFilterCollection(fc);
					}
				}
			}
		}
		else
		{
			query.setDashboardFilterCollection(getReport().getTimeRule());
		}

        LogsDataGenerator dataGenerator = new LogsDataGenerator(query);
   
        dataGenerator.init();
            
        dataGenerator.setLbmIds(lbmIds);
            
        dataGenerator.setSynchronic(false);
            
        dataGenerator.run();
	}

	/**
	 * Turns a runtime's start and end times into a one-filter date collection, treating values of
	 * 0 or less as unset. Start 1000 with end 0 sets only a minimum date. When both are unset, the
	 * collection is returned empty, which callers check through the filter count.
	 */
	protected FilterCollection createFilterCollectionFromReportRuntime(ReportRuntime reportRuntime)
	{
		long startTime = reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime();
		
		FilterCollection col = new FilterCollection();

		col.setId("TimeFilterFc");
		col.setName("Date Filter");

		DateFilter dateFilter = new DateFilter();
		
		Calendar calendar = Calendar.getInstance();
		
		if (startTime > 0)
		{
		    calendar.setTimeInMillis(startTime);
			dateFilter.setMinDate(calendar.getTime());
		}

		if (endTime > 0)
		{
		    calendar.setTimeInMillis(endTime);
			dateFilter.setMaxDate(calendar.getTime());
		}

		if (startTime > 0 || endTime > 0)
		{
		   col.addFilter(dateFilter);
		}
		
		return col;
	}
	
	/**
	 * Reads a child report back from <base>/reports/<reportId>, the directory used when the report
	 * was created.
	 */
	protected Report getChildReport(ReportsManager mgr, ReportRuntime reportRuntime, String reportId)
	{
		File dir = new File(reportRuntime.getBaseFile().getAbsoluteFile(), "reports/" + reportId);

		return mgr.getReportByDirectory(dir, false);
	}

	/**
	 * Dateless reports lose their time rule. Otherwise the superclass rule is applied first, but
	 * without a known host offset the group rule replaces it. With an offset, the first DateFilter
	 * is shifted and widened by one second. For example, timeDiff 5000 ms turns 10:00:00–11:00:00
	 * into 10:00:04–11:00:06.
	 */
	protected void updateReportTimeRule(Report rep, ReportGroup reportGroup)
	{
		if (noTimeReports.contains(rep.getId()))
		{
			rep.setTimeRule(null);
			return;
		}

		super.updateReportTimeRule(rep, reportGroup);

		HostInfo hostInfo = (HostInfo)reportsToHosts.get(rep.getId());

		if (hostInfo == null || hostInfo.timeDiff == 0)
		{
			rep.setTimeRule(reportGroup.getTimeRule());
		}
		else
		{
			FilterCollection col = rep.getTimeRule();

			if (col != null)
			{
				List list = col.getByName("DateFilter");

				if (list != null && list.size() > 0)
				{
					DateFilter filter = (DateFilter)list.get(0);

					Date startTime = filter.getMinDate();

					// shift the range by the host's clock difference, widened by one second on each side
					if (startTime != null)
					{
						startTime = new Date(startTime.getTime()+hostInfo.timeDiff-1000L);
						filter.setMinDate(startTime);
					}

					Date endTime = filter.getMaxDate();

					if (endTime != null)
					{
						endTime = new Date(endTime.getTime()+hostInfo.timeDiff+1000L);

						filter.setMaxDate(endTime);
					}

					// After the absolute dates change, the filter's derived minimum is recomputed
					// and its time type and gap are set to -1.
					filter.updateMinTime();

					filter.setTimeType(-1);
					filter.setTimeGap(-1);
				}
			}
		}
	}

	/**
	 * Measures the clock difference of each distinct host once and caches it in hostsMap. A failed
	 * measurement is only logged; the host stays out of the cache, so a later call tries again and
	 * its reports meanwhile keep the group time rule.
	 */
	public void updateStartPoint()
	{
		super.updateStartPoint();

		EnvironmentAnalysisReport testReport = (EnvironmentAnalysisReport)getReport();

		List locationsList = testReport.getEnvironmentAnalysisLocationInfos();

		for (int i = 0; i < locationsList.size(); i++)
		{
			EnvironmentAnalysisLocationInfo info = (EnvironmentAnalysisLocationInfo) locationsList.get(i);

			String host = getHostForLocation(info);

			if (host != null)
			{
				HostInfo hostInfo = (HostInfo)hostsMap.get(host);

				if (hostInfo == null)
				{
					try
					{
						long timeDiff = getTimeDiff(host, info.getAccountId());

						hostInfo = new HostInfo();

						hostInfo.host = host;
						hostInfo.timeDiff = timeDiff;

						hostsMap.put(host, hostInfo);
					}
                    catch (Exception e)
                    {
                        log.error("Failed to get time diff for host "+host+" with account "+info.getAccountId(), e);
                    }
				}
			}
		}
	}

	/**
	 * A telnet account's host wins. Otherwise the host comes from a UNC-style directory, cut at
	 * the first separator after position 2, whichever of "/" or "\" comes first. For example,
	 * "//srv/share" and "\\\\srv\\share" both give "srv", and "\\\\srv" gives "srv". Anything else
	 * yields null.
	 */
	protected String getHostForLocation(EnvironmentAnalysisLocationInfo info)
	{
		AddressBook addressBook = AddressBook.getInstance();

		String accountId = info.getAccountId();
		Account acc = accountId == null || accountId.length() == 0 ? null : addressBook.getAccountById(accountId);

		if (acc != null && acc instanceof TelnetAccount)
		{
			return acc.getHost();
		}
		
		String path = info.getDir();

		// UNC style path: the host is the first segment after the leading slashes
		if (path != null && (path.startsWith("//") || path.startsWith("\\\\")))
		{
			int index = path.indexOf("\\",2);
			int index1 = path.indexOf("/",2);

			if (index1 > 2 && (index == -1 || index1 < index))
			{
				index = index1;
			}

			if (index > 2 || index == -1) return index == -1 ? path.substring(2) : path.substring(2,index);
		}

		return null;
	}

	/**
	 * Connects through the matching medium, reads the difference and closes the connection in
	 * finally. A failed connect or an unsupported account type throws. Without an account, a
	 * Windows medium is pointed at the host's UNC root and read without an explicit connect.
	 */
	protected long getTimeDiff(String host, String accountId) throws Exception
	{
		AddressBook addressBook = AddressBook.getInstance();
		Account acc = accountId == null || accountId.length() == 0 ? null : addressBook.getAccountById(accountId);

		if (acc != null)
		{
			if (acc instanceof WinAuthenticationAccount)
			{
				WinAuthenticationMedia media = new WinAuthenticationMedia();

				if (media.connect(acc))
				{
					try
					{
						return media.getTimeDiff();
					}
					finally
					{
						media.close();
					}
				}
				else
				{
					throw new Exception(acc.getAccountName()+" could not be connected");
				}
			}
			else if (acc instanceof TelnetAccount)
			{
				TelShManager media = new TelShManager();

				if (media.connect(acc))
				{
					try
					{
						return media.getTimeDiff();
					}
					finally
					{
						media.close();
					}
				}
				else
				{
					throw new Exception(acc.getAccountName()+" could not be connected");
				}
			}
			else
			{
				throw new Exception("Illegal account "+acc.getAccountName());
			}
		}

		WinAuthenticationMedia media = new WinAuthenticationMedia();

		media.setPath("\\\\"+host+"\\");

		return media.getTimeDiff();
	}

    /**
     * Uses the same lock as updateReportLogs, so the scanner step stopped here is the one
     * currently running; when no scan is active, control is null and nothing else is stopped.
     */
    public void stopGenerating()
    {
        super.stopGenerating();

		synchronized(this)
		{
			if (control != null)
			{
				control.stop(true);
			}
		}
    }

    /**
     * Per-host cache entry; timeDiff is added straight to millisecond timestamps, and 0 means no
     * shift is applied.
     */
    static class HostInfo
	{
		String host;
		long timeDiff = 0;
	}
}
