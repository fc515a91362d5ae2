/*
 * Connects the generic issue-tracking client to a JIRA SOAP service so that issues can be created
 * from a form of UI elements. init builds the service stub from the configuration, and login
 * stores a session token that every later remote call passes along, so the intended order is init,
 * then login, then getActionElements and doAction. getActionElements builds the create-issue form
 * from projects, priorities, components and versions fetched through the token, and keeps it in
 * currentActionElements. doAction reads the submitted or remembered elements into a RemoteIssue,
 * creates it, uploads any attachments and builds a view URL. dispose ends the session through
 * logout.
 */
package zalmerio.eye.issuetracking.jira;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import zalmerio.ext.jira.rpc.soap.beans.RemoteComponent;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssue;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssueType;
import zalmerio.ext.jira.rpc.soap.beans.RemotePriority;
import zalmerio.ext.jira.rpc.soap.beans.RemoteProject;
import zalmerio.ext.jira.rpc.soap.beans.RemoteVersion;
import zalmerio.ext.jira.rpc.soap.jirasoapservice_v2.JiraSoapService;
import zalmerio.ext.jira.rpc.soap.jirasoapservice_v2.JiraSoapServiceServiceLocator;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOption;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;
import zalmerio.eye.issuetracking.util.IssueTrackingHelper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * JIRA issue tracking client that uses the JIRA SOAP Web Service.
 */
public class JIRAIssueTrackingClient extends IssueTrackingClient {

	/**
	 * JIRA configuration.
	 */
	protected JIRAIssueTrackingConfiguration configuration;
	/**
	 * JIRA soap service locator.
	 */
	protected JiraSoapServiceServiceLocator jiraSoapServiceLocator;
	/**
	 * JIRA soap service.
	 */
	protected JiraSoapService jiraSoapService;

	/**
	 * Token which is generated when logging to JIRA.
	 */
	protected String token = null;
	/**
	 * Username of the logged in user.
	 */
	protected String loggedInUsername = null;

	/**
	 * List of UI elements for current action.
	 */
	protected List currentActionElements = null;

	/**
	 * Creates a new JIRAIssueTrackingClient.
	 */
	public JIRAIssueTrackingClient(JIRAIssueTrackingConfiguration configuration) {
		// Only stores the configuration, which may be null; no remote contact happens until init,
		// and init reports a null configuration as an error.
		this.configuration = configuration;
	}

	/**
	 * Builds the SOAP stub by pointing the locator's endpoint for the configured port name at the
	 * full web service URL. The result is marked unsuccessful only on a failure path and is
	 * otherwise returned as created. If getJirasoapserviceV2 throws, the locator is already set
	 * but the service stays null, so isInitialized still reports false.
	 */
	public IssueTrackingClientActionResult init() {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient init");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if ((configuration != null) && configuration.hasWebServiceUrl()) {
			try {
				jiraSoapServiceLocator = new JiraSoapServiceServiceLocator();
				jiraSoapServiceLocator.setEndpointAddress(configuration.getPortName(), configuration.getFullWebServiceUrl());
				jiraSoapService = jiraSoapServiceLocator.getJirasoapserviceV2();
			} catch (Exception e) {
				log.error("Failed to init JIRAIssueTrackingClient", e);

				result.setSuccessful(false);
				result.addError("Failed to initialize JIRA web service client: " + e.getMessage());
			}
		} else {
			// The else-if runs only when the configuration exists, so exactly one reason is
			// reported: a missing configuration takes precedence over a missing URL.
			String configurationMessage = "";
			if (configuration == null) {
				configurationMessage = "configuration is missing";
			} else if (!configuration.hasWebServiceUrl()) {
				configurationMessage = "web serive URL is missing";
			}

			log.error("Cannot init JIRAIssueTrackingClient, " + configurationMessage);

			result.setSuccessful(false);
			result.addError("Cannot initialize JIRA web service client, " + configurationMessage);
		}

