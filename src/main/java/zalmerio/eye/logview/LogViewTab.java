/*
 * Models a main-view tab that shows one log. On updateUseStatus, the log's browsing manager is
 * looked up through SiteManagment, keyed by lbmId if set and otherwise by the member's id. The
 * manager is kept in a LogViewContext together with the log id and an index helper, and a
 * successful lookup also writes an audit entry and records the user's activity. Display name, data
 * id and view URL fall back from member to context to the base tab model, and dispose releases the
 * manager and the helper.
 */
package zalmerio.eye.logview;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.UserActivity;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.main.MainViewTabModel;

public class LogViewTab extends MainViewTabModel
{
    protected String lbmId;
    protected ModuleMember member;
    protected LogViewContext context;

    public LogViewTab() {
    }

    public LogViewTab(ModuleMember member) {
        setMember(member);
    }

    public LogBrowsingManager getLbm() {
        return context==null ? null : context.lbm;
    }

    public ModuleMember getMember()
    {
        return member;
    }

    public void setMember(ModuleMember member)
    {
        this.member = member;
    }

    /**
     * Precedence: an explicit lbmId wins. With no member, the context's log id comes next, then
     * the base value. With a member, the base value comes next, then the member's id.
     */
    public String getDataId() {
        if (lbmId==null) {
            if (member==null) {
                if (context!=null && context.logId!=null) {
                    return context.logId;
                }
                return super.getDataId();
            }
            if (super.getDataId()!=null) {
                return super.getDataId();
            }
            return member.getId();
        } else {
            return lbmId;
        }
    }

    public void updateUseStatus() {
        super.updateUseStatus();
        // The context is stored only when a manager is found, so a failed lookup is retried on
        // each later call; exceptions are printed and swallowed.
        if (context==null || context.lbm==null)
        {
            try{
                LogViewContext con = new LogViewContext();
                con.isFirst = true;
                con.lbm = (lbmId==null) ?
                    (member==null ? null :
                        SiteManagment.getInstance().getLogBrowserManager(member.getId())
                    ) :
                    SiteManagment.getInstance().getLogBrowserManager(lbmId);
                if (con.lbm!=null)
                {
                    con.logId = con.lbm.getId();
                    context = con;
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
                         userContext, "VIEW", "log view",  "LOGS",
                         "view the log "+con.lbm.getName()+" [id:"+con.lbm.getId()+"]");

                    // update user activity
                    if (userContext!=null) {
                        UserSecurity userSec = userContext.getUser();
                        String userName = userSec != null?userSec.getUser().getName():
                            null;
                        // Users with no name are recorded under "all".
                        userName = (userName != null && userName.length()>0)?userName:"all";
                        UserActivity.getInstance().updateLogsActivityMap(
                            userName, con.lbm.getId(), con.lbm.getName(), System.currentTimeMillis()
                        );
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    public void updateOnlineStatus() {
        super.updateOnlineStatus();
    }

    public void updateOfflineStatus() {
        super.updateOfflineStatus();
    }

    public String getDisplayName() {
        if (member==null) {
            if (context!=null && context.lbm!=null) {
                return context.lbm.getName();
            }
            return super.getDisplayName();
        }
        return member.getName();
    }

    /**
     * Once a member or context exists, the URL carries the resolved data id as the logid
     * parameter.
     */
    public String getMainViewUrl() {
        if (member==null && context==null) {
            return super.getMainViewUrl();
        }
        return "loggers/logviewSelectAction.jsp?logid="+getDataId();
    }

    public String getRemoveViewUrl() {
        return "loggers/clearLogAction.jsp";
    }

    /**
     * The index helper is disposed only when a manager is present. Errors are ignored and the
     * context is dropped either way, so the next updateUseStatus builds a new one.
     */
    public void dispose() {
        try {
            if (context!=null && context.lbm!=null) {
                context.lbm.dispose();
                context.lbm = null;
                if (context.indexHelper!=null) {
                    context.indexHelper.dispose();
                    context.indexHelper = null;
                }
            }
        } catch (Exception e) {

        }
        context = null;
    }

    public LogViewContext getContext()
    {
        return context;
    }

    public void setContext(LogViewContext context)
    {
        this.context = context;
    }

    /**
     * The tab is valid only if an id can be found, taken from the member first and then from the
     * context's manager, and SiteManagment still has a module for it; lookup errors count as
     * invalid.
     */
    public boolean verify() {
        String id = null;
        if (member!=null) {
            id = member.getId();
        } else if (context!=null && context.lbm!=null) {
            id = context.lbm.getId();
        }
        if (id==null) {
            return false;
        }
        try {
            if (SiteManagment.getInstance().getModuleFromId(id)==null)
            {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    public String getLbmId()
    {
        return lbmId;
    }

    public void setLbmId(String lbmId)
    {
        this.lbmId = lbmId;
    }
}
