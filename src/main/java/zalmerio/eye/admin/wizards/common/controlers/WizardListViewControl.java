/*
 * Handles the final wizard step, which stores the built module tree and does the follow-up work.
 * doNext asks the site administrator to save the module tree, passing this view as the
 * ModuleStorer. It then either creates reports or, for a user without the editReports permission,
 * writes an audit entry; it optionally generates log data for the logs the wizard created and
 * disposes the wizard's logs. storeModuleTree saves the wizard's metadata under an unused id,
 * gives the data node the wizard info, status and application ids, and updates it. Then, if
 * enabled, it drops logs that were not created and removes modules left empty.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.reports.WizardReportBuilder;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardListViewControl extends WizardViewControl implements ModuleStorer {

    /**
     * Set on the data node in storeModuleTree only when non-empty.
     */
    protected String[] applicationsIds = null;

    /**
     * Node whose value is the module where empty-module pruning starts; when it is null, nothing
     * is pruned.
     */
    protected WizardModuleNode rootScanModuleNode = null;

    protected boolean removeEmptyNodes = true;

    public WizardNode getRootNode() {
        return getData();
    }

    @Override
    public boolean doNext() {
        return doNext(true);
    }

    public boolean doNext(boolean createLogsData) {

        clearErrorModel();

        try {

            SiteManagment.getAdminInstance().saveModuleTree(userContext, this);

            // With no user context, reports are created without a permission check.
            boolean canEditReports = true;
            if (userContext != null) {
                canEditReports = userContext.isHavePermission("editReports");
            }


            if (canEditReports) {
                WizardReportBuilder wizardReportBuilder = new WizardReportBuilder();
                wizardReportBuilder.createReports(wizardInfo);
            } else {
                // The audit message ends with "user@host" for Telnet or Windows authentication
                // accounts; both parts stay empty for any other account type or when there is no
                // account.
                String host = "";
                String username = "";
                if (wizardInfo != null && wizardInfo.getAccount() != null) {
                    if (wizardInfo.getAccount() instanceof TelnetAccount) {
                        host = ((TelnetAccount) wizardInfo.getAccount()).getHost();
                        username =
                                ((TelnetAccount) wizardInfo.getAccount()).getUserName() + "@";
                    } else if (wizardInfo.getAccount() instanceof WinAuthenticationAccount) {
                        host = ((WinAuthenticationAccount) wizardInfo.getAccount()).getHost();
                        username =
                                ((WinAuthenticationAccount) wizardInfo.getAccount()).getUser() + "@";
                    }
                }

                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
                        "report", "WIZARDS",
                        "No permissions to create reports of application " + wizardInfo.getName()
                                + " on " + username + host);
            }

            // doNext() always passes true; callers can pass false to skip log data generation.
            if (createLogsData) {
                createLogsData();
            }

            // Logs are disposed after generation, on the success path only.
            wizardInfo.disposeLogs();

            return true;
        } catch (Throwable e) {
            log.error("Wizard encountered building logs problems", e);

            errorModel.addError("Wizard encountered building logs problems:");
            errorModel.addError(e.getMessage());

            e.printStackTrace();

            return false;
        }

    }


    @Override
    public void storeModuleTree(UserContext userContext) {

        WizardNode node = getData();


        createMetaData();

        if (userContext != null) {
            // The include set is replaced on the clone rather than on the context object passed
            // in, and the clone becomes the wizard's user context.
            userContext = (UserContext) userContext.clone();
            userContext.setIncludeSet(new HashSet<String>());

            wizardInfo.setUserContext(userContext);
        }

        node.setWizardInfo(wizardInfo);

        node.setStatus(this.status);

        if (getApplicationsIds() != null && getApplicationsIds().length > 0) {
            node.setApplicationsIds(getApplicationsIds());
        }

        // A failure to update the node is logged and does not stop the pruning below.
        try {
            node.updateNodeData();
        } catch (Exception e) {
            log.error("Failed to update node data for " + node.getName(), e);
        }

        // Pruning is skipped entirely when removeEmptyNodes is false.
        if (removeEmptyNodes) {
            wizardInfo.removeNonCreatedLogs();
            removeEmptyModules();
        }

    }

    protected Module getRootModule() {
        WizardModuleNode node = getRootScanModuleNode();
        if (node != null) {
            return (Module) node.getValue();
        }

        return null;
    }

    protected void removeEmptyModules() {
        Module rootModule = getRootModule();
        if (rootModule != null) {
            boolean removed = removeEmptyModules(rootModule, null);
            // Modules are refreshed only when at least one was removed.
            if (removed) {
                SiteManagment.getInstance().refreshModules();
            }
        }
    }

    /**
     * Works depth first and returns true if this module or any descendant was removed. A module is
     * removed only when it has no members and either a descendant was removed or the wizard
     * reports it as its current module, so unrelated empty modules are left alone.
     */
    protected boolean removeEmptyModules(Module mod, Module parent) {
        boolean removed = false;

        if (mod != null) {
            List members = mod.getModuleMembers();

            if (members != null) {
                // The loop walks a copy of the member list, so if removing a child changes mod's
                // own list, the loop is unaffected.
                members = new ArrayList(members);
                for (int i = 0; i < members.size(); i++) {
                    ModuleMember mm = (ModuleMember) members.get(i);
                    if (mm.getType().equals("Module")) {
                        try {
                            Module child = SiteManagment.getInstance().getModuleFromId(mm.getId());
                            if (child != null) {
                                // The recursive call comes before the ||, so every child is
                                // visited even after an earlier removal.
                                removed = removeEmptyModules(child, mod) || removed;
                            }
                        } catch (IOException e) {
                            log.error("Failed to get module from id " + mm.getId(), e);
                        }
                    }
                }
            }

            // Members are read again after the children are handled, because those removals may
            // have emptied this module.
            members = mod.getModuleMembers();
            if ((removed || wizardInfo.isCurrentWizardModule(mod.getId())) && ((members == null) || members.isEmpty())) {
                try {
                    SiteManagment.getAdminInstance().removeModule(mod, parent, userContext,
                            false, false, false);
                    removed = true;
                } catch (Exception e) {
                    log.error("Failed to remove module " + mod.getName(), e);
                }
            }
        }

        return removed;
    }

    protected void createMetaData() {
        if (wizardInfo != null) {

            MetaData md = wizardInfo.getMetaData();
            if ((md != null) && (md.getName() != null) && (md.getName().length() > 0)) {

                // With a non-empty version, [VERSION] in the id and name is replaced and a version
                // property is set; for version "2" the id "app[VERSION]" becomes "app2".
                if ((getVersion() != null) && (!getVersion().equals(""))) {
                    if (md.getId().indexOf("[VERSION]") > -1) {
                        md.setId(ZalmerioUtil.replaceAll(md.getId(), "[VERSION]", getVersion()));
                    }
                    if (md.getName().indexOf("[VERSION]") > -1) {
                        md.setName(ZalmerioUtil.replaceAll(md.getName(), "[VERSION]", getVersion()));
                    }

                    md.setProperty("version", getVersion());
                }

                MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
                MetaData metaData = mgr.getMetaData(md.getId());
                // An id that already exists is bumped with createNextId until it is not in use.
                while (metaData != null) {
                    // The name is bumped in step with the id; createNextId shows the forms
                    // produced.
                    md.setId(createNextId(md.getId()));
                    md.setName(createNextId(md.getName()));
                    metaData = mgr.getMetaData(md.getId());
                }

                // The internal id is the current time in milliseconds.
                md.setInternalId(String.valueOf(System.currentTimeMillis()));

                mgr.saveMetaData(md, wizardInfo.getUserContext());
            }

        }
    }

    /**
     * Ids made only of word characters and ending in a digit get the final digit's value
     * incremented: "app_1" gives "app_2", and "app12" gives "app13", because the greedy \w+ leaves
     * just one digit for the group. Anything else, such as "my app" or a lone "5", gets "_1"
     * appended; null and empty ids are returned unchanged.
     */
    private static String createNextId(String id) {
        if (id == null || id.length() == 0) {
            return id;
        }

        Pattern p = Pattern.compile("\\w+(\\d+)");
        Matcher m = p.matcher(id);
        if (m.matches()) {
            String group = m.group(1);
            int start = m.start(1);
            int v = Integer.parseInt(group);
            return id.substring(0, start) + (v + 1);
        } else {
            return id + "_1";
        }
    }

    /**
     * Generates data for every log id in the wizard's created-logs map, with reports off and with
     * dashboard and indexing taken from the global log actions configuration; nothing happens when
     * the map is empty or there is no admin instance.
     */
    protected void createLogsData() {
        HashMap createdLogs = wizardInfo.getCreatedLogs();
        if ((createdLogs != null) && (createdLogs.size() > 0)) {
            SiteAdministrator admin = SiteManagment.getAdminInstance();
            if (admin != null) {
                boolean runReports = false;
                boolean runDashboard =
                        LogActionsConfiguration.getInstance().isRunDashboard();
                boolean runIndexing =
                        LogActionsConfiguration.getInstance().isRunIndexing();
                LogsDataGeneratorQuery query =
                        new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);

                String[] lbmIds =
                        (String[]) createdLogs.keySet().toArray(new String[createdLogs.size()]);
                admin.generateLogData(lbmIds, query, wizardInfo.getUserContext());

            }
        }
    }

    public String[] getApplicationsIds() {
        return applicationsIds;
    }

    public void setApplicationsIds(String[] applicationsIds) {
        this.applicationsIds = applicationsIds;
    }

    public WizardModuleNode getRootScanModuleNode() {
        return rootScanModuleNode;
    }

    public void setRootScanModuleNode(WizardModuleNode rootScanModuleNode) {
        this.rootScanModuleNode = rootScanModuleNode;
    }

    public boolean isRemoveEmptyNodes() {
        return removeEmptyNodes;
    }

    public void setRemoveEmptyNodes(boolean removeEmptyNodes) {
        this.removeEmptyNodes = removeEmptyNodes;
    }

}
