/*
 * Keeps statistics results for one computation in two maps: one result per time frame type, and a
 * nested StatisticsResults per dimension id. setConfiguration fills the maps from XML, but it
 * reads only the id, name and type of each dimension. updateDimsMap later loads each dimension's
 * full data from its own file under the base directory. save writes the time frame results to
 * statistics.xml and each dimension's results into a dims subdirectory. mergeResults and
 * mergeDimsStatResults combine two of these objects key by key. Every file path comes from
 * getBaseDirectory, so id and type (or baseFile) must be set before saving or loading.
 */
package zalmerio.eye.site.statistics.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * Class to manage statistics results.
 * Contains the results by each time frame type and the results by dimension.
 *
 */
public class StatisticsResults implements Cloneable
{
	public static final String STATISTICS_RESULTS_TAG = "StatisticsResults";
	public static final String RESULTS_TAG = "Results";
	public static final String STAT_DIMS_TAG = "StatDims";
	
	public static final String BASE_DIR = "base";
	public static final String OVER_TIME_DIR = "overtime";
	public static final String DIMS_DIR = "dims";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected String id;
	protected String type;
	protected String name;
	
	/**
	 * Results by time frame, keyed by String.valueOf of each result's time frame type. A second
	 * result of the same type replaces the first.
	 */
	protected HashMap members = new HashMap();
	
	/**
	 * Results by dimension, keyed by dimension id. Values are read back as StatisticsDimResults,
	 * so entries put here must be of that type.
	 */
	protected HashMap dimsStatResults = new HashMap();
	
	/**
	 * Cleared by setConfiguration, which loads only the basic attributes of each dimension. Set
	 * again by updateDimsMap once the per-dimension files have been read, so those files are read
	 * once per configuration.
	 */
	protected boolean dimsUpdated = true;
	
	/**
	 * When set, this directory is used as-is by getBaseDirectory. When unset, the directory is
	 * looked up through the computation manager instead.
	 */
	protected File baseFile;
		
	public StatisticsResults()
	{
	}
	
	/**
	 * A null query leaves id, name and type null.
	 */
	public StatisticsResults(StatisticsComputationQuery info)
	{		
		if (info != null)
		{
			this.setId(info.getId());
			this.setName(info.getName());
			this.setType(info.getType());
		}
	}
	
	//*********************************
	//Methods to manage the statistics results
	//*********************************
	
	/**
	 * This is the method to be used to have different statistics results merged.
	 */
	public StatisticsResults mergeResults(StatisticsResults resultsToMerge)
	{
		// Object.clone copies fields shallowly, so the clone shares the members and dimension maps
		// with this object. Results added to the clone below therefore also appear in this
		// object's maps.
		StatisticsResults statResults = (StatisticsResults)this.clone();
		
		//Merge the totals by time frame
		Iterator it = resultsToMerge.getMembers().keySet().iterator();
		// Example: this object holds keys "1" and "2" and the argument holds "2" and "3". The
		// result holds "1" unchanged, "2" merged via StatisticsResult.merge, and the argument's
		// own "3" object.
		while (it.hasNext())
		{
			String key = (String)it.next();
			
			StatisticsResult statResultToMerge = resultsToMerge.getResultByKey(key);
			StatisticsResult statResult = statResults.getResultByKey(key);
			
			if (statResult != null)
			{
				statResult = statResult.merge(statResultToMerge);
			}
			else
			{
				statResult = statResultToMerge;
			}
			
			// Re-keys the result by its time frame type and sets its parent to the clone,
			// including results taken straight from the argument.
			statResults.addStatisticsResult(statResult);
		}
		
		
		//Merge totals by dim
		it = resultsToMerge.getDimsStatResults().keySet().iterator();
		while (it.hasNext())
		{
			String id = (String)it.next();
			
			StatisticsResults dimsResultsToMerge = resultsToMerge.getDimStatResults(id);
						
			StatisticsResults dimsResults = statResults.getDimStatResults(id);
			if (dimsResults != null)
			{
				// Dimension results merge recursively using this same method.
				dimsResults = dimsResults.mergeResults(dimsResultsToMerge);
			}
			else
			{
				dimsResults = dimsResultsToMerge;
			}
			
			statResults.addDimStatisticsResults(dimsResults);
		}
		
		
		return statResults;
	}
	
