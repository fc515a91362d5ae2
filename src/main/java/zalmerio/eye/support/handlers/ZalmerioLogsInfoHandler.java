/*
 * Reports on a set of log browsing managers for a support query: for each manager id it finds the
 * files behind the manager's data source, sums their sizes, keeps the newest modification time and
 * counts them. processSupportQuery takes ids and size limits from the query, or from the defaults
 * loaded by setConfiguration when the query is a default one. It then stores the per-id results
 * and sets health state 10 if any log is missing or outside the size limits. createQueryData
 * echoes the effective parameters back, and updateSupportData publishes the configured defaults as
 * query data. Manager names are only echoed back and never used for lookup.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.LogBrowsingDataSource;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.ZalmerioLogInfo;
import zalmerio.support.basic.ZalmerioLogResultData;

public class ZalmerioLogsInfoHandler extends SupportQueryHandler{
	public static final String LBMS_IDS_ATT="lbmsIds";
	public static final String LBMS_NAMES_ATT="lbmsNames";
	public static final String LBMS_SEP=",";
	public static final String MIN_LOG_SIZE_ATT="minLogSize";
	public static final String MAX_LOG_SIZE_ATT="maxLogSize";
	
	HashSet logsIds=new HashSet();
	HashSet logsNames=new HashSet();
	
	protected long minLogSize;
	protected long maxLogSize;
	
	protected void processSupportQuery(SupportQuery query) {
		HashSet lbmIds=(HashSet)query.getQueryObject(LBMS_IDS_ATT);
		HashSet lbmNames=(HashSet)query.getQueryObject(LBMS_NAMES_ATT);
		
		String minLogSizeStr=(String)query.getQueryObject(MIN_LOG_SIZE_ATT);
		// A null or empty value becomes -1, which every later check treats as "no limit"; a
		// non-numeric string makes Long.parseLong throw NumberFormatException.
		long minSize=minLogSizeStr!=null && minLogSizeStr.length()>0?Long.parseLong(minLogSizeStr):-1;
		String maxLogSizeStr=(String)query.getQueryObject(MAX_LOG_SIZE_ATT);
		long maxSize=maxLogSizeStr!=null && maxLogSizeStr.length()>0?Long.parseLong(maxLogSizeStr):-1;
		
		// A default query ignores whatever the query carried and uses all four configured values,
		// including -1 limits when the configuration had none.
		if (query.isDefault()) {
			lbmIds=logsIds;
			lbmNames=logsNames;
			minSize=minLogSize;
			maxSize=maxLogSize;
		}
		
		boolean logConfError=false;
		boolean minSizeError=false;
		boolean maxSizeError=false;
		ZalmerioLogResultData logsData=new ZalmerioLogResultData();
		ZalmerioLogInfo logData;
		for (Iterator it=lbmIds.iterator();it.hasNext() ;) {
			String lbmId=(String)it.next();
			// getZalmerioInfo returns null only for a null id, so null entries in the set are
			// skipped and add nothing to the result.
			logData=getZalmerioInfo(lbmId);
			if (logData!=null) {
				logsData.addSystemLogInfo(logData);
				if (!logData.isExists()) {
					logConfError=true;
				}
				
				// Size checks use the total of all files of one manager, e.g. maxSize 1000 with
				// files of 300 and 800 bytes gives 1100 and sets maxSizeError.
				if (maxSize!=-1 && logData.getSize()>maxSize) {
					maxSizeError=true;
				}
				if (minSize!=-1 && logData.getSize()<minSize) {
					minSizeError=true;
				}
				
			}
		}
		
		queryResult.setData(logsData);
		
		// Any single error flags the whole result; when there is none, the health state is left as
		// it was.
		if (logConfError || minSizeError || maxSizeError) {
			queryResult.setHealthState(10);
		}
		
		// Echoes the effective values, so a default query reports the configured ids and limits,
		// not the query's.
		createQueryData(lbmIds, lbmNames, minSize, maxSize);
	}
	
	/**
	 * Returns null only for a null id. If an exception is thrown, the empty ZalmerioLogInfo created
	 * below is returned instead.
	 */
	protected ZalmerioLogInfo getZalmerioInfo(String lbmId) {
		if (lbmId==null)
			return null;
		ZalmerioLogInfo logData=new ZalmerioLogInfo();
		LogBrowsingManager lbm=null;
		long size=0;
		long lastModified=0;
		String fileName=null;
		int filesCounter=0;
		
		
		try {
			SiteManagment mgmt=SiteManagment.getInstance();
			lbm=mgmt.getLogBrowserManager(lbmId, false);
			if (lbm!=null) {
				LinearDataSource lds=lbm.getLinearDataBuilder().getLinearDataSource();
				File[] files=getFileList(lds);
				if (files!=null && files.length>0) {
					// fileName ends up holding the last file's name, and size the sum of all
					// lengths.
					filesCounter=files.length;
					for(int i=0;i<files.length;i++) {
						fileName=files[i].getName();
						size+=files[i].length();
						if (lastModified==-1 || lastModified<files[i].lastModified()) {
							lastModified=files[i].lastModified();
						}
					}
				}
				// A manager that exists is reported as existing even when it has no files; an
				// unknown id gets its own id as name, zero size and exists=false.
				logData=new ZalmerioLogInfo(lbmId, lbm.getName(), fileName, size, lastModified, true, filesCounter);
			} else {
				logData=new ZalmerioLogInfo(lbmId, lbmId, fileName, size, lastModified, false, filesCounter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The manager is disposed in finally, so it is released on success and after an
			// exception alike.
			if (lbm!=null) {
				lbm.dispose();
			}
		}
		
		return logData;
	}
	
	/**
	 * Walks nested data sources recursively until it reaches a MultiFilesDataSource that holds the
	 * actual files; unknown source types yield null.
	 */
	protected File[] getFileList(LinearDataSource lds) {
		if (lds instanceof MultiFilesDataSource) {
			MultiFilesDataSource ds=null;
			ds=(MultiFilesDataSource)lds;
			return ds.getFileList();
		} else if (lds instanceof LogBrowsingDataSource) {
			LogBrowsingDataSource ds=(LogBrowsingDataSource)lds;
			if (ds.getLogBrowsingManager()!=null) {
				// A log browsing source holds no files itself, so the search restarts from its
				// manager's own linear data source.
				return getFileList(ds.getLogBrowsingManager().getLinearDataBuilder().getLinearDataSource());
			} else {
				return null;
			}
		} else if (lds instanceof MultiLogBrowsingDataSource) {
			List list = new LinkedList();
			MultiLogBrowsingDataSource ds=(MultiLogBrowsingDataSource)lds;
			int total=ds.getLogBrowingDataSourceCount();
			for(int i=0;i<total;i++) {
				LogBrowsingDataSource lbds = ds.getLogBrowsingDataSourceAt(i);
				File[] fs=getFileList(lbds);
				if (fs!=null) {
					list.addAll(Arrays.asList(fs));
				}
			}
			// Concatenates the files of every child, skipping children that yield null; with no
			// children it returns an empty array rather than null.
			return (File[])list.toArray(new File[list.size()]);
		} else if (lds instanceof XMLElementDataSource) {
			XMLElementDataSource xmlDs = (XMLElementDataSource)lds;
			return getFileList(xmlDs.getDataSource());
		}
		
		return null;
	}
	
	protected void createQueryData(HashSet lbmIds, HashSet lbmNames, long minSize, long maxSize) {
		String s="";
		String lbmId;
		if (lbmIds!=null) {
			// Joins the set with commas, e.g. {"a","b"} gives "a,b" in HashSet iteration order; an
			// empty or null set adds no property.
			for (Iterator it=lbmIds.iterator();it.hasNext() ;) {
				lbmId=(String)it.next();
				
				if (s.length()>0) {
					s+=LBMS_SEP;
				}
				s+=lbmId;
			}
		}
		
		if (s.length()>0) {
			queryResult.addQueryProperty(LBMS_IDS_ATT, s);
		}
		
		s="";
		if (lbmNames!=null) {
			for (Iterator it=lbmNames.iterator();it.hasNext() ;) {
				lbmId=(String)it.next();
				
				if (s.length()>0) {
					s+=LBMS_SEP;
				}
				s+=lbmId;
			}
		}
		
		if (s.length()>0) {
			queryResult.addQueryProperty(LBMS_NAMES_ATT, s);
		}
		
		// A -1 limit is left out of the properties entirely.
		if (minSize!=-1) {
			queryResult.addQueryProperty(MIN_LOG_SIZE_ATT, String.valueOf(minSize));			
		}
		if (maxSize!=-1) {
			queryResult.addQueryProperty(MAX_LOG_SIZE_ATT, String.valueOf(maxSize));			
		}
		
		
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String str=XMLUtil.getAttribute(elem, LBMS_IDS_ATT, null);
		
		if (str!=null){
			// Values are split on commas without trimming, so "a, b" yields "a" and " b"; entries
			// are added to the existing sets, so repeated configuration accumulates ids.
			String[] lbms=str.split(LBMS_SEP);
			for(int i=0;i<lbms.length;i++) {
				logsIds.add(lbms[i]);
			}
		}
		
		str=XMLUtil.getAttribute(elem, LBMS_NAMES_ATT, null);
		
		if (str!=null){
			String[] lbms=str.split(LBMS_SEP);
			for(int i=0;i<lbms.length;i++) {
				logsNames.add(lbms[i]);
			}
		}
		
		// Missing size attributes default to -1, meaning no limit.
		minLogSize=XMLUtil.getAttribute(elem, MIN_LOG_SIZE_ATT, -1);
		maxLogSize=XMLUtil.getAttribute(elem, MAX_LOG_SIZE_ATT, -1);
	}

	protected void updateSupportData() {
		HashMap queryData=new HashMap();
		// The sets are put in as is, while the sizes are stored as strings; processSupportQuery
		// parses them back, and "-1" parses to the no-limit value.
		queryData.put(LBMS_IDS_ATT, logsIds);
		queryData.put(LBMS_NAMES_ATT, logsNames);
		queryData.put(MIN_LOG_SIZE_ATT, String.valueOf(minLogSize));
		queryData.put(MAX_LOG_SIZE_ATT, String.valueOf(maxLogSize));
		
		supportQuery.setQueryData(queryData);
	}
}
