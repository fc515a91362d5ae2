package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.site.ui.tree.ModuleMemberRendererMemberChecker;

/**
 * HostModuleMember Renderer Member Checker
 */

public class HostModuleMemberChecker implements ModuleMemberRendererMemberChecker {
    /**
     * Keyed by host name, the same value as currentHost.
     */
    protected HashMap hosts;
    /**
     * Null means all hosts are selected, and every Module or Log member passes.
     */
    protected String currentHost;

    /**
     * Constructor
     *
     * @param hosts hosts
     */
    public HostModuleMemberChecker(HashMap hosts) {
        this.hosts = hosts;
    }

    /**
     * Set current host
     *
     * @param currentHost current host
     */
    public void setCurrentHost(String currentHost) {
        this.currentHost = currentHost;
    }

    /**
     * Check if this member belongs to the current host
     *
     * @param member module member
     * @param mdId metadata description id
     * @return true if this member belongs to the current host (or no host is selected) otherwise false
     */
    public boolean checkModuleMember(ModuleMember member, String mdId) {
        boolean result = false;
        if (member == null) {
            return result;
        }

        if (member.getType().equals("Module")) {
            if (currentHost != null) {
                HostInfo hostInfo = (HostInfo)hosts.get(currentHost);
                if (hostInfo != null) {
                    // Module ids are fetched without the host prefix. Both sides of the comparison
                    // below add one, so a match needs the map key to equal the host name and the
                    // ids to be equal.
                    ArrayList moduleIds = hostInfo.getModuleIds();
                    if (moduleIds != null) {
                        String moduleId = null;
                        String hostModuleId = null;

                        for (int i = 0; i < moduleIds.size(); i++) {
                            moduleId = (String)moduleIds.get(i);
                            hostModuleId = hostInfo.getHost()+"^"+moduleId;
                            if (hostModuleId.equals(currentHost+"^"+member.getId())) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            } else { //current host is null for ALL hosts selection
                result = true;
            }
        } else if (member.getType().equals("Log")) {
            if (currentHost != null) {
                HostInfo hostInfo = (HostInfo)hosts.get(currentHost);
                if (hostInfo != null) {
                    // Same rule as for modules: the member id must be one of the host's log ids,
                    // and the map key must equal the host name.
                    ArrayList logIds = hostInfo.getLogIds();
                    if (logIds != null) {
                        String logId = null;
                        String hostLogId = null;

                        for (int i = 0; i < logIds.size(); i++) {
                            logId = (String)logIds.get(i);
                            hostLogId = hostInfo.getHost()+"^"+logId;
                            if (hostLogId.equals(currentHost+"^"+member.getId())) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }  else { //current host is null for ALL hosts selection
                result = true;
            }
        }

        return result;
    }
}
