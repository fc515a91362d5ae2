/*
 * Decides, for one user session, whether each kind of site object may be seen or changed, and
 * holds the scope that narrows those answers. Most checks run the same path: the user's own
 * permission from UserSecurity (passed by admins, and skipped when there is no user), then the
 * metadata entries tagged on the object by a type string and id, judged by metaDatasOk against
 * includeSet and excludeSet. Module members, verifiers and reports also go through the
 * includeMembersSet whitelist. The context also carries a date filter that updateFilterCollection
 * merges into filter collections, and clone deep-copies the scope so a copy can be narrowed on its
 * own. addIncludeMembersById briefly turns off whitelist checks while it expands a module, then
 * restores them.
 */
package zalmerio.eye.site;

import com.zalmerio.logcollection.CollectionUnit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Holds two independent scopes: metadata ids (includeSet/excludeSet) and a member id whitelist
 * (includeMembersSet); an object must pass every scope that applies to its kind.
 */
public class UserContext implements Cloneable {
    private static Logger log=Logger.getLogger(UserContext.class);

    /**
     * Source of per-user permissions; when null, only the scope checks limit what is visible or
     * editable.
     */
    protected UserSecurity user;
    /**
     * Ids of metadata entries that scope this context; metaDataOk expands them to their children.
     * While treatEmptyIncSetAsAll is true, an empty set means no metadata scoping at all.
     */
    protected HashSet includeSet=new HashSet();
    /**
     * Metadata ids taken out of the expanded include set; read only by metaDataOk, so it has no
     * effect while the include set is empty and counts as all.
     */
    protected HashSet excludeSet=new HashSet();
    /**
     * Ids of modules and module members this context is limited to; empty means no limit.
     * addIncludeMembersById fills it, expanding modules to their children.
     */
    protected HashSet includeMembersSet=new HashSet();
    /**
     * When false, an empty include set no longer short-circuits the metadata checks, so objects
     * are judged against an empty scope instead of passing.
     */
    protected boolean treatEmptyIncSetAsAll=true;
    protected DateFilter dateFilter;
    /**
     * Set from the user's own flag in setUser and read by the module member checks; the other
     * checks read the admin flag from the user directly.
     */
    protected boolean admin=false;
    /**
     * Switched off by addIncludeMembersById while it collects a module's children, so the current
     * whitelist cannot hide the members being added.
     */
    protected boolean checkIncludeMembersSet=true;
    
    /**
     * Session details kept for callers; none of the checks in this class read them.
     */
    protected String clientIp;
    protected String hostName;
    protected String sessionId;
    
    
    /**
     * Passes for admins or users holding the named permission; with no user every permission
     * passes.
     */
    public boolean isHavePermission(String permisionName) {
        if (user!=null) {
            if (!user.getUser().isAdmin() && !user.isHavePermission(permisionName)) {
                return false;
            }
            return true;    
        }
        else {
            return true;
        }
    }   

