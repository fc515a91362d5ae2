/*
 * Suggests log record patterns for sample events and detects date formats in them, on top of the
 * LogAdminHandler configuration. setConfiguration loads block pairs and compiled block name
 * patterns, and updateInventory registers the handler and caches the pattern inventory; both
 * detection paths hand these three to a fresh SinglePatternDetection. processSyntax detects one
 * node per event, merges the nodes through MultiPatternDetection and turns each merged node into a
 * verified result. processDetectionRequest can first narrow events to the text from a date field
 * on, then counts the date formats found and returns them most frequent first.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.DetectionLogAdminRequest;
import zalmerio.eye.knowledge.log.DetectionLogAdminResponse;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.knowledge.log.pattern.types.PatternDateValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternValue;
import zalmerio.eye.util.XMLUtil;

/**
 * Handler for event pattern detection 
 * Receives a list of events, detects a pattern node for each event and merges the nodes into results.
 * 
 *
 */
public class PatternDetectionHandler extends LogAdminHandler {
	
	/**
	 * Read once when the class loads, defaulting to 10000; a value of -1 turns off truncation in
	 * detectPattern.
	 */
	public static final int MAX_CHARS_IN_LINE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("knowledge.patternDetection.maxCharsInLine", 10000);
	
	public static final String BLOCK_PAIRS_ELE = "BlockPairs";
	public static final String BLOCK_NAME_PATTERNS_ELE = "BlockNamePatterns";
	public static final String PATTERN_ELE = "Pattern";
	public static final String VALUE_ATT = "value";
	
	/**
	 * Set by updateInventory and passed to every SinglePatternDetection; it stays null until that
	 * call has run.
	 */
	protected PatternInventory inv = null;

	/**
	 * Start empty so detection works before setConfiguration; setConfiguration replaces both
	 * arrays.
	 */
	protected PatternPair[] blockPairs = new PatternPair[0];
	
	protected Pattern[] blockNamePattern = new Pattern[0];
	 
	/**
	 * Reads the block pairs and the block name patterns from the configuration element.
	 * @see zalmerio.eye.knowledge.log.LogAdminHandler#setConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setConfiguration(final Element elem) {
		super.setConfiguration(elem);
				
		
		// An absent section yields an empty array, so a reload drops pairs or patterns missing
		// from the new element.
		Element e = XMLUtil.getElementByTagName(elem, BLOCK_PAIRS_ELE);
		List pairsList = new ArrayList();
		
		if (e!= null) {
			List list = XMLUtil.getChildsElementsByTagName(e, "Pair");
			
			for (int i=0; i<list.size(); i++) {
				Element pairElem = (Element) list.get(i);
				
				PatternPair pair = new PatternPair();
				pair.setConfiguration(pairElem);
								
				pairsList.add(pair);
			}
		}
		
		setBlockPairs((PatternPair[]) pairsList.toArray(new PatternPair[pairsList.size()]));
		
		
				
		e = XMLUtil.getElementByTagName(elem, BLOCK_NAME_PATTERNS_ELE);
		List patternsList = new ArrayList();
		
		if (e!= null) {
			List list = XMLUtil.getChildsElementsByTagName(e, PATTERN_ELE);
			
			for (int i=0; i<list.size(); i++) {
				Element patElem = (Element) list.get(i);
				String val = patElem.getAttribute(VALUE_ATT);
				
				// Empty or missing values are skipped; an invalid expression makes Pattern.compile
				// throw PatternSyntaxException, which ends the method before setBlockNamePattern,
				// so the earlier patterns stay while the block pairs are already replaced.
				if (val != null && val.length() > 0) {
					Pattern pat = Pattern.compile(val);
					patternsList.add(pat);				
				}				
			}	
		}
		
		setBlockNamePattern((Pattern[]) patternsList.toArray(new Pattern[patternsList.size()]));
	}
	
	
	/**
	 * Appends BlockPairs and BlockNamePatterns to the superclass element only when non-empty;
	 * pattern() returns the source expression, so setConfiguration recompiles the same regexes.
	 */
	@Override
	public Element getConfiguration(final Document doc) {
		Element elem = super.getConfiguration(doc);
				
		
		if (this.blockPairs != null && this.blockPairs.length > 0) {
			
			Element e = doc.createElement(BLOCK_PAIRS_ELE);
			
			for (int i=0; i<this.blockPairs.length; i++) {
				Element pairElem = blockPairs[i].getConfiguration(doc);
				e.appendChild(pairElem);
			}
			
			elem.appendChild(e);
		}
					
		if (this.blockNamePattern != null && this.blockNamePattern.length > 0) {
			
			Element e = doc.createElement(BLOCK_NAME_PATTERNS_ELE);
			
			for (int i=0; i<this.blockNamePattern.length; i++) {
				Element patElem = doc.createElement(PATTERN_ELE);
				
				patElem.setAttribute(VALUE_ATT, this.blockNamePattern[i].pattern());
				e.appendChild(patElem);
				
			}	
			
			elem.appendChild(e);
		}
		
				
		return elem;
	}
	
