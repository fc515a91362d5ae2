/*
 * Connects to a Bugzilla server over XML-RPC and builds and submits a "create new issue" form
 * through it. init must run first: it builds the XML-RPC client from the configured server URL,
 * and every server call checks for or relies on that client. login calls User.login and records
 * the user, and logout or dispose calls User.logout and clears that user. getActionElements
 * rebuilds the form elements and keeps them in currentActionElements. Their select lists come from
 * Product.get and Bug.legal_values. doAction falls back to that stored list when a request carries
 * none, and for "createIssue" calls Bug.create and builds a link to the new bug. The product
 * name-to-id map, filled when the product list is fetched, must be filled before any per-product
 * list can be fetched.
 */
package zalmerio.eye.issuetracking.bugzilla;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOption;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;
import zalmerio.eye.issuetracking.util.IssueTrackingHelper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds one connection's state at a time: the XML-RPC client, the logged-in user, the last built
 * form and the product map. Nothing here is synchronized, so concurrent callers share and
 * overwrite these fields.
 */
public class BugzillaIssueTrackingClient extends IssueTrackingClient {

  //configuration for this client
  protected BugzillaIssueTrackingConfiguration configuration = null;
//xml rpc client config for this client
  protected XmlRpcClientConfigImpl xmlRpcClientConfig = null;
//xml rpc client for this client
  protected XmlRpcClient xmlRpcClient = null;
    
  //the id of the user that logged in
  protected Integer loggedInUserId = null;
  //indicates if a user is currently logged in this client
  protected String loggedInUsername = null;
  
  //the action elements for the current action
  protected List currentActionElements = null;
  
  //maps the products name to its id
  protected HashMap productNameToId = new HashMap();

//constructor that accpets the configuration for this client
  public BugzillaIssueTrackingClient(BugzillaIssueTrackingConfiguration configurationIn) {    
    // Only stores the configuration; no connection exists until init runs, so isInitialized stays
    // false and server calls are refused or logged until then.
    configuration = configurationIn;
   }

  //inits this clients
  public IssueTrackingClientActionResult init(){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient init");            
    }
    // The result is marked failed only on the error paths below; on success it is returned exactly
    // as constructed.
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
    
    //the configuration and its server url must be provided
    if (configuration == null || !configuration.hasServerUrl()) {

      // The message names the first missing piece; a null configuration is tested first so
      // hasServerUrl is never called on null.
      String configurationMessage = "";
      if (configuration == null) {
        configurationMessage = "configuration is missing";        
      }
      else if (!configuration.hasServerUrl()) {
        configurationMessage = "server URL is missing";        
      }
      
      log.error("Cannot init JIRAIssueTrackingClient, " + configurationMessage);
      
      result.setSuccessful(false);
      result.addError("Cannot initialize Bugzilla client, " + configurationMessage);
      return result;
    }
      
    // init xml rpc client
    try {
      // The config is assigned before the URL is parsed, so if parsing fails this field is set
      // while xmlRpcClient can still be null, and isInitialized reports false.
      xmlRpcClientConfig = new XmlRpcClientConfigImpl();
      // A malformed full server URL throws here; the catch below turns it into a failed result
      // instead of an exception.
      xmlRpcClientConfig.setServerURL(new URL(configuration.getFullServerUrl()));
      // Turns on the Apache XML-RPC extensions and lets server-side exceptions travel back to the
      // client, so server faults surface as exceptions from execute.
      xmlRpcClientConfig.setEnabledForExtensions(true);
      xmlRpcClientConfig.setEnabledForExceptions(true);

      xmlRpcClient = new XmlRpcClient();
      // One HttpClient serves every call from this client, so any cookies the server sets at login
      // stay in its state for the later calls.
      HttpClient httpClient = new HttpClient();
      XmlRpcCommonsTransportFactory factory = new XmlRpcCommonsTransportFactory(xmlRpcClient);
      factory.setHttpClient(httpClient);
      xmlRpcClient.setTransportFactory(factory);
      // The config is attached last; only after this line do both fields needed by isInitialized
      // point at a usable client.
      xmlRpcClient.setConfig(xmlRpcClientConfig);   
    } 
    catch (Exception e) {
      log.error("Failed to init BugzillaIssueTrackingClient", e);
      result.setSuccessful(false);
      result.addError("Failed to initialize Bugzilla client: " + e.getMessage());
    }
    
