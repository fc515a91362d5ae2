/*
 * Removes data session runtimes that have outlived their retention period. It walks each
 * workspace, then each data session in it, then each runtime of that session. A runtime's period
 * comes from its session, or from the job's period when the session sets none. Any exception stops
 * the whole walk and is logged once.
 */
package zalmerio.logic.data.cleaners;

import java.util.Date;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

public class SessionRuntimeCleaner extends Sweeper
{

    public SessionRuntimeCleaner() {
        this.className="zalmerio.logic.data.cleaners.SessionRuntimeCleaner";
    }

    public long computeTimeLimit()
    {
        return super.getPeroidToKeep();
    }

    public void discardOldData() {

        try {
            CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();

            Workspace[] workspaces  = ctrlMgr.getWorkspaces();
            for (int i = 0; i < workspaces.length; i++) {
                workspaces[i].getId().equalsIgnoreCase("0");

                DataSession[] dataSessions = ctrlMgr.getDataSessionsByWorkspace(workspaces[i].getId());
                for (int j = 0; j < dataSessions.length; j++) {
                    DataSession ds = dataSessions[j];

                    DataSessionRuntime[] dataSessionRuntimes = ctrlMgr.getDataSessionRuntimeForSessionPgm(ds.getId());
                    for (int k = 0; k < dataSessionRuntimes.length; k++) {
                        DataSessionRuntime dsr = dataSessionRuntimes[k];
                        if(dsr != null){
                            //compute time kept
                            long createDate = dsr.getCreatedTime();
                            // A session's own hours take precedence: 2 hours gives 2*60*60*1000 =
                            // 7,200,000 ms; zero or less falls back to the job's period.
                            long ptk = ds.getHoursToKeep()>0L ? ds.getHoursToKeep()*60L*60L*1000L : computeTimeLimit();

                            // A period that is not positive means the runtime is kept.
                            if( ptk > 0 )
                            {
                                //remove runtimes older than the period to keep
                                if(!ds.getId().equals("0") && ((System.currentTimeMillis() - createDate ) > ptk )) {
                                        log.info("removing data session from "+new Date(dsr.getCreatedTime()));
                                    ctrlMgr.removeRuntimeDataSession(dsr);
                                }

                                //session "0": removal by period is left to the control manager
                                if(ds.getId().equals("0")){
                                    log.info("removing data session from "+new Date(dsr.getCreatedTime()));
                                    // For session "0" there is no age check here; the period is
                                    // passed to the control manager's two-argument remove.
                                    ctrlMgr.removeRuntimeDataSession(dsr, ptk);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to discard old data",e);
        }
    }

}