	@Override
	public void updateInventory(final LogAdminInventory inventory) {
		super.updateInventory(inventory);
		 
		inventory.addPatternHandler(this);
		
		this.inv = inventory.getPatternInventory();
	}
	
	/**
	 * Returns an empty array when automatic detection is off or there are no events. Events for
	 * which detectPattern returns null are dropped before merging, while the query keeps all
	 * events so each suggestion is verified against the full sample.
	 */
	@Override
	public LogAdminResult[] processSyntax(final KnowledgeSharedData sharedData,
			final LogAdminInventory inventory, final LogAdminRequest request) {
		
		// don't do automatic detection - return no result
		if (! request.isDoAutomaticDetection()) {
			return new LogAdminResult[0];
		}
		
		ArrayList list = new ArrayList();

		String events[] = request.getEvents();
		
		if (events == null) {			
			return new LogAdminResult[0];
		}
			
		PatternDetectionQuery query = new PatternDetectionQuery();
		query.setLines(events);
		
		ArrayList nodesList = new ArrayList();
		
		for (int i=0; i<events.length; i++) {		
			PatternNode node = detectPattern(query, events[i]);
			
			if (node != null)  {
				nodesList.add(node);
			}
		}
		
		detectMultiNodes(query, (PatternNode[]) nodesList.toArray(new PatternNode[nodesList.size()]), list);
		
		return (LogAdminResult[]) list.toArray(new LogAdminResult[list.size()]);
	}	
	
	/**
	 * Runs single-line detection on every query line and discards the returned nodes.
	 */
	public void testDetectPattern(final PatternDetectionQuery query) {
		 String lines[] = query.getLines();
		
		 if (lines != null) {
			 for (int i=0; i<lines.length; i++) {		
				 detectPattern(query, lines[i]);				 
			 }
		 }	

	}
	
	/**
	 * Results are appended to the caller's list in merged-node order, and only those with an
	 * accuracy level above zero are kept.
	 */
	public void detectMultiNodes(final PatternDetectionQuery query, final PatternNode nodes[], final ArrayList list) {
	
		PatternNode mergeNodes[] = mergeMultiNodes(query, nodes);
		
		 if (mergeNodes != null) {
			 for (int i=0; i<mergeNodes.length; i++) {		
				
				 LogAdminResult result = getResultForNode(mergeNodes[i], query);
				 if (result != null && result.getAccuracyLevel() > 0.0) {
					 list.add(result);
				 }
			 }
		 }	

	}
		
