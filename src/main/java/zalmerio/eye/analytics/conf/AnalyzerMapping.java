/*
 * Reads one analyzer's configuration from an XML element: an analyzer key attribute and a list of
 * AnalyzerField entries, each built, configured from its own element and then registered through
 * addAnalyzerField. Registration keeps the field list and a key-to-computation-logic-id map in
 * step. Writing the configuration back returns null.
 */
package zalmerio.eye.analytics.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnalyzerMapping implements XmlCofingFile {
	
	public static final String ANALYZER_KEY_ATT = "analyzerKey";
	public static final String ANALYZER_FIELDS_TAG = "AnalyzerFields";
	protected String analyzerKey;
	protected List analyzerFields = new ArrayList();
	
	//used to speed up the access to fields computation logic
	protected HashMap fieldsToComputationLogics  = new HashMap();
		
	public AnalyzerMapping()
	{
		
	}

	public String getAnalyzerKey()
	{
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey)
	{
		this.analyzerKey = analyzerKey;
	}

	public List getAnalyzerFields()
	{
		return analyzerFields;
	}

	public void setAnalyzerFields(List analyzerFields)
	{
		this.analyzerFields = analyzerFields;
	}
	
	public void addAnalyzerField(AnalyzerField field)
	{
		// A field already in the list by equals is not added twice, but the map below is still
		// updated, so a later field with the same key replaces the earlier logic id.
		if(!analyzerFields.contains(field))
		{
			analyzerFields.add(field);
		}
		//check if we need to add to this hash!
		String fieldLogicId = field.getComputationLogicId();
		// Null or empty logic ids are skipped, so the map only holds fields that name a
		// computation logic.
		if(fieldLogicId != null && fieldLogicId.length() > 0)
		{
			fieldsToComputationLogics.put(field.getKey(), fieldLogicId);
		}	
		
	}
	
	
	//writing the configuration is not supported
	public Element getConfiguration(Document doc) 
	{
		return null;
	}

	public void setConfiguration(Element elem) 
	{	
		// A null element leaves the key and fields unchanged.
		if(elem == null)
		{
			return;
		}
		setAnalyzerKey(elem.getAttribute(ANALYZER_KEY_ATT));
		
		Element analyzerFieldsElement = XMLUtil.getFirstElementByTagName(elem, ANALYZER_FIELDS_TAG);
				
		if(analyzerFieldsElement != null)
		{
			List analyzerFieldElements = XMLUtil.getChildsElementsByTagName(analyzerFieldsElement, "AnalyzerField");
			if(analyzerFieldElements != null && analyzerFieldElements.size() > 0)
			{
				Element analyzerFieldElement = null;
				AnalyzerField field = null;
				for(int i = 0; i < analyzerFieldElements.size(); i++)
				{
					field = null;
					analyzerFieldElement = (Element)analyzerFieldElements.get(i);
					// With a classKey the Configurator builds the instance; a result that is not
					// an AnalyzerField leaves field null and the entry is skipped without error.
					if(analyzerFieldElement.hasAttribute("classKey"))
					{
						Object o = Configurator.createInstance(analyzerFieldElement);
						if(o instanceof AnalyzerField)
						{
							field = (AnalyzerField)o;
						}
					}
					else
					{
						field = new AnalyzerField();
					}
					
					if(field != null)
					{
						field.setConfiguration(analyzerFieldElement);
						addAnalyzerField(field);
					}//end if	field !=null			
				}//end for i
			}//end if analyzerFieldElements != null
		}//end if analyzerFieldsElement != null	
	}

	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("AnalyzerMapping: ");
		buffer.append("analyzerKey = ");
		buffer.append(analyzerKey);
		buffer.append(", ");
		// Fields are joined by ", " with no separator after the last one.
		for(int i = 0; i < analyzerFields.size(); i++)
		{
			buffer.append(analyzerFields.get(i));
			if(i < (analyzerFields.size() - 1))
			{
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}

}