    /**
     * True only when the include set is empty and the flag says empty means all; an empty set with
     * the flag off returns false.
     */
    public boolean isEmptyIncludeSet()  {
        if (treatEmptyIncSetAsAll && includeSet.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * The metadata entry must fall in the expanded include set and not be excluded by its own id.
     * Example: includeSet {A}, A's child B, excludeSet {B}: A passes, B is in the expansion but
     * excluded, so false.
     */
    public boolean metaDataOk(MetaData metaData) {
        if (treatEmptyIncSetAsAll && includeSet.isEmpty()) {
            return true;    
        }
        // Once scoping is active, an object with no metadata entry cannot pass.
        if (metaData==null) {
            return false;
        }
        MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
        // The expansion is rebuilt from the manager on every call, so later changes to includeSet
        // are seen at once.
        HashSet set=metaDataMgr.getMetaDataChildren(includeSet, true);
        if (set.contains(metaData.getId()) && !excludeSet.contains(metaData.getId())) {
            return true;
        }
        return false;
        
    }
    
    public boolean metaDatasOk(HashSet metaDatas) {
        return metaDatasOk(metaDatas, true);
    }
    
    /**
     * Passes as soon as any one of the object's metadata entries passes isMetaDataVisible, or
     * isMetaDataEditable when visibleOnly is false. A null set fails, and so does an empty set,
     * because the loop never returns true.
     */
    public boolean metaDatasOk(HashSet metaDatas,boolean visibleOnly) {
        if (treatEmptyIncSetAsAll && includeSet.isEmpty()) {
            return true;    
        }
        if (metaDatas==null) {
            return false;
        }
        for (Iterator it=metaDatas.iterator();it.hasNext();) {
            MetaData md = (MetaData)it.next();
            if (visibleOnly) {
                if (isMetaDataVisible(md.getId())) {
                    return true;
                }
            }
            else {
                if (isMetaDataEditable(md.getId())) {
                    return true;
                }
            }
        }
        return false;
        
    }

    public boolean isModuleMemberVisible(String id) {
        return isModuleMemberVisible(id, null);
    }
    
    /**
     * Order matters: the whitelist test runs first and returns early, then the user permission
     * (with admins passing through the admin field), then the metadata scope. Any exception during
     * these lookups makes the member not visible.
     */
    public boolean isModuleMemberVisible(String id, HashMap modulePermissions) {
        boolean result=true;
        
        try {
            if (isCheckIncludeMembersSet() && !isMemberInclude(id)) {
                return false;
            }
            if (user!=null) {
                result=isAdmin()||user.isModuleMemberVisible(id, modulePermissions);
            }
            if (result) {
                // The metadata lookup is skipped entirely while the include set counts as all, so
                // an unscoped context never touches the member registry here.
                if (!isEmptyIncludeSet()) {
                    ModuleMember mm=SiteManagment.getInstance().getModuleMember(id);
                    // The member's own type string picks which metadata tags apply to it.
                    HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                                                               mm.getType(), id, true);
                    result=result&&metaDatasOk(mds);
                }
            }
        }
        catch (Exception e){
            result=false;
        }

        return result;
    }

    /**
     * An empty whitelist includes every id; otherwise the id must be listed exactly.
     */
    protected boolean isMemberInclude(String id) {
        if (!includeMembersSet.isEmpty() && (!includeMembersSet.contains(id))) {
            return false;
        }
        return true;        
    }
    
    /**
     * Same three steps as the visibility check, but with the user's edit permission and metadata
     * editability (metaDatasOk with visibleOnly false); any exception gives false.
     */
    public boolean isModuleMemberEditable(String id) {
        boolean result=true;
        
        try {
            if (isCheckIncludeMembersSet() && !isMemberInclude(id)) {
                return false;
            }
            if (user!=null) {
                result=isAdmin()||user.isModuleMemberEditable(id);
            }
            if (result) {
                if (!isEmptyIncludeSet()) {
                    ModuleMember mm=SiteManagment.getInstance().getModuleMember(id);
                    HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                                                                   mm.getType(), id, true);
                    result=result&&metaDatasOk(mds, false);
                }
            }
        }
        catch(Exception e){
            result=false;
        }
            
        return result;
    }

    /**
     * Permission-object and node checks use only the user layer: admins and contexts without a
     * user pass, and neither metadata scope nor whitelist is consulted.
     */
    public boolean isVisible(ModuleMemberPermissions permissions) {
        
        if (user!=null) {
            if (!user.getUser().isAdmin() && !user.isVisible(permissions)) {
                return false;
            }
            return true;
        }
        else {
            return true;
        }
    }
    
    public boolean isEditable(ModuleMemberPermissions permissions) {
        
        if (user!=null) {
            if (!user.getUser().isAdmin() && !user.isEditable(permissions)) {
                return false;
            }
            
            return true;
        }
        else {
            return true;
        }
    }   

    public boolean isVisible(ZalmerioNode node) {
        
        if (user!=null) {
            if (!user.getUser().isAdmin() && !user.isVisible(node)) {
                return false;
            }
            return true;
        }
        else {
            return true;
        }
    }
    
    public boolean isEditable(ZalmerioNode node) {
        
        if (user!=null) {
            if (!user.getUser().isAdmin() && !user.isEditable(node)) {
                return false;
            }
            return true;
        }
        else {
            return true;
        }   
    }   