	/**
	 * A new ResultVerification per node checks the node's pattern string against every line of the
	 * query.
	 */
	protected LogAdminResult getResultForNode(final PatternNode node, final PatternDetectionQuery query) {
		 
		String zalmerioPattern = node.getZalmerioPattern();				
		 
		ResultVerification verification = new ResultVerification("Automatic Suggestion", getVerificationInfo());
		 
		return verification.getResultForNode(query.getLines(), zalmerioPattern);
	}
	
	public PatternNode[] mergeMultiNodes(final PatternDetectionQuery query, final PatternNode nodes[]) {
		MultiPatternDetection mergeDetect = new MultiPatternDetection();
		
		PatternNode result[] = mergeDetect.detectPattern(query, nodes);
		
		return result;
	}
	
	/**
	 * A line over the limit is cut and the literal text "string" is appended; with the default
	 * 10000, a 12000-character line becomes 10006 characters. A new SinglePatternDetection is
	 * built per call, so no detection state carries over between lines.
	 */
	public PatternNode detectPattern(final PatternDetectionQuery query, String line) {
		
		// check for long strings
		if (line != null && MAX_CHARS_IN_LINE != -1 && line.length()>MAX_CHARS_IN_LINE) {
			line = line.substring(0, MAX_CHARS_IN_LINE) + "string";
		}
		SinglePatternDetection singlePatDetect = new SinglePatternDetection();
		singlePatDetect.setBlockNamePattern(this.blockNamePattern);
		singlePatDetect.setBlockPairs(this.blockPairs);
		singlePatDetect.setInv(this.inv);
		
		return singlePatDetect.detectPattern(query, line);
	}
	
	
	public PatternPair[] getBlockPairs() {
		return blockPairs;
	}
	
	public void setBlockPairs(final PatternPair[] pairs) {
		this.blockPairs = pairs;
	}
	
	public Pattern[] getBlockNamePattern() {
		return blockNamePattern;
	}
	public void setBlockNamePattern(final Pattern[] blockNamePattern) {
		this.blockNamePattern = blockNamePattern;
	}


