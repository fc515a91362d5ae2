/*
 * Holds a set of regular expressions with an event window and decides whether a list of log events
 * fits them. The settings round-trip through XML: getConfiguration writes a LogSignature element
 * with fromIndex, numOfEvents and one Pattern child per non-null expression, and setConfiguration
 * reads the same shape back. isValidate then checks the events against the patterns inside that
 * window.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LogAdminSignature
{
	protected Logger log = Logger.getLogger(LogAdminSignature.class);
	
	public static final String LOG_SIGNATURE_ELE = "LogSignature";
	public static final String PATTERN_ELE       = "Pattern";
	
	public static final String VALUE_ATT         = "value";
	public static final String FROM_INDEX_ATT    = "fromIndex";
	public static final String NUM_OF_EVT_ATT    = "numOfEvents";
	
	protected Pattern[] patterns;
	protected int fromIndex = 0;
	/**
	 * A value of -1 lets the window run to the end of the events.
	 */
	protected int numOfEvents = -1;
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(LOG_SIGNATURE_ELE);
		
		elem.setAttribute(FROM_INDEX_ATT, String.valueOf(getFromIndex()));
		elem.setAttribute(NUM_OF_EVT_ATT, String.valueOf(getNumOfEvents()));
		
		
		if(patterns!=null)
		{
			for(int i=0; i<patterns.length; i++)
			{
				if(patterns[i]!=null)
				{
					Element e = doc.createElement(PATTERN_ELE);
					e.setAttribute(VALUE_ATT, patterns[i].pattern());
					
					elem.appendChild(e);
				}
			}			
		}
		return elem;
	}
	
	public void setConfiguration(Element elem)
	{
		setFromIndex(XMLUtil.getAttribute(elem, FROM_INDEX_ATT, 0));
		setNumOfEvents(XMLUtil.getAttribute(elem, NUM_OF_EVT_ATT, -1));
		
		List  list = XMLUtil.getChildsElementsByTagName(elem, PATTERN_ELE);
		if(list!=null)
		{
			Pattern[] newPatterns = new Pattern[list.size()];
			
			for(int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get(i);
				// A missing value or one that fails to compile leaves a null slot, which
				// isValidate skips.
				String val = XMLUtil.getAttribute(e, VALUE_ATT, null);
				if(val!=null)
				{
					try 
					{
						newPatterns[i] = Pattern.compile(val);
					} catch (Exception ex) {
						log.error("Failed to compile pattern " + val, ex);
					}
				}				
			}
			
			patterns = newPatterns;
		}
	}
	
	public boolean isValidate(String[] events)
	{
		boolean result = false;
		// No events, no patterns or a start past the last event all give false.
		if(events==null || patterns==null || fromIndex>=events.length)
			return false;
		
		for(int i=0; i<patterns.length; i++)
		{
			if(patterns[i]!=null)
			{
				boolean find = false;
				// The window starts at fromIndex and covers numOfEvents events, so fromIndex 2 and
				// numOfEvents 3 check events 2, 3 and 4; a pattern must match one whole event
				// somewhere in it.
				for(int j=fromIndex; ((j<events.length) && ((numOfEvents==-1) || (j<fromIndex+numOfEvents))); j++)
				{
					if(patterns[i].matcher(events[j]).matches())
					{
						find = true;
						break;
					}
				}
			
				if(!find)
					return false;
				// Stays false when every slot is null, so a signature with no usable pattern never
				// validates.
				result = true;
			}
		}
		
		return result;
	}

	public int getFromIndex()
	{
		return fromIndex;
	}

	public void setFromIndex(int fromIndex)
	{
		this.fromIndex = fromIndex;
	}

	public int getNumOfEvents()
	{
		return numOfEvents;
	}

	public void setNumOfEvents(int numOfEvents)
	{
		this.numOfEvents = numOfEvents;
	}

	public Pattern[] getPatterns()
	{
		return patterns;
	}

	public void setPatterns(Pattern[] patterns)
	{
		this.patterns = patterns;
	}
}
