/*
 * Converts routine paradigms between DOM elements and objects in both directions.
 * createRoutineParadigm reads a RoutineParadigm element. It instantiates the class named by the
 * routineKey attribute through ClassResourceManager, copies the scalar attributes and comma lists
 * onto it, attaches a RoutineParadigmInfo built from the nested routineInfos/routineInfo elements,
 * and finally calls addStatusAdapters. getRoutineParadigmDescriptor goes the other way, writing
 * the attributes plus a routineInfos child with one routineInfo per property.
 * XMLRoutinesParadigmBuilder shares the attribute-name constants and uses routineBuilderKey to
 * pick which builder class reads each element.
 */
package zalmerio.logic.brain.admin.xml.routine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigmInfo;

public class XMLRoutineParadigmBuilder 
{
	
	public static final String				ROUTINE_ELE						= "RoutineParadigm"			;
	public static final String				ROUTINE_CLASS_KEY				= "routineKey" 				;
	public static final String				ROUTINE_BUILDER_KEY				= "routineBuilderKey" 		;
	public static final String				ROUTINE_ID_ATT					= "id" 						;
	public static final String				ROUTINE_NAME_ATT				= "name" 					;
	public static final String				ROUTINE_DESCRIPTION_ATT			= "description" 			;
	public static final String				ROUTINE_TRANSACTION_ID_ATT		= "transactionParadigmId" 	;
	public static final String				ROUTINE_LOGIC_TYPE_ATT			= "logicType" 				;
	public static final String				ROUTINE_SYSTEM_STATE_ATT		= "systemState" 			;
	public static final String				STATUS_TYPES_ATT				= "statusTypes" 			;
	public static final String				STATUS_ADAPTERS_TYPES_ATT		= "statusAdaptersTypes" 	;
	
	public static final String				ROUTINE_PARADIGM_ID_ATT 		= "routineParadigmId"		;
	public static final String				ROUTINE_INFOS_ELE 				= "routineInfos"			;
	public static final String				ROUTINE_INFO_ELE 				= "routineInfo"				;
	public static final String				ROUTINE_INFO_KEY_ATT 			= "infoKey"					;
	public static final String				ROUTINE_INFO_VALUE_ATT			= "infoValue"				;
		
	private static Logger log = Logger.getLogger(XMLRoutineParadigmBuilder.class); 	
	static Class classCache										;
	
	public XMLRoutineParadigmBuilder()
	{
		
	}
	
	public RoutineParadigm createRoutineParadigm(Element elem)
	{
		String routineKey = elem.getAttribute(ROUTINE_CLASS_KEY);
		
		// The concrete paradigm class comes from the element's routineKey; if createObject yields
		// null, every attribute step is skipped and null is returned.
		RoutineParadigm routine = 	(RoutineParadigm) ClassResourceManager.createObject(routineKey);
		if (routine != null)
		{
			routine.setId(elem.getAttribute(ROUTINE_ID_ATT));
			routine.setName(elem.getAttribute(ROUTINE_NAME_ATT));
			routine.setDescription(elem.getAttribute(ROUTINE_DESCRIPTION_ATT));
			routine.setTransactionParadigmId(elem.getAttribute(ROUTINE_TRANSACTION_ID_ATT));
			String typeStr = elem.getAttribute(ROUTINE_LOGIC_TYPE_ATT);
			// A missing or empty logicType (DOM getAttribute returns "" for absent attributes)
			// leaves type at 0; a non-numeric value throws NumberFormatException out of this
			// method.
			long type = 0;
			if (typeStr != null && typeStr.length() > 0)
				type = Long.parseLong(typeStr);
			routine.setLogicType(type);
			String systemStateStr = elem.getAttribute(ROUTINE_SYSTEM_STATE_ATT);
			// Unlike logicType, an absent systemState leaves the paradigm's current value
			// untouched instead of forcing zero.
			if (systemStateStr != null && systemStateStr.length() > 0)
			{
				int systemState = Integer.parseInt(systemStateStr);
				routine.setSystemState(systemState);				
			}
			String statsusTypes = elem.getAttribute(STATUS_TYPES_ATT);
			if (statsusTypes != null && statsusTypes.trim().length() > 0)
			{
				// Tokens are not trimmed, StringTokenizer drops empty ones and the set collapses
				// repeats, so "A,,B, A,A" yields {"A", "B", " A"}.
				Set types = new HashSet();
				StringTokenizer tokens = new StringTokenizer(statsusTypes, ",");
				while (tokens.hasMoreTokens())
					types.add(tokens.nextToken());
				routine.setStatusTypes(types);
			}
			
			String statsusAdaptersTypes = elem.getAttribute(STATUS_ADAPTERS_TYPES_ATT);
			if (statsusTypes != null && statsusTypes.trim().length() > 0)
			{
				StringTokenizer tokens = new StringTokenizer(statsusAdaptersTypes, ",");
				// countTokens is read before any nextToken call, so the array length equals the
				// token count, e.g. "DATA,LOG" gives a two-element array.
				String[] adapters = new String[tokens.countTokens()];
				for (int i = 0; i < adapters.length; i++)
					adapters[i] = tokens.nextToken();
				routine.setStatusAdaptersTypes(adapters);
			}				
				
			
		}
		// The info object is built even when routine is null, but it is only attached to a
		// non-null paradigm.
		RoutineParadigmInfo info = createRoutineParadigmInfo(elem);
		if (routine != null)
		{
			routine.setRoutineInfo(info);
			// addStatusAdapters runs after parsing, so the adapter types it sets replace any
			// parsed above unless a subclass overrides it.
			this.addStatusAdapters(routine);
		}
		return routine;
	}