		return result;
	}

	/**
	 * Checks only that the stub exists, not that a login succeeded, so the fetch methods can run
	 * with a null token before login.
	 */
	protected boolean isInitialized() {
		if ((jiraSoapServiceLocator != null) && (jiraSoapService != null)) {
			return true;
		}

		return false;
	}

	/**
	 * Ends the remote session only; the locator and service stay in place, so the client can log
	 * in again without another init.
	 */
	public void dispose() {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient dispose");
		}

		logout();
	}

	/**
	 * Uses the configured default credentials and hands them to login(String, String), which does
	 * the actual remote call.
	 */
	public IssueTrackingClientActionResult login() {
		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if ((configuration != null) && configuration.hasDefaultUsername() && configuration.hasDefaultPassword()) {
			return login(configuration.getDefaultUsername(), configuration.getDefaultPassword());
		} else {
			// Only the first missing item is reported, checked in the order configuration, then
			// username, then password.
			String loginMessage = "";
			if (configuration == null) {
				loginMessage = "configuration is missing";
			} else if (!configuration.hasDefaultUsername()) {
				loginMessage = "default username is missing";
			} else if (!configuration.hasDefaultPassword()) {
				loginMessage = "default password is missing";
			}

			log.error("Cannot login JIRAIssueTrackingClient, " + loginMessage);

			result.setSuccessful(false);
			result.addError("Cannot login JIRA web service client, " + loginMessage);

			return result;
		}
	}

	/**
	 * Requires init to have produced a service and both credentials to be non-empty. On success
	 * the token and loggedInUsername are replaced; the username later becomes the default reporter
	 * value. If the remote login throws, the previous token and username are left unchanged.
	 */
	public IssueTrackingClientActionResult login(String username, String password) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient login, username=" + username);
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if (jiraSoapService == null) {
			log.error("Cannot login JIRAIssueTrackingClient, jiraSoapService is null");

			result.setSuccessful(false);
			result.addError("Cannot login JIRA web service client, service is not available");
		} else if ((username != null) && (username.length() != 0) && (password != null) && (password.length() != 0) ) {
			try {
				this.token = jiraSoapService.login(username, password);
				this.loggedInUsername = username;
			} catch (Exception e) {
				log.error("Failed to login JIRAIssueTrackingClient", e);

				result.setSuccessful(false);
				result.addError("Failed to login JIRA web service client, please verify the login details");
			}
		} else {
			// As in login(), only the first missing credential is named, with username checked
			// before password.
			String loginMessage = "";
			if ((username == null) || (username.length() == 0)) {
				loginMessage = "username is missing";
			} else if ((password == null) || (password.length() == 0)) {
				loginMessage = "password is missing";
			}

			log.error("Cannot login JIRAIssueTrackingClient " + loginMessage);

			result.setSuccessful(false);
			result.addError("Cannot login JIRA web service client, " + loginMessage);
		}

		return result;
	}

	/**
	 * Does nothing and returns the fresh result when no token is held, so repeated calls are
	 * harmless. The token and username are cleared only after the remote logout returns; if it
	 * throws, both remain set.
	 */
	public IssueTrackingClientActionResult logout() {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient logout");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if (this.token != null) {
			try {
				jiraSoapService.logout(this.token);
				this.token = null;
				this.loggedInUsername = null;
			} catch (Exception e) {
				log.error("Failed to logout JIRAIssueTrackingClient", e);

				result.setSuccessful(false);
				result.addError("Failed to logout JIRA web service client: " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * The credentials are ignored; the session is identified by the stored token alone.
	 */
	public IssueTrackingClientActionResult logout(String username, String password) {
		return logout();
	}

	/**
	 * Returns the form list last built by getActionElements, which is null before the first call;
	 * the same list object is shared, not a copy.
	 */
	public List getCurrentActionElements() {
		return currentActionElements;
	}

	/**
	 * Validates the request, then always rebuilds the whole create-issue form from the service and
	 * stores it as currentActionElements. Submitted elements only carry selections into the
	 * rebuild, so a form shown to the user is replaced on each call.
	 */
	public IssueTrackingClientActionResult getActionElements(IssueTrackingClientActionRequest actionRequest) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getActionElements (" + actionRequest + ")");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if (actionRequest == null) {
			result.setSuccessful(false);
			result.addError("Cannot get action elements, action request is missing");
			return result;
		} else if (actionRequest.getActionType() == null) {
			result.setSuccessful(false);
			result.addError("Cannot get action elements, action type is missing");
			return result;
		}

		if (!isInitialized()) {
			log.error("Cannot get action elements when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");

			result.setSuccessful(false);
			result.addError("Cannot get action elements when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");

			return result;
		}

		List l = actionRequest.getActionElements();
		// For a refreshView request that carries no elements, the previously built form supplies
		// the current selections, so a refresh keeps the user's choices. Any other action type
		// passes the request's list on as it is.
		if ((l == null) && (actionRequest.getActionType().equals("refreshView"))) {
			l = currentActionElements;
		}

		// The map is looked up by element keys such as pid, issuetype and summary in the methods
		// that follow.
		HashMap actionElementsMap = getActionElementsListAsMap(l);

		currentActionElements = getCreateNewIssueActionElements(actionElementsMap);

		result.setActionElements(currentActionElements);

		return result;
	}

	/**
	 * Falls back to the remembered form when the request carries no elements, and refuses an empty
	 * list. Only the createIssue action type does any work; any other type returns the fresh
	 * result with no error added.
	 */
	public IssueTrackingClientActionResult doAction(IssueTrackingClientActionRequest actionRequest) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient doAction (" + actionRequest + ")");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if (actionRequest == null) {
			result.setSuccessful(false);
			result.addError("Cannot get action elements, action request is missing");
			return result;
		} else if (actionRequest.getActionType() == null) {
			result.setSuccessful(false);
			result.addError("Cannot get action elements, action type is missing");
			return result;
		}

		List l = actionRequest.getActionElements();
		if (l == null) {
			l = currentActionElements;
		}

		if ((l == null) || (l.size() == 0)) {
			result.setSuccessful(false);
			result.addError("Cannot perform action, no elements were given");
			return result;
		}

		HashMap actionElementsMap = getActionElementsListAsMap(l);

		if (actionRequest.getActionType().equals("createIssue")) {
			result = doCreateNewIssueAction(actionElementsMap);

			// Attachments are sent only after the issue exists. The new key is copied into the
			// request because addAttachment looks the issue up by the request's key.
			if ((result != null) && result.isSuccessful()) {
				if (actionRequest.getAttachments().size() > 0) {
					actionRequest.setIssueKey(result.getIssueKey());

					addAttachment(actionRequest);
				}
			}

			// Builds the link by joining the base URL and the view query with exactly one slash
			// and then substituting the key. For example, base x/jira with query
			// /browse/[ISSUE_ID] and key ABC-7 becomes x/jira/ plus browse/[ISSUE_ID], giving
			// x/jira/browse/ABC-7.
			if ((result != null) && (result.isSuccessful()) && (result.getIssueKey() != null) && (result.getIssueKey().length() > 0)) {
				String url = configuration.getWebServiceUrl();
				if (!url.endsWith("/")) {
					url += "/";
				}

				String viewIssueUrlQuery = configuration.getViewIssueUrlQuery();
				if (viewIssueUrlQuery.startsWith("/")) {
					viewIssueUrlQuery = viewIssueUrlQuery.substring(1);
				}

				url += viewIssueUrlQuery;
				url = ZalmerioUtil.replaceAll(url, "[ISSUE_ID]", result.getIssueKey());

				result.setGotoURL(url);
			}
		}

		return result;
	}

	/**
	 * Returns elements in a fixed order: project, issue type, summary, priority, components,
	 * versions, reporter, description. Submitted project, summary, priority, reporter and
	 * description elements are reused as objects, and fresh ones are built only when absent. Issue
	 * type, components and versions are always rebuilt. An element whose fetch fails (null) is
	 * simply left out of the form.
	 */
	protected List getCreateNewIssueActionElements(HashMap actionElementsMap) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getCreateNewIssueActionElements (" + actionElementsMap + ")");
		}

		List createNewIssueActionElements = new ArrayList();

		// project element update must be first so that the corresponding elements will also be updated
		String selectedProject = null;
		// Without a submitted project, the full project list is fetched and its first project,
		// already marked selected, becomes the selection that drives components and versions
		// below.
		IssueTrackingUIElement projectElement = (IssueTrackingUIElement)actionElementsMap.get("pid");
		if (projectElement == null) {
			projectElement = getProjectUIElement();
			selectedProject = (projectElement == null) ? null : projectElement.getValue();
		} else {
			selectedProject = projectElement.getValue();
		}

		if (projectElement != null) {
			createNewIssueActionElements.add(projectElement);

			// update its value if it was specified
			if (projectElement.getType().equals("select") && (selectedProject != null) && (selectedProject.length() > 0)) {
				updateSelectedOption(projectElement, selectedProject);
			}
		}

		IssueTrackingUIElement issueTypeElement = (IssueTrackingUIElement)actionElementsMap.get("issuetype");
		String selectedIssueType = (issueTypeElement == null) ? null : issueTypeElement.getValue();

		// The issue type element is rebuilt without a project key, and only the submitted value is
		// carried over and reselected on it.
		issueTypeElement = getIssueTypeUIElement(null /* project id */);
		if (issueTypeElement != null) {
			createNewIssueActionElements.add(issueTypeElement);

			// update its value if it was specified
			if (issueTypeElement.getType().equals("select") && (selectedIssueType != null) && (selectedIssueType.length() > 0)) {
				updateSelectedOption(issueTypeElement, selectedIssueType);
			}
		}

		IssueTrackingUIElement summaryElement = (IssueTrackingUIElement)actionElementsMap.get("summary");
		if (summaryElement == null) {
			summaryElement = getSummaryElement();
		}

		if (summaryElement != null) {
			createNewIssueActionElements.add(summaryElement);
		}

		String selectedPriority = null;
		// A submitted priority element keeps its own value; otherwise the fresh element's value is
		// used.
		IssueTrackingUIElement priorityElement = (IssueTrackingUIElement)actionElementsMap.get("priority");
		if (priorityElement == null) {
			priorityElement = getPriorityUIElement();
			if (priorityElement != null) {
				selectedPriority = priorityElement.getValue();
			}
		} else {
			selectedPriority = priorityElement.getValue();
		}

		if (priorityElement != null) {
			priorityElement.setValue(selectedPriority);

				createNewIssueActionElements.add(priorityElement);

			// update its value if it was specified
			if (priorityElement.getType().equals("select") && (selectedPriority != null) && (selectedPriority.length() > 0)) {
				updateSelectedOption(priorityElement, selectedPriority);
			}
		}

		// components and versions are always rebuilt for the selected project
		IssueTrackingUIElement componentElement = (IssueTrackingUIElement)actionElementsMap.get("components");
		// The submitted components element is replaced by one rebuilt for the selected project,
		// and its value comes from that rebuilt element. For example, when the project's
		// components load, the value is the Unknown option's "-1". With no project key or a failed
		// fetch, the element is null and omitted.
		componentElement = getComponentUIElement(selectedProject);
		String selectedComponent = (componentElement == null) ? null : componentElement.getValue();
		if (componentElement != null) {
			componentElement.setValue(selectedComponent);

			createNewIssueActionElements.add(componentElement);

			// update its value if it was specified
			if (componentElement.getType().equals("select") && (selectedComponent != null) && (selectedComponent.length() > 0)) {
				updateSelectedOption(componentElement, selectedComponent);
			}
		}

		IssueTrackingUIElement affectsVersionElement = (IssueTrackingUIElement)actionElementsMap.get("versions");
		// Rebuilt for the selected project just like components. The rebuilt element gets the "-1"
		// Unknown value only when the project has no versions; otherwise this code sets no value
		// before the selection step.
		affectsVersionElement = getAffectsVersionUIElement(selectedProject);
		String selectedAffectsVersion = (affectsVersionElement == null) ? null : affectsVersionElement.getValue();
		if (affectsVersionElement != null) {
			affectsVersionElement.setValue(selectedAffectsVersion);

			createNewIssueActionElements.add(affectsVersionElement);

			// update its value if it was specified
			if (affectsVersionElement.getType().equals("select") && (selectedAffectsVersion != null) && (selectedAffectsVersion.length() > 0)) {
				updateSelectedOption(affectsVersionElement, selectedAffectsVersion);
			}
		}

		// A new reporter element is prefilled with the logged-in username, which is null when no
		// login succeeded.
		IssueTrackingUIElement reporterElement = (IssueTrackingUIElement)actionElementsMap.get("reporter");
		if (reporterElement == null) {
			reporterElement = getReporterElement();
		}

		if (reporterElement != null) {
			createNewIssueActionElements.add(reporterElement);
		}

		IssueTrackingUIElement descriptionElement = (IssueTrackingUIElement)actionElementsMap.get("description");
		if (descriptionElement == null) {
			descriptionElement = getDescriptionElement();
		}

		if (descriptionElement != null) {
			createNewIssueActionElements.add(descriptionElement);
		}

		return createNewIssueActionElements;
	}

	/**
	 * Lists projects by key and preselects the first one, setting the element value to that key.
	 * It is the only element here with setDoRefreshOnUpdate(true), matching the refreshView path
	 * that rebuilds components and versions for a new project. A failed fetch returns null. An
	 * empty project array gives an element with no options and no value set.
	 */
	protected IssueTrackingUIElement getProjectUIElement() {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getProjectUIElement");
		}

		IssueTrackingUIElement projectsUIElement = new IssueTrackingUIElement();

		projectsUIElement.setType("select");
		projectsUIElement.setKey("pid");
		projectsUIElement.setName("Project");
		projectsUIElement.setRequired(true);
		projectsUIElement.setDoRefreshOnUpdate(true);

		RemoteProject[] projects = getProjects();
		if (projects != null) {
			IssueTrackingUIElementOption option = null;

			for (int i=0; i<projects.length; i++) {
				option = new IssueTrackingUIElementOption();

				option.setId(projects[i].getKey());
				option.setText(projects[i].getName());
				if (i==0) {
					option.setSelected(true);
					
					projectsUIElement.setValue(option.getId());
				}

				projectsUIElement.addIssueTrackingUIElementOption(option);
			}

			if (log.isDebugEnabled()) {
				log.debug("JIRAIssueTrackingClient getProjectUIElement (" + projectsUIElement + ")");
			}

			return projectsUIElement;
		}

		return null;
	}

	/**
	 * Returns null when not initialized or when the remote call throws, and logs either case;
	 * callers treat null as "no element".
	 */
	protected RemoteProject[] getProjects() {
		if (isInitialized()) {
			try {
				return jiraSoapService.getProjectsNoSchemes(token);
			} catch (Exception e) {
				log.error("Failed to get projects list", e);
			}
		} else {
			log.error("Cannot get projects list when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");
		}

		return null;
	}

	/**
	 * The option-loading block runs only if isVisible() reports true after setVisible(false). When
	 * it does not, the element carries no options and keeps the value "1" as the issue type id
	 * that doCreateNewIssueAction sends.
	 */
	protected IssueTrackingUIElement getIssueTypeUIElement(String projectKey) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getIssueTypeUIElement (" + projectKey + ")");
		}

		IssueTrackingUIElement issueTypeUIElement = new IssueTrackingUIElement();

		issueTypeUIElement.setType("select");
		issueTypeUIElement.setKey("issuetype");
		issueTypeUIElement.setName("Issue Type");
		issueTypeUIElement.setRequired(true);
		issueTypeUIElement.setVisible(false);
		issueTypeUIElement.setValue("1");
		issueTypeUIElement.setDoRefreshOnUpdate(false);

		if (issueTypeUIElement.isVisible()) {
			RemoteIssueType[] issueTypes = getIssueTypes(projectKey);
			if (issueTypes == null) {
				return null;
			}

			IssueTrackingUIElementOption option = null;

			for (int i=0; i<issueTypes.length; i++) {
				option = new IssueTrackingUIElementOption();

				option.setId(issueTypes[i].getId());
				option.setText(issueTypes[i].getName());
				// An option is preselected only when exactly one issue type exists; with several,
				// the value stays "1" and no option is marked selected.
				if (issueTypes.length == 1) {
					option.setSelected(true);

					issueTypeUIElement.setValue(option.getId());
				}

			issueTypeUIElement.addIssueTrackingUIElementOption(option);
			}

			// Options are reordered with the helper's id comparator after loading, so display
			// order follows ids rather than the service's order.
			Collections.sort(issueTypeUIElement.getIssueTrackingUIElementOptions(), IssueTrackingHelper.optionsIdComparator);
		}

		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getIssueTypeUIElement (" + projectKey + ") (" + issueTypeUIElement + ")");
		}

		return issueTypeUIElement;
	}

	/**
	 * A null or empty project id fetches all issue types; otherwise only that project's types are
	 * fetched. Failure or a missing init gives null.
	 */
	protected RemoteIssueType[] getIssueTypes(String projectId) {
		if (isInitialized()) {
			try {
				if ((projectId == null) || (projectId.length() == 0)) {
					return jiraSoapService.getIssueTypes(token);
				} else {
					return jiraSoapService.getIssueTypesForProject(token, projectId);
				}
			} catch (Exception e) {
				log.error("Failed to get issue types list", e);
			}
		} else {
			log.error("Cannot get issue types list when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");
		}

		return null;
	}

	/**
	 * Required single-line text element with an empty starting value; doCreateNewIssueAction
	 * rejects the issue if it is still empty.
	 */
	protected IssueTrackingUIElement getSummaryElement() {
		return getTextElement("summary" /* key */, "Summary" /* name */, "" /* value */, true /* required */, false /* multiple */);
	}

	/**
	 * Builds the priority select from the service's priorities. When exactly one priority exists,
	 * it is marked selected and becomes the value. After the loop, the value is set to "3" in
	 * every case, so that single-option value is overwritten while the option's selected flag
	 * remains.
	 */
	protected IssueTrackingUIElement getPriorityUIElement() {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getPriorityUIElement");
		}

		IssueTrackingUIElement priorityUIElement = new IssueTrackingUIElement();

		priorityUIElement.setType("select");
		priorityUIElement.setKey("priority");
		priorityUIElement.setName("Priority");
		priorityUIElement.setRequired(true);
		priorityUIElement.setDoRefreshOnUpdate(false);

		RemotePriority[] priorities = getPriorities();
		if (priorities != null) {
			IssueTrackingUIElementOption option = null;

			for (int i=0; i<priorities.length; i++) {
				option = new IssueTrackingUIElementOption();

				option.setId(priorities[i].getId());
				option.setText(priorities[i].getName());
				if (priorities.length == 1) {
					option.setSelected(true);

					priorityUIElement.setValue(option.getId());
				}

				priorityUIElement.addIssueTrackingUIElementOption(option);
			}

			priorityUIElement.setValue("3");

			if (log.isDebugEnabled()) {
				log.debug("JIRAIssueTrackingClient getPriorityUIElement (" + priorityUIElement + ")");
			}

			return priorityUIElement;
		}

		return null;
	}

	/**
	 * Returns null when not initialized or when the remote call throws, which makes the priority
	 * element, and so the form's priority, absent.
	 */
	protected RemotePriority[] getPriorities() {
		if (isInitialized()) {
			try {
				return jiraSoapService.getPriorities(token);
			} catch (Exception e) {
				log.error("Failed to get priorities list", e);
			}
		} else {
			log.error("Cannot get priorities list when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");
		}

		return null;
	}

	/**
	 * Adds an "Unknown" option with id "-1", selected and used as the value, ahead of the
	 * project's components. Sorting by text afterwards places "Unknown" alphabetically among them
	 * rather than necessarily first. Returns null if components cannot be fetched, including when
	 * the project key is missing.
	 */
	protected IssueTrackingUIElement getComponentUIElement(String projectKey) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getComponentUIElement (" + projectKey + ")");
		}

		IssueTrackingUIElement componentUIElement = new IssueTrackingUIElement();

		componentUIElement.setType("select");
		componentUIElement.setKey("components");
		componentUIElement.setName("Component/s");
		componentUIElement.setRequired(true);
		componentUIElement.setDoRefreshOnUpdate(false);

		RemoteComponent[] components = getComponents(projectKey);
		if (components != null) {
			IssueTrackingUIElementOption unknownComponentOption = new IssueTrackingUIElementOption();

			unknownComponentOption.setId("-1");
			unknownComponentOption.setText("Unknown");
			componentUIElement.addIssueTrackingUIElementOption(unknownComponentOption);
			unknownComponentOption.setSelected(true);
			componentUIElement.setValue(unknownComponentOption.getId());

			IssueTrackingUIElementOption option = null;

			for (int i=0; i<components.length; i++) {
				option = new IssueTrackingUIElementOption();

				option.setId(components[i].getId());
				option.setText(components[i].getName());

				componentUIElement.addIssueTrackingUIElementOption(option);
			}

			Collections.sort(componentUIElement.getIssueTrackingUIElementOptions(), IssueTrackingHelper.optionsTextComparator);

			if (log.isDebugEnabled()) {
				log.debug("JIRAIssueTrackingClient getComponentUIElement (" + projectKey + ") (" + componentUIElement + ")");
			}

			return componentUIElement;
		}

		return null;
	}

	/**
	 * A missing project key is reported and returns null before any remote call; a remote failure
	 * also returns null.
	 */
	protected RemoteComponent[] getComponents(String projectKey) {
		if (isInitialized()) {
			try {
				if ((projectKey == null) || (projectKey.length() == 0)) {
					log.error("Cannot get components list, project key is missing");
					return null;
				}

				return jiraSoapService.getComponents(token, projectKey);
			} catch (Exception e) {
				log.error("Failed to get components list", e);
			}
		} else {
			log.error("Cannot get components list when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");
		}

		return null;
	}

	/**
	 * Like the component element, but "Unknown" is selected only for a project with no versions.
	 * Options are sorted with the id comparator, so "-1" typically sorts by its id among the
	 * version ids.
	 */
	protected IssueTrackingUIElement getAffectsVersionUIElement(String projectKey) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient getAffectsVersionUIElement (" + projectKey + ")");
		}

		IssueTrackingUIElement affectsVersionUIElement = new IssueTrackingUIElement();

		affectsVersionUIElement.setType("select");
		affectsVersionUIElement.setKey("versions");
		affectsVersionUIElement.setName("Affects Version/s");
		affectsVersionUIElement.setRequired(true);
		affectsVersionUIElement.setDoRefreshOnUpdate(false);

		RemoteVersion[] versions = getVersions(projectKey);
		if (versions != null) {
			IssueTrackingUIElementOption unknownVersionOption = new IssueTrackingUIElementOption();

			unknownVersionOption.setId("-1");
			unknownVersionOption.setText("Unknown");
			affectsVersionUIElement.addIssueTrackingUIElementOption(unknownVersionOption);

			// select the unknown option only when the project has no versions
			if (versions.length == 0) {
				unknownVersionOption.setSelected(true);

				affectsVersionUIElement.setValue(unknownVersionOption.getId());
			}

			IssueTrackingUIElementOption option = null;

			for (int i=0; i<versions.length; i++) {
				option = new IssueTrackingUIElementOption();

				option.setId(versions[i].getId());
				option.setText(versions[i].getName());

				affectsVersionUIElement.addIssueTrackingUIElementOption(option);
			}

			Collections.sort(affectsVersionUIElement.getIssueTrackingUIElementOptions(), IssueTrackingHelper.optionsIdComparator);

			if (log.isDebugEnabled()) {
				log.debug("JIRAIssueTrackingClient getAffectsVersionUIElement (" + projectKey + ") (" + affectsVersionUIElement + ")");
			}

			return affectsVersionUIElement;
		}

		return null;
	}

	/**
	 * Same contract as getComponents: null for a missing key, no init, or a remote failure.
	 */
	protected RemoteVersion[] getVersions(String projectKey) {
		if (isInitialized()) {
			try {
				if ((projectKey == null) || (projectKey.length() == 0)) {
					log.error("Cannot get versions list, project key is missing");
					return null;
				}

				return jiraSoapService.getVersions(token, projectKey);
			} catch (Exception e) {
				log.error("Failed to get versions list", e);
			}
		} else {
			log.error("Cannot get versions list when not initialized (" + configuration.getWebServiceUrlForDisplay() + ")");
		}

		return null;
	}

	/**
	 * Required text element prefilled with loggedInUsername, so it is empty unless login succeeded
	 * before the form was built.
	 */
	protected IssueTrackingUIElement getReporterElement() {
		return getTextElement("reporter" /* key */, "Reporter" /* name */, loggedInUsername /* value */, true /* required */, false /* multiple */);
	}

	/**
	 * Optional text area; an empty description is simply not set on the issue.
	 */
	protected IssueTrackingUIElement getDescriptionElement() {
		return getTextAreaElement("description" /* key */, "Description" /* name */, "" /* value */, false /* required */, false /* multiple */);
	}

	/**
	 * Copies element values into a RemoteIssue. Project, issue type, summary, priority and
	 * reporter are required, and the first one missing or empty stops with a single error before
	 * any remote call. Components and versions are optional comma-separated id lists. For example,
	 * a value of "10,11" yields two RemoteComponent objects with ids "10" and "11". A "-1" from
	 * the Unknown option is sent as an id as is.
	 */
	protected IssueTrackingClientActionResult doCreateNewIssueAction(HashMap actionElementsMap) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient doCreateNewIssueAction (" + actionElementsMap + "))");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		RemoteIssue issue = new RemoteIssue();

		IssueTrackingUIElement projectElement = (IssueTrackingUIElement)actionElementsMap.get("pid");
		if ((projectElement != null) && (projectElement.getValue() != null) && (projectElement.getValue().length() != 0)) {
			issue.setProject(projectElement.getValue());
		} else {
			result.setSuccessful(false);
			result.addError("Cannot create new issue when project is missing");
			return result;
		}

		IssueTrackingUIElement issueTypeElement = (IssueTrackingUIElement)actionElementsMap.get("issuetype");
		if ((issueTypeElement != null) && (issueTypeElement.getValue() != null) && (issueTypeElement.getValue().length() != 0)) {
			issue.setType(issueTypeElement.getValue());
		} else {
			result.setSuccessful(false);
			result.addError("Cannot create new issue when issue type is missing");
			return result;
		}

		IssueTrackingUIElement summaryElement = (IssueTrackingUIElement)actionElementsMap.get("summary");
		if ((summaryElement != null) && (summaryElement.getValue() != null) && (summaryElement.getValue().length() != 0)) {
			issue.setSummary(summaryElement.getValue());
		} else {
			result.setSuccessful(false);
			result.addError("Cannot create new issue when summary is missing");
			return result;
		}

		IssueTrackingUIElement priorityElement = (IssueTrackingUIElement)actionElementsMap.get("priority");
		if ((priorityElement != null) && (priorityElement.getValue() != null) && (priorityElement.getValue().length() != 0)) {
			issue.setPriority(priorityElement.getValue());
		} else {
			result.setSuccessful(false);
			result.addError("Cannot create new issue when priority is missing");
			return result;
		}

		IssueTrackingUIElement componentElement = (IssueTrackingUIElement)actionElementsMap.get("components");
		if ((componentElement != null) && (componentElement.getValue() != null) && (componentElement.getValue().length() != 0)) {
			String[] components = componentElement.getValue().split(",");

			List componentsList = new ArrayList();

			for (int i=0; i<components.length; i++) {
				RemoteComponent component = new RemoteComponent();

				component.setId(components[i]);

				componentsList.add(component);
			}

			issue.setComponents((RemoteComponent[])componentsList.toArray(new RemoteComponent[componentsList.size()]));
		}

		IssueTrackingUIElement affectsVersionElement = (IssueTrackingUIElement)actionElementsMap.get("versions");
		if ((affectsVersionElement != null) && (affectsVersionElement.getValue() != null) && (affectsVersionElement.getValue().length() != 0)) {
			String[] versions = affectsVersionElement.getValue().split(",");

			List versionsList = new ArrayList();

			for (int i=0; i<versions.length; i++) {
				RemoteVersion version = new RemoteVersion();

				version.setId(versions[i]);

				versionsList.add(version);
			}

			issue.setAffectsVersions((RemoteVersion[])versionsList.toArray(new RemoteVersion[versionsList.size()]));
		}

		// The assignee is fixed to "-1" for every issue created here; no form element can change
		// it.
		issue.setAssignee("-1");

		IssueTrackingUIElement reporterElement = (IssueTrackingUIElement)actionElementsMap.get("reporter");
		if ((reporterElement != null) && (reporterElement.getValue() != null) && (reporterElement.getValue().length() != 0)) {
			issue.setReporter(reporterElement.getValue());
		} else {
			result.setSuccessful(false);
			result.addError("Cannot create new issue when reporter is missing");
			return result;
		}

		IssueTrackingUIElement descriptionElement = (IssueTrackingUIElement)actionElementsMap.get("description");
		if ((descriptionElement != null) && (descriptionElement.getValue() != null) && (descriptionElement.getValue().length() != 0)) {
			issue.setDescription(descriptionElement.getValue());
		}

		try {
			// Uses the session token from login; on success only the new issue key is added to the
			// result, which leaves its success flag as created.
			RemoteIssue newIssue = jiraSoapService.createIssue(token, issue);

			result.setIssueKey(newIssue.getKey());

			return result;
		} catch (Exception e) {
			log.error("Failed to create issue " + issue, e);

			result.setSuccessful(false);
			result.addError("Failed to create issue");
		}

		return result;
	}

	/**
	 * Requires an issue key on the request. The issue is fetched first; if it comes back null,
	 * nothing is uploaded and no error is added. Each file is read from its full path and encoded
	 * with IssueTrackingHelper.encode. Names and contents go in two arrays that are parallel by
	 * index, uploaded in one call. Any read or encode failure aborts the whole batch before the
	 * upload.
	 */
	public IssueTrackingClientActionResult addAttachment(IssueTrackingClientActionRequest actionRequest) {
		if (log.isDebugEnabled()) {
			log.debug("JIRAIssueTrackingClient addAttachment (" + actionRequest + "))");
		}

		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

		if (actionRequest == null) {
			result.setSuccessful(false);
			result.addError("Cannot add attachment, action request is missing");
			return result;
		}

		if ((actionRequest.getIssueKey() == null) || (actionRequest.getIssueKey().length() == 0)) {
			result.setSuccessful(false);
			result.addError("Cannot add attachment, issue key is missing");
			return result;
		}

		List attachments = actionRequest.getAttachments();

		int attachmentCount = attachments.size();
		if (attachmentCount > 0) {
			try {
				RemoteIssue issue = jiraSoapService.getIssue(token, actionRequest.getIssueKey());
				if (issue != null) {
					String[] encodedAttachmentNames = new String[attachmentCount];
					String[] encodedAttachments = new String[attachmentCount];

					IssueTrackingAttachment attachment = null;
					for (int i=0; i<attachmentCount; i++) {
						attachment = (IssueTrackingAttachment)attachments.get(i);

						encodedAttachmentNames[i] = attachment.getName();

						File attachmentFile = new File(attachment.getFullPath());

						byte[] bytes = IssueTrackingHelper.getBytesFromFile(attachmentFile);
						String base64EncodedString = new String(IssueTrackingHelper.encode(bytes));
						encodedAttachments[i] = base64EncodedString;
					}

					jiraSoapService.addBase64EncodedAttachmentsToIssue(token, actionRequest.getIssueKey(), encodedAttachmentNames, encodedAttachments);

					// Extends only the local RemoteIssue copy's attachment names. For example, 2
					// existing names plus 1 uploaded give an array of 3; this array is not sent
					// back to the service.
					String[] oldAttachmentNames = issue.getAttachmentNames();
					String[] newAttachmentNames = new String[oldAttachmentNames.length + encodedAttachmentNames.length];
					System.arraycopy(oldAttachmentNames, 0, newAttachmentNames, 0, oldAttachmentNames.length);
					System.arraycopy(encodedAttachmentNames, 0, newAttachmentNames, oldAttachmentNames.length, encodedAttachmentNames.length);
					issue.setAttachmentNames(newAttachmentNames);
				}
			} catch (Exception e) {
				log.error("Failed to add attachment to issue " + actionRequest.getIssueKey(), e);

				result.setSuccessful(false);
				result.addError("Failed to add attachment to issue " + actionRequest.getIssueKey() + ": " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Reports false before init; otherwise the check makes a real remote projects request, so each
	 * call costs a round trip.
	 */
	public boolean isConnected() {
		if (isInitialized()) {
			return isConnected0();
		}

		return false;
	}

	/**
	 * True only when a token is held and the project list can actually be fetched with it; a
	 * remote failure makes getProjects return null and this false.
	 */
	protected boolean isConnected0() {
		RemoteProject[] projects = getProjects();
		if ((token != null) && (projects != null)) {
			return true;
		}

		return false;
	}
}
