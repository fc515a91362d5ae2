/*
 * Turns Filters elements into FilterCollections for a BrainConfigurationRepository. Loading stores
 * the repository, gathers collections through createFilters, and adds each one to the repository's
 * data filter manager. createFilters reads from a passed element when there is one, otherwise from
 * the file path given to the constructor or setConfiguration. Each FilterDescriptor inside a
 * Filters element gets its own builder, chosen by filterBuilderKey, and optionally a RecordMask
 * cloned from the matching atomic paradigm's log browsing manager.
 */
package zalmerio.logic.brain.admin.xml.filters;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;

/**
 * Loads FilterCollections from Filters elements, taken from a given element or from an XML file
 * under ZALMERIO_ROOT_PATH, into the repository's data filter manager.
 */
public class XMLDataFiltersBuilder extends XMLConfigurationBuilder implements BrainDataFilterConfigBuilder {

	public static final String FILTERS_BUILDER_ELE = "FiltersBuilder";
	public static final String XML_FILE_ATT = "xmlFile";
		
	public static final String FILTERS_ELE = "Filters";

	/**
	 * Relative path appended to ZALMERIO_ROOT_PATH; null means there is no file source.
	 */
	protected String filePath;
	
	BrainConfigurationRepository repository;
	
	private final static Logger log = Logger.getLogger(XMLDataFiltersBuilder.class);
	static Class classCache;
	
	public XMLDataFiltersBuilder()
	{
		
	}
	
	public XMLDataFiltersBuilder(String filePath)
	{
		this();
		this.filePath = filePath;
	}
	
	
	public Element getConfiguration(Document doc) { return null; }

	/**
	 * A blank or whitespace-only xmlFile becomes null, e.g. xmlFile="  " gives null, so
	 * createFilters then returns null unless an element is passed.
	 */
	public void setConfiguration(Element elem) 
	{
		this.filePath = elem.getAttribute(XML_FILE_ATT);
		if(filePath != null && filePath.trim().length()==0) 
			filePath = null;
	}
	
