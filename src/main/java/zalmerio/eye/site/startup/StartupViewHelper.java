/*
 * Drives a startup flow that finds applications on the local machine or on remote hosts, checks
 * candidate paths, and then hands the chosen applications to a StartupRunner that builds
 * configuration, reports, system health and an index. Detection runs each wizard's signatures
 * through their signature helpers and turns every discovered ApplicationSignature into a
 * StartupApplication. Applications that already have matching metadata are marked unselected, each
 * find is audited, and the results are stored in a StartupViewModel. The detection methods write
 * the progress fields (totals, completed, found and completion flags) while a caller may poll the
 * getters, and a stop flag is checked between wizards. createConf must run before the report,
 * health and index methods, because it is the only method here that creates the runner.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaDataCategoriesManager;
import zalmerio.eye.meta.MetaDataCategory;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;

public class StartupViewHelper {
	protected static final Logger log = Logger.getLogger(StartupViewHelper.class);

	public static final String STARTUP_HELPER_TYPE = "StartupViewHelper";
	/**
	 * Read once, when the class loads, from the wizard.threadCount property with a default of 3. A
	 * value above 1 lets hosts reached through a TelShManager be scanned in batches of this many
	 * wizards; it is also the size of each batch.
	 */
	public static final int THREAD_COUNT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt("wizard.threadCount", 3);

	/**
	 * Evaluated once per helper at construction, so isDashboardEnabled does not see later changes
	 * in dashboard state.
	 */
	protected boolean dashboardEnabled = SiteManagment.getInstance()
			.getZalmerioManagment().isDashboardValidAndComponentExists();

	protected StartupViewModel model = null;
	/**
	 * Stays null until the first createConf call creates it; every runner-backed getter checks for
	 * null before using it.
	 */
	protected StartupRunner runner = null;

	/**
	 * Each create method clears its flag on entry and sets it when it returns, so a poller sees
	 * false while that step is running.
	 */
	protected boolean isConfCreationFinished = false;
	protected boolean isHealthGenerationFinished = false;
	protected boolean isReportsGenerationFinished = false;
	protected boolean isIndexGenerationFinished = false;

	protected FilterCollection filterCollection = null;

	/**
	 * Reset at the start of every detectLocalApps call and updated as each wizard finishes.
	 */
	protected boolean isLocalDetectionCompleted = false;
	protected int numberOfLocalAppsToDetect = 0;
	protected int numberOfLocalAppsCompleted = 0;
	protected int numberOfLocalAppsFound = 0;

	/**
	 * The completed and found counters are -1 while connect is running and become 0 once it
	 * returns, so -1 tells a poller the host is still being contacted.
	 */
	protected boolean isNetworkDetectionCompleted = false;
	protected int numberOfNetworkAppsToDetect = 0;
	protected int numberOfNetworkAppsCompleted = -1;
	protected int numberOfNetworkAppsFound = -1;

	/**
	 * Set by stop and cleared only through setStopped. Once true, every later detection loop ends
	 * before starting its first wizard.
	 */
	protected boolean isStopped = false;

	/**
	 * A value of -1 means unset. createConf forwards a limit only when it differs from -1, and
	 * only at the moment it creates the runner.
	 */
	protected CPULimitation cpuLimit = null;
	protected double dashboardCpuLimit = -1;
	protected double indexCpuLimit = -1;
	protected double reportsCpuLimit = -1;

	/**
	 * Sink for progress messages. It can be replaced or nulled through setStartupViewHelperStatus,
	 * and detectLocalApps tolerates null.
	 */
	protected StartupViewHelperStatus status = null;

	/**
	 * Only the model and a fresh status object are made here; the runner waits for createConf.
	 */
	public StartupViewHelper(UserSecurity user) {
		model = new StartupViewModel();
		status = new StartupViewHelperStatus();
	}

	// ############
	// Detection
	// ############

	public void detectLocalApps(UserContext userContext, WizardInfo[] wizards) {
		// Runs the visible wizards against this machine one after another, collecting what they
		// find into a new list. At the end that list replaces the model's local apps. The os.name
		// value goes into the properties that each signature's accept method is checked against.
		ArrayList localApps = new ArrayList();

		ArrayList apps = null;
		WizardInfo wizardInfo = null;

		String osType = System.getProperty("os.name");
		Properties props = new Properties();

		isLocalDetectionCompleted = false;

		// The total counts hidden wizards too. Hidden wizards are never counted as completed, so
		// with 5 wizards of which one is hidden, the counters end at 4 of 5.
		numberOfLocalAppsToDetect = wizards.length;
		numberOfLocalAppsCompleted = 0;
		numberOfLocalAppsFound = 0;

		props.put("osType", osType);
		if (status != null)
			status.addStatus("Detecting known applications on local machine");

		// The stop flag is checked before each wizard, so a stop lets the current wizard finish
		// but starts no further ones.
		for (int i = 0; !isStopped() && i < wizards.length; i++) {
			// Any Throwable from one wizard is swallowed so the scan goes on with the next wizard,
			// and the failed wizard still counts as completed.
			try {
				wizardInfo = wizards[i];

				// hidden wizards are skipped without counting as completed
				if (!wizardInfo.isVisible())
					continue;
				apps = detectLocalApp(userContext, wizardInfo, props);
				if (apps != null && apps.size() > 0) {
					for (int j = 0; j < apps.size(); j++) {
						numberOfLocalAppsFound++;
						localApps.add(apps.get(j));
						if (status != null) {
							StartupApplication app = (StartupApplication) apps.get(j);
							status.addStatus(new StringBuilder(
									"Detected application ").append(app.getName())
									.toString());
						}
					}
				}
			} catch (Throwable t) {
			}
			numberOfLocalAppsCompleted++;
			try {
				// This pause runs only after visible wizards, because hidden ones leave through
				// continue. Ten visible wizards therefore take at least 3 seconds.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}

		// Replaces the model's list rather than appending to it, and seeds the selected-apps count
		// from the number found.
		model.setLocalApps(localApps);
		setNumberOfSelectedLocalApps(localApps.size());

		// Set last, so the flag turns true only after the model already holds the results.
		isLocalDetectionCompleted = true;
	}

	/**
	 * Builds StartupApplication objects for one wizard by trying every signature in every list of
	 * the wizard's signature map, in the map's iteration order. Ids are made unique only against
	 * the list built by this call.
	 */
	private ArrayList detectLocalApp(UserContext userContext,
			WizardInfo wizardInfo, Properties props) {
		ArrayList apps = new ArrayList();
		ArrayList applicationSignatures = null;
		StartupApplication app = null;

		HashMap wizardsSignatures = null;
		ArrayList typeSignatures = null;
		WizardSignature wizardSignature = null;
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		ApplicationSignature applicationSignature = null;
		ApplicationDiscoveryResult result = null;
		String id = null;

		wizardsSignatures = wizardInfo.getWizardSignatures();

		for (typeSignaturesIterator = wizardsSignatures.values().iterator(); typeSignaturesIterator
				.hasNext();) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); i++) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				// A null entry, or a signature whose accept rejects the properties, adds nothing.
				if (wizardSignature == null || !wizardSignature.accept(props))
					continue;

				signatureHelper = wizardSignature.getWizardSignatureHelper();
				// Unix helpers receive the os name in lower case, so Linux becomes linux.
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper)
							.setOsType(props.getProperty(
									"osType").toLowerCase());
				}

				// A null result, an undiscovered result or one without a signature list adds
				// nothing for this signature.
				result = signatureHelper.discover();
				if (result == null || !result.isDiscovered())
					continue;
				applicationSignatures = result.getApplicationSignatures();
				if (applicationSignatures == null)
					continue;
				for (int j = 0; j < applicationSignatures.size(); j++) {
					applicationSignature = (ApplicationSignature) applicationSignatures
							.get(j);
					app = new StartupApplication();

					app
							.setWizardId(applicationSignature
									.getWizardId());
					id = applicationSignature.getId();
					// The local id is the signature id as given, with a suffix from getUniqueId
					// when it clashes with an id already in this call's list.
					id = getUniqueId(apps, id);
					app.setId(id);
					app.setName(applicationSignature.getName());
					// The type comes from the wizard's metadata, not from the signature, so every
					// app from one wizard shares one type.
					app.setType(wizardInfo.getMetaData().getApplication());
					app.setPath(applicationSignature.getPath());
					app.setVersion(applicationSignature.getVersion());
					app.setCanBeExecuted(applicationSignature.isCanBeExecuted());
					app.setMessage(applicationSignature.getMessage());

					// Apps that already have matching localhost metadata are left unselected. They
					// get the message Already exists unless the signature supplied its own
					// non-empty message.
					if (isAppMetaDataExists(app, null)) {
						app.setSelected(false);
						if (app.getMessage() == null
								|| app.getMessage().equals(""))
							app.setMessage("Already exists");
					}

					apps.add(app);

					// The audit text gets an error suffix carrying the app's message only when the
					// app cannot be executed.
					String error = "";
					if (!app.isCanBeExecuted())
						error = new StringBuilder(" error is ").append(
								app.getMessage()).toString();
					AuditManager
							.getInstance()
							.write(
									10,
									userContext,
									"CHANGE",
									"detection",
									"WIZARDS",
									new StringBuilder("Detected application ")
											.append(app.getName()).append(
													" on localhost.").append(
													error).toString());
				}
			}
		}

		return apps;
	}

	/**
	 * True when the query built for the app and host (localhost when networkHost is null) returns
	 * at least one entry; a null result counts as none.
	 */
	public boolean isAppMetaDataExists(StartupApplication app,
			NetworkHost networkHost) {
		boolean isAppMetaDataExists = false;
		HashSet metaDatas = null;
		MetaDataSearchQuery mdQuery = buildMetaDataSearchQuery(app, networkHost);
		metaDatas = getMetaDatasByQuery(mdQuery, false);
		if (metaDatas != null && metaDatas.size() > 0)
			isAppMetaDataExists = true;
		return isAppMetaDataExists;
	}

	public void addLocalApp(StartupApplication app) {
		model.addLocalApp(app);
	}

	/**
	 * Connects to one host, runs the wizards against it, merges non-executable apps of a repeated
	 * type, audits each app, and adds the host to the model when no message was recorded on it.
	 * The completed flag is set even when the connection fails and the host carries a message.
	 */
	public void detectNetworkApps(UserContext userContext,
			WizardInfo[] wizards, NetworkHost networkHost) {

		Media media = null;
		StartupApplication app = null;
		ArrayList networkApplications = new ArrayList();
		HashMap applicationsCountByType = new HashMap();
		int count = 0;

		isNetworkDetectionCompleted = false;

		// The total includes hidden wizards, which are skipped without counting as completed.
		numberOfNetworkAppsToDetect = wizards.length;
		numberOfNetworkAppsCompleted = -1;
		numberOfNetworkAppsFound = -1;

		// When connect fails it leaves a message on the host, and then no wizard runs and the
		// media is not closed here.
		media = connect(networkHost);
		numberOfNetworkAppsCompleted = 0;
		numberOfNetworkAppsFound = 0;
		if (media != null && networkHost.getMessage() == null) {
			try {
				// Batches run in parallel only when the media is a TelShManager and THREAD_COUNT
				// is above 1; every other media goes one wizard at a time.
				if ((THREAD_COUNT > 1) && (media instanceof TelShManager)) {
					detectNetworkAppsMultiThreaded(wizards, networkHost, media,
							networkApplications, applicationsCountByType);
				} else {
					detectNetworkAppsSingleThreaded(wizards, networkHost, media,
							networkApplications, applicationsCountByType);
				}

				if (networkApplications.size() > 0)
					for (int i = 0; i < networkApplications.size(); i++) {
						app = (StartupApplication) networkApplications.get(i);
						// Every type in the list has an entry in this map, because both detect
						// variants fill the list and the map together, so the lookup is never
						// null.
						count = ((Integer) applicationsCountByType.get(app
								.getType())).intValue();

						// several non-executable apps of one type are shown as a single entry
						if (!app.isCanBeExecuted() && count > 1) {
							// Each app is added only when getAppByType(type, true) returns null
							// for the host. A type counted exactly once, or an executable app,
							// always goes straight to addApp.
							if (networkHost.getAppByType(app.getType(), true) == null) {
								MetaDataCategoriesManager catMgr = MetaDataCategoriesManager
										.getInstance();
								MetaDataCategory cat = catMgr.getMetaDataCategory(app
										.getType());
								if (cat != null)
									app.setName(cat.getName());
								else
									app.setName(app.getType());
								networkHost.addApp(app);
							}
						} else {
							networkHost.addApp(app);
						}

						// This audit is written even when the merge step above did not add the app
						// to the host.
						String error = "";
						if (!app.isCanBeExecuted())
							error = new StringBuilder(" error is ").append(
									app.getMessage()).toString();
						// The user name comes from whichever account kind the host has. Any other
						// kind leaves it empty, which gives text such as "Detected application X
						// on @host".
						String username = "";
						if (networkHost.getAccount() instanceof TelnetAccount)
							username = ((TelnetAccount) networkHost.getAccount())
									.getUserName();
						else if (networkHost.getAccount() instanceof WinAuthenticationAccount)
							username = ((WinAuthenticationAccount) networkHost
									.getAccount()).getUser();

						AuditManager.getInstance().write(
								10,
								userContext,
								"CHANGE",
								"detection",
								"WIZARDS",
								new StringBuilder("Detected application ").append(
										app.getName()).append(" on ").append(
										username).append("@").append(
										networkHost.getHost()).append(".").append(
										error).toString());
					}
			} catch (Exception e) {
				// Exceptions from detection, merging or auditing are logged rather than thrown,
				// and apps added to the host before the failure stay there.
				log.error(new StringBuilder(
						"An error occured while detecting applications on host ")
						.append(networkHost.getHost()).toString(), e);
			} finally {
				// The finally block runs after an exception too, so the connection opened by
				// connect is released on every path through the try.
				media.close();
				if (media instanceof WinAuthenticationMedia)
					((WinAuthenticationMedia) media).close(true);
			}
			// A host that gained a message during detection is left out of the model.
			if (networkHost.getMessage() == null)
				model.addNetworkHost(networkHost);
		}
		isNetworkDetectionCompleted = true;
	}

	/**
	 * Starts up to THREAD_COUNT threads, one wizard each, and joins the whole batch before
	 * starting the next, so at most THREAD_COUNT wizards share the media at once. With
	 * THREAD_COUNT 3 and 7 wizards the batches are 0-2, then 3-5, then 6 alone. The stop flag is
	 * checked only between batches.
	 */
	private void detectNetworkAppsMultiThreaded(final WizardInfo[] wizards,
			final NetworkHost networkHost, final Media media,
			final ArrayList networkApplications, final HashMap applicationsCountByType) {
		Thread[] threads = new Thread[THREAD_COUNT];

		for (int i = 0; !isStopped() && i < wizards.length; i++) {
			// Counts the threads actually started in this batch, so the join loop never waits on a
			// slot left over from an earlier batch.
			int threadCount = 0;

			for (int j = 0; (j < threads.length) && (i < wizards.length); j++, i++) {
				// Copies the loop index into a final local, because the anonymous Runnable can
				// only capture final variables and i keeps changing.
				final int index = i;
				threadCount++;
				threads[j] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							WizardInfo wizardInfo = wizards[index];
							// A hidden wizard returns here, before the completed counter is
							// raised.
							if (!wizardInfo.isVisible()) {
								return;
							}
							ArrayList apps = detectNetworkApp(wizardInfo,
									networkHost, media);
							if (apps != null && apps.size() > 0) {
								// the result collections are shared by all detection threads
								synchronized (networkApplications) {
									for (int k = 0; k < apps.size(); k++) {
										// The found counter is raised inside the lock, together
										// with the list and the per-type count.
										numberOfNetworkAppsFound++;
										StartupApplication app = (StartupApplication) apps
												.get(k);
										networkApplications.add(app);
										// Per-type count: the first app of a type stores 1, and
										// each later app of that type adds 1.
										boolean noAppsByType = applicationsCountByType
												.get(app.getType()) == null;
										int count = noAppsByType ? 0
												: ((Integer) applicationsCountByType
														.get(app.getType()))
														.intValue();
										applicationsCountByType.put(app.getType(),
												new Integer(++count));
									}
								}
							}
						} catch (Throwable t) {
						}
						// Also reached after a swallowed failure, so a failed wizard counts as
						// completed.
						numberOfNetworkAppsCompleted++;
					}
				});
				threads[j].start();
			}
			// the outer loop increment would otherwise skip a wizard
			i--;
			// Waits for each started thread in turn. An interrupt during a join is ignored, and
			// the loop moves on to the next thread.
			for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
				try {
					threads[threadIndex].join();
				} catch (InterruptedException ie) {}
			}
		}
	}

	/**
	 * Does the same per-wizard work as the threaded variant, one wizard at a time in array order,
	 * checking the stop flag before each wizard.
	 */
	private void detectNetworkAppsSingleThreaded(WizardInfo[] wizards,
			NetworkHost networkHost, Media media,
			ArrayList networkApplications, HashMap applicationsCountByType) {
		for (int i = 0; !isStopped() && i < wizards.length; i++) {
			try {
				WizardInfo wizardInfo = wizards[i];

				if (!wizardInfo.isVisible()) {
					continue;
				}
				ArrayList apps = detectNetworkApp(wizardInfo, networkHost,
						media);

				if (apps != null && apps.size() > 0) {
					for (int j = 0; j < apps.size(); j++) {
						numberOfNetworkAppsFound++;

						StartupApplication app = (StartupApplication) apps.get(j);
						networkApplications.add(app);

						boolean noAppsByType = applicationsCountByType.get(app
								.getType()) == null;
						int count = noAppsByType ? 0
								: ((Integer) applicationsCountByType
										.get(app.getType())).intValue();

						applicationsCountByType.put(app.getType(), new Integer(
								++count));
					}
				}
			} catch (Throwable t) {
			}
			// Also reached after a swallowed failure; hidden wizards skip it through continue.
			numberOfNetworkAppsCompleted++;
		}
	}

	public void addNetworkAppToHost(int index, StartupApplication app) {
		model.addNetworkAppToHost(index, app);
	}
	
	/**
	 * Picks a media for the host's account, tries to connect, and records the outcome on the host.
	 * A null media sets "Host could not be resolved", and a failed connection sets "Connection to
	 * host could not be established". The media is returned even when connecting failed, so
	 * callers check the host's message and close the media themselves.
	 */
	private Media connect(NetworkHost networkHost) {
		Media media = MediaManager.newInstace().getMediaByAccount(networkHost
				.getAccount());
		String osType = null;

		if (media != null) {
			// For authentication accounts the host's os type is set to Windows, but the value it
			// held before is what later goes under osType in the host's properties.
			if (networkHost.getAccount() instanceof AuthenticationAccount) {
				osType = networkHost.getOsType();
				networkHost.setOsType("Windows");

				((AuthenticationMedia) media)
						.setAccount((AuthenticationAccount) networkHost
								.getAccount());
				// A connection is tried only for a non-empty user. With a null or empty user
				// nothing is connected, no message is set, and the media is still returned.
				if ((((AuthenticationAccount) networkHost
						.getAccount()).getUser() != null)
						&& (!((AuthenticationAccount) networkHost
								.getAccount()).getUser().equals(""))) {
					((AuthenticationMedia) media)
							.setPath(new StringBuilder("\\\\").append(
									networkHost.getHost()).toString());
					// For WinAuthenticationMedia, goToHome is on only around this connect call,
					// and a successful connection is closed again at once with close(true).
					if (media instanceof WinAuthenticationMedia) {
						((WinAuthenticationMedia) media).setGoToHome(true);
					}
					boolean connected = media.connect(networkHost
							.getAccount());
					if (!connected) {
						networkHost.setMessage("Connection to host could not be established");
					}
					if (media instanceof WinAuthenticationMedia) {
						((WinAuthenticationMedia) media).setGoToHome(false);
						if (connected) {
							((WinAuthenticationMedia) media).close(true);
						}
					}
				}
			} else {
				// For other accounts the connect result is not used. Only a TelShManager is
				// checked through isConnected and asked for the os type, and a null os type is
				// recorded as a data error.
				media.connect(networkHost.getAccount());
				if (media instanceof TelShManager) {
					if (!((TelShManager) media).isConnected()) {
						networkHost.setMessage("Connection to host could not be established");
					} else {
						osType = ((TelShManager) media).getOsType();
						if (osType != null)
							networkHost.setOsType(osType);
						else {
							networkHost.setMessage("An error occurred while getting data from host");
						}
					}
				}
			}
			// The host's properties are replaced only when an os type is known; otherwise the host
			// keeps the properties it already had.
			Properties props = new Properties();
			if (osType != null) {
				props.put("osType", osType);
				networkHost.setProperties(props);
			}
		} else {
			networkHost.setMessage("Host could not be resolved");
		}
		return media;
	}

	/**
	 * Walks the signatures the same way as detectLocalApp, but matches them against the host's
	 * properties and tells each helper the host and account. No audit is written here;
	 * detectNetworkApps writes it after merging.
	 */
	private ArrayList detectNetworkApp(WizardInfo wizardInfo,
			NetworkHost networkHost, Media media) {
		ArrayList apps = new ArrayList();
		ArrayList applicationSignatures = null;
		StartupApplication app = null;

		HashMap wizardsSignatures = null;
		ArrayList typeSignatures = null;
		WizardSignature wizardSignature = null;
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		ApplicationSignature applicationSignature = null;
		ApplicationDiscoveryResult result = null;
		String id = null;

		wizardsSignatures = wizardInfo.getWizardSignatures();

		for (typeSignaturesIterator = wizardsSignatures.values().iterator(); typeSignaturesIterator
				.hasNext();) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); i++) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				if (wizardSignature == null
						|| !wizardSignature.accept(networkHost.getProperties()))
					continue;

				signatureHelper = wizardSignature.getWizardSignatureHelper();
				// This needs an osType entry in the host's properties, which connect stores only
				// when it learned the os type.
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper)
							.setOsType(networkHost.getProperties().getProperty(
									"osType").toLowerCase());
				}
				// Only TelShManager media are handed to the helper; for any other media the helper
				// gets just the account and the host.
				if (media instanceof TelShManager)
					signatureHelper.setMedia(media);
				signatureHelper.setAccount(networkHost.getAccount());
				signatureHelper.setHost(networkHost.getHost());

				result = signatureHelper.discover();

				if (result == null || !result.isDiscovered())
					continue;

				applicationSignatures = result.getApplicationSignatures();
				if (applicationSignatures == null)
					continue;
				for (int j = 0; j < applicationSignatures.size(); j++) {
					applicationSignature = (ApplicationSignature) applicationSignatures
							.get(j);
					app = new StartupApplication();

					app
							.setWizardId(applicationSignature
									.getWizardId());
					// Network ids are prefixed with the host, so host srv1 and signature id db
					// give srv1_db. String.valueOf turns a null host into the text null.
					id = new StringBuilder(String
							.valueOf(networkHost.getHost())).append("_").append(
							applicationSignature.getId()).toString();
					id = getUniqueId(apps, id);
					app.setId(id);
					app.setName(applicationSignature.getName());
					app.setType(wizardInfo.getMetaData().getApplication());
					app.setPath(applicationSignature.getPath());
					app.setVersion(applicationSignature.getVersion());
					app.setCanBeExecuted(applicationSignature.isCanBeExecuted());
					app.setMessage(applicationSignature.getMessage());

					// Matching metadata is looked up for this host, not for localhost.
					if (isAppMetaDataExists(app, networkHost)) {
						app.setSelected(false);
						if (app.getMessage() == null
								|| app.getMessage().equals(""))
							app.setMessage("Already exists");
					}

					apps.add(app);
				}
			}
		}

		return apps;
	}

	/**
	 * Walks the list once, in order, and bumps the candidate each time an existing id starts with
	 * it. The result therefore depends on list order and on prefix matches, not on equality. With
	 * ids db and db_1 and input db, db matches and the candidate becomes db_1; then db_1 matches
	 * and the result is db_2. An existing id dbx also counts, since it starts with db.
	 */
	public String getUniqueId(ArrayList apps, String id) {
		String uniqueId = id;
		StartupApplication app = null;
		for (int i = 0; i < apps.size(); i++) {
			app = (StartupApplication) apps.get(i);
			if (!app.getId().startsWith(uniqueId))
				continue;
			uniqueId = createNextId(uniqueId);
		}

		return uniqueId;
	}

	/**
	 * Increments a trailing underscore-and-number, or appends _1. The whole id must be word
	 * characters, an underscore and digits: app_9 gives app_10, and app_10 gives app_11 because
	 * the greedy prefix backs off to the last underscore. An id containing a dot or hyphen never
	 * matches and always gets _1 appended. Null or empty input is returned unchanged.
	 */
	private String createNextId(String id) {
		if ((id == null) || (id.length() == 0))
			return id;
		Pattern p = Pattern.compile("\\w+_(\\d+)");
		Matcher m = p.matcher(id);
		if (m.matches()) {
			String group = m.group(1);
			int start = m.start(1);
			// A digit run beyond the int range makes parseInt throw NumberFormatException.
			int v = Integer.parseInt(group);
			return new StringBuilder(String.valueOf(id.substring(0, start)))
					.append(v + 1).toString();
		}

		return new StringBuilder(String.valueOf(id)).append("_1").toString();
	}

	/**
	 * Creates the runner on the first call only, so CPU limits set after that call are not
	 * forwarded by later calls. Every call passes on the current status object, clears the per-app
	 * statuses and then runs configuration creation.
	 */
	public void createConf(UserContext userContext) {
		setConfCreationFinished(false);
		if (runner == null) {
			runner = new StartupRunner(this);
			if (cpuLimit != null) {
				runner.setCpuLimit(cpuLimit);
			}
			if (dashboardCpuLimit != -1) {
				runner.setDashboardCpuLimit(dashboardCpuLimit);
			}
			if (indexCpuLimit != -1) {
				runner.setIndexCpuLimit(indexCpuLimit);
			}
			if (reportsCpuLimit != -1) {
				runner.setReportsCpuLimit(reportsCpuLimit);
			}
		}

		runner.setStartupViewHelperStatus(status);

		// Clears statuses from any earlier run on every local app and on every app of every
		// network host before the runner starts.
		resetAllStatuses();
		runner.createConf(userContext);
		setConfCreationFinished(true);
	}

	public void createDashboard(UserContext userContext) {
		// Runs reports first and then system health, and each step sets its own finished flag.
		createReports(userContext);
		createSystemHealth(userContext);
	}

	public void createReports(UserContext userContext) {
		// The one-argument form passes synchronic as true.
		createReports(userContext, true);
	}

	public void createReports(UserContext userContext, boolean synchronic) {
		setReportsGenerationFinished(false);
		// The runner is used without a null check, so createConf must have run first whenever any
		// local or network app is selected. With nothing selected the runner is never touched, and
		// the flag just goes false and then true.
		if ((getNumberOfSelectedLocalApps() > 0)
				|| (getNumberOfSelectedNetworkApps() > 0)) {
			runner.generateReports(userContext);
		}
		setReportsGenerationFinished(true);
	}

	public void createSystemHealth(UserContext userContext) {
		setHealthGenerationFinished(false);
		if ((getNumberOfSelectedLocalApps() > 0)
				|| (getNumberOfSelectedNetworkApps() > 0)) {
			runner.generateSystemHealth(userContext);
		}
		setHealthGenerationFinished(true);
	}

	public void createIndex(UserContext userContext) {
		// The one-argument form passes synchronic as false, unlike createReports, which uses true.
		createIndex(userContext, false);
	}

	public void createIndex(UserContext userContext, boolean synchronic) {
		setIndexGenerationFinished(false);
		if ((getNumberOfSelectedLocalApps() > 0)
				|| (getNumberOfSelectedNetworkApps() > 0)) {
			// The synchronic flag goes to the runner, and the finished flag below is set as soon
			// as generateIndex returns.
			runner.generateIndex(userContext, synchronic);
		}
		setIndexGenerationFinished(true);
	}

	private void resetAllStatuses() {
		ArrayList localApps = model.getLocalApps();
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;

		for (int i = 0; i < localApps.size(); i++) {
			app = (StartupApplication) localApps.get(i);
			app.resetAllStatuses();
		}

		for (int i = 0; i < networkHosts.size(); i++) {
			networkHost = (NetworkHost) networkHosts.get(i);
			for (int j = 0; j < networkHost.getNetworkApps().size(); j++) {
				app = (StartupApplication) networkHost.getNetworkApps().get(j);
				app.resetAllStatuses();
			}
		}
	}

	/**
	 * Sets the stop flag under this object's lock and forwards the stop to the runner if one
	 * exists. Detection loops see the flag only between wizards, or between batches in the
	 * threaded scan.
	 */
	public void stop() {
		synchronized (this) {
			setStopped(true);
			if (runner != null) {
				runner.stop();
			}
		}
	}

	public void dispose() {
		synchronized (this) {
			// Calls stop while already holding the same lock, which works because Java monitors
			// are reentrant.
			stop();
		}
	}

	// ############
	// Getters and Setters
	// ############

	public StartupViewModel getModel() {
		return model;
	}

	public ArrayList getLocalApps() {
		return model.getLocalApps();
	}

	public ArrayList getSelectedLocalApps() {
		return model.getSelectedLocalApps();
	}

	public ArrayList getNetworkHosts() {
		return model.getNetworkHosts();
	}

	public ArrayList getSelectedNetworkHosts() {
		return model.getSelectedNetworkHosts();
	}

	public NetworkHost getNetworkHostById(int index) {
		return model.getNetworkHostById(index);
	}

	public void removeNetworkHost(NetworkHost networkHost) {
		model.removeNetworkHost(networkHost);
	}
	
	public void clearNetworkHosts() {
		model.clearNetworkHosts();
	}

	public int getNumberOfLocalApps() {
		return model.getNumberOfLocalApps();
	}

	public int getNumberOfHosts() {
		return model.getNumberOfHosts();
	}

	public int getMaxHostNum() {
		return model.getMaxHostNum();
	}

	public void setMaxHostNum(int maxHostNum) {
		model.setMaxHostNum(maxHostNum);
	}

	public int getNumberOfSelectedLocalApps() {
		return model.getNumberOfSelectedLocalApps();
	}

	public void setNumberOfSelectedLocalApps(int numberOfSelectedLocalApps) {
		model.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
	}

	public int getNumberOfSelectedHosts() {
		return model.getNumberOfSelectedHosts();
	}

	public void setNumberOfSelectedHosts(int numberOfSelectedHosts) {
		model.setNumberOfSelectedHosts(numberOfSelectedHosts);
	}

	public int getNumberOfSelectedNetworkApps() {
		return model.getNumberOfSelectedNetworkApps();
	}

	public void setNumberOfSelectedNetworkApps(int numberOfSelectedNetworkApps) {
		model.setNumberOfSelectedNetworkApps(numberOfSelectedNetworkApps);
	}

	public FilterCollection getFilterCollection() {
		return filterCollection;
	}

	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}

	public boolean isLocalDetectionCompleted() {
		return isLocalDetectionCompleted;
	}

	public void setLocalDetectionCompleted(boolean isLocalDetectionCompleted) {
		this.isLocalDetectionCompleted = isLocalDetectionCompleted;
	}

	public int getNumberOfLocalAppsToDetect() {
		return numberOfLocalAppsToDetect;
	}

	public int getNumberOfLocalAppsCompleted() {
		return numberOfLocalAppsCompleted;
	}

	public int getNumberOfLocalAppsFound() {
		return numberOfLocalAppsFound;
	}

	public boolean isNetworkDetectionCompleted() {
		return isNetworkDetectionCompleted;
	}

	public int getNumberOfNetworkAppsToDetect() {
		return numberOfNetworkAppsToDetect;
	}

	public int getNumberOfNetworkAppsCompleted() {
		return numberOfNetworkAppsCompleted;
	}

	public int getNumberOfNetworkAppsFound() {
		return numberOfNetworkAppsFound;
	}

	public int getNumberOfLocalAppsDetected() {
		// Returns the model's count of all local apps, the same value getNumberOfLocalApps gives.
		return model.getNumberOfLocalApps();
	}

	public int getNumberOfAppsCreated() {
		// Before createConf has created a runner, this getter and the other runner-backed getters
		// below return 0 or null instead of failing.
		if (runner != null) {
			return runner.getNumberOfAppsCreated();
		}

		return 0;
	}

	public int getNumberOfAppsReportsCreated() {
		if (runner != null) {
			return runner.getNumberOfAppsReportsCreated();
		}

		return 0;
	}

	public int getNumberOfCurrentAppReportsGenerated() {
		if (runner != null) {
			return runner.getNumberOfCurrentAppReportsGenerated();
		}

		return 0;
	}

	public int getNumberOfCurrentAppReportsCreated() {
		if (runner != null) {
			return runner.getNumberOfCurrentAppReportsCreated();
		}

		return 0;
	}

	public int getTotalNumberOfApps() {
		// Counts selected local apps only; network apps are not included.
		return model.getNumberOfSelectedLocalApps();
	}

	public StartupApplication getCurrentApplication() {
		if (runner != null) {
			return runner.getCurrentApplication();
		}

		return null;
	}

	public String getCurrentApplicationName() {
		if ((runner != null) && (runner.getCurrentApplication() != null)) {
			return runner.getCurrentApplication().getName();
		}

		return null;
	}

	public NetworkHost getCurrentHost() {
		if (runner != null) {
			return runner.getCurrentHost();
		}

		return null;
	}

	public String getCurrentHostName() {
		if ((runner != null) && (runner.getCurrentHost() != null)) {
			return runner.getCurrentHost().getHost();
		}

		return null;
	}

	public String getSystemHealthStatus() {
		if (runner != null) {
			return runner.getSystemHealthStatus();
		}

		return null;
	}

	public double getSystemHealthExecutionPercent() {
		if (runner != null) {
			return runner.getSystemHealthCurrentPercent();
		}

		return 0;
	}

	public boolean isConfCreationFinished() {
		return isConfCreationFinished;
	}

	public void setConfCreationFinished(boolean isConfCreationFinished) {
		this.isConfCreationFinished = isConfCreationFinished;
	}

	public boolean isHealthGenerationFinished() {
		return isHealthGenerationFinished;
	}

	public void setHealthGenerationFinished(boolean isHealthGenerationFinished) {
		this.isHealthGenerationFinished = isHealthGenerationFinished;
	}

	public boolean isReportsGenerationFinished() {
		return isReportsGenerationFinished;
	}

	public void setReportsGenerationFinished(
			boolean isReportsGenerationFinished) {
		this.isReportsGenerationFinished = isReportsGenerationFinished;
	}

	public boolean isIndexGenerationFinished() {
		return isIndexGenerationFinished;
	}

	public void setIndexGenerationFinished(boolean isIndexGenerationFinished) {
		this.isIndexGenerationFinished = isIndexGenerationFinished;
	}

	/**
	 * Relies on NetworkHost.equals, checked against every host the model holds; the first match
	 * returns true.
	 */
	public boolean isNetworkHostExists(NetworkHost networkHost) {
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost tmp = null;

		for (int i = 0; i < networkHosts.size(); i++) {
			tmp = (NetworkHost) networkHosts.get(i);
			if (tmp.equals(networkHost))
				return true;
		}

		return false;
	}

	/**
	 * With a null host this is a local check. A null or empty supported OS accepts any machine;
	 * otherwise the lower-cased os.name must start with the supported OS string as given, so
	 * os.name Linux matches linux but not Linux. A remote host decides through NetworkHost.
	 */
	public boolean isWizardSupportedByHost(NetworkHost networkHost,
			WizardInfo wizardInfo) {
		if (networkHost == null) {
			if (wizardInfo.getSupportedOS() == null
					|| wizardInfo.getSupportedOS().equals("")) {
				return true;
			}

			String osType = System.getProperty("os.name");

			if (!osType.toLowerCase().startsWith(wizardInfo.getSupportedOS())) {
				return false;
			}
		} else {
			return networkHost.isWizardSupportedByHost(wizardInfo);
		}

		return true;
	}

	/**
	 * A null result means no problem was found. Every wrapper built in this class carries
	 * validated false together with the reason, and a null host selects the local checks.
	 */
	public HelperResponseWrapper validateApp(WizardInfo wizardInfo,
			NetworkHost networkHost, String appType, String path) {
		HelperResponseWrapper wrapper = null;

		if (networkHost == null) {
			wrapper = validateLocalApp(wizardInfo, appType, path);
		} else {
			wrapper = validateNetworkApp(wizardInfo, networkHost, appType, path);
		}

		return wrapper;
	}

	/**
	 * The duplicate check runs first, so a path that was already detected is reported without
	 * running any discovery.
	 */
	protected HelperResponseWrapper validateLocalApp(WizardInfo wizardInfo,
			String appType, String path) {
		HelperResponseWrapper wrapper = null;

		wrapper = isLocalAppExists(appType, path);

		if (wrapper == null) {
			wrapper = isLocalAppPathValid(wizardInfo, path);
		}

		return wrapper;
	}

	/**
	 * Matches on a wizard id equal to appType and an identical path string; the first match stops
	 * the search.
	 */
	protected HelperResponseWrapper isLocalAppExists(String appType, String path) {
		HelperResponseWrapper wrapper = null;
		StartupApplication startupApplication = null;

		for (int i = 0; i < getLocalApps().size(); i++) {
			startupApplication = (StartupApplication) getLocalApps().get(i);

			if ((startupApplication.getWizardId().equals(appType))
					&& (startupApplication.getPath().equals(path))) {
				wrapper = new HelperResponseWrapper(false,
						"Application already detected");
				break;
			}
		}

		return wrapper;
	}

	/**
	 * Points every accepted signature of the wizard at the given path and makes its helper look
	 * only there. A first discovered application that can run lets the scan continue. The first
	 * non-executable discovery, or an undiscovered result that carries a message, stops the scan
	 * and becomes the error. If nothing fails, the result is null.
	 */
	protected HelperResponseWrapper isLocalAppPathValid(WizardInfo wizardInfo,
			String path) {
		HelperResponseWrapper wrapper = null;

		HashMap wizardsSignatures = null;
		ArrayList typeSignatures = null;
		WizardSignature wizardSignature = null;
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		ApplicationSignature applicationSignature = null;
		Properties props = new Properties();
		String osType = System.getProperty("os.name");
		props.put("osType", osType);

		ApplicationDiscoveryResult result = null;

		wizardsSignatures = wizardInfo.getWizardSignatures();

		for (typeSignaturesIterator = wizardsSignatures.values().iterator(); typeSignaturesIterator
				.hasNext();) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); i++) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				if (wizardSignature == null || !wizardSignature.accept(props))
					continue;

				// The default path is set on the signature object taken from the wizard, before
				// its helper is fetched.
				wizardSignature.setDefaultPath(path);
				signatureHelper = wizardSignature.getWizardSignatureHelper();
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper)
							.setOsType(props.getProperty(
									"osType").toLowerCase());
				}
				signatureHelper.setDiscoverByDefaultPathOnly(true);

				result = signatureHelper.discover();
				if (result != null && result.isDiscovered()) {
					// Only the first application signature of a discovered result is examined.
					applicationSignature = (ApplicationSignature) result
							.getApplicationSignatures().get(0);

					if (applicationSignature.isCanBeExecuted()) {
						continue;
					}

					wrapper = new HelperResponseWrapper(false,
							applicationSignature.getMessage());
					break;
				}
				if (result != null && result.getMessage() != null) {
					wrapper = new HelperResponseWrapper(false, result
							.getMessage());
					break;
				}
			}

			if (wrapper != null) {
				break;
			}
		}

		return wrapper;
	}

	/**
	 * Runs in the same order as the local variant: first the duplicate check on the host, then the
	 * path check.
	 */
	protected HelperResponseWrapper validateNetworkApp(WizardInfo wizardInfo,
			NetworkHost networkHost, String appType, String path) {
		HelperResponseWrapper wrapper = null;

		wrapper = isNetworkAppExists(networkHost, appType, path);

		if (wrapper == null) {
			wrapper = isNetworkAppPathValid(wizardInfo, networkHost, path);
		}

		return wrapper;
	}

	protected HelperResponseWrapper isNetworkAppExists(NetworkHost networkHost,
			String appType, String path) {
		HelperResponseWrapper wrapper = null;

		if (networkHost.isAppExists(appType, path)) {
			wrapper = new HelperResponseWrapper(false,
					"Application already detected");
		}

		return wrapper;
	}

	/**
	 * Opens its own connection for the check and releases it in the finally block. When connecting
	 * fails the method returns null, the same as a passing path, and the reason stays in the
	 * host's message.
	 */
	protected HelperResponseWrapper isNetworkAppPathValid(
			WizardInfo wizardInfo, NetworkHost networkHost, String path) {
		HelperResponseWrapper wrapper = null;
		ApplicationDiscoveryResult result = null;

		HashMap wizardsSignatures = null;
		ArrayList typeSignatures = null;
		WizardSignature wizardSignature = null;
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;

		Media media = connect(networkHost);
		try {
			if ((media == null) || (networkHost.getMessage() != null)) {
				return wrapper;
			}

			wizardsSignatures = wizardInfo.getWizardSignatures();

			for (typeSignaturesIterator = wizardsSignatures.values()
					.iterator(); typeSignaturesIterator.hasNext();) {
				typeSignatures = (ArrayList) typeSignaturesIterator.next();
				for (int i = 0; i < typeSignatures.size(); i++) {
					wizardSignature = (WizardSignature) typeSignatures.get(i);
					// Applies the same per-signature rules as isLocalAppPathValid, but matches
					// against the host's properties and gives each helper the host, the account
					// and, for TelShManager media, the connection.
					if (wizardSignature == null
							|| !wizardSignature.accept(networkHost
									.getProperties()))
						continue;

					wizardSignature.setDefaultPath(path);
					signatureHelper = wizardSignature
							.getWizardSignatureHelper();
					if (signatureHelper instanceof UnixSignatureHelper) {
						((UnixSignatureHelper) signatureHelper)
								.setOsType(networkHost.getProperties()
										.getProperty("osType")
										.toLowerCase());
					}
					if (media instanceof TelShManager)
						signatureHelper.setMedia(media);
					signatureHelper.setAccount(networkHost.getAccount());
					signatureHelper.setHost(networkHost.getHost());
					signatureHelper.setDiscoverByDefaultPathOnly(true);

					result = signatureHelper.discover();

					if (result != null && result.isDiscovered()) {
						ApplicationSignature applicationSignature = (ApplicationSignature) result
								.getApplicationSignatures().get(0);

						if ((applicationSignature.isCanBeExecuted())) {
							continue;
						}
						wrapper = new HelperResponseWrapper(false,
								applicationSignature.getMessage());
						break;
					}
					if (result != null && result.getMessage() != null) {
						wrapper = new HelperResponseWrapper(false, result
								.getMessage());
						break;
					}
				}

				if (wrapper != null) {
					break;
				}
			}
		} catch (Exception e) {
			// Exceptions are logged, and the wrapper found so far, which may be null, is returned.
			log
					.error(new StringBuilder(
							"An error occured while checking if path ").append(
							path).append(" is valid on host ").append(
							networkHost.getHost()).toString(), e);
		} finally {
			if (media != null) {
				media.close();
				if (media instanceof WinAuthenticationMedia)
					((WinAuthenticationMedia) media).close(true);
			}
		}

		return wrapper;
	}

	/**
	 * The query always sets application, while version, host and path are added only when
	 * non-empty. Type X with an empty version, no host and path /opt/x gives application X, host
	 * localhost and path /opt/x. A network host with an empty name leaves host out. The app type
	 * must not be null, because Properties rejects null values.
	 */
	public MetaDataSearchQuery buildMetaDataSearchQuery(
			StartupApplication app, NetworkHost networkHost) {
		MetaDataSearchQuery mdQuery = null;
		String host = "localhost";
		Properties props = new Properties();
		props.setProperty("application", app.getType());
		if ((app.getVersion() != null)
				&& (app.getVersion().compareTo("") != 0))
			props.setProperty("version", app.getVersion());
		if (networkHost != null)
			host = networkHost.getHost();
		if ((host != null) && (!host.equals(""))) {
			props.setProperty("host", host);
		}

		if (app.getPath() != null && !app.getPath().equals("")) {
			props.setProperty("path", app.getPath());
		}
		mdQuery = new MetaDataSearchQuery(props);

		return mdQuery;
	}

	/**
	 * Delegates to the site's MetaDataManager and passes onlyIds through unchanged.
	 */
	public HashSet getMetaDatasByQuery(MetaDataSearchQuery mdQuery,
			boolean onlyIds) {
		HashSet metaDatas = null;
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		metaDatas = metaDataMgr.getMetaDatasByQuery(mdQuery, onlyIds);
		return metaDatas;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	/**
	 * Holds a validation outcome and its message, with no setters. As an inner class, each
	 * instance is bound to the helper that created it.
	 */
	public class HelperResponseWrapper {
		private boolean validated = false;
		private String message = null;

		public HelperResponseWrapper(boolean validated, String message) {
			this.validated = validated;
			this.message = message;
		}

		public boolean isValidated() {
			return validated;
		}

		public String getMessage() {
			return message;
		}
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	/**
	 * Stored only; createConf copies it into the runner at the moment it first creates one.
	 */
	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	
	public void setStartupViewHelperStatus(StartupViewHelperStatus status) {
		this.status = status;
	}

	public double getDashboardCpuLimit() {
		return dashboardCpuLimit;
	}

	public void setDashboardCpuLimit(double dashboardCpuLimit) {
		this.dashboardCpuLimit = dashboardCpuLimit;
	}

	public double getIndexCpuLimit() {
		return indexCpuLimit;
	}

	public void setIndexCpuLimit(double indexCpuLimit) {
		this.indexCpuLimit = indexCpuLimit;
	}

	public double getReportsCpuLimit() {
		return reportsCpuLimit;
	}

	public void setReportsCpuLimit(double reportsCpuLimit) {
		this.reportsCpuLimit = reportsCpuLimit;
	}
}
