/*
 * Runs an application wizard non-interactively from an ApplicationWizardExecutionQuery. run audits
 * the request, loads the wizard by id from the query's base directory, attaches the account and a
 * cloned user context, then passes the builder's controller to executeViewControls. That method
 * walks the linked chain of view controls from its head, updates each control from the query and
 * advances it; application and list controls get extra setup first. The first control that fails
 * stops the walk, its errors are copied into the runner's error model, and false is returned.
 */
package zalmerio.eye.admin.wizards.common.app;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.exec.WizardRunner;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;

public class ApplicationWizardRunner extends WizardRunner {

	protected static Logger log = Logger.getLogger(ApplicationWizardRunner.class);
	
	public boolean run() {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Application Wizard Runner", "WIZARDS", "Executing wizard for query " + query.toString());
		// The cast sits outside the try block, so a query of another type throws
		// ClassCastException to the caller instead of returning false.
		ApplicationWizardExecutionQuery q = getAppExecQuery();
		if (q == null) {
			return false;
		}
		
		String base = q.getWizardsBaseDirectory();
		WizardManager mgr = new WizardManager(base);
		WizardInfo wizardInfo = null;
		try {
			// Any exception from the lookup, the context clone or the builder is caught below,
			// logged with the wizard id and turned into false.
			wizardInfo = mgr.getWizardById(q.getWizardId());
			
			if (wizardInfo == null) {
				
				return false;
			}
			
			
			wizardInfo.setAccount(q.getAccount());
			UserContext userContext = null;
			if (q.getUserContext() != null) {
				// the wizard gets its own copy of the query's user context
				userContext = (UserContext)q.getUserContext().clone();
				wizardInfo.setUserContext(userContext);
			}
			
			// The builder is cast to DefaultWizardBuilder; its controller holds the head of the
			// view-control chain.
			DefaultWizardBuilder builder = (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
			WizardControler controler = builder.getControler(); 
			
			return executeViewControls(controler, q);
		} catch (Exception e) {
			log.error("Failed to get wizard from id " + q.getWizardId(), e);
			return false;
		}
		
			
		
	}
	
	protected boolean executeViewControls(WizardControler controler, ApplicationWizardExecutionQuery q) {
		if (controler == null || controler.getHead() == null) {
			return false;
		}
		
		WizardViewControl wvc = controler.getHead();
		boolean suc = true;
		// Each control is updated from the query before it advances, and the walk follows getNext
		// only after that control succeeds.
		while (wvc != null) {
			wvc.updateFromQuery(q);
			if (wvc instanceof WizardApplicationViewControl) {
				suc = executeWizardApplicationViewControl((WizardApplicationViewControl)wvc, q);
			}
			else if (wvc instanceof WizardListViewControl) {
				suc = executeWizardListViewControl((WizardListViewControl)wvc, q);
			}
			else {
				suc = wvc.doNext();
			}
			// Both branches return false; errors are copied only when the control reported some,
			// so a silent failure leaves the runner's error model unchanged.
			if (suc == false) {
				String[] errors = wvc.getErrorModel().getErrors();
				if (errors != null && errors.length > 0) {
					for (int i = 0; i < errors.length; i++) {
						errorModel.addError(errors[i]);
					}
					return false;
				}
				else {
					return false;
				}
			}
			
			wvc = wvc.getNext();
		}
		
		return true;
	}

	private boolean executeWizardApplicationViewControl(WizardApplicationViewControl wvc, ApplicationWizardExecutionQuery q) {
		if (wvc == null || q == null) {
			return false;
		}
		
		// Points the application control at the query's host, account and application root before
		// it advances.
		wvc.setHost(q.getHost());
		wvc.setAccount(q.getAccount());
		wvc.setRootDirectory(q.getAppRoot());
		
		
		return wvc.doNext();
	}
	
	private boolean executeWizardListViewControl(WizardListViewControl wvc, ApplicationWizardExecutionQuery q) {
		if (wvc == null || q == null) {
			return false;
		}

		try {
			// select every node of the tree
			WizardNode rootNode = wvc.getRootNode();
			List nodesList = new ArrayList();
			if (rootNode != null) {
				nodesList = WizardUtil.getNodesAsList(rootNode);
			}
			
			for (int t = 0; t < nodesList.size(); t++) {
				WizardUtil.NodeInfo info = (WizardUtil.NodeInfo)nodesList.get(t);
				
				WizardNode node = rootNode.findNodeFromKey(info.key);
				node.setSelected(true);
			}
			
			SiteManagment mgmt = SiteManagment.getInstance();
			Module parent = null;
			
			String modId = q.getParentModuleId();
			// When a parent module id is given but no module has it, the tree is moved under a new
			// module node named with that id, and rootModule becomes the parent; for example, an
			// unknown id apps gives root, then apps, then the former children.
			if (modId != null && modId.length() > 0) {
				parent = mgmt.getModuleFromId(modId);
				if (parent == null) {
					parent = mgmt.getModuleFromId("rootModule");
					Module mod = new Module();
					mod.setName(modId);
					
					WizardModuleNode newNode = new WizardModuleNode();
					newNode.setValue(mod);
					newNode.setSelected(true);
					newNode.addChilds(rootNode.getChilds());
					newNode.setAddToMetaData(false);
					
					// The children were already added to the new node, so clearing the root and
					// re-adding leaves them only under the new module node.
					rootNode.clearChilds();
					rootNode.addChild(newNode);
					
					wvc.setData(newNode);
				}
			}
			else {
				parent = mgmt.getModuleFromId("rootModule");
			}
			
			// The root's value is the module that the created tree hangs under: the module that
			// was found, or rootModule when the id is empty or unknown.
			rootNode.setValue(parent);
			wvc.setAccount(q.getAccount());
			wvc.setUserContext(q.getUserContext());
			return wvc.doNext(false);
		} catch (Exception e) {
			log.error("Failed to execute wizard list view control", e);
			return false;
		}
	}
	
	public ApplicationWizardExecutionQuery getAppExecQuery() {
		return (ApplicationWizardExecutionQuery)query;
	}
}