    return result;
  }

  protected boolean isInitialized() { 
    // Both objects must exist; a half-finished init, such as a failed URL parse on the first call,
    // counts as not initialized.
    if (xmlRpcClientConfig != null && xmlRpcClient != null) {
      return true; 
    }
    return false;
  }
  
  public void dispose() {
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient dispose");            
    }
    // Logging out is the only cleanup; when nobody is logged in, logout makes no server call and
    // returns an unfailed result.
    logout();
  }

    public IssueTrackingClientActionResult login() {    
    
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
    
    // Only the configured defaults are checked here; when they exist, the checks in the
    // two-argument login apply to them as well.
    if (configuration == null || !configuration.hasDefaultUsername() || !configuration.hasDefaultPassword()) {

      // Reports the first missing item in order: configuration, then username, then password.
      String loginMessage = "";
      if (configuration == null) {
        loginMessage = "configuration is missing";
      }
      else if (!configuration.hasDefaultUsername()) {
        loginMessage = "default username is missing";
      }
      else if (!configuration.hasDefaultPassword()) {
        loginMessage = "default password is missing";
      }
      
      log.error("Cannot login BugzillaIssueTrackingClient, " + loginMessage);
      
      result.setSuccessful(false);
      result.addError("Cannot login Bugzilla client, " + loginMessage);      
      return result;
    }
    
    // Delegates, so a login with defaults behaves exactly like an explicit one, including the
    // client-availability check.
    return login(configuration.getDefaultUsername(), configuration.getDefaultPassword());
  }
  
  public IssueTrackingClientActionResult login(String username, String password) {      
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient login, username=" + username);            
    }    
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
    
    // Only the client object is checked, not isInitialized, so a client left without a config by a
    // failed re-init still gets this far.
    if (xmlRpcClient == null) {      
      log.error("Cannot login BugzillaIssueTrackingClient, xmlRpcClient is null");      
      result.setSuccessful(false);
      result.addError("Cannot login Bugzilla client, client is not available");
    }
    else if (username == null || username.length() == 0 || password == null || password.length() == 0) {
      String loginMessage = "";
      if (username == null || username.length() == 0) {
        loginMessage = "username is missing";        
      }
      else if (password == null || password.length() == 0) {
        loginMessage = "password is missing";        
      }      
      log.error("Cannot login BugzillaIssueTrackingClient " + loginMessage);      
      result.setSuccessful(false);
      result.addError("Cannot login Bugzilla client, " + loginMessage);
    }
    else {
      try {
        HashMap paramsMap = new HashMap();
        
        // Bugzilla's User.login takes a single struct, so both values go into one map that is
        // passed as the only argument.
        paramsMap.put("login", username);
        paramsMap.put("password", password);
        
        Object[] params = new Object[] {(Object)paramsMap};        
        // Any transport or server fault, including wrong credentials reported as an exception,
        // lands in the catch with a generic message.
        HashMap clientActionResult = (HashMap)xmlRpcClient.execute("User.login", params);
        
        // The cast throws if id is not an Integer, which the catch reports as a failed login; a
        // missing id leaves loggedInUserId null while the username is still recorded.
        loggedInUserId = (Integer)clientActionResult.get("id");
        // The username is set only after the server call returns, so a failed login leaves any
        // earlier login state untouched.
        loggedInUsername = username;
      } 
      catch (Exception e) {
        log.error("Failed to login BugzillaIssueTrackingClient", e);
        result.setSuccessful(false);
        result.addError("Failed to login Bugzilla client, please verify the login details");
      }
    }

    return result;
  }
  
  public IssueTrackingClientActionResult logout() {
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient logout");            
    }
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
    
    // The username is the logged-in flag; it can only be non-null after a successful login, which
    // also guarantees xmlRpcClient was available.
    if (loggedInUsername != null) {
      try {
        Object[] params = new Object[] {};
        // Bugzilla's User.logout takes no arguments, so an empty parameter array is sent.
        xmlRpcClient.execute("User.logout", params);
        // Both fields are cleared only after the server accepts the logout; on failure they stay
        // set, so a later logout or dispose tries again.
        loggedInUserId = null;        
        loggedInUsername = null;
      } 
      catch (Exception e) {
        log.error("Failed to logout BugzillaIssueTrackingClient", e);
        result.setSuccessful(false);
        result.addError("Failed to logout Bugzilla client: " + e.getMessage());
      }
    }

    return result;  
  }
  
  public IssueTrackingClientActionResult logout(String username, String password) {
    // The credentials are ignored; the current session is logged out whatever user is named.
    return logout(); 
  }
  
  public List getCurrentActionElements(){    
    // Returns the live list from the last getActionElements call, or null before the first one;
    // callers see later rebuilds of the field, not changes to this list.
    return currentActionElements;
  }

  //gets the current action elements for the given action request
  public IssueTrackingClientActionResult getActionElements(IssueTrackingClientActionRequest actionRequest) {
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getActionElements (" + actionRequest + ")");            
    }
    
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
    
    //the action request and action type must be given
    if (actionRequest == null) {
      result.setSuccessful(false);
      result.addError("Cannot get action elements, action request is missing");
      return result;
    }
    else if (actionRequest.getActionType() == null) {
      result.setSuccessful(false);
      result.addError("Cannot get action elements, action type is missing");
      return result;
    }
    
    //the client muse be initialized
    if (!isInitialized()) {
      // configuration is dereferenced for the message, so reaching this point with a null
      // configuration throws instead of returning a result.
      log.error("Cannot get action elements when not initialized (" +
          configuration.getServerUrlForDisplay() + ")");      
      result.setSuccessful(false);
      result.addError("Cannot get action elements when not initialized (" + configuration.getServerUrlForDisplay() + ")");
      return result;
    }

    List l = actionRequest.getActionElements();
    // Only a "refreshView" without elements reuses the previous form, so the user's current
    // choices drive the rebuild; any other type passes its null list on as is.
    if (l == null && actionRequest.getActionType().equals("refreshView")) {
      l = currentActionElements;
    }
    
    // The lookups below go by element keys such as "product", "component" and "op_sys".
    HashMap actionElementsMap = getActionElementsListAsMap(l);

    //the action request may be to get the "create new issue" elements
    currentActionElements = getCreateNewIssueActionElements(actionElementsMap);      
 
    result.setActionElements(currentActionElements);
    
    return result;
  }
  
  //performs the action for the given action request
  public IssueTrackingClientActionResult doAction(IssueTrackingClientActionRequest actionRequest) {
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient doAction (" + actionRequest + ")");            
    }
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

    //the action request and action type must be given
    if (actionRequest == null) {
      result.setSuccessful(false);
      result.addError("Cannot get action elements, action request is missing");
      return result;
    }
    else if (actionRequest.getActionType() == null) {
      result.setSuccessful(false);
      result.addError("Cannot get action elements, action type is missing");
      return result;
    }
    
    List l = actionRequest.getActionElements();
    // Any action type falls back to the last built form, so a request without elements submits
    // what getActionElements produced most recently.
    if (l == null) {
      l = currentActionElements;
    }
    
    //no elements were given
    if (l == null || l.size() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot perform action, no elements were given");
    }
    else {
      
      HashMap actionElementsMap = getActionElementsListAsMap(l);
      
      // Only "createIssue" is handled; any other type returns the fresh result with no error and
      // no server call.
      if (actionRequest.getActionType().equals("createIssue")) {
        result = doCreateNewIssueAction(actionElementsMap);
        
        // getAttachments is assumed non-null here. The new key is copied onto the request only
        // when attachments exist; nothing in this method uploads them.
        if (result != null && result.isSuccessful() && actionRequest.getAttachments().size() > 0) {
          actionRequest.setIssueKey(result.getIssueKey());          
        }
        
      //may have a goto URL for newly created issues
      if (result != null && result.isSuccessful() && result.getIssueKey() != null && 
          result.getIssueKey().length() > 0) {
        
        // Uses the plain server URL, not the full XML-RPC URL used in init. Example: "srv/bz"
        // gains a slash and "/show?id=[ISSUE_ID]" loses its leading one. Together they give
        // "srv/bz/show?id=[ISSUE_ID]", and key 42 turns it into "srv/bz/show?id=42".
        String url = configuration.getServerUrl(); 
        if (!url.endsWith("/")) {
          url += "/";
        }
        // getViewIssueUrlQuery is assumed non-null; startsWith on null would throw.
        String viewIssueUrlQuery = configuration.getViewIssueUrlQuery();
        if (viewIssueUrlQuery.startsWith("/")) {
          viewIssueUrlQuery = viewIssueUrlQuery.substring(1);
        }      
        url += viewIssueUrlQuery;
        
        // Every occurrence of the [ISSUE_ID] placeholder is replaced with the key Bug.create
        // returned.
        url = ZalmerioUtil.replaceAll(url, "[ISSUE_ID]", result.getIssueKey());
        
        result.setGotoURL(url);
      }
        
      }
    }
    
    return result;
  }

  
  //creates elements for the "Create New Issue" action
  protected List getCreateNewIssueActionElements(HashMap actionElementsMap){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getCreateNewIssueActionElements (" + actionElementsMap +  ")");            
    }
        
    // The list order is fixed: product, component, version, severity, platform, OS, priority,
    // status, assignee, summary, description. The form shows the elements in this order.
    List createNewIssueActionElements = new ArrayList();
    
    //the product element
    IssueTrackingUIElement productElement = (IssueTrackingUIElement)actionElementsMap.get("product");
    
    String selectedProduct = null; 
    // A submitted product element is reused with its existing options and the product map is not
    // refreshed. The server is asked for products only when none was submitted, and that call also
    // refills productNameToId.
    if (productElement == null) {
      productElement = getProductUIElement();
      
      // A failed product fetch leaves selectedProduct null, and every per-product list below then
      // comes back null and is left out of the form.
      selectedProduct = productElement == null ? null : productElement.getValue();
    }
    else {
      selectedProduct = productElement.getValue();
    }
    if (productElement != null) {
      createNewIssueActionElements.add(productElement);
      
      //ensure there is a selected product
      if (productElement.getType().equals("select") && selectedProduct != null && selectedProduct.length() > 0){
        updateSelectedOption(productElement, selectedProduct);      
      }
    }
    
    //the component element
    IssueTrackingUIElement componentElement = (IssueTrackingUIElement)actionElementsMap.get("component");    
    // The submitted value is captured before the element is rebuilt, so its options always match
    // the selected product while the user's choice is reapplied.
    String selectedComponent = componentElement == null ? null : componentElement.getValue(); 

    // A null or empty product, or one missing from productNameToId, makes getLegalValues return
    // null, so the component element is dropped from the form.
    componentElement = getComponentUIElement(selectedProduct);

    if (componentElement != null) {
      createNewIssueActionElements.add(componentElement);
      
      //ensure there is a selected component
      if (componentElement.getType().equals("select") && selectedComponent != null && selectedComponent.length() > 0){
        // The old choice is set even when the new product's list does not contain it. Switching
        // products can therefore carry over a component value that the new product does not offer.
        componentElement.setValue(selectedComponent);
        updateSelectedOption(componentElement, selectedComponent);
      }
    }
    
    //the version element
    IssueTrackingUIElement versionElement = (IssueTrackingUIElement)actionElementsMap.get("version");    
    String selectedVersion = versionElement == null ? null : versionElement.getValue(); 

    // Version follows the same rebuild-then-restore pattern as component, with the list fetched
    // for the selected product.
    versionElement = getVersionUIElement(selectedProduct);
    
    if (versionElement != null) {
      createNewIssueActionElements.add(versionElement);
      
      //ensure there is a version selected
      if (versionElement.getType().equals("select") && selectedVersion != null && selectedVersion.length() > 0){
        versionElement.setValue(selectedVersion);
        updateSelectedOption(versionElement, selectedVersion);
      }
    }
    
    //the severity element
    IssueTrackingUIElement severityElement = (IssueTrackingUIElement)actionElementsMap.get("severity");    
    String selectedSeverity = severityElement == null ? null : severityElement.getValue(); 
    
    // A freshly built severity element defaults to "normal" instead of the first entry, and the
    // user's submitted choice overrides that.
    severityElement = getSeverityUIElement(selectedProduct);

    if (severityElement != null) {
      createNewIssueActionElements.add(severityElement);      

      //ensure there is a severity selected
      if (severityElement.getType().equals("select") && selectedSeverity != null && selectedSeverity.length() > 0){
        severityElement.setValue(selectedSeverity);
        updateSelectedOption(severityElement, selectedSeverity);
      }
    }
    
    //the platform element
    IssueTrackingUIElement platformElement = (IssueTrackingUIElement)actionElementsMap.get("platform");    
    String selectedPlatform = platformElement == null ? null : platformElement.getValue(); 
        
    platformElement = getPlatformUIElement(selectedProduct);

    if (platformElement != null) {
      createNewIssueActionElements.add(platformElement);
   
      //ensure there is a platform selected
      if (platformElement.getType().equals("select") && selectedPlatform != null && selectedPlatform.length() > 0){
        platformElement.setValue(selectedPlatform);    
        updateSelectedOption(platformElement, selectedPlatform);
      }
    }
    
    //the os element
    IssueTrackingUIElement osElement = (IssueTrackingUIElement)actionElementsMap.get("op_sys");    
    String selectedOs = osElement == null ? null : osElement.getValue(); 

    // The Bugzilla field name op_sys is used as both the element key and the legal_values field.
    osElement = getOsUIElement(selectedProduct);
    
    if (osElement != null) {
      createNewIssueActionElements.add(osElement);
      
      //ensure there is an os selected
      if (osElement.getType().equals("select") && selectedOs != null && selectedOs.length() > 0){
        osElement.setValue(selectedOs);    
        updateSelectedOption(osElement, selectedOs);
      }
    }

    //the priority element
    IssueTrackingUIElement priorityElement = (IssueTrackingUIElement)actionElementsMap.get("priority");    
    String selectedPriority = priorityElement == null ? null : priorityElement.getValue(); 

    priorityElement = getPriorityUIElement(selectedProduct);
    
    if (priorityElement != null) {
      createNewIssueActionElements.add(priorityElement);

      //ensure there is a priority selected
      if (priorityElement.getType().equals("select") && selectedPriority != null && selectedPriority.length() > 0){
        priorityElement.setValue(selectedPriority);      
        updateSelectedOption(priorityElement, selectedPriority);
      }
    }
    
    //the initial state element
    IssueTrackingUIElement initialStateElement = (IssueTrackingUIElement)actionElementsMap.get("bug_status");    
    String selectedInitialState = initialStateElement == null ? null : initialStateElement.getValue(); 
    
    // The status element is built locally without a server call, so it is present even when the
    // product is unknown.
    initialStateElement = getInitialStatusUIElement(selectedProduct);
    
    if (initialStateElement != null) {
      createNewIssueActionElements.add(initialStateElement);
     
      //ensure there is an initial state selected
      if (initialStateElement.getType().equals("select") && selectedInitialState != null && selectedInitialState.length() > 0){
        initialStateElement.setValue(selectedInitialState);
        updateSelectedOption(initialStateElement, selectedInitialState);
      }
    }

    //the assignee element
    IssueTrackingUIElement assignToElement = (IssueTrackingUIElement)actionElementsMap.get("assigned_to");    
    // Text elements are reused as submitted, so typed assignee, summary and description text
    // survives a refresh; only missing ones are created empty.
    if (assignToElement == null) {
      assignToElement = getAssignToElement();
    }
    if (assignToElement != null) {
      createNewIssueActionElements.add(assignToElement);
    }

    //the summary element
    IssueTrackingUIElement summaryElement = (IssueTrackingUIElement)actionElementsMap.get("summary");    
    if (summaryElement == null) {
      summaryElement = getSummaryElement();
    }
    if (summaryElement != null) {
      createNewIssueActionElements.add(summaryElement);
    }

    //the description element
    IssueTrackingUIElement descriptionElement = (IssueTrackingUIElement)actionElementsMap.get("description");
    if (descriptionElement == null) {
      descriptionElement = getDescriptionElement();
    }
    if (descriptionElement != null) {
      createNewIssueActionElements.add(descriptionElement);
    }
    
    return createNewIssueActionElements;
  }

  //gets the product ui element
  protected IssueTrackingUIElement getProductUIElement(){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getProductUIElement");
    }    
    
    // The product list can never be empty while it holds the first option selected below. Only
    // this element requests a refresh when changed, which rebuilds the product-dependent lists.
    IssueTrackingUIElement productsUIElement = new IssueTrackingUIElement();
    productsUIElement.setType("select");
    productsUIElement.setKey("product");
    productsUIElement.setName("Product");
    productsUIElement.setRequired(true);
    productsUIElement.setDoRefreshOnUpdate(true);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] products = getProducts();    

    if (products != null) {
      // An empty product array still returns an element, but with no options and no value; null is
      // returned only when the fetch itself failed.
      if (products.length > 0) {
        //clear before adding
        productNameToId.clear();
        
        HashMap productMap = null;
        for (int i = 0; i < products.length; i++) {
          
          productMap = (HashMap)products[i];          
          option = new IssueTrackingUIElementOption();
          // The option id is the product name, not its numeric id; getLegalValues converts the
          // name back through productNameToId.
          option.setId((String)productMap.get("name"));
          option.setText((String)productMap.get("name"));
            
          productsUIElement.addIssueTrackingUIElementOption(option);
          
          //keep a mapping between the products name and its id
          productNameToId.put(productMap.get("name"), productMap.get("id"));
        }
        
        // Options are sorted by text before the first one is selected. Example: products "Zeta"
        // and "Alpha" make "Alpha" the default.
        Collections.sort(productsUIElement.getIssueTrackingUIElementOptions(), IssueTrackingHelper.optionsTextComparator);
        
        //set the first option selected
        option = (IssueTrackingUIElementOption)productsUIElement.getIssueTrackingUIElementOptions().get(0);
        option.setSelected(true);  
        productsUIElement.setValue(option.getId());
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getProductUIElement (" + productsUIElement + ")");
      }          
      
      return productsUIElement;
    }
    
    return null;
  }
  
  //gets the products supported on the server
  protected Object[] getProducts(){
    if (isInitialized()) {      
      try { 
        Object[] params = new Object[] {};        
        // Two round trips: the struct from get_enterable_products is passed unchanged as the
        // argument of Product.get, so only enterable products are listed.
        HashMap clientActionResult = (HashMap)xmlRpcClient.execute("Product.get_enterable_products", params);
        
        
        params = new Object[] {clientActionResult};
        clientActionResult = (HashMap)xmlRpcClient.execute("Product.get", params);
        // Each entry is a struct with at least name and id, as getProductUIElement reads them; any
        // failure, including a bad cast, returns null.
        return (Object[])clientActionResult.get("products");
      } 
      catch (Exception e) {
        log.error("Failed to get products list", e);
      }
    }
    else{ 
      log.error("Cannot get products list when not initialized (" +
          configuration.getServerUrlForDisplay() + ")");      
    }
    
    return null;
  }
 
  //gets the component ui element
  protected IssueTrackingUIElement getComponentUIElement(String productKey){    
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getComponentUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement componentUIElement = new IssueTrackingUIElement();
    componentUIElement.setType("select");
    componentUIElement.setKey("component");
    componentUIElement.setName("Component");
    componentUIElement.setRequired(true);
    componentUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] components = getComponents(productKey);    

    if (components != null) {
      String value = null;
      // The first server-supplied value is the default. An empty array gives an element with no
      // options or value, which is still returned.
      for (int i = 0; i < components.length; i++) {          
        value = (String)components[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        if (i == 0) {
          option.setSelected(true);
          componentUIElement.setValue(option.getId());
        }
        
        componentUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getComponentUIElement (" + productKey + ") (" + componentUIElement + ")");
      }          
      return componentUIElement;
    }
    
    return null;
  }
  
  //gets the components that exist for the given product key
  protected Object[] getComponents(String productKey) {
    // A thin wrapper over getLegalValues; the field names passed there match Bugzilla's own field
    // names.
    return getLegalValues("component", productKey);
  }

  //gets the version ui element
  protected IssueTrackingUIElement getVersionUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getVersionUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement versionUIElement = new IssueTrackingUIElement();
    versionUIElement.setType("select");
    versionUIElement.setKey("version");
    versionUIElement.setName("Version");
    versionUIElement.setRequired(true);
    versionUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] versions = getVersions(productKey);    

    if (versions != null) {
      String value = null;
      for (int i = 0; i < versions.length; i++) {          
        value = (String)versions[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        if (i == 0) {
          option.setSelected(true);
          versionUIElement.setValue(option.getId());
        }
        
        versionUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getVersionUIElement (" + productKey + ") (" + versionUIElement + ")");
      }          
      return versionUIElement;
    }
    
    return null;
  }
 
  //gets the versions that exist for the given product key
  protected Object[] getVersions(String productKey) {
    return getLegalValues("version", productKey);
  }

  //gets the severity ui element
  protected IssueTrackingUIElement getSeverityUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getSeverityUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement severityUIElement = new IssueTrackingUIElement();
    severityUIElement.setType("select");
    severityUIElement.setKey("severity");
    severityUIElement.setName("Severity");
    severityUIElement.setRequired(true);
    severityUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] sevirities = getSeverities(productKey);    

    if (sevirities != null) {
      String value = null;
      for (int i = 0; i < sevirities.length; i++) {          
        value = (String)sevirities[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        // Unlike the other lists, severity defaults to "normal". If the server offers no such
        // value, no option is selected and the element value is not set.
        if (value.equals("normal")) {
          option.setSelected(true);
          severityUIElement.setValue(option.getId());
        }
        
        severityUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getSeverityUIElement (" + productKey + ") (" + severityUIElement + ")");
      }          
      return severityUIElement;
    }
    
    return null;
  }
  
  //gets the severities that exist for the given product key
  protected Object[] getSeverities(String productKey) {
    return getLegalValues("severity", productKey);
  }
  
  //gets the platform ui element
  protected IssueTrackingUIElement getPlatformUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getPlatformUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement platformUIElement = new IssueTrackingUIElement();
    platformUIElement.setType("select");
    platformUIElement.setKey("platform");
    platformUIElement.setName("Platform");
    platformUIElement.setRequired(true);
    platformUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] platforms = getPlatforms(productKey);    

    if (platforms != null) {
      String value = null;
      for (int i = 0; i < platforms.length; i++) {          
        value = (String)platforms[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        if (i == 0) {
          option.setSelected(true);
          platformUIElement.setValue(option.getId());
        }
        
        platformUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getPlatformUIElement (" + productKey + ") (" + platformUIElement + ")");
      }          
      return platformUIElement;
    }
    
    return null;
  }
  
  //gets the platforms that exist for the given product key
  protected Object[] getPlatforms(String productKey) {
    return getLegalValues("platform", productKey);
  }
 
  //gets the os ui element
  protected IssueTrackingUIElement getOsUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getOsUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement osUIElement = new IssueTrackingUIElement();
    osUIElement.setType("select");
    osUIElement.setKey("op_sys");
    osUIElement.setName("OS");
    osUIElement.setRequired(true);
    osUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] oss = getOss(productKey);    

    if (oss != null) {
      String value = null;
      for (int i = 0; i < oss.length; i++) {          
        value = (String)oss[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        if (i == 0) {
          option.setSelected(true);
          osUIElement.setValue(option.getId());
        }
        
        osUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getOsUIElement (" + productKey + ") (" + osUIElement + ")");
      }          
      return osUIElement;
    }
    
    return null;
  }
  
  //gets the oss that exist for the given product key
  protected Object[] getOss(String productKey) {
    return getLegalValues("op_sys", productKey);
  }
  
  //gets the priority ui element
  protected IssueTrackingUIElement getPriorityUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getPriorityUIElement (" + productKey + ")");
    }        
    
    IssueTrackingUIElement priorityUIElement = new IssueTrackingUIElement();
    priorityUIElement.setType("select");
    priorityUIElement.setKey("priority");                           
    priorityUIElement.setName("Priority");
    priorityUIElement.setRequired(true);
    priorityUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = null;    
  
    Object[] priorities = getPriorities(productKey);    

    if (priorities != null) {
      String value = null;
      for (int i = 0; i < priorities.length; i++) {          
        value = (String)priorities[i];
        option = new IssueTrackingUIElementOption();
        option.setId(value);
        option.setText(value);

        if (i == 0) {
          option.setSelected(true);
          priorityUIElement.setValue(option.getId());
        }
        
        priorityUIElement.addIssueTrackingUIElementOption(option);
      }
      
      if (log.isDebugEnabled()) { 
        log.debug("BugzillaIssueTrackingClient getPriorityUIElement (" + productKey + ") (" + priorityUIElement + ")");
      }          
      return priorityUIElement;
    }
    
    return null;
  }
  
  //gets the priorities that exist for the given product key
  protected Object[] getPriorities(String productKey) {
    return getLegalValues("priority", productKey);
  }

  //gets the initial status ui element
  protected IssueTrackingUIElement getInitialStatusUIElement(String productKey){
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getInitialStatusUIElement (" + productKey + "))");
    }        
    
    IssueTrackingUIElement initialStateUIElement = new IssueTrackingUIElement();
    initialStateUIElement.setType("select");
    initialStateUIElement.setKey("bug_status");                           
    initialStateUIElement.setName("Initial State");
    initialStateUIElement.setRequired(true);
    // Status is required but hidden, offering only NEW, preselected, and ASSIGNED; productKey is
    // used only in the log messages.
    initialStateUIElement.setVisible(false);
    initialStateUIElement.setDoRefreshOnUpdate(false);
    
    IssueTrackingUIElementOption option = new IssueTrackingUIElementOption();
    option.setId("NEW");
    option.setText("NEW");
    option.setSelected(true);
    initialStateUIElement.setValue(option.getId());
    initialStateUIElement.addIssueTrackingUIElementOption(option);
    
    option = new IssueTrackingUIElementOption();
    option.setId("ASSIGNED");
    option.setText("ASSIGNED");    
    initialStateUIElement.addIssueTrackingUIElementOption(option);
      
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient getInitialStatusUIElement (" + productKey + ") (" + initialStateUIElement + ")");
    }          
      
    return initialStateUIElement;
  }
  
  //gets the assign to ui element
  protected IssueTrackingUIElement getAssignToElement(){
    // The assignee element is created with an empty value and passed false for required;
    // doCreateNewIssueAction sends it only when it is non-empty.
    return getTextElement("assigned_to", "Assign To", "", false, false);
  }
  
  //gets the summary ui element
  protected IssueTrackingUIElement getSummaryElement(){
    // Summary is created as required and empty, so the user must fill it in before Bug.create will
    // be attempted.
    return getTextElement("summary", "Summary", "", true, false);
  }
 
  //gets the description ui element
  protected IssueTrackingUIElement getDescriptionElement(){
    // Created with false for required, yet doCreateNewIssueAction still rejects an empty
    // description, so a blank one stops the create.
    return getTextAreaElement("description", "Description", "", false, false);
  }

  //gets the legal values that exist for the given field name and product key
  protected Object[] getLegalValues(String fieldName, String productKey){
    if (isInitialized()) {      
      try { 
        // An empty or null field name or product returns null without logging anything or calling
        // the server.
        if (fieldName != null && fieldName.length() > 0 && productKey != null && productKey.length() > 0) {          
          HashMap paramsMap = new HashMap();
          
          paramsMap.put("field", fieldName);
          // An unknown product name yields null from the map, and the unboxing throws a
          // NullPointerException; it is caught, logged as a failed list fetch, and null is
          // returned.
          productKey = ((Integer)productNameToId.get(productKey)).toString();

          // The numeric id is sent as its decimal string, for example 3 becomes "3".
          paramsMap.put("product_id", productKey);

          Object[] params = new Object[] {paramsMap};        
          HashMap clientActionResult = (HashMap)xmlRpcClient.execute("Bug.legal_values", params);
  
          // Callers cast each entry of "values" to String; anything else throws ClassCastException
          // in the UI builders, outside this try.
          return (Object[])clientActionResult.get("values");
        }
      } 
      catch (Exception e) {
        log.error("Failed to get " + fieldName + " list", e);
      }
    }
    else{ 
      log.error("Cannot get " + fieldName + " list when not initialized (" +
          configuration.getServerUrlForDisplay() + ")");      
    }
    
    return null;
  }

  //performs the "create new issue" action
  protected IssueTrackingClientActionResult doCreateNewIssueAction(HashMap actionElementsMap){
    
    if (log.isDebugEnabled()) { 
      log.debug("BugzillaIssueTrackingClient doCreateNewIssueAction (" + actionElementsMap +  "))");            
    }    
    
    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();

    // The map keys are Bugzilla's Bug.create field names, the same keys the form elements carry.
    HashMap paramsMap = new HashMap();

    //ensure the product is given
    IssueTrackingUIElement productElement = (IssueTrackingUIElement)actionElementsMap.get("product");
    // Checks run in list order and stop at the first missing required value, so only one error is
    // reported per attempt.
    if (productElement == null || productElement.getValue() == null || productElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when product is missing");
      return result;
    }
    paramsMap.put("product", productElement.getValue());
    
    //the component is a required field
    IssueTrackingUIElement componentElement = (IssueTrackingUIElement)actionElementsMap.get("component");
    if (componentElement == null || componentElement.getValue() == null || componentElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when component is missing");
      return result;
    }
    paramsMap.put("component", componentElement.getValue());
    
    //the version is a required field
    IssueTrackingUIElement versionElement = (IssueTrackingUIElement)actionElementsMap.get("version");
    if (versionElement == null || versionElement.getValue() == null || versionElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when version is missing");
      return result;
    }
    paramsMap.put("version", versionElement.getValue());

    //the severity is a required field
    IssueTrackingUIElement severityElement = (IssueTrackingUIElement)actionElementsMap.get("severity");
    if (severityElement == null || severityElement.getValue() == null || severityElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when severity is missing");
      return result;
    }
    paramsMap.put("severity", severityElement.getValue());
    
    //the platform is a required field
    IssueTrackingUIElement platformElement = (IssueTrackingUIElement)actionElementsMap.get("platform");
    if (platformElement == null || platformElement.getValue() == null || platformElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when platform is missing");
      return result;
    }
    paramsMap.put("platform", platformElement.getValue());
    
    //the os is a required field
    IssueTrackingUIElement osElement = (IssueTrackingUIElement)actionElementsMap.get("op_sys");
    if (osElement == null || osElement.getValue() == null || osElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when OS is missing");
      return result;
    }
    paramsMap.put("op_sys", osElement.getValue());
    
    //the priority is a required field
    IssueTrackingUIElement priorityElement = (IssueTrackingUIElement)actionElementsMap.get("priority");
    if (priorityElement == null || priorityElement.getValue() == null || priorityElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when priority is missing");
      return result;
    }
    paramsMap.put("priority", priorityElement.getValue());
    
    //the initial state is a required field
    IssueTrackingUIElement initialStateElement = (IssueTrackingUIElement)actionElementsMap.get("bug_status");
    if (initialStateElement == null || initialStateElement.getValue() == null || initialStateElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when initial state is missing");
      return result;
    }
    paramsMap.put("bug_status", initialStateElement.getValue());
    
    //the assigned to field is used if given
    IssueTrackingUIElement assignToElement = (IssueTrackingUIElement)actionElementsMap.get("assigned_to");
    // The assignee is optional and left out entirely when empty, so the server's default
    // assignment is not overridden with a blank.
    if (assignToElement != null && assignToElement.getValue() != null && assignToElement.getValue().length() != 0) {      
      paramsMap.put("assigned_to", assignToElement.getValue());
    }
    
    //the summary is a required field
    IssueTrackingUIElement summaryElement = (IssueTrackingUIElement)actionElementsMap.get("summary");
    if (summaryElement == null || summaryElement.getValue() == null || summaryElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when summary is missing");
      return result;
    }
    paramsMap.put("summary", summaryElement.getValue());
    
    //the description  is a required field
    IssueTrackingUIElement descriptionElement = (IssueTrackingUIElement)actionElementsMap.get("description");
    if (descriptionElement == null || descriptionElement.getValue() == null || descriptionElement.getValue().length() == 0) {      
      result.setSuccessful(false);
      result.addError("Cannot create new issue when description is missing");
      return result;
    }
    paramsMap.put("description", descriptionElement.getValue());

    try {  
      Object[] params = new Object[] {paramsMap};
      // The client is not checked for null; if init never succeeded, the resulting
      // NullPointerException is caught and reported as a failed create.
      HashMap clientActionResult = (HashMap)xmlRpcClient.execute("Bug.create", params);

      // A missing or non-Integer id fails in the same catch, so a successful result always carries
      // a key.
      String id = ((Integer)clientActionResult.get("id")).toString();
      result.setIssueKey(id);      
    }
    catch (Exception e) {
      log.error("Failed to create issue", e);
      result.setSuccessful(false);
      result.addError("Failed to create issue");
    }

    return result;
  }

  public boolean isConnected() { 
    // An uninitialized client is reported as disconnected without any network call; otherwise
    // every call makes a fresh round trip.
    if (isInitialized()) {
      return isConnected0();
    }
    else {
      return false;
    }  
    }
  
  //checks the connection by requesting the server's Bugzilla version
  protected boolean isConnected0() {
    try {
      Object[] params = new Object[] {};        
      // The version call needs no arguments and its result is ignored; any exception, network or
      // server, counts as not connected.
      xmlRpcClient.execute("Bugzilla.version", params);
      return true;
    } 
    catch (Exception e) {
      log.error("An error occured while checking connection", e);
      return false;
    }
    }
 
}
