/*
 * Reports the installed version, the installation and first-run dates and the installed patches
 * sorted by date, and checks that a set of expected build numbers is installed. Expected builds
 * come from the query, or else from the set filled by setConfiguration and passed on by
 * updateSupportData. Each missing build is added as a placeholder patch and sets health to 10, and
 * createQueryData echoes the builds as one property.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.PatchDescriptor;
import zalmerio.eye.patch.PatchManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.PatchInfo;
import zalmerio.support.basic.ZalmerioInfo;

public class SystemInfoHandler extends SupportQueryHandler
{

	public static final String BUILDS_ATT="builds";
	public static final String SEP=",";

	
	protected HashSet builds=new HashSet();


	protected void processSupportQuery(SupportQuery query)
	{
		HashSet buildNumbers=(HashSet)query.getQueryObject(BUILDS_ATT);
		
		// The configured builds are used only when the query holds no builds object at all.
		if(buildNumbers==null)
		{
			buildNumbers=builds;
		}	
		

		HashSet missingBuilds=(buildNumbers!=null?(HashSet)buildNumbers.clone():null);
		// An absent or empty set requires nothing, so no build can be reported missing.
		boolean allBuilds=buildNumbers==null || buildNumbers.isEmpty();
		
		ZalmerioInfo info=new ZalmerioInfo();
		info.setVersion(Configuration.zalmerioTypeVersion);
		File file=new File(Configuration.ZALMERIO_CONF_PATH+"repository");
		// File.lastModified returns 0 for a missing file, so an absent repository or key file
		// gives a zero date.
		info.setInstallationDate(file.lastModified());
		file=new File(file,"zalmerioKey");
		info.setFirstRunDate(file.lastModified());
		

		PatchManager patchManager=new PatchManager();
		PatchDescriptor[] patches= patchManager.getPatchDescriptors(); 
		List patchInfos=new LinkedList();
		
		for(int i=0;i<patches.length;i++)
		{
			PatchDescriptor pd=patches[i];
			if(!allBuilds && missingBuilds!=null)
			{
				// Installed builds are removed from the copy, leaving only those expected but
				// absent; example: expected {100,101} with only 100 installed leaves {101}.
				missingBuilds.remove(pd.getBuild());
			}	
			patchInfos.add(new PatchInfo(pd.getVersion(), pd.getBuild(), pd.getDescription(), pd.getDate(), true));
		}	
		
		double healthState=0;
		// builds requested but not installed are reported as missing patches
		if(!allBuilds && missingBuilds!=null && !missingBuilds.isEmpty())
		{
			Iterator it=missingBuilds.iterator();
			while(it.hasNext())
			{
				String b=(String)it.next();
				// Placeholder rows carry date -1, so they sort ahead of every patch with a
				// non-negative date.
				patchInfos.add(new PatchInfo("NA", b, "NA", -1L, false));
			}	
			healthState=10;
		}

		Collections.sort(patchInfos, patchesDateComp);

		
		info.setPatches((PatchInfo[])patchInfos.toArray(new PatchInfo[patchInfos.size()]));
		
		queryResult.setData(info);
		queryResult.setHealthState((int)healthState);
		
		createQueryData(buildNumbers);
		
	}
	
	protected void createQueryData(HashSet buildNumbers)
	{
		String s="";

		if(buildNumbers!=null)
		{
			Iterator it=buildNumbers.iterator();
		
			while(it.hasNext())
			{
				String buildNumber=(String)it.next();
				if(s.length()>0)
				{	
					s+=SEP;
				}	
				s+=buildNumber;
			}
		}
		if(s.length()>0)
		{	
			queryResult.addQueryProperty(BUILDS_ATT, s);
		}
		
	}
	

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		String s=XMLUtil.getAttribute(elem,BUILDS_ATT,null);

		if(s!=null)
		{
			String[] vals=s.split(SEP);
			for(int i=0;i<vals.length;i++)
			{
				builds.add(vals[i]);
			}
		}	
		
	}
	
	protected void updateSupportData()
	{
		HashMap queryData=new HashMap();
	
		queryData.put(BUILDS_ATT,builds);
		
		this.supportQuery.setQueryData(queryData);
	}

	
	/**
	 * Orders PatchInfo objects by ascending date, with nulls last; the sign of the date difference
	 * is reduced to -1, 0 or 1.
	 */
	public static final Comparator patchesDateComp=new Comparator()
	{
		public int compare(Object first, Object second)
		{
			if(first==second)
			{
				return 0;
			}	
			if(first==null)
			{
				return 1;
			}	
			
			if(second==null)
			{
				return -1;
			}	
			PatchInfo info1=(PatchInfo)first;
			PatchInfo info2=(PatchInfo)second;
			
			long result=info1.getDate()-info2.getDate();
			
			return (result<0?-1:(result>0?1:0));
		}	
	};	
}