	public Element getRoutineParadigmDescriptor(Document doc, RoutineParadigm paradigm)
	{
		Element elem = null;

		try
		{
			elem = doc.createElement(ROUTINE_ELE);
			// routineBuilderKey records this builder's runtime class, so a subclass writes its own
			// name and XMLRoutinesParadigmBuilder re-creates that subclass when the element is
			// read back.
			elem.setAttribute(ROUTINE_BUILDER_KEY, getClass().getName());
			elem.setAttribute(ROUTINE_CLASS_KEY, paradigm.getClass().getName());
			elem.setAttribute(ROUTINE_ID_ATT, paradigm.getId());
			elem.setAttribute(ROUTINE_NAME_ATT, paradigm.getName());
			// Description is the only attribute guarded against null here.
			if (paradigm.getDescription() != null)
				elem.setAttribute(ROUTINE_DESCRIPTION_ATT, paradigm.getDescription());
			elem.setAttribute(ROUTINE_TRANSACTION_ID_ATT, paradigm.getTransactionParadigmId());
			elem.setAttribute(ROUTINE_LOGIC_TYPE_ATT, String.valueOf(paradigm.getLogicType()));
			// systemState is always written, so reading the element back sets it explicitly rather
			// than leaving the paradigm's default.
			elem.setAttribute(ROUTINE_SYSTEM_STATE_ATT, String.valueOf(paradigm.getSystemState()));

			Element infoElement = getRoutineParadigmInfosElement(doc, paradigm);

			if (infoElement != null)
				elem.appendChild(infoElement);			

		}
		catch (Exception e)
		{
			// The exception itself is not logged; the caller still receives the partly filled
			// element, or null if createElement failed.
			log.error("failed to create element for routine paradigm "+paradigm.getName());
		}

		return elem;
	}
	
	private Element getRoutineParadigmInfosElement(Document doc, RoutineParadigm routine)
	{
		Element elem = null;
		try
		{
			elem = doc.createElement(ROUTINE_INFOS_ELE);			    	        
			
			// If getRoutineInfo() returns null, the resulting exception is caught below and the
			// empty routineInfos element is returned.
			Properties prop = routine.getRoutineInfo().getInfoProperties();
			
			Iterator iter = prop.keySet().iterator();
			String key , value;
			Element e;			
			while (iter.hasNext())
			{
				key = (String) iter.next();
				// Properties.getProperty returns null for non-String values, so such entries are
				// skipped rather than written.
				value = prop.getProperty(key);
				if (value != null)
				{
					e = getRoutineParadigmInfoElement(doc, routine, key, value);
					if (e != null)
						elem.appendChild(e);	
				}
			}		
		}
		catch (Exception e)
		{
			log.error(new StringBuilder().append("failed to create filters element for transaction ").append(routine.getName()).toString(), e);
		}

		return elem;
	}
	
	private Element getRoutineParadigmInfoElement(Document doc, RoutineParadigm routine, String key, String value)
	{
		Element elem = null;
		elem = doc.createElement(ROUTINE_INFO_ELE);
		// Each entry repeats the owning paradigm's id; createRoutineParadigmInfo does not read
		// this attribute back.
		elem.setAttribute(ROUTINE_PARADIGM_ID_ATT, routine.getId());
		elem.setAttribute(ROUTINE_INFO_KEY_ATT, key);
		elem.setAttribute(ROUTINE_INFO_VALUE_ATT, value);		
		
		return elem;
	}
	
	private RoutineParadigmInfo createRoutineParadigmInfo(Element elem)
	{
		RoutineParadigmInfo info = new RoutineParadigmInfo();
		
		Element infosElem = XMLUtil.getElementByTagName(elem, ROUTINE_INFOS_ELE);		
		
		if (infosElem != null)
		{
			// getElementsByTagName searches every descendant of routineInfos, not only its direct
			// children.
			NodeList nl = infosElem.getElementsByTagName(ROUTINE_INFO_ELE);
			Element e;
			String key , value;
			
			for (int i = 0; i < nl.getLength(); i++)
			{
				e = (Element) nl.item(i);
				
				// Absent attributes come back as empty strings, so a routineInfo without infoValue
				// adds its key with an empty value.
				key = e.getAttribute(ROUTINE_INFO_KEY_ATT);
				value = e.getAttribute(ROUTINE_INFO_VALUE_ATT);
				
				info.addProperty(key, value);
			}							
		}
		
		return info;	
	}

	/**
	 * Sets the default status adapter types of the paradigm.
	 */
	protected void addStatusAdapters(RoutineParadigm paradigm) 
	{
		// The single type "DATA" is what every paradigm built by createRoutineParadigm ends with,
		// unless a subclass overrides this method.
		String[] adapters = new String[]{"DATA"};
		paradigm.setStatusAdaptersTypes(adapters);
		
				
	}
}