	public void addStatisticsResult(StatisticsResult result)
	{
		// Setting the parent links each stored result back to its owning results object.
		members.put(String.valueOf(result.getTimeFrameType()), result);
		result.setParent(this);
	}
	
	public StatisticsResult getResultByKey(String key)
	{
		return (StatisticsResult)members.get(key);
	}
	
	public void addDimStatisticsResults(StatisticsResults dimStatResults)
	{
		// Keyed by the id of the given results; an entry with the same id is replaced.
		dimsStatResults.put(dimStatResults.getId(), dimStatResults);
	}
	
	public StatisticsDimResults getDimStatResults(String id)
	{
		// When the id is not in the map, a new object is built from the directory dims/<id> under
		// the base directory. That object is returned but not stored in the map, so each miss
		// reads the files again.
		StatisticsDimResults dimResults = (StatisticsDimResults)dimsStatResults.get(id);
		
		if (dimResults == null)
		{	
			dimResults = getDimStatResultsFromFile(id);
		}
		
		return dimResults;
	}
	
	
	public Object clone()
	{
		StatisticsResults result = null;
		try
		{
			result = (StatisticsResults)super.clone();
		}
		catch (Exception e)
		{
			// On failure the error is logged and null is returned.
			log.error("Failed to clone statistics computation results", e);
		}
		
		return result;
	}
	
	//********************************************
	//Methods to set and get the configuration information
	//********************************************
	
	public void setBasicConfiguration(Element elem)
	{
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
	}
	
	public void setConfiguration(Element elem)
	{
		setBasicConfiguration(elem);
		
		Element resultsElement = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if (resultsElement != null)
		{
			// Each child's concrete class is chosen by Configurator.createInstance from the
			// element. Children it cannot create are skipped. Existing members are not cleared
			// first, so loaded results replace only entries with the same time frame type.
			List list = XMLUtil.getChildsElementsByTagName(resultsElement, "StatisticsResult");
			if (list != null)
			{
				for (int i=0; i< list.size(); i++)
				{
					Element e = (Element)list.get(i);
					StatisticsResult statCompResult = (StatisticsResult)Configurator.createInstance(e);
					if (statCompResult != null)
					{
						statCompResult.setConfiguration(e);
						addStatisticsResult(statCompResult);
					}
				}
			}
		}
		
		
		//Get the statistics by dimension
		dimsStatResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem, STAT_DIMS_TAG);
		if (dimsElement != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(dimsElement, STATISTICS_RESULTS_TAG);
			if (list != null)
			{
				for (int i = 0; list != null && i < list.size(); i++)
				{
					Element e = (Element)list.get(i);
					
					StatisticsDimResults statDimsResult = (StatisticsDimResults)Configurator.createInstance(e);
					// Only id, name and type are read here; the rest of each dimension's data
					// comes from its own file in updateDimsMap.
					statDimsResult.setBasicConfiguration(e);
					dimsStatResults.put(statDimsResult.getId(), statDimsResult);
				}
			}
		}
		
