/*
 * Holds the editable settings of a log verifier and copies them to and from a LogVerifier. The
 * base-class constructor calls createEmptyBuilder, so a builder starts with a fresh LogVerifier.
 * updateFromVerifier pulls the verifier's values into the fields after the base class has copied
 * id, name, description, tasks and schedule. initVerifier, run from the base updateBuilder, pushes
 * the values back. Both directions copy the same eight values; dataRef, prevDataRef and lbm are
 * held only by the builder and are copied neither way.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;

public class LogVerifierBuilder extends VerifierBuilder
{
    /**
     * Empty strings rather than null are the starting values, so these getters return non-null
     * until a setter or updateFromVerifier stores a null.
     */
    protected String logId = "";
    protected String logMonitorType = "rules";
    protected String logFilterId = "";
    protected int recordsAmount = 0;
    protected String dataRef = "";
    protected String prevDataRef = "";
    protected boolean runFromLastLocation = true;
    protected LogBrowsingManager lbm = null;

    /**
     * Starting policy values, written into the verifier by initVerifier unless updateFromVerifier
     * or a setter replaces them first.
     */
    protected int failTaskExecPolicy = 3;
    protected int positiveAlertPolicy = 0;
    
    
    /**
     * Runs from the base-class constructor, before this class's field initializers. It assigns
     * only the inherited verifier field, so the defaults above are unaffected.
     */
    protected void createEmptyBuilder()
    {
        verifier = new LogVerifier();
    }
    
    public LogVerifier getLogVerifier()
    {
        // Gives null when the verifier is not a LogVerifier, for example after it was set to null;
        // updateFromVerifier and initVerifier then skip their log-specific copying.
        if (verifier instanceof LogVerifier)
        {
            return (LogVerifier)verifier;
        }
        return null;
    }

    public void updateFromVerifier()
    {
        // The base fields and the first listener's tasks are read first; only then are the
        // log-specific values copied over the builder's own.
        super.updateFromVerifier();
        LogVerifier logVerifier = getLogVerifier();
        if (logVerifier != null)
        {
            setLogId(logVerifier.getLogId());
            setLogMonitorType(logVerifier.getLogMonitorType());
            setLogFilterId(logVerifier.getLogFilterId());
            setRuleType(logVerifier.getRuleType());
            setRecordsAmount(logVerifier.getRecordsAmount());
            setRunFromLastLocation(logVerifier.isRunFromLastLocation());
            setFailTaskExecPolicy(logVerifier.getFailTaskExecPolicy());
            setPositiveAlertPolicy(logVerifier.getPositiveAlertPolicy());
        }
    }
    
    protected void initVerifier()
    {
        // The base call sets id, name and description first. updateBuilder calls this before it
        // rebuilds the listeners.
        super.initVerifier();
        LogVerifier logVerifier = getLogVerifier();
        if (logVerifier != null)
        {
            logVerifier.setLogId(getLogId());
            logVerifier.setLogMonitorType(getLogMonitorType());
            logVerifier.setLogFilterId(getLogFilterId());
            logVerifier.setRuleType(getRuleType());
            logVerifier.setRecordsAmount(getRecordsAmount());
            logVerifier.setRunFromLastLocation(isRunFromLastLocation());
            logVerifier.setFailTaskExecPolicy(getFailTaskExecPolicy());
            logVerifier.setPositiveAlertPolicy(getPositiveAlertPolicy());
        }
    }
    
    public Verifier getVerifier()
    {
        // Overrides the base getter, so a verifier of another type reads as null.
        return getLogVerifier();
    }

    public void setLogVerifier(LogVerifier verifier)
    {
        // Calls the base setter directly, because going through this class's setVerifier would
        // route back here and recurse without end.
        super.setVerifier(verifier);
    }

    public void setVerifier(Verifier verifier)
    {
        // Any other Verifier type, and null, is ignored, and the current verifier stays in place.
        if (verifier instanceof LogVerifier)
        {
            setLogVerifier((LogVerifier)verifier);
        }
    }

    public String getLogId()
    {
        return logId;
    }

    public void setLogId(String logId)
    {
        this.logId = logId;
    }

    public String getLogMonitorType()
    {
        return logMonitorType;
    }

    public void setLogMonitorType(String logMonitorType)
    {
        this.logMonitorType = logMonitorType;
    }

    public String getLogFilterId()
    {
        return logFilterId;
    }

    public void setLogFilterId(String logFilterId)
    {
        this.logFilterId = logFilterId;
    }

    public int getRecordsAmount()
    {
        return recordsAmount;
    }

    public void setRecordsAmount(int recordsAmount)
    {
        this.recordsAmount = recordsAmount;
    }

    public String getDataRef()
    {
        return dataRef;
    }

    public void setDataRef(String dataRef)
    {
        this.dataRef = dataRef;
    }

    public String getPrevDataRef()
    {
        return prevDataRef;
    }

    public void setPrevDataRef(String prevDataRef)
    {
        this.prevDataRef = prevDataRef;
    }

    public boolean isRunFromLastLocation()
    {
        return runFromLastLocation;
    }

    public void setRunFromLastLocation(boolean runFromLastLocation)
    {
        this.runFromLastLocation = runFromLastLocation;
    }

    public LogBrowsingManager getLbm()
    {
        return lbm;
    }

    public void setLbm(LogBrowsingManager lbm)
    {
        this.lbm = lbm;
    }

    public int getFailTaskExecPolicy()
    {
        return failTaskExecPolicy;
    }

    public void setFailTaskExecPolicy(int failTaskExecPolicy)
    {
        this.failTaskExecPolicy = failTaskExecPolicy;
    }

    public int getPositiveAlertPolicy()
    {
        return positiveAlertPolicy;
    }

    public void setPositiveAlertPolicy(int positiveAlertPolicy)
    {
        this.positiveAlertPolicy = positiveAlertPolicy;
    }
}
