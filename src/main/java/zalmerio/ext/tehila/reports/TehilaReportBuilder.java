/*
 * Assembles a TehilaSecurityReport from a name, a description, a time rule and an array of cases.
 * The cases come either from an existing report through the first constructor or from
 * logId;filterId strings through setTehilaCasesFromData. Both paths index the cases in
 * logIdFilterToCase, so that setTehilaCasesIPData can then fill in each case's IP indexes and
 * severity. buildReport takes the SecurityCases template from ReportsManager, copies these
 * settings into it and numbers the cases.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportsManager;

public class TehilaReportBuilder
{
	public TehilaReportBuilder(TehilaSecurityReport r)
	{
		name = r.getReportName();
		description = r.getDescription();
		timeRule = r.getTimeRule();
		tcases = r.getThilaCases();
		
		for(int i=0; i<tcases.length; i++)
		{
			// Java string concatenation turns a null filterId into the literal text null in the
			// key. A later case with the same pair replaces the earlier one in the map.
			logIdFilterToCase.put(tcases[i].logId + ";" + tcases[i].filterId, tcases[i]);
		}
	}
	
	public TehilaReportBuilder()
	{
		
	}
	
	public TehilaSecurityReport buildReport()
	{
		// The cast requires the template registered as SecurityCases to be a TehilaSecurityReport.
		// Its fields are overwritten below.
		TehilaSecurityReport report = (TehilaSecurityReport)ReportsManager.getInstance().getReportTemplateById("SecurityCases");		 
		
		report.setTimeRule(getTimeRule());
		report.setReportName(getName());
		report.setDescription(getDescription());
		
		TehilaCase[] cases = getTcases();
		
		// Ids are reassigned to the array positions 0, 1, 2, … on every build, which replaces any
		// ids read from XML. tcases must be non-null here.
		for (int i = 0; i < cases.length; i++)
			cases[i].setId(String.valueOf(i)); 
		
		report.setThilaCases(cases);
		
		return report;
	}

	
	/**
	 * Maps the key logId + ";" + filterId to its case. The map is raw, so lookups need a cast.
	 */
	HashMap logIdFilterToCase = new HashMap();
	
	public String name;
	public String description;
	public TehilaCase[] tcases;
	
	FilterCollection timeRule;

	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public TehilaCase[] getTcases()
	{
		return tcases;
	}
	public void setTcases(TehilaCase[] tcases)
	{
		this.tcases = tcases;
	}
	public FilterCollection getTimeRule()
	{
		return timeRule;
	}
	public void setTimeRule(FilterCollection timeRule)
	{
		this.timeRule = timeRule;
	}
	
	

	//////////////
	// Helpers
	//////////////

	/**
	 * create the tehila cases
	 * @param logs - format of logId;filterId
	 * @return true
	 */
	public boolean setTehilaCasesFromData(String logs[])
	{
					
		TehilaCase tcase = null;
		
		// The map is cleared first so that lookups only find cases created by this call.
		logIdFilterToCase.clear();
		
		ArrayList al = new ArrayList();
		
		for (int i = 0; i < logs.length; i++)
		{
			StringTokenizer st = new StringTokenizer(logs[i], ";");
			
			tcase = new TehilaCase();
			// For "L1;F2" the case gets logId L1 and filterId F2. For "L1", filterId stays null
			// and the key becomes "L1;null". Tokens past the second are ignored. An empty or
			// separator-only string makes nextToken throw NoSuchElementException.
			tcase.logId = st.nextToken();
			
			if(st.hasMoreTokens())
				tcase.filterId = st.nextToken();
			
			al.add(tcase);
			logIdFilterToCase.put(tcase.logId + ";" + tcase.filterId, tcase);
		}
		
		
		setTcases((TehilaCase[])al.toArray(new TehilaCase[al.size()]));
		// Always returns true; a failure surfaces as an exception instead.
		return true;
	}
	
	
	/**
	 * 
	 * @param logId
	 * @param filterId null if no filter applied to log
	 * @param src
	 * @param target
	 * @param sevirity
	 */
	public boolean setTehilaCasesIPData(String logId,String filterId,int src,int target, String sevirity)
	{
		
		// A null filterId builds the key "L1;null", which matches cases created without a filter
		// token. An empty string would not match them.
		TehilaCase tcase = (TehilaCase)logIdFilterToCase.get(logId + ";" + filterId);
		
		// Returns false and changes nothing when no case has that log and filter pair.
		if(tcase==null)
			return false;

		tcase.srcIPIndex = src;
		tcase.targetIPIndex = target;
		tcase.sev = sevirity;
	
		return true;
	}
}
