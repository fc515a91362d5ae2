/*
 * Extends the log admin handler with file-name rewriting and date detection for handlers built on
 * predefined patterns. Its XML adds a FileNameExt child holding ReplacePattern entries plus the
 * full-path and dynamic-date flags, and setConfiguration reads these back after the parent's
 * settings. Subclasses rewrite a file's name or path through the replace patterns, test events
 * against LogAdminSignature sets, and fill a date token from detected events.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.log.DetectionLogAdminRequest;
import zalmerio.eye.knowledge.log.DetectionLogAdminResponse;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

public abstract class PrePatternLogAdminHandler extends LogAdminHandler
{
	public static final String FILE_NAME_EXT_ATT       = "FileNameExt";
	public static final String IS_FULL_PATH_EXT_ATT    = "isFullPath";
	public static final String DYNAMIC_DATE_ATT    	   = "dynamicDate";
	
	protected ReplacePattern[] fileReplaceStatments = new ReplacePattern[0];
	protected boolean isFileFullPath = false;
	protected boolean dynamicDate = false;
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
	
		// The element is written even with no replace patterns, so the two flags are always
		// stored.
		Element e = doc.createElement(FILE_NAME_EXT_ATT);
		if(fileReplaceStatments!=null)
		{
			for(int i=0; i<fileReplaceStatments.length; i++)
			{
				Element e1 = fileReplaceStatments[i].getConfiguration(doc);
				if(e1!=null)
					e.appendChild(e1);
			}
		}
		
		e.setAttribute(IS_FULL_PATH_EXT_ATT, String.valueOf(isFileFullPath()));
		e.setAttribute(DYNAMIC_DATE_ATT, String.valueOf(isDynamicDate()));
		
		elem.appendChild(e);
		
		return elem;
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	
		Element e = XMLUtil.getFirstElementByTagName(elem, FILE_NAME_EXT_ATT);
	
		if(e!=null)
		{
			List list = XMLUtil.getChildsElementsByTagName(e, "ReplacePattern");
			
			if(list!=null)
			{
				// The array is rebuilt from the XML; when the list is null the earlier patterns
				// stay in place.
				fileReplaceStatments = new ReplacePattern[list.size()];
				
				for(int i=0; i<list.size(); i++)
				{
					Element e1 = (Element)list.get(i);
					fileReplaceStatments[i] = new ReplacePattern();
					fileReplaceStatments[i].setConfiguration(e1);
				}
			}
			
			setFileFullPath(XMLUtil.getAttribute(e, IS_FULL_PATH_EXT_ATT, false));
		}
		
		// The dynamicDate flag is read from FileNameExt when that element exists, otherwise from
		// the handler element itself.
		setDynamicDate(XMLUtil.getAttribute(e!=null ? e : elem, DYNAMIC_DATE_ATT, false));
	}
	
	public void updateInventory(LogAdminInventory inventory)
	{
	    super.updateInventory(inventory);
	    // Registers this handler with the inventory as a pattern handler after the parent's own
	    // update.
	    updatePredefinedInventory(inventory);   
	}
	
	protected void updatePredefinedInventory(LogAdminInventory inventory)
	{
	    if(inventory!=null)
	        inventory.addPatternHandler(this);
	}
	
	protected boolean isSignatureValid(LogAdminSignature[] signatures, String[] events)
	{
		if((signatures==null) || (events==null))
			return false;
		
		// Returns true on the first signature that validates; an empty array gives false.
		for(int i=0; i<signatures.length; i++)
		{
			if(signatures[i].isValidate(events))
				return true;
				
		}
		
		return false;
	}

	public ReplacePattern[] getFileReplaceStatments()
	{
		return fileReplaceStatments;
	}

	public void setFileReplaceStatments(ReplacePattern[] fileReplaceStatments)
	{
		this.fileReplaceStatments = fileReplaceStatments;
	}
	
	protected String updateFileName(File f)
	{
		return updateFileName(f, getFileReplaceStatments(), isFileFullPath());	
	}
	protected String updateFileName(File f, ReplacePattern[] fileReplaceStatments, boolean isFileFullPath)
	{
		// With the full-path flag the replacements run on the whole path, otherwise on the bare
		// file name.
		if(isFileFullPath)
			return updateFileName(f.getPath(), fileReplaceStatments);
		return updateFileName(f.getName(), fileReplaceStatments);
	}
	
	protected String updateFileName(String fileName, ReplacePattern[] fileReplaceStatments)
	{
		if(fileReplaceStatments!=null)
		{
		    // Each replacement works on the output of the one before, so their order matters.
		    for(int i=0; i< fileReplaceStatments.length; i++)
		    {
		        fileName = fileReplaceStatments[i].updatePattern(fileName);
		    }
		    
		    return fileName;
		}
		else
			return fileName;
	}

	public boolean isFileFullPath()
	{
		return isFileFullPath;
	}

	public void setFileFullPath(boolean isFileFullPath)
	{
		this.isFileFullPath = isFileFullPath;
	}
	
	protected String updateMessageNameExpression(String name)
	{
	    if(name==null)
	        return name;
		// Parses the name as a pattern expression and returns the head converter's pattern; a
		// parse failure or a null head returns the name unchanged.
		try
		{
			ZalmerioParser parser = new DefaultZalmerioParser(name);
			parser.parse();
			
			ZalmerioConverter head = parser.getHead();
			
			if(head!=null)
			{
				return head.getPatternToEnd();
			}
		} 
		catch (Exception e) 
		{}
		
		return name;
	}

	public boolean isDynamicDate()
	{
		return dynamicDate;
	}

	public void setDynamicDate(boolean dynamicDate)
	{
		this.dynamicDate = dynamicDate;
	}
	
	protected String checkForDynamicDate(String zalmerioPattern, String[] events)
	{
		KnowledgeLogAdminProcessing processing = new KnowledgeLogAdminProcessing();
		DetectionLogAdminRequest req = new DetectionLogAdminRequest();
		req.setZalmerioPattern(zalmerioPattern);
		req.setCheckForDate(true);
		req.setEvents(events);
		
		// Runs a date-checking detection request over the events and uses only the first
		// response's pattern.
		DetectionLogAdminResponse[] arr =processing.processDetectionRequest(req, new JobStatus());
		
		if(arr!=null && arr.length>0)
		{
			String datePattern = arr[0].getZalmerioPattern();
			if(datePattern!=null && datePattern.length()>0)
			{
				// The regex needs at least one character between date and the closing brace, so
				// {date:d,MM/dd} is replaced but a bare {date} is not; only the first date token
				// changes, and null comes back when nothing was detected.
				return zalmerioPattern.replaceFirst("\\{date[^\\}]+\\}", datePattern);
			}
		}
		
		return null;
	}
	
	protected boolean isDateIncludeInPattern(String pattern)
	{
		if(pattern==null)
			return false;
		
		// A plain substring test that is true when a date or timestamp token opens anywhere in the
		// pattern.
		if((pattern.indexOf("{date")<0) && (pattern.indexOf("{timestamp")<0))
			return false;
		
		return true;
	}
}