		dimsUpdated = false;
	}
	
	public void loadExtraData(File baseDir)
	{
	}
	
	public void save()
	{
		saveTotals();
		saveAggDimsResults();
	}
	
	public void saveTotals()
	{
		try
		{
			Document doc = XMLUtil.buildXml();
			
			// Only the basic attributes and the time frame results go into statistics.xml;
			// dimension results are written separately by saveAggDimsResults.
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			
			File f = getBaseDirectory();
			
			if (!f.exists())
			{
				// A failed mkdirs is only logged. The save is still attempted, and any exception
				// it throws is caught below.
				if (!f.mkdirs())
				{
					log.error("Failed to save statistics for " + id);
				}
			}
			
			XMLUtil.saveXml(doc, new File(f, "statistics.xml"));
		}
		catch (Exception e)
		{
			log.error("Failed to save statistics for " + id, e);
		}
	}
	
	/**
	 * Save the results by dim to a file.
	 */
	protected void saveAggDimsResults()
	{
		//Get the files  and save each file...
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		if (!dimsDir.exists())
		{
			if (!dimsDir.mkdirs())
			{
				log.error("Failed to save statistics totals for " + this.getName());
			}
		}
			
		// Each dimension writes itself into the dims directory. An exception for one dimension is
		// logged and the loop continues with the next.
		Iterator it = dimsStatResults.values().iterator();
		StatisticsDimResults statDimsResult = null;
		while (it.hasNext())
		{ 
			try
			{
				statDimsResult = (StatisticsDimResults)it.next();
				statDimsResult.writeToFile(dimsDir);
			}
			catch (Exception e)
			{
				log.error("Failed to save statistics totals for " + this.getName(), e);
			}
		}
	}
	
	/**
	 * Reads dims/<id>.xml and returns a newly configured instance when the file has a root
	 * element. When there is no file, or no root, the entry already in the map is returned, which
	 * may be null.
	 */
	public StatisticsDimResults getDimStatResultsFromXML(String id)
	{
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
			
		String fileName = id + ".xml";
		File f = new File(dimsDir, fileName);
		StatisticsDimResults dimResults = (StatisticsDimResults)dimsStatResults.get(id);
				
		if (f.exists())
		{			
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
    		Element e = doc == null ? null : doc.getDocumentElement();
    		if (e != null)
    		{
    			StatisticsDimResults results = (StatisticsDimResults)Configurator.createInstance(e);
    			results.setConfiguration(e);
    			return results;
    		}
    		else
    		{
    			return dimResults;
    		}
		}
		
		return dimResults;
	}
	
	public StatisticsDimResults getDimStatResultsFromFile(String id)
	{
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		// Unlike getDimStatResultsFromXML, this uses the directory dims/<id> rather than the file
		// dims/<id>.xml.
		File dimDir = new File(dimsDir, id);
		
		StatisticsDimResults dimResults = new StatisticsDimResults();
		dimResults.loadFromFile(dimDir);
		
		// Set after loading, so the returned object carries the requested id whatever the files
		// contained.
		dimResults.setId(id);
		
		return dimResults;
	}
	
	protected void updateDimsMap()
	{
		// An empty map returns early without setting dimsUpdated.
		if (dimsStatResults == null || dimsStatResults.isEmpty())
		{
			return;
		}
		
		if (!dimsUpdated)
		{
			//Load the file of each dim
			File baseDir = getBaseDirectory();
			File dimsDir = new File(baseDir, DIMS_DIR);
				
			Iterator it = dimsStatResults.values().iterator();
			while (it.hasNext())
			{ 
				// Each entry is configured in place from dims/<id>.xml. Entries without a file
				// keep only their basic attributes.
				StatisticsResult result = (StatisticsResult)it.next();
				
				String fileName = result.getId() + ".xml";
				File f = new File(dimsDir, fileName);
				
				if (f.exists())
				{			
					try
					{
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			    		Element e = doc == null ? null : doc.getDocumentElement();
			    		if (e != null)
			    		{
			    			result.setConfiguration(e);
			    		}
					}
					catch (Exception e)
					{
						// A failed load is logged and the loop moves on. dimsUpdated is still set
						// afterwards, so that file is not read again.
						log.error("Failed to load file for result " + result.getId());
					}
				}
			}
			
			dimsUpdated = true;
		}
	}
	
	public Element getBasicConfiguration(Document doc)
	{
		// getTagName and updateElementWithClassKey are protected hooks, so a subclass that
		// overrides them changes the element name and class key written here.
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);
		
		if (id != null)
		{
			// Null attributes are left out rather than written as empty values.
			elem.setAttribute(ID_ATT, id);
		}
		
		if (name != null)
		{
			elem.setAttribute(NAME_ATT, name);
		}
		
		if (type != null)
		{
			elem.setAttribute(TYPE_ATT, type);
		}
		
		return elem;
	}
	
	protected String getTagName()
	{
		return STATISTICS_RESULTS_TAG;
	}
	
	protected void updateElementWithClassKey(Element elem)
	{
		elem.setAttribute("classKey", "zalmerio.eye.site.statistics.result.StatisticsResults");
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = getBasicConfiguration(doc);
		
		// The Results element is written only when there are members. Its children follow HashMap
		// iteration order, which is unspecified.
		if (members != null && members.size() > 0) 
		{
			Element resultsElement = doc.createElement(RESULTS_TAG);
			
			Iterator it = members.values().iterator();
			while (it.hasNext())
			{
				StatisticsResult statCompResult = (StatisticsResult)it.next();
				Element e = statCompResult.getConfiguration(doc);
				if (e != null)
				{
					resultsElement.appendChild(e);
				}
			}
			
			elem.appendChild(resultsElement);
		}
		
		return elem;
	}
	
	/**
	 * Merges the results by dim of the given results into the results by dim of this object.
	 */
	public void mergeDimsStatResults(StatisticsResults baseResults)
	{
		//Get a clone of the dims maps
		HashMap baseResultsMap = (HashMap)baseResults.getDimsStatResults().clone();
		
		//Check whether there are new dims to load.
		updateDimsMap();
		
		//Go through the results and the dims and apply it		
		Iterator it = dimsStatResults.keySet().iterator();
		HashMap newMap = new HashMap();
		while (it.hasNext())
		{
			String id = (String)it.next();
						
			StatisticsResults dimsResults = (StatisticsResults)dimsStatResults.get(id);
			StatisticsResults baseDimsResults = (StatisticsResults)baseResultsMap.get(id);
			
			if (baseDimsResults != null)
			{
				dimsResults = dimsResults.mergeResults(baseDimsResults);
			}
						
			newMap.put(id, dimsResults);
		}
		
		// Example: this object holds dimensions a and b, and the base holds b and c. newMap gets a
		// unchanged, b merged, and the base's own c object, which is shared, not copied.
		it = baseResultsMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String id = (String)entry.getKey();
			
			if (dimsStatResults.containsKey(id))
			{
				continue;
			}
			
			StatisticsResults baseDimsResults = (StatisticsResults)entry.getValue();
			newMap.put(id, baseDimsResults);
		}
		
		//Replace the dims map under the object's lock
		synchronized (this)
		{
			// The whole map is replaced by one reference assignment under this object's lock
			// rather than being changed in place.
			dimsStatResults = newMap;
		}
	}
	
	public StatisticsResult[] getAllStatisticsResults()
	{
		// Returns a snapshot array whose order follows the HashMap and is unspecified.
		List list = new ArrayList(members.values());
		return (StatisticsResult[])list.toArray(new StatisticsResult[list.size()]);
	}
	
	
	public void updateStatistics()
	{		
	}
	
	public File getBaseDirectory()
	{
		File baseDir = null;
		if (getBaseFile() != null)
		{
			baseDir = getBaseFile();
		}
		else
		{
			// The type and id identify the computation whose directory the manager returns. The
			// subdirectory "base" is appended to that directory.
			ComputationExecutionQuery query = new ComputationExecutionQuery(2, 
					getType(), getId(), null);
			baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
			if (baseDir != null)
			{
				baseDir = new File(baseDir, BASE_DIR);
			}
		}
		
		// Null when no baseFile is set and the manager returns no directory.
		return baseDir;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public HashMap getMembers()
	{
		return members;
	}

	public void setMembers(HashMap members)
	{
		this.members = members;
	}

	public HashMap getDimsStatResults()
	{
		return dimsStatResults;
	}

	public void setDimsStatResults(HashMap dimsStatResults)
	{
		this.dimsStatResults = dimsStatResults;
	}
	
	public File getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(File baseFile)
	{
		this.baseFile = baseFile;
	}
	
};
