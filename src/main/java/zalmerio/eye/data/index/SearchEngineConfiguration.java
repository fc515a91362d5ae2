/*
 * Holds the search engine's settings, reads them from an XML element in setConfiguration and
 * writes them back with getConfiguration, and picks the directory where an application's index
 * lives. Paging, job ids, adapter ids and the CPU limit are plain values. The special-character
 * string is turned into a lookup table. Disk space is judged by a threshold with a unit and a
 * percent. getIndexDirectory first looks for an existing directory for the application on the main
 * or an alternate path, then falls back to the main path, and calls getBestPath only when that
 * path is over its threshold. merge lays another configuration's non-empty values over this one.
 */
package zalmerio.eye.data.index;

import com.zalmerio.logcollection.util.constants.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchEngineConfiguration implements Cloneable
{
	static Logger log=Logger.getLogger(SearchEngineConfiguration.class);
	
	public static final String SEARCH_ENGINE_FILE=Configuration.ZALMERIO_ROOT_PATH+"./conf/general/searchEngine.xml";

	public static final String SEARCH_ENGINE_CONFIGURATION_TAG="SearchEngineConfiguration";
	public static final String RESULTS_PER_PAGE_ATT="resultsPerPage";
	public static final String MIN_DELTA_TO_INDEX_ATT="minDelta";
	public static final String INDEXING_JOB_ID_ATT="indexingJobId";
	public static final String INCREMENTAL_INDEXING_JOB_ID_ATT="incrementalIndexingJobId";
	public static final String DEFAULT_INDEX_ADAPTER_ATT="defaultIndexAdapter";
	public static final String DEFAULT_SEARCH_ADAPTER_ATT="defaultSearchAdapter";
	public static final String CPU_LIMIT_ATT="cpuLimit";
	public static final String INDEX_NUMBERS_ATT="indexNumbers";
	public static final String INDEX_SPECIAL_CHARS_ATT="indexSpecialChars";
	public static final String INDEX_IGNORE_DATES_ATT="indexIgnoreDates";
	public static final String INDEX_PATH_ATT="indexPath";
	
	public static final String DISK_SPACE_THRESHOLD_ATT="diskSpaceThreshold";
	public static final String DISK_SPACE_THRESHOLD_PERCENT_ATT="diskSpaceThresholdPercent";
	
	public static final String ALTERNATE_INDEX_PATHS_TAG="AlternateIndexPaths";
	
	
	public static final String SEARCH_STRINGS_MAPPING_TAG="SearchStringsMapping";
	public static final String SEARCH_STRING_MAPPING_TAG="SearchStringMapping";
	public static final String SEARCH_STRING_FROM_ATT="from";
	public static final String SEARCH_STRING_TO_ATT="to";
	
	public static final int DEFAULT_MIN_DELTA_TO_INDEX=1000000;
	public static final int DEFAULT_RESULTS_PER_PAGE=5;
	public static final double DEFAULT_DISK_SPACE_THRESHOLD_PERCENT=80;
	
	
	public static final String SEARCH_CONTEXT_TAG="SearchContext";
	public static final String DEFAULT_DISPLAY_TIME_RULE_NAME="default dispaly time rule";
	
	protected String indexingJobId;
	protected String incrementalIndexingJobId;
	/**
	 * -1 marks an unset limit: getConfiguration writes the attribute only when the value is above
	 * zero, and merge copies it only when it is not -1.
	 */
	protected double cpuLimit=-1;
	protected int resultsPerPage=DEFAULT_RESULTS_PER_PAGE;	
	protected int minDeltaToIndex=DEFAULT_MIN_DELTA_TO_INDEX;	
	protected String defaultIndexId="DefaultIndexAdapter";	
	protected String defaultSearchId="DefaultSearchAdapter";
	protected boolean indexNumbers=false;
	protected String indexSpecialChars;
	/**
	 * Lookup table indexed by char value, built by updateSpecialChars. While it is null,
	 * isSpecialChar answers false for every character.
	 */
	protected boolean specialCharsArray[]=null;
	protected boolean ignoreDates=false;
	
	/**
	 * Raw from-to map. getMappedSearchString falls back to its argument, and merge adds entries,
	 * so a duplicate key takes the newer value.
	 */
	protected HashMap searchStringsMapping=new HashMap();

	protected String indexPath=null;
	/**
	 * A value of zero or less means no threshold: updateDiskSpaceThresholdElement then writes no
	 * attribute and merge does not copy it.
	 */
	protected long diskSpaceThreshold=-1;
	/**
	 * Unit code passed with the threshold to ZalmerioUtil.getSizeInBytes. Codes 0 and 1 are
	 * written back as a bare number with no suffix.
	 */
	protected int diskSpaceThresholdUnit=1;
	/**
	 * Scales the threshold: with 80, a path counts as full once its size passes 80% of the
	 * threshold.
	 */
	protected double diskSpaceThresholdPercent=DEFAULT_DISK_SPACE_THRESHOLD_PERCENT;

	
	/**
	 * Holds IndexingPath objects, each with its own threshold and percent. The setter replaces the
	 * list, while addAllAlternateIndexPaths appends to it in place.
	 */
	protected List alternateIndexPaths=new ArrayList();
	
	protected SearchContext defaultSearchContext=new SearchContext();
	
	protected FilterCollection defaultDisplayTimeRule=null;
	
	public String getIndexDirectory(boolean create,String appId)
	{
		String path=null;

		/*
			If there is already a directory for the given application, return it.
			This is very important, especially when we have alternate index paths
		*/		
		if(appId!=null && appId.length()>0)
		{
			// With no alternate paths configured, the main path comes back whether or not the
			// application directory exists, so a non-empty appId usually returns here.
			path=getExistingIndexPath(appId);
			if(path !=null && path.length()>0)
			return path;
		}
		if(path==null || path.length()==0)
		{
			path=getMainIndexingPath();
		}
		
		
		
		// The size check uses this object's own threshold and percent against the main path only.
		// The alternates are weighed inside getBestPath.
		long threshold=getDiskSpaceThresholdInBytes();
		if(threshold>0)
		{
			// Example: threshold 1000 bytes at 80% and a main path holding 900 bytes gives 900 >
			// 800, so getBestPath chooses the target.
			if(diskSpaceThresholdExceeded(path,threshold,getDiskSpaceThresholdPercent()))
			{
				return getBestPath();
			}
			return path;
		}
		else
		{
			return path;
		}
	}
	
	/*
		return the main indexing path
	*/
	public String getMainIndexingPath()
	{
		String path=getIndexPath();
		// An empty indexPath counts the same as null and falls back to the global indexing path.
		if(path==null || path.length()==0) path=Configuration.ZALMERIO_INDEXING_PATH;
		return path;
	}

	/*
		return the path that is already being used by the other application 
	*/
	protected String getExistingIndexPath(String appId)
	{
		String existingPath=null;
		String path=getIndexPath();
		if(path==null || path.length()==0) path=Configuration.ZALMERIO_INDEXING_PATH;
		File file=new File(path,appId);
		List alternatePaths=getAlternateIndexPaths();
		// The main path wins when it already holds the application's directory, or when there are
		// no alternates to search.
		if(alternatePaths==null || alternatePaths.size()==0 || file.exists())
		{
			existingPath=path;
			return existingPath;
		}
		
		//Try the alternate paths:
		for (int i = 0; i < alternatePaths.size(); i++) 
		{
			IndexingPath indexingPath=(IndexingPath)alternatePaths.get(i);
			path=indexingPath.getIndexPath();
			// Alternate paths go through DefaultIndexingHelper.updateIndexPath before use, as in
			// getBestPath, so both methods look at the same directory.
			path=DefaultIndexingHelper.updateIndexPath(path);
			file=new File(path,appId);
			if(file.exists()) 
			{
				existingPath=path;
				break;
			}
		}
		// Stays null when no alternate holds the application's directory. getIndexDirectory then
		// falls back to the main path.
		return existingPath;
	}

	/*
		Calculate the best path to index 
		We gather the total sizes of all the paths and we judge the best path is 
			the one that has the maximum difference between threshold and size 
		
	*/
	protected String getBestPath()
	{
		String path=getIndexPath();
		if(path==null || path.length()==0) path=Configuration.ZALMERIO_INDEXING_PATH;
		List alternatePaths=getAlternateIndexPaths();
		// With no alternates, the main path is returned without measuring anything.
		if(alternatePaths==null || alternatePaths.size()==0) return path;
		
				
		//First check the main path:
		File defaultIndexingDir=new File(path);
		long indexingDirSize=FileUtil.getFileSize(defaultIndexingDir);
		long threshold=getDiskSpaceThresholdInBytes();
		double percent=getDiskSpaceThresholdPercent();
		if(percent>0)
		{
			// Worked example: main threshold 1000 at 80% gives 800, and a size of 500 leaves 300.
			// An alternate with 2000 at 50% gives 1000, and a size of 900 leaves 100. The main
			// path is kept.
			threshold=(long)(threshold*(percent/100));
		}
		long delta=threshold-indexingDirSize;
		long maxDelta=delta; 
		String bestPath=path;
		
		
		
		
		//Try the alternate paths:
		for (int i = 0; i < alternatePaths.size(); i++) 
		{
			IndexingPath indexingPath=(IndexingPath)alternatePaths.get(i);
			path=indexingPath.getIndexPath();
			path=DefaultIndexingHelper.updateIndexPath(path);
			File dir = new File(path);
			indexingDirSize=FileUtil.getFileSize(dir);
			
			threshold=indexingPath.getDiskSpaceThresholdInBytes();
			percent=indexingPath.getDiskSpaceThresholdPercent();
			if(percent>0)
			{
				threshold=(long)(threshold*(percent/100));
			}
			delta=threshold-indexingDirSize;
			// The comparison is strict, so on a tie the earlier path, starting with the main one,
			// is kept.
			if(delta >maxDelta)
			{
				maxDelta=delta;
				bestPath=path;
			}
		}
		return bestPath;		
	}
	/*
		Return true if the threshold is exceeded
	*/
	protected boolean diskSpaceThresholdExceeded(String path,long threshold,double percent)
	{
		// A threshold of zero or less never counts as exceeded, and the directory is not measured.
		if(threshold<=0)return false;
		File dir = new File(path);
		long pathSize =0;

		pathSize=FileUtil.getFileSize(dir);		
		// With a positive percent, the limit is threshold times percent/100, so 1000 at 80 gives
		// 800. Otherwise the raw threshold applies.
		if(percent>0)
		{
			if(pathSize>threshold*(percent/100))
			{
				return true;
			}
			return false;
		}
		
		if(pathSize>threshold)
		{
			return true;
		}
		else
		{
			return false;
		}		
	}
	
	public void setConfiguration(Element elem)
	{
		// DOM getAttribute gives an empty string for a missing attribute, so parseInt throws here
		// and the later fields keep their old values. Both attributes are therefore required.
		resultsPerPage=Integer.parseInt(elem.getAttribute(RESULTS_PER_PAGE_ATT));
		minDeltaToIndex=Integer.parseInt(elem.getAttribute(MIN_DELTA_TO_INDEX_ATT));
		// A missing job id attribute is stored as an empty string, which merge later treats as
		// unset.
		indexingJobId=elem.getAttribute(INDEXING_JOB_ID_ATT);
		incrementalIndexingJobId=elem.getAttribute(INCREMENTAL_INDEXING_JOB_ID_ATT);
		defaultIndexId=XMLUtil.getAttribute(elem,DEFAULT_INDEX_ADAPTER_ATT,"DefaultIndexAdapter");
		defaultSearchId=XMLUtil.getAttribute(elem,DEFAULT_SEARCH_ADAPTER_ATT,"DefaultSearchAdapter");
		// When the attribute is absent, the limit comes from CPULimitation's value for the
		// "searchEngine" type.
		cpuLimit=XMLUtil.getAttribute(elem,CPU_LIMIT_ATT,CPULimitation.getCpuLimitByType("searchEngine"));
		

		String indexNumbersStr=elem.getAttribute(INDEX_NUMBERS_ATT);
		// Only the exact lowercase text "true" turns number indexing on.
		indexNumbers=indexNumbersStr!=null && indexNumbersStr.equals("true");
		
		// Goes through the setter so the special-character lookup table is rebuilt.
		setIndexSpecialChars(XMLUtil.getAttribute(elem,INDEX_SPECIAL_CHARS_ATT,null));
		
		ignoreDates=XMLUtil.getAttribute(elem,INDEX_IGNORE_DATES_ATT,false);

		indexPath=XMLUtil.getAttribute(elem,INDEX_PATH_ATT,null);
		
		// Sets the threshold number and unit. The percent read next falls back to 80 when absent,
		// which matches what getConfiguration leaves out.
		updateDiskSpaceThreshold(elem);

		diskSpaceThresholdPercent=XMLUtil.getAttribute(elem,DISK_SPACE_THRESHOLD_PERCENT_ATT,DEFAULT_DISK_SPACE_THRESHOLD_PERCENT);		
		Element alternateIndexPathsElem=XMLUtil.getFirstElementByTagName(elem,ALTERNATE_INDEX_PATHS_TAG);
		// The alternate list is replaced only when at least one IndexingPath child exists.
		// Otherwise the current list stays.
		if(alternateIndexPathsElem !=null)
		{
			List paths=new ArrayList();
			List list=XMLUtil.getChildsElementsByTagName(alternateIndexPathsElem,"IndexingPath");
			if(list!=null && list.size()>0)
			{
				for (int i = 0; i < list.size(); i++) 
				{
					Element e=(Element)list.get(i);
					IndexingPath indexingPath=new IndexingPath();
					indexingPath.setConfiguration(e);
					paths.add(indexingPath);
				}
				setAlternateIndexPaths(paths);
			}			
		}		
		
		Element searchContextElem=XMLUtil.getElementByTagName(elem,SEARCH_CONTEXT_TAG);
		defaultSearchContext.setConfiguration(searchContextElem);		

		List list=XMLUtil.getChildsElementsByTagName(elem,"FilterCollection");
		if(list!=null)
		{
			for (int i = 0; i < list.size(); i++) 
			{
				Element filterElem=(Element)list.get(i);
				if(filterElem!=null)
				{ 
					FilterCollection fc=new FilterCollection();
					// FilterCollection.setConfiguration needs an Indexing, and this one maps each
					// record to its virtual index unchanged.
					Indexing indexing=new Indexing()
					{
						public int getRecordIndex(Record rec,int virtualIndex)
						{
							return virtualIndex;
						}				
					};
					FilterManager fman=new FilterManager();
					fc.setConfiguration(filterElem,indexing,fman);
					// Only the collection with this name is kept, and if several match the last
					// one wins. Every other collection is parsed and dropped.
					if(fc.getName().equals(DEFAULT_DISPLAY_TIME_RULE_NAME))
					{
						defaultDisplayTimeRule=fc;
					}
				}
			}//end for loop
		}//end if
	}
	
	protected void updateDiskSpaceThreshold(Element elem)
	{
		String diskSpaceThresholdStr=XMLUtil.getAttribute(elem,DISK_SPACE_THRESHOLD_ATT,null);
		if(diskSpaceThresholdStr !=null)
		{
			// The whole string must match digits followed by word characters. "500MB" yields 500
			// and "MB", while "1.5GB" or "500 MB" do not match and leave both fields unchanged.
			Pattern p=Pattern.compile("(\\d+)(\\w*)");
			Matcher m=p.matcher(diskSpaceThresholdStr);
			if(m.matches())
			{
				String sizeStr=m.group(1);
				try
				{
					// A number too large for a long is logged here, and the unit is still applied
					// below.
					setDiskSpaceThreshold(Long.parseLong(sizeStr));
				}
				catch(Throwable t)
				{
					log.error("Failed to parse threshold "+sizeStr,t);
				}
			
				String unitStr=m.group(2);
				// A bare number such as "500" leaves the current unit as it is.
				if(unitStr !=null && unitStr.length()>0)
				{
					int unit=Constants.InformationUnits.getUnit(unitStr);
					setDiskSpaceThresholdUnit(unit);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem=doc.createElement(SEARCH_ENGINE_CONFIGURATION_TAG);
		
		// Records the runtime class name, so a subclass writes its own name.
		elem.setAttribute("classKey",getClass().getName());
		
		elem.setAttribute(RESULTS_PER_PAGE_ATT,String.valueOf(resultsPerPage));
		elem.setAttribute(MIN_DELTA_TO_INDEX_ATT,String.valueOf(minDeltaToIndex));
		elem.setAttribute(INDEXING_JOB_ID_ATT,indexingJobId);
		
		
		elem.setAttribute(INCREMENTAL_INDEXING_JOB_ID_ATT,incrementalIndexingJobId);
		elem.setAttribute(DEFAULT_INDEX_ADAPTER_ATT,defaultIndexId);
		elem.setAttribute(DEFAULT_SEARCH_ADAPTER_ATT,defaultSearchId);
		
		if(cpuLimit>0)
			elem.setAttribute(CPU_LIMIT_ATT,String.valueOf(cpuLimit));

		elem.setAttribute(INDEX_NUMBERS_ATT,indexNumbers?"true":"false");
		
		if(indexSpecialChars !=null)
			elem.setAttribute(INDEX_SPECIAL_CHARS_ATT,indexSpecialChars);

		elem.setAttribute(INDEX_IGNORE_DATES_ATT,String.valueOf(ignoreDates));
		
		if(indexPath !=null)
			elem.setAttribute(INDEX_PATH_ATT,indexPath);

		if(alternateIndexPaths!=null && alternateIndexPaths.size()>0)
		{
			Element alternateIndexPathsElem=doc.createElement(ALTERNATE_INDEX_PATHS_TAG);
			for (int i = 0; i < alternateIndexPaths.size(); i++) 
			{
				IndexingPath indexingPath=(IndexingPath)alternateIndexPaths.get(i);
				Element e=indexingPath.getConfiguration(doc);
				if(e!=null)
				{
					alternateIndexPathsElem.appendChild(e);
				}
			}
			elem.appendChild(alternateIndexPathsElem);
		}		
		
		updateDiskSpaceThresholdElement(elem);
		
		// The default 80 is left out because setConfiguration restores it when the attribute is
		// missing.
		if(diskSpaceThresholdPercent>0 && diskSpaceThresholdPercent !=DEFAULT_DISK_SPACE_THRESHOLD_PERCENT)
			elem.setAttribute(DISK_SPACE_THRESHOLD_PERCENT_ATT,String.valueOf(diskSpaceThresholdPercent));
		
		// The search context element is always added, even when nothing in it was configured.
		elem.appendChild(defaultSearchContext.getConfiguration(doc));
		if(defaultDisplayTimeRule !=null)
		{
			Element e=defaultDisplayTimeRule.getConfiguration(doc);
			if(e !=null) elem.appendChild(e);
		}
		return elem;
	}
	
	/*
		update the disk space threshold element
	*/
	protected void updateDiskSpaceThresholdElement(Element elem)
	{
		long threshold=getDiskSpaceThreshold();
		if(threshold>0)
		{
			int thresholdUnit=getDiskSpaceThresholdUnit();
			String thresholdStr=String.valueOf(threshold);
			// Units 0 and 1 get no suffix. If getUnitDescription returns null, the number is also
			// written bare, so the unit is lost on reload.
			if(thresholdUnit!=0 && thresholdUnit !=1)
			{
				String unit=Constants.InformationUnits.getUnitDescription(thresholdUnit);
				if(unit !=null)
					thresholdStr+=unit;
			}
			elem.setAttribute(DISK_SPACE_THRESHOLD_ATT,thresholdStr);
		}
	}
	
	public void addSearchStringMapping(String from,String to)
	{
		searchStringsMapping.put(from,to);
	}
	
	public void addAllSearchStringMapping(HashMap searchStringsMapping)
	{
		this.searchStringsMapping.putAll(searchStringsMapping);
	}

	public String getMappedSearchString(String from)
	{
		// containsKey is used, so a key mapped to null returns null rather than the input.
		if(searchStringsMapping.containsKey(from))
		{
			return (String) searchStringsMapping.get(from);
		}
		return from;
	}
	
	public HashMap getSearchStringsMapping()
	{
		return searchStringsMapping;
	}
	
	public boolean isSpecialChar(char c)
	{
		// Characters above the highest configured one fall outside the table and are not special.
		if(specialCharsArray !=null && c < specialCharsArray.length)
		{
			if(specialCharsArray[c])
			{
				return true;
			}
		}
		return false;
	}
	
	public long getDiskSpaceThresholdInBytes()
	{
		return ZalmerioUtil.getSizeInBytes(diskSpaceThreshold,diskSpaceThresholdUnit);
	}
	
	public int getResultsPerPage()
	{
		 return resultsPerPage;
	}
	
	public void setResultsPerPage(int resultsPerPage)
	{
		this.resultsPerPage=resultsPerPage;
	}

	public int getMinDeltaToIndex()
	{
		 return minDeltaToIndex;
	}
	
	public void setMinDeltaToIndex(int minDeltaToIndex)
	{
		this.minDeltaToIndex=minDeltaToIndex;
	}
	
	public String getIndexingJobId()
	{
		 return indexingJobId;
	}
	
	public void setIndexingJobId(String indexingJobId)
	{
		this.indexingJobId=indexingJobId;
	}

	public String getIncrementalIndexingJobId()
	{
		 return incrementalIndexingJobId;
	}
	
	public void setIncrementalIdexingJobId(String incrementalIndexingJobId)
	{
		this.incrementalIndexingJobId=incrementalIndexingJobId;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the clone shares the mapping, the alternate list,
	 * the search context and the lookup table with this object.
	 */
	public Object clone()
	{
		try 
		{
			return super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			log.error("Error cloning search engine manager",e);
			return null;
		}
	}
	
	public String toString()
	{
		return "jobId="+indexingJobId+";resultsPerPage="+resultsPerPage;
	}

	public String getDefaultIndexId()
	{
		return defaultIndexId;
	}

	public void setDefaultIndexId(String defaultIndexId)
	{
		this.defaultIndexId=defaultIndexId;
	}

	public String getDefaultSearchId()
	{
		return defaultSearchId;
	}

	public void setDefaultSearchId(String defaultSearchId)
	{
		this.defaultSearchId=defaultSearchId;
	}

	public double getCpuLimit()
	{
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit)
	{
		this.cpuLimit=cpuLimit;
	}

	public boolean isIndexNumbers()
	{
		return indexNumbers;
	}

	public void setIndexNumbers(boolean indexNumbers)
	{
		this.indexNumbers=indexNumbers;
	}

	public String getIndexSpecialChars()
	{
		return indexSpecialChars;
	}

	public void setIndexSpecialChars(String indexSpecialChars)
	{
		this.indexSpecialChars=indexSpecialChars;
		// When the string is null, updateSpecialChars does nothing and the previous table stays in
		// effect.
		updateSpecialChars();
	}

	/**
	 * Builds a table sized to the largest character plus one. For "#$" the codes are 35 and 36, so
	 * the array has length 37 with only those two entries true. The array is swapped in whole once
	 * it is filled.
	 */
	protected void updateSpecialChars()
	{
		char maxChar=0;
		
		if(indexSpecialChars !=null)
		{
			synchronized(indexSpecialChars)
			{
				boolean delimitersArray[]=(boolean[])null;
				if(indexSpecialChars !=null)
				{
					HashSet set=new HashSet();
					int len=indexSpecialChars.length();
					for(int i=0;i<len;i++)
					{
						char c=indexSpecialChars.charAt(i);
						if(c>maxChar)
							maxChar=c;
						set.add(new Character(c));
					}
					
					delimitersArray=new boolean[maxChar+1];
					for (Iterator it=set.iterator(); it.hasNext();)
					{			
						int pos=((Character)it.next()).charValue();
						delimitersArray[pos]=true;
					}					
				}
				else
				{
					delimitersArray=new boolean[0];
				}
				specialCharsArray=delimitersArray;				
			}
		}
	}
	
	public boolean isIgnoreDates()
	{
		return ignoreDates;
	}

	public void setIgnoreDates(boolean ignoreDates)
	{
		this.ignoreDates=ignoreDates;
	}

	public String getIndexPath()
	{
		return indexPath;
	}

	public void setIndexPath(String indexPath)
	{
		this.indexPath=indexPath;
	}

	public List getAlternateIndexPaths()
	{
		return alternateIndexPaths;
	}

	public void setAlternateIndexPaths(List alternateIndexPaths)
	{
		this.alternateIndexPaths=alternateIndexPaths;
	}
	
	public void addAllAlternateIndexPaths(List alternateIndexPaths)
	{
		// Appends without checking for duplicates, so repeated merges can list the same path more
		// than once.
		this.alternateIndexPaths.addAll(alternateIndexPaths);
	}

	public long getDiskSpaceThreshold()
	{
		return diskSpaceThreshold;
	}

	public void setDiskSpaceThreshold(long diskSpaceThreshold)
	{
		this.diskSpaceThreshold=diskSpaceThreshold;
	}

	public double getDiskSpaceThresholdPercent()
	{
		return diskSpaceThresholdPercent;
	}

	public void setDiskSpaceThresholdPercent(double diskSpaceThresholdPercent)
	{
		this.diskSpaceThresholdPercent=diskSpaceThresholdPercent;
	}

	public int getDiskSpaceThresholdUnit()
	{
		return diskSpaceThresholdUnit;
	}

	public void setDiskSpaceThresholdUnit(int diskSpaceThresholdUnit)
	{
		this.diskSpaceThresholdUnit=diskSpaceThresholdUnit;
	}
	
	public String getViewBy()
	{
		return defaultSearchContext.getViewBy();
	}

	public String getViewType()
	{
		return defaultSearchContext.getViewType();
	}

	public String getTimeInterval()
	{
		return defaultSearchContext.getFixedInterval();
	}

	public String[] getFixedIntervals()
	{
		return defaultSearchContext.getFixedIntervals();
	}

	public String[] getFixedIntervalsNames()
	{
		return defaultSearchContext.getFixedIntervalsNames();
	}
	
	public SearchContext getDefaultSearchContext() 
	{
		return defaultSearchContext;
	}	
	
	public void setDefaultDisplayTimeRule(FilterCollection defaultDisplayTimeRule)
	{
		this.defaultDisplayTimeRule= defaultDisplayTimeRule;
	}	
	
	/**
	 * Returns a clone so callers cannot change the stored rule. merge therefore stores a copy as
	 * well.
	 */
	public FilterCollection getDefaultDisplayTimeRule()
	{
		if(defaultDisplayTimeRule==null) return null;
		return (FilterCollection)defaultDisplayTimeRule.clone();
	}	
	public boolean[] getSpecialCharsArray()
	{
		// Returns the live table, not a copy.
		return specialCharsArray;
	}	
	/*
		merge the other configuration into this configuration
	*/
	public void merge(SearchEngineConfiguration other)
	{
		// Strings are copied only when non-empty and numbers only when positive, so unset values
		// in other do not wipe this object's values.
		if(other.getIndexingJobId() !=null && other.getIndexingJobId().length()>0)	
			setIndexingJobId(other.getIndexingJobId());

		if(other.getIncrementalIndexingJobId() !=null && other.getIncrementalIndexingJobId().length()>0)	
			setIncrementalIdexingJobId(other.getIncrementalIndexingJobId());

		if(other.getCpuLimit() !=-1)	
			setCpuLimit(other.getCpuLimit());
		
		if(other.getResultsPerPage()>0)	
			setResultsPerPage(other.getResultsPerPage());

		if(other.getMinDeltaToIndex()>0)	
			setMinDeltaToIndex(other.getMinDeltaToIndex());
		
		if(other.getDefaultIndexId() !=null && other.getDefaultIndexId().length()>0)
			setDefaultIndexId(other.getDefaultIndexId());
		
		if(other.getDefaultSearchId() !=null && other.getDefaultSearchId().length()>0)
			setDefaultSearchId(other.getDefaultSearchId());
		
		// Both booleans are always overwritten, so a false in other clears a true here.
		setIndexNumbers(other.isIndexNumbers());
		
		if(other.getIndexSpecialChars() !=null && other.getIndexSpecialChars().length()>0)	
			setIndexSpecialChars(other.getIndexSpecialChars());
		
		setIgnoreDates(other.isIgnoreDates());
		
		if(other.getSearchStringsMapping() !=null  && other.getSearchStringsMapping().size()>0)
			addAllSearchStringMapping(other.getSearchStringsMapping());
		if(other.getIndexPath() !=null  && other.getIndexPath().length()>0)
			setIndexPath(other.getIndexPath());
		// Threshold and unit travel together so the number keeps its meaning.
		if(other.getDiskSpaceThreshold()>0)
		{
			setDiskSpaceThreshold(other.getDiskSpaceThreshold());
			setDiskSpaceThresholdUnit(other.getDiskSpaceThresholdUnit());
		}
		if(other.getDiskSpaceThresholdPercent()>0)
		{
			setDiskSpaceThresholdPercent(other.getDiskSpaceThresholdPercent());
		}
		if(other.getAlternateIndexPaths() !=null  && other.getAlternateIndexPaths().size()>0)
		{
			addAllAlternateIndexPaths(other.getAlternateIndexPaths());	
		}

		//Merge search context
		SearchContext otherSearchContext=other.getDefaultSearchContext();
		if(otherSearchContext !=null)
		{
			// View settings are copied unconditionally, including null values, whenever other has
			// a search context.
			getDefaultSearchContext().setViewBy(otherSearchContext.getViewBy());
			getDefaultSearchContext().setViewType(otherSearchContext.getViewType());
			getDefaultSearchContext().setFixedInterval(otherSearchContext.getFixedInterval(),true);
			// The display time rule is replaced only when other has one. Otherwise the current
			// rule is kept.
			if(other.getDefaultDisplayTimeRule() !=null)
			{
				setDefaultDisplayTimeRule(other.getDefaultDisplayTimeRule());
			}
		}
	}
}//end class
