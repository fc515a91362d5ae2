/*
 * Detects a log pattern by matching sample events against a configured header regular expression
 * and rewriting the captured text into a pattern. setConfiguration and getConfiguration keep the
 * header regex, its preferred group numbers and the FieldHeader token-to-pattern pairs in an XML
 * element. setConfiguration must run before processSyntax, since parseHeader returns null while no
 * headers are loaded. processSyntax tries events in order through parseHeader, stops at the first
 * that yields a pattern, and scores that pattern over all events with ResultVerification,
 * returning at most one result.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.util.XMLUtil;

public class HeaderPatternLogAdminHandler  extends AppPatternLogAdminHandler{

	public HeaderPatternLogAdminHandler() {
		super();
	}

	/**
	 * Attribute names used both when writing and when reading the XML configuration.
	 */
	public static final String HEADER_PATTERN_ATT = "headerPattern";
	public static final String HEADER_PATTERN_GROUPS_ATT = "headerPatternGroups";

	/**
	 * Token-to-pattern pairs applied in array order by parseHeader; null disables detection.
	 */
	protected PatternFieldHeader headers[] = null;
	protected String headerPattern = null;
	/**
	 * Group numbers tried in order; null means group 1 is used.
	 */
	protected int headerPatternGroups[] = null;

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if (getHeaderPattern() != null)
			elem.setAttribute(HEADER_PATTERN_ATT,getHeaderPattern());
		
		// Written as a comma list, so {3,1} becomes "3,1", the form setConfiguration splits.
		if (headerPatternGroups != null){
			StringBuffer buffer = new StringBuffer();
			for (int i =0; i<headerPatternGroups.length; i++){
				if (i>0){
					buffer.append(",");
				}
				buffer.append(headerPatternGroups[i]);
			}
			elem.setAttribute(HEADER_PATTERN_GROUPS_ATT,buffer.toString());
		}				
		
		if (headers != null)
		{
			for (int i = 0 ; i < headers.length ; i++)
			{
				Element e = headers[i].getConfiguration (doc);
				if (e != null) elem.appendChild (e);
			}
		}
		
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing attribute sets the header pattern to null, but a missing groups attribute
		// leaves earlier group numbers in place.
		setHeaderPattern(XMLUtil.getAttribute(elem,HEADER_PATTERN_ATT,null));
		String groups = XMLUtil.getAttribute(elem,HEADER_PATTERN_GROUPS_ATT,null);
		if ((groups != null) && (groups.length() > 0)){
			String[] arr = groups.split(",");
			int[] headerPatternGroups;
			headerPatternGroups = new int[arr.length];
			for (int i = 0; i<arr.length; i++){
				// Each part is parsed as is, so spaces or non-numbers throw NumberFormatException.
				headerPatternGroups[i] = Integer.parseInt(arr[i]);
			}
			setHeaderPatternGroups(headerPatternGroups);
		}

		List list = XMLUtil.getChildsElementsByTagName (elem, "FieldHeader");
		if (list != null)
		{
			// Replaces earlier headers only when a child list is returned; each FieldHeader
			// element configures one PatternFieldHeader.
			headers = new PatternFieldHeader[list.size()];
			for (int i=0;i<list.size();i++)
			{
				Element e = (Element)list.get(i);
				PatternFieldHeader header = new PatternFieldHeader();
				header.setConfiguration(e);
				headers[i] = header;
			}
		}
	}

	public LogAdminResult[] processSyntax(KnowledgeSharedData data,LogAdminInventory inventory,LogAdminRequest request)
	{
		// Nothing is detected unless the request asks for automatic detection.
		if (!request.isDoAutomaticDetection()) return new LogAdminResult[0];
		
		ArrayList list = new ArrayList();
		String events[] = request.getEvents();
		
		// signatures comes from the superclass; when any are set and they don't validate against
		// the events, no result is returned.
		if ((events == null) || (signatures != null && signatures.length > 0 && !isSignatureValid(signatures,events))) 
			return new LogAdminResult[0];
		
		String pattern = null;
		for (int i = 0 ; i < events.length ; i++)
		{
			if ((signatures != null && signatures.length > 0 && !isSignatureValid(signatures,events))) continue; 
			
			pattern = parseHeader(events[i]);
			if ((pattern != null) && (pattern.length() > 0))  break;
		}

		if ((pattern != null) && (pattern.length() > 0))
		{
			ResultVerification verification = new ResultVerification(getSourceName(),getVerificationInfo ());
			// The first non-empty pattern found is scored over every event and kept only with a
			// positive accuracy.
			LogAdminResult result = verification.getResultForNode(events,pattern);
			if ((result != null) && (result.getAccuracyLevel() > 0))
				list.add(result);
		}
		
		return (LogAdminResult[])list.toArray(new LogAdminResult[list.size()]);
	}
	
	/**
	 * Returns null when there are no headers, no header pattern, or the event doesn't match in
	 * full.
	 */
	public String parseHeader(String str)
	{
		String pattern;
		if (headers == null) return null;
		
		String headerPattern = getHeaderPattern();
		if (headerPattern != null && headerPattern.length()>0){
			// DOTALL and MULTILINE let a multi-line event match, and matches() requires the whole
			// string to fit.
			int flags = Pattern.DOTALL | Pattern.MULTILINE;
			Pattern pat = Pattern.compile(headerPattern,flags);
			Matcher matcher = pat.matcher(str);
			String category;
			if (matcher.matches()) {
				pattern = null;
				// Example: with groups {3,1}, an empty group 3 and group 1 "abc" give "abc"; a
				// group number above the regex's group count throws IndexOutOfBoundsException.
				if (headerPatternGroups != null){
					for (int i=0; i<headerPatternGroups.length; i++){
						category = matcher.group(headerPatternGroups[i]);
						if ((category != null) && (category.length()>0)){
							pattern = category;
							break;
						}
					}
				} else {
					category = matcher.group(1);
					if ((category != null) && (category.length()>0)){
						pattern = category;
					}
				}
				// When every chosen group is empty, the whole event text is rewritten.
				if (pattern == null){
					pattern = str;
				}
				// replace each header token with its pattern
				for (int i = 0 ; i < headers.length ; i++)
					pattern = pattern.replaceAll(headers[i].getHeaderToken (),headers[i].getZalmerioPattern ());
				return pattern;
			}	
		}	
		return null;
	}

	public String getHeaderPattern() {
		return headerPattern;
	}

	public void setHeaderPattern(String headerPattern) {
		this.headerPattern = headerPattern;
	}

	public int[] getHeaderPatternGroups() {
		return headerPatternGroups;
	}

	public void setHeaderPatternGroups(int[] headerPatternGroups) {
		this.headerPatternGroups = headerPatternGroups;
	}

	
}
