/*
 * Answers success and failure questions over two maps set by the verifier: runtime id to status
 * string, and runtime id to a map of sub report id to status string. Each status string is parsed
 * as an int, where 1 is success and 2 is failure. Missing maps or entries count as success and not
 * as failure. A status such as 3 is therefore neither a success nor a failure.
 */
package zalmerio.ext.delek.verifiers;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.reports.ReportVerifierResult;
import zalmerio.eye.verifiers.Verifier;

/**
 * Holds the statuses of report runtimes and their sub reports.
 * Status 1 means success, status 2 means failure.
 */
public class DelekReportVerifierResult extends ReportVerifierResult
{
	/**
	 * Both maps stay null until their setters are called.
	 */
	HashMap stationsStatus = null;
	HashMap stationsSubReportStatus = null;
	
	public DelekReportVerifierResult()
	{
		super();
	}

	public DelekReportVerifierResult(int status, Verifier source)
	{
		super(status, source);
	}
	
	/**
	 * True if ALL reportsRuntimes are success
	 */
	public boolean isSuccess()
	{
		// With no map set, every runtime counts as successful.
		if(stationsStatus == null || stationsStatus.keySet() == null)
			return true;
		
		// Stops at the first runtime whose status is present but not 1.
		for (Iterator it = stationsStatus.keySet().iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			
			if(!isSuccess(id))
				return false;
		}
		
		return true;
	}
	
	/**
	 * True if the given report runtime succeeded or has no status.
	 */
	public boolean isSuccess(String reportRuntimeId)
	{
		// Integer.parseInt throws NumberFormatException if the stored string is not a number. An
		// unknown id yields a null status, which counts as success.
		String stat = stationsStatus == null ? null : (String)stationsStatus.get(reportRuntimeId);
		
		if(stat != null)
		{
			if(Integer.parseInt(stat) == 1)
				return true;
			else
				return false;
		}
		else
			return true;
	}
	
	/**
	 * True if one or more of the reportsRuntimes failed
	 */
	public boolean isFailure()
	{
		// With no map set, no runtime counts as failed.
		if(stationsStatus == null || stationsStatus.keySet() == null)
			return false;
		
		for (Iterator it = stationsStatus.keySet().iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			
			if(isFailure(id))
				return true;
		}
		
		return false;
	}
	
	public boolean isFailure(String reportRuntimeId)
	{
		// True only when a status is present and equals 2; a missing id gives false.
		String stat = stationsStatus == null ? null : (String)stationsStatus.get(reportRuntimeId);
		
		if(stat != null)
		{
			if(Integer.parseInt(stat) == 2)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Gives true when the runtime has no sub report map or the sub report has no status; otherwise
	 * the status must equal 1.
	 */
	public boolean isSuccess(String reportRuntimeId, String subReportId)
	{
		HashMap map = stationsSubReportStatus == null ? null : (HashMap)stationsSubReportStatus.get(reportRuntimeId);
		
		if(map != null)
		{
			String stat = (String)map.get(subReportId);
			
			if(stat != null)
			{
				if(Integer.parseInt(stat) == 1)
					return true;
				else
					return false;
			}
			else
				return true;
		}
		else
			return true;
	}
	
	/**
	 * The mirror of the sub report success check: it is true only for a stored status of 2, and
	 * false when anything is missing.
	 */
	public boolean isFailuer(String reportRuntimeId, String subReportId)
	{
		HashMap map = stationsSubReportStatus == null ? null : (HashMap)stationsSubReportStatus.get(reportRuntimeId);
		
		if(map != null)
		{
			String stat = (String)map.get(subReportId);
			
			if(stat != null)
			{
				if(Integer.parseInt(stat) == 2)
					return true;
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller affect later checks.
	 */
	public HashMap getStationsStatus()
	{
		return stationsStatus;
	}

	public void setStationsStatus(HashMap stationsStatus)
	{
		this.stationsStatus = stationsStatus;
	}

	public HashMap getStationsSubReportStatus()
	{
		return stationsSubReportStatus;
	}

	public void setStationsSubReportStatus(HashMap stationsSubReportStatus)
	{
		this.stationsSubReportStatus = stationsSubReportStatus;
	}
}