	/**
	 * Returns null when there are no events, and also when date narrowing collects no events,
	 * including when the builder throws; otherwise returns an array, which is empty when date
	 * checking is off.
	 */
	@Override
	public DetectionLogAdminResponse[] processDetectionRequest(
			final DetectionLogAdminRequest req) {
	
		String events[] = req.getEvents();
		
		if (events == null || events.length == 0) {
			return null;
		}		
	
		String pat = req.getZalmerioPattern();
		if (pat != null && pat.length()>0) {
			
			// When the requested pattern has a date field, everything from its first "{date" on is
			// replaced by "{string}", so the last column of each parsed record holds the text
			// starting at the date. For example "{ip} {date:x} {msg}" becomes "{ip} {string}", and
			// a pattern starting with "{date" becomes just "{string}".
			int index = pat.indexOf("{date");
			if (index >= 0) {
				ArrayList eventsList = new ArrayList();
			
				pat = ( index > 0 ? pat.substring(0, index) : "" ) + "{string}";

				try {
					StringSimpleBuilder builder = new StringSimpleBuilder();
					builder.setEvents(events);
					builder.setRecordPattern(pat);
					builder.updateBuilder();

					LogBrowsingManager lbm = builder.getLogBrowserManager();
					if (lbm != null) {

						// Only the first 100 entries are read; records of special type 2 are
						// skipped, and only String values of the last column are kept, replacing
						// the original events.
						RecordsMaskTableModel model = lbm.getFirstEntries(100);			
						if (model != null && model.getRowCount()>0) {			

							List records = model.getRecords();

							for (int i=0; i<records.size(); i++) {
								Record rec = (Record) records.get(i);

								if (rec.isSpecialType(2)) {
									continue;
								}

								Object obj = rec.getFieldAt(model.getColumnCount()-1);
								if (obj != null && obj instanceof String)
									eventsList.add((String) obj);
							}
						}					
					}							
				} catch (Exception ex) {
					log.error("Failed to processDetectionRequest for pat " + pat + " , " +  req.getZalmerioPattern(), ex);
				}
				
				if (eventsList.size() == 0) {
					return null;
				}
				events = (String[]) eventsList.toArray(new String[eventsList.size()]);
			}
		}
		
		SinglePatternDetection singlePatDetect = new SinglePatternDetection();
		singlePatDetect.setBlockNamePattern(this.blockNamePattern);
		singlePatDetect.setBlockPairs(this.blockPairs);
		singlePatDetect.setInv(this.inv);
		
		ArrayList result = new ArrayList();				
		PatternDetectionQuery query = new PatternDetectionQuery();
		query.setLines(events);
		
		// detect date formats
		if (req.isCheckForDate()) {
			HashMap nodes = new HashMap();
			
			for (int i=0; i<events.length; i++) {		
								
				// Each whole event is wrapped as a single node before its date tokens are
				// converted, and only the first date node found counts for that event.
				PatternNode node = new PatternNode();
				node.setSegmentToken(events[i]);
				
				singlePatDetect.convertDateTokens(query, node);
				
				PatternNode dateNodes[] = PatternDetectionHelper.getPatternNodesByType(node, "date");
				
				if (dateNodes != null && dateNodes.length > 0) {
					PatternNode n = dateNodes[0];
					
					PatternValue val = n.getPatternValue();
					if (val != null) {
						
						// Events whose date values share the same pattern string are counted
						// together, and the first node seen is kept as the representative.
						DetectAdminInfo info = (DetectAdminInfo) nodes.get(val.getZalmerioPattern());
						if (info == null) {							
							info = new DetectAdminInfo();
							info.node = n;
							info.count = 1;
							nodes.put(val.getZalmerioPattern(), info);							
						} else {
							info.count++;							
						}		
					}
				} //end if				
			}
					
			Collection col = nodes.values();
			DetectAdminInfo infoArr[] = (DetectAdminInfo[]) col.toArray(new DetectAdminInfo[col.size()]);
			
			// Sorting puts the most frequent date pattern first; since Arrays.sort on objects is
			// stable, ties keep the map's iteration order.
			if (infoArr.length > 1) {
				Arrays.sort(infoArr);
			}
			
			for (int i=0; i<infoArr.length; i++) {
				DetectAdminInfo detectAdminInfo = infoArr[i];
				
				PatternDateValue dateValue = (PatternDateValue) detectAdminInfo.node.getPatternValue();				
				if (dateValue != null) {					
					DetectionLogAdminResponse res = new DetectionLogAdminResponse();
					res.setZalmerioPattern(dateValue.getZalmerioPattern());
					res.setDateFormat(dateValue.getValue());
					res.setLocale(dateValue.getLocaleId());
										
					result.add(res);			
				}
			}
		}
		
		return (DetectionLogAdminResponse[]) result.toArray(new DetectionLogAdminResponse[result.size()]);
	}
	
	/**
	 * Counts events per date pattern. compareTo orders higher counts first: comparing an entry
	 * with count 5 to one with count 2 gives 2 - 5 = -3, returned as -1, so the 5 entry sorts
	 * first. Equality and hash use only the node, not the count.
	 */
	public static class DetectAdminInfo implements Comparable {
		public PatternNode node = null;
		public int count = 0;
		
		public int compareTo(Object o) {
			DetectAdminInfo other = (DetectAdminInfo) o;
			int result = other.count - count;
			
			return (result > 0 ? 1 : result < 0 ? -1 : 0);
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			
			if (! (obj instanceof DetectAdminInfo)) {
				return false;
			}
			
			DetectAdminInfo other = (DetectAdminInfo) obj;
			
			if (other.node == this.node) {
				return true;
			}
			
			if (other.node == null || this.node == null) {
				return false;
			}
			
			return other.node.equals(this.node);
		}
		
		@Override
		public int hashCode() {
			return this.node == null ? 0 : this.node.hashCode();
		}
		
	}
}