	//implementing the brain configuration builders
	public void loadConfiguration()
	{
		// No atomic configuration manager is passed, so no record masks are built for
		// atomic-paradigm filters.
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository, null);
	}
	

	//implementing the brain configuration builders
	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager)
	{
		loadConfiguration(repository, atomicConfigManager, null);
	}
	

	//implementing the brain configuration builders
	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager, Element elem)
	{
		this.repository = repository;

		HashSet set = createFilters(atomicConfigManager, elem);
		
		// A null set means no source was available and nothing is added. The order in which
		// collections are added follows HashSet iteration and is not defined.
		FilterCollection[] filters = (set == null)?null:(FilterCollection[])set.toArray( new FilterCollection[set.size()] );
		
		if(filters != null) 
		{
			for(int i=0; i<filters.length; i++)
			repository.getDataFilterManager().addFilterCollection(filters[i]);
		}
	}
	
	public void saveConfiguration()
	{
		
	}

	public HashSet createFilters(AtomicConfigurationManager atomicConfigManager)
	{
		return createFilters(atomicConfigManager, null);
	}

	/**
	 * A passed element takes precedence over filePath. getElementsByTagName finds every descendant
	 * Filters element in document order, and the collections from all of them are merged into one
	 * set.
	 */
	public HashSet createFilters(AtomicConfigurationManager atomicConfigManager, Element elem)
	{
		HashSet result = new HashSet();
		NodeList nl = null;
		
		if(elem != null) 
		{
			nl = elem.getElementsByTagName(FILTERS_ELE);
		
			for(int i=0; i< nl.getLength(); i++)
			{
				Element e = (Element)nl.item(i);
				result.addAll(createFiltersFromElement(e, atomicConfigManager));
			}		

			return result;
		}
		
		if(filePath != null) 
		{
			// filePath is appended directly to ZALMERIO_ROOT_PATH, with no separator added.
			Document doc = XMLUtil.parseXML( Configuration.ZALMERIO_ROOT_PATH+ filePath); 
			Element docElem = doc.getDocumentElement();
			nl = docElem.getElementsByTagName(FILTERS_ELE);
		
			for(int i=0; i< nl.getLength(); i++)
			{
				Element e = (Element)nl.item(i);
				result.addAll(createFiltersFromElement(e, atomicConfigManager));
			}		

			return result;
		}

		
		// Returning null rather than an empty set tells callers that neither an element nor a file
		// path was available.
		return null;
		
	}
	
	public HashSet createFiltersFromElement(Element elem)
	{
		return createFiltersFromElement(elem, null);
	}
	
	public HashSet createFiltersFromElement(Element elem, AtomicConfigurationManager atomicConfigManager)
	{
		HashSet set = new HashSet();

		List l = XMLUtil.getChildsElementsByTagName(elem, XMLDataFilterBuilder.FILTER_DESCRIPTOR_ELE);
		
		Element e = null;
		XMLDataFilterBuilder builder = null;
		
		for(int i=0; i<l.size(); i++)
		{
			e = (Element)l.get(i);
			
			//create the filter config builder
			String className = e.getAttribute(XMLDataFilterBuilder.FILTER_BUILDER_KEY);
			
			if(className != null)
			{
				builder = (XMLDataFilterBuilder)ClassResourceManager.createObject(className);
			
				//create the record mask if needed
				RecordMask mask = null;
				String atomicParadigmId =  e.getAttribute(XMLDataFilterBuilder.FILTER_ATOMIC_PARADIGM_ID_ATT);
				
				// A mask is attempted only when atomicParadigmId is non-empty and a manager was
				// given. Any failure during lookup is logged and leaves mask null, so the
				// collection is still created, just without a mask.
				if(atomicParadigmId != null  && atomicParadigmId.length() > 0 && atomicConfigManager != null)
				{
					try{
						//take the mask from the atomic data browsing
				
						AtomicModelParadigm amp = atomicConfigManager.getParadigmById(String.valueOf(atomicParadigmId));
						
						if(amp instanceof ZalmeRioAtomicParadigm)
						{				
							ZalmeRioAtomicParadigm xplgAtomicParadigm =(ZalmeRioAtomicParadigm)amp;
							LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
							
							if(atomicLbm != null)
								mask = (RecordMask) atomicLbm.getRecordMask().clone();
						}
					}
					catch (Exception e1){
						log.error("failed to create mask for atomic data filter", e1);
					}
				}
				
				// The FilterCollection child of the descriptor, not the descriptor itself, is
				// passed to the builder, and the mask travels as its Indexing argument.
				Element filterColElem = XMLUtil.getElementByTagName (e, "FilterCollection");
				set.add(builder.createTransactionFilterFromDescriptor(filterColElem, mask));
			}
		}
		
		return set;
	}
	
	
	/**
	 * Only assigns an id when it is missing or empty, using generateId with the "tranFiletr"
	 * prefix; nothing is stored here, and the caller receives the id the collection now holds.
	 */
	public String saveTransactionFilter(FilterCollection fc)
	{
		if(fc.getId() == null || fc.getId().length() == 0)
			fc.setId(generateId("tranFiletr"));
		
		return fc.getId();
		
	}
	
	public void deleteTransactionFilter(String fcId)
	{
		
	}
	
	public void updateTransactionFilter(FilterCollection fc)
	{
		
	}		
	

	
	/**
	 * Delegates to a new XMLDataFilterBuilder, so the result is a FilterDescriptor Element typed
	 * as Object, or null if creation failed.
	 */
	public Object getTransactionFilterDescriptor(Document doc, FilterCollection fc)
	{
		XMLDataFilterBuilder builder = new XMLDataFilterBuilder();
		return builder.getTransactionFilterDescriptor(doc, fc);
	}
	

}