    /**
     * User permission first, then the metadata tagged with type "Verifier", then the whitelist
     * test through the verifier's log.
     */
    public boolean isVerifierVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isVerifierVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Verifier", id, true);
            result=result&&metaDatasOk(mds);
        }
        
        result=result&&isVerifierMemberInclude(id);
        
        return result;
        
    }
    
    /**
     * A null verifier is never visible; otherwise the check goes by its id.
     */
    public boolean isVerifierVisible(Verifier ver) {
        if (ver==null) {
            return false;
        }
        return isVerifierVisible(ver.getId());
    }
    
    /**
     * A log verifier is included when its log id is whitelisted. A multi verifier needs every
     * sub-verifier included, checked recursively, and one with no sub-verifiers is excluded; other
     * verifier types, unknown ids and lookup errors are excluded. Example: whitelist {L1}, multi
     * verifier over V1 on L1 and V2 on L2: V1 passes, V2 fails, so false.
     */
    protected boolean isVerifierMemberInclude(String id) {
        if (isCheckIncludeMembersSet() && !includeMembersSet.isEmpty()) {
            try {
                Verifier ver = VerifierManager.getInstance().getVerfierFromId(id);
                if (ver!=null) {
                    if (ver instanceof LogVerifier) {
                        String logId = ((LogVerifier)ver).getLogId();
                        if (logId!=null) {
                            return includeMembersSet.contains(logId);
                        }
                        return false;
                    }
                    else {
                        if (ver instanceof MultiVerifier) {
                            String[] verifierIds = ((MultiVerifier)ver).getVerifiersIds();
                            if (verifierIds!=null && verifierIds.length>0) {
                                for (int i=0;i<verifierIds.length;i++) {
                                    if (!isVerifierMemberInclude(verifierIds[i])) {
                                        return false;
                                    }
                                }
                            }
                            else {
                                return false;
                            }
                        }
                        else {
                            return false;
                        }
                    }
                }
                else {
                    return false;
                }
            }
            catch(Exception e){
                return false;
            }
        }
        else {
            return true;
        }
        // Reached only after every sub-verifier of a multi verifier passed.
        return true;
    }

    /**
     * Edit variant; its metadata lookup passes one more true argument than the visibility variant
     * does.
     */
    public boolean isVerifierEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isVerifierEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Verifier", id, true, true);
            result=result&&metaDatasOk(mds, false);
        }
        result=result&&isVerifierMemberInclude(id);
        return result;
        
    }
    
    public boolean isVerifierEditable(Verifier ver) {
        if (ver==null) {
            return false;
        }
        return isVerifierEditable(ver.getId());
    }

    /**
     * Accounts are judged by user permission and metadata scope only; no whitelist step applies to
     * them.
     */
    public boolean isAccountVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isAccountVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Account", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }
    
    public boolean isAccountEditable(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isAccountEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Account", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
        
    }

    /**
     * Reports go through all three layers: user permission, metadata tagged "Report", then
     * isReportMemberInclude.
     */
    public boolean isReportVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isReportVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Report", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        result=result&&isReportMemberInclude(id);
        return result;
        
    }

    public boolean isReportEditable(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isReportEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Report", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        result=result&&isReportMemberInclude(id);

        return result;
        
    }

    /**
     * A report is included when its source element id is whitelisted. A report without a source
     * must be a LogAggReportGroup whose grouped reports are each included, checked recursively; an
     * empty group, any other sourceless report, or a lookup error excludes it.
     */
    protected boolean isReportMemberInclude(String id) {
        if (isCheckIncludeMembersSet() && !includeMembersSet.isEmpty()) {
            try {
                Report rep = ReportsManager.getInstance().getReportById(id, true);
                // A null report from the manager throws here and ends in the catch, so unknown
                // report ids are excluded.
                String memId = rep.getSourceByElement();
                if (memId!=null) {
                    return includeMembersSet.contains(memId);
                }
                else {
                    if (rep instanceof LogAggReportGroup) {
                        List reportIds = ((LogAggReportGroup)rep).getReportIds();
                        if (reportIds!=null && reportIds.size()>0) {
                            for (int i=0;i<reportIds.size();i++) {
                                String repId = (String)reportIds.get(i);
                                if (!isReportMemberInclude(repId)) {
                                    return false;
                                }
                            }
                            
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        return false;    
                    }
                }
            }
            catch(Exception e){
                return false;
            }
        }
        
        return true;
        
    }
    
    /**
     * Tasks use the user permission and metadata tagged "Task"; no whitelist applies.
     */
    public boolean isTaskVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isTaskVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Task", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }
    
    public boolean isTaskEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isTaskEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Task", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }

    /**
     * Jobs are tagged under the type string "Scheduler", not "Job", so metadata for jobs must be
     * stored under that name.
     */
    public boolean isJobVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isJobVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Scheduler", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }
    
    public boolean isJobEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isJobEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Scheduler", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }
    
    /**
     * Templates are judged by user permission and metadata tagged "Template".
     */
    public boolean isTemplateVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isTemplateVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Template", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }
    
    public boolean isTemplateEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isTemplateEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Template", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }    

    /**
     * Wizards are keyed by the WizardInfo's id for the metadata lookup, while the user check
     * receives the whole WizardInfo.
     */
    public boolean isWizardVisible(WizardInfo wi) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isWizardVisible(wi));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Wizard", wi.getID(), true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }
    
    public boolean isWizardEditable(WizardInfo wi) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isWizardEditable(wi));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Wizard", wi.getID(), true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }    

    /**
     * XplgNode ids are judged by user permission and metadata tagged "XplgNode".
     */
    public boolean isXplgNodeVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isXplgNodeVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "XplgNode", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }

    public boolean isXplgNodeEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isXplgNodeEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "XplgNode", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }
    
    /**
     * Configuration images are tagged under the type string "ConfigImage".
     */
    public boolean isConfImageVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isConfImageVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "ConfigImage", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }

    public boolean isConfImageEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isConfImageEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "ConfigImage", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }
    
    /**
     * Judges a metadata entry directly rather than through tags; an id the manager does not know
     * skips the scope check, so only the user permission decides.
     */
    public boolean isMetaDataVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isMetaDataVisible(id));
        }
        MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
        MetaData md = mdMgr.getMetaData(id, true);
        if (md!=null) {
            if (result) {
                result=result&&metaDataOk(md);
            }
        }
        return result;
        
    }

    /**
     * Uses the user's edit permission, then the same metaDataOk scope test that visibility uses.
     */
    public boolean isMetaDataEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isMetaDataEditable(id));
        }
        MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
        MetaData md = mdMgr.getMetaData(id, true);
        if (md!=null) {
            if (result) {
                result=result&&metaDataOk(md);
            }
        }
        return result;
    }

    /**
     * Environment variables are tagged under the lower-case type string "envVariable".
     */
    public boolean isEnvVariableVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isEnvVariableVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "envVariable", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }

    public boolean isEnvVariableEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isEnvVariableEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "envVariable", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }

    /**
     * After the user check by unit id, a unit that maps to a log browsing manager id must also
     * pass isModuleMemberEditable for that id; units without one are decided by the user check
     * alone.
     */
    public boolean isCollectionUnitVisible(CollectionUnit cu) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isCollectionUnitVisible(cu.getId()));
        }
        if (result) {
           String lbmId=ZalmerioCollectionAdminHelper.getLbmId(cu);
            if (lbmId!=null) {
                result=result&&isModuleMemberEditable(lbmId);
            }
        }
        return result;
        
    }
    
    /**
     * Same as the visibility check: the unit's manager id, when present, must pass the module
     * member edit check.
     */
    public boolean isCollectionUnitEditable(CollectionUnit cu) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isCollectionUnitEditable(cu.getId()));
        }
        if (result) {
            String lbmId=ZalmerioCollectionAdminHelper.getLbmId(cu);
            if (lbmId!=null) {
                result=result&&isModuleMemberEditable(lbmId);
            }
        }
        return result;
    }

    /**
     * Widget views are tagged under the type string "Widget".
     */
    public boolean isWidgetsViewVisible(String id) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isWidgetsViewVisible(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Widget", id, true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
        
    }

    public boolean isWidgetsViewEditable(String id) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isWidgetsViewEditable(id));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "Widget", id, true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }

    /**
     * Saved searches are tagged under "SavedSearches" and keyed by the search's id.
     */
    public boolean isSavedSearchVisible(SavedSearch savedSearch) { 
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isSavedSearchVisible(savedSearch));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "SavedSearches", savedSearch.getId(), true, false);
            result=result&&metaDatasOk(mds);
        }
        return result;
    }

    public boolean isSavedSearchEditable(SavedSearch savedSearch) {
        boolean result=true;
        if (user!=null) {
            result=(user.getUser().isAdmin() || user.isSavedSearchEditable(savedSearch));
        }
        if (result) {
            HashSet mds=SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(
                    "SavedSearches", savedSearch.getId(), true, false);
            result=result&&metaDatasOk(mds, false);
        }
        return result;
    }
   
    /**
     * Leaves create off, so a null collection comes back null.
     */
    public FilterCollection updateFilterCollection(LogBrowsingManager lbm, FilterCollection fc) {
        return updateFilterCollection(lbm, fc, false);
    }
    
    /**
     * Merges the context's date filter into a filter collection unless it already holds one named
     * "DateFilter". With no date filter the input is returned unchanged; a null collection stays
     * null unless create is true, which builds a fresh "Context" collection. Example: fc holding
     * [Text] gives a clone holding [Text, DateFilter on the manager's date column].
     */
    public FilterCollection updateFilterCollection(LogBrowsingManager lbm, FilterCollection fc, boolean create) {
        if (dateFilter==null) {
            return fc;
        }
        
        boolean doClone=true;
        
        if (fc==null) {
            if (!create) {
                return null;    
            }
            fc = new FilterCollection();    
            fc.setId("context_filter");    
            fc.setName("Context");    
            doClone=false;
        }
        
        // An existing collection is cloned so the caller's copy is left unchanged; a freshly built
        // one is used as is.
        FilterCollection result=doClone?(FilterCollection)fc.clone():fc;
        
        // Marks the result transient, whether cloned or newly built.
        result.setTransientFilter(true);
        
        List list = result.getByName("DateFilter");
        if (list==null || list.size()==0) {
            // Cloned so setting the column index here does not change the context's own date
            // filter, which serves every collection.
            DateFilter df=(DateFilter)dateFilter.clone();
            // The manager is read only here, so it must be non-null whenever a date filter gets
            // added.
            int colIndex=lbm.getRecordMask().getDateColumnIndex();
            df.setColInd(colIndex);
            result.addFilter(df);
        }

        return result;
    }

	public UserSecurity getUser() {
		return user;
	}

	/**
	 * Keeps the admin field in step with the user. A null user, or a user without an ZalmerioUser,
	 * leaves the admin field unchanged.
	 */
	public void setUser(UserSecurity user) {
		this.user = user;
		if (user!=null) {
			if (user.getUser()!=null) {
				setAdmin(user.getUser().isAdmin());
			}
		}
	}

	public HashSet getExcludeSet() {
		return excludeSet;
	}

	/**
	 * Stores the given set itself, so later changes made by the caller also change this context's
	 * scope.
	 */
	public void setExcludeSet(HashSet excludeSet) {
		this.excludeSet = excludeSet;
	}

	public HashSet getIncludeSet() {
		return includeSet;
	}

	/**
	 * Stored as given, like the exclude set; metaDataOk reads it afresh on every call.
	 */
	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}

	public boolean isTreatEmptyIncSetAsAll() {
		return treatEmptyIncSetAsAll;
	}

	public void setTreatEmptyIncSetAsAll(boolean treatEmptyIncSetAsAll) {
		this.treatEmptyIncSetAsAll = treatEmptyIncSetAsAll;
	}

	public DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
	
	/**
	 * Deep-copies the user, all three id sets and the date filter, so a copy can be narrowed (for
	 * example by addIncludeMembersById) without touching this context. A failure is logged rather
	 * than thrown.
	 */
	public Object clone() {
		UserContext result=null;
		try {
			result=(UserContext)super.clone();
			
			if (user!=null) {
				result.user=(UserSecurity)user.clone();
			}
			
			if (includeSet!=null) {
				result.includeSet=(HashSet)includeSet.clone();
			}
			
			if (excludeSet!=null) {
				result.excludeSet=(HashSet)excludeSet.clone();
			}
			
            if (includeMembersSet!=null) {
                result.includeMembersSet=(HashSet)includeMembersSet.clone();
            }
            
			if (dateFilter!=null) {
				result.dateFilter=(DateFilter)dateFilter.clone();
			}
		}
		catch(Exception e){
			log.error("Failed to clone user context",e);
		}
		return result;
	}
	
	/**
	 * The stored flag set through setUser or setAdmin, which the module member checks use.
	 */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

    public HashSet getIncludeMembersSet() {
        return includeMembersSet;
    }

    /**
     * Stored as given; addIncludeMembersById then adds to this same set.
     */
    public void setIncludeMembersSet(HashSet includeMembersSet) {
        this.includeMembersSet = includeMembersSet;
    }
    
    /**
     * Adds a member id to the whitelist. For a module it first adds all children that
     * getAllChildren returns for this context, then recursively adds the companion "_STORAGE"
     * module when it exists. Errors are logged and stop the addition.
     */
    public void addIncludeMembersById(String memberId) {
        
        try {
            ModuleMember mem=SiteManagment.getInstance().getModuleMember(memberId);
            if (mem!=null) {
                 if (mem.getType().equalsIgnoreCase("Module")) {
                     Module module = SiteManagment.getInstance().getModuleFromId(mem.getId());
                     // The previous setting is saved and restored in the finally block, so it
                     // comes back even when getAllChildren throws.
                     boolean checkIncludeMembersSet = isCheckIncludeMembersSet();
                     setCheckIncludeMembersSet(false);
                     HashSet set;
                     try {
                         set = module.getAllChildren(this);
                     }
                     finally {
                         setCheckIncludeMembersSet(checkIncludeMembersSet);
                     }
                     
                     if (set!=null) {
                         includeMembersSet.addAll(set);
                     }
                     // Example: member "M1" looks for a module with id "M1_STORAGE" and expands it
                     // the same way.
                     String storageModuleId=memberId+"_STORAGE";
                     Module storageModule = SiteManagment.getInstance().getModuleFromId(storageModuleId);
                     if (storageModule!=null) {
                         addIncludeMembersById(storageModuleId);
                     }                     
                 }
                 // The member's own id is added for modules and plain members alike.
                 includeMembersSet.add(mem.getId());
            }
        } 
        catch (Exception e) {
            log.error("Failed to add include members by id "+memberId, e);
        }
    }
        
    /**
     * Matches the name, ignoring case, first against module names and then against log browser
     * names, adding every match by id, so one name can add several members. Exceptions are dropped
     * without logging.
     */
    public void addIncludeMembersByName(String memberName) {
        
        try {
            Module[]  modules = SiteManagment.getInstance().getAllModules(this, false);
            if (modules!=null) {
                for (int i=0;i<modules.length;i++) {
                    Module module = modules[i];
                    if (memberName.equalsIgnoreCase(module.getName())) {
                        addIncludeMembersById(module.getId());
                    }
                }
            }
            
            ModuleMember[]  members = SiteManagment.getInstance().getAllLogBrowsersIds(this, false);

            if (members!=null) {
                for (int i=0;i<members.length;i++) {
                    ModuleMember mem = members[i];
                    if (memberName.equalsIgnoreCase(mem.getName())) {
                        addIncludeMembersById(mem.getId());
                    }
                }
            }
        } 
        catch (Exception e) {
            
        }
    }

    /**
     * Two contexts are equal when they are the same object, or their users have the same groups
     * and their include and exclude sets are equal. User names, the member whitelist, the admin
     * flag and the date filter are not compared. A null set against a non-empty set is unequal.
     */
    public static boolean userContextsEquals(UserContext uc1,UserContext uc2) {
        if (uc1==uc2) {
            return true;
        }
        if (uc1==null || uc2==null) {
            return false;
        }
        ZalmerioUser usr1 = uc1.getUser()!=null ? uc1.getUser().getUser() : null;
        ZalmerioUser usr2 = uc2.getUser()!=null ? uc2.getUser().getUser() : null;
        
        boolean result=ZalmerioGroupMemberPrincipal.hasSameGroups(usr1, usr2);
        if (result) {
            HashSet set1=uc1.includeSet;
            HashSet set2=uc2.includeSet;
            if (set1==null && set2!=null && set2.size()>0) {
                return false;
            }
            if (set2==null && set1!=null && set1.size()>0) {
                return false;
            }
            result=set1.equals(set2);    
            if (result) {
                set1=uc1.excludeSet;
                set2=uc2.excludeSet;
                if (set1==null && set2!=null && set2.size()>0) {
                    return false;
                }
                if (set2==null && set1!=null && set1.size()>0) {
                    return false;
                }
                
                result=set1.equals(set2);
            }
        }
        
        
        return result;
    }
    
    /**
     * Compares only user names from getUserName; two contexts that both lack a name count as
     * equal.
     */
    public static boolean userContextsNamesEquals(UserContext uc1, UserContext uc2) {
        if (uc1==uc2) {
            return true;
        }
        if (uc1==null || uc2==null) {
            return false;
        }
        
        String userName1 = uc1.getUserName();
        String userName2 = uc2.getUserName();
        
        if (userName1==userName2) {
            return true;
        }
        if (userName1==null || (uc2==null)) {
            return false;
        }
        return userName1.equals(userName2);
        
    }

    public boolean isCheckIncludeMembersSet() {
        return checkIncludeMembersSet;
    }

    /**
     * addIncludeMembersById sets this while expanding modules; the module member, verifier and
     * report whitelist checks all read it.
     */
    public void setCheckIncludeMembersSet(boolean checkIncludeMembersSet) {
        this.checkIncludeMembersSet = checkIncludeMembersSet;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns null when there is no user, or when the user has no ZalmerioUser.
     */
    public String getUserName() {
        
        UserSecurity userSecurity=getUser();
        if (userSecurity !=null) {
            ZalmerioUser user = userSecurity.getUser();
            if (user!=null) {
                return user.getName();
            }
        }
        return null;
    }
}
