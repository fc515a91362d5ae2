/*
 * Scores every configured pattern-to-log entry against the sample events of a request and returns
 * the entries that parse them. processSyntax walks the site's pattern list and calls
 * verifyPattern, which builds records from the events with each pattern's configured builder.
 * verifyPattern checks each record with verifyRecord against the pattern's mask. VerifyResult
 * carries the record and line accuracy and the column count back to processSyntax, which wraps
 * them in LogAdminResult objects. Patterns containing a date or timestamp token take precedence:
 * once one matches, undated matches are discarded, so the output never mixes dated and undated
 * results.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.PatternToLogInfo;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.LogAdminTemplatePattern;
import zalmerio.eye.knowledge.log.prepattern.PrePatternLogAdminHandler;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class UserPatternLogAdminHandler extends PrePatternLogAdminHandler{

	public UserPatternLogAdminHandler() 
	{
		super();
	}
	
public Element getConfiguration(Document doc) {
	return super.getConfiguration(doc);
}

public void setConfiguration(Element elem) {
	super.setConfiguration(elem);
}

	/**
	 * Wraps the given template file in a new LogAdminTemplatePattern without reading it.
	 */
	protected LogAdminTemplatePattern createLogAdminTemplatePattern(File file) {
		LogAdminTemplatePattern result = new LogAdminTemplatePattern();
		result.setTemplateFile(file);
		return result;
	}

	@Override
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,LogAdminInventory inventory,LogAdminRequest request)
	{
		// Every registered pattern is tried in array order, and that order decides which undated
		// patterns get scored before the first dated match stops them.
		PatternToLogInfo patterns[] = SiteManagment.getInstance().getPatternsToLogMnager().getPatternsToLogsArr();
		
		ArrayList list = new ArrayList();
		ArrayList noDateList = new ArrayList();
		
		String events[] = request.getEvents();
		if (events == null || patterns == null) return new LogAdminResult[0];

		long start = System.currentTimeMillis();

		// once a pattern with a date matched, patterns without a date are skipped
		boolean foundDatePattern = false;
		for (int i = 0 ; i < patterns.length ; i++)
		{
			// Lowercased only for the token check below, so {Date} or {TIMESTAMP} also count as
			// dated; the result stores the unmodified pattern text.
			String pat = patterns[i].getPatterns().toLowerCase();
			boolean useDate = false;
			if ((pat.indexOf("{date") < 0) && (pat.indexOf("{timestamp")<0))
			{
				if (foundDatePattern) continue;
			}
			else useDate = true;
			
			VerifyResult verResult = verifyPattern(patterns[i], events);
			// A null result means verifyPattern rejected the first 20 records outright; -1 and 0
			// both fail the test below.
			double accuracy = verResult == null ? -1 : verResult.accuracy;
			
			
			if (accuracy <= 0) {
			}
			else 
			{
				// Clearing here, together with the skip above, means any dated match leaves
				// noDateList empty at the end.
				if (useDate)  {foundDatePattern = true;noDateList.clear ();};

				String name = request.getFile() == null ? null : request.getFile().getName();
				String logId = patterns[i].getFirstLogId();
				// Stays empty when the pattern has no log id, no browser is found, or the lookup
				// throws.
				String sourcName = "";
				if ((logId != null) && (logId.length() > 0))
					try
					{
						LogBrowsingManager browser = SiteManagment.getInstance ().getLogBrowserManager (logId,true,false);
						if (browser != null) sourcName = browser.getName ();
					}
					catch(Exception e)
					{e = null;}
					
				LogAdminResult result = new LogAdminResult();
				result.setZalmerioPattern(patterns[i].getPatterns());
				result.setSourceName(sourcName);
				result.setNameExpression(name);
				result.setAccuracyLevel(accuracy);
				result.setAccuracyLinesLevel(verResult.accuracyLines);
				result.setNumColumns(verResult.columnsCount);
				result.setUseDate(isDateIncludeInPattern(patterns[i].getPatterns ()));
				if (useDate) list.add(result);
				else noDateList.add (result);
			}
		}

		// Either list or noDateList is empty at this point, so the output is dated results alone
		// or undated results alone, each in pattern order.
		list.addAll(noDateList);
		
		return (LogAdminResult[])list.toArray(new LogAdminResult[list.size()]);
	}

	
	/**
	 * Returns a VerifyResult with accuracy -1 when there is no builder element, the builder cannot
	 * be created, or it is neither a log nor an XML builder; returns null when the first 20
	 * records all fail.
	 */
	protected VerifyResult verifyPattern(PatternToLogInfo patternInfo,String[] events)
	{
		Element builderElem = patternInfo.getLinearBuilderElem ();
		VerifyResult result = new VerifyResult();
		if (builderElem == null) return result;
		LinearRecordBuilder builder = null;
		
		try
		{
			builder = (LinearRecordBuilder)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER", builderElem.getAttribute ("classKey"));
			if (builder == null) return result;

			if (builder instanceof LogRecordBuilder)
			{
				LogRecordBuilder lrb = (LogRecordBuilder)builder;
									
				// The configured DataSource child is removed before configuring, so the builder
				// reads the request's events through the StringsDataSource set next instead of its
				// own source; the removal edits builderElem itself.
				Element dataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
				if (dataElem != null)
					builderElem.removeChild(dataElem);
				
				builder.setConfiguration(builderElem);
				StringsDataSource ds = new StringsDataSource(events);
				lrb.setDataSource(ds);
			}
			else if (builder instanceof XMLRecordBuilder)
			{
				XMLRecordBuilder xrb = (XMLRecordBuilder)builder;
				Element xmldataElem = XMLUtil.getFirstElementByTagName(builderElem, "DataSource");
				if (xmldataElem != null)
				{
					// For XML builders the outer DataSource element stays and only its nested
					// DataSource is dropped; the events are then passed to the builder's own data
					// source.
					Element dataElem = XMLUtil.getFirstElementByTagName(xmldataElem, "DataSource");
					if (dataElem != null)
						xmldataElem.removeChild(dataElem);
				}
					
				builder.setConfiguration(builderElem);
				StringsDataSource ds = new StringsDataSource(events);
				xrb.getDataSource().setDataSource(ds);
			}
			else builder = null;
			
			if (builder != null)
			{
				// Keeps each record's source text so the lines it spans can be counted below.
				builder.setAddOrigDataToResult(true);
				double suc = 0,fail = 0,total = 0;
				Record rec = null;
				double sucLines = 0;
				
				while ((rec = builder.buildNextRecord()) != null)
				{
					// Records of special type 2 always count as failures, as do records the mask
					// rejects.
					if (!rec.isSpecialType(2) && verifyRecord(rec,patternInfo.getMask ()))
					{
						// The column count comes from the first accepted record only.
						if (result.columnsCount == -1) result.columnsCount = rec.getSize ();
						
						suc++;
						String origMsg = rec.getOriginalData() == null ? null : rec.getOriginalData().toString ();
						if ((origMsg != null) && (origMsg.length() > 0))
						{
							// An accepted record whose original text spans three lines adds 3 to
							// sucLines; empty or missing text adds 1.
							BufferedReader reader = new BufferedReader(new StringReader (origMsg));
							while(reader.readLine() != null) sucLines ++;
							reader.close ();
						}
						else sucLines++;
					}
					else fail++;
					
					total++;

					// Twenty failures in the first twenty records abandon the pattern with null.
					if ((fail == 20) && (total == 20)) return null;
					// Stops early after more than 100 records when none failed, or when over 100
					// succeeded with fewer than 20 failures; otherwise every event is consumed.
					if ((total > 100) && (((suc > 5) && (fail == 0)) || ((suc > 100) && (fail < 20)))) break;
				}
				
				if (total > 0)
				{
					// Example: 8 accepted and 2 rejected records give accuracy 80; if the 8 span
					// 12 lines, accuracyLines is 8 / (12 + 2) * 100, about 57.1, so multi-line
					// records lower the line score.
					result.accuracy = total == 0 ? -1 : (suc / total) * 100;
					result.accuracyLines = total == 0 ? -1 : (suc / (sucLines+fail)) * 100;
				}

				return result;
			}
		}
		catch (Exception e)
		{e.printStackTrace(); e = null;}
		
		return result;
	}

	/**
	 * Checks each field against the mask column of the same index; a null mask accepts every
	 * record, and column types other than number, choice, priority and date are not checked.
	 */
	protected boolean verifyRecord(Record rec,RecordMask mask)
	{
		if (mask == null) return true;
		boolean firstDate = true;
		
		MaskColumn columns[] = mask.getMaskColumns();
		for (int i = 0 ; i < columns.length ; i++)
		{
			MaskColumn maskColumn = columns[i];
			
			if (maskColumn.getType().equals("number"))
			{
				Object obj = rec.getFieldAt(i);
				if (obj == null) continue;
				
				String str = obj.toString().trim();
				// A blank field passes; anything else must be all digits, so "-5" or "3.2" rejects
				// the record.
				if (str.length() > 0)
				{
					for (int j=0;j<str.length();j++)
						if (!Character.isDigit(str.charAt(j)))
						return false;
				}
			}
			else if (maskColumn.getType().equals("choice") || maskColumn.getType().equals("priority"))
			{
				Object obj = rec.getFieldAt(i);
				if (obj == null) continue;
				
				String str = obj.toString().trim();
				// Matching is case-insensitive on the trimmed text; a field matching no choice
				// rejects the record.
				ChoiceMask choiceMask = (ChoiceMask)maskColumn;
				String choices[] = choiceMask.getChoices();
				
				boolean result = false;
				for (int j = 0 ; j < choices.length ; j++)
				{
					if (choices[j].equalsIgnoreCase (str))
					{
						result = true;
						break;
					}
				}
				
				if (!result) return false;
			}
			else if (maskColumn.getType().equals("date"))
			{
				Object obj = rec.getFieldAt(i);
				if (obj == null)
				{
					// firstDate is never set to false, so with no date column index (-1) any null
					// date field rejects; with an index set, only a null at that index rejects.
					if (
						((mask.getDateColumnIndex() == -1) && firstDate) || (i == mask.getDateColumnIndex()))
					return false;
					firstDate = true;
					continue;
				}
				
				// Non-Date values are accepted without a range check.
				if (!(obj instanceof Date)) continue;
				Date date = (Date)obj;
				
				// reject dates older than ten years or more than a week ahead
				long time = date.getTime();
				long day = DateUtil.DAY_UNIT;
				long now = System.currentTimeMillis();
				if ((now - time) > (day * 365 * 10)) return false;
				if ((time - now) > (day*7)) return false;
			}			
		}

		return true;
	}

	/**
	 * Fields default to -1, meaning not measured; processSyntax reads all three.
	 */
	static class VerifyResult
	{
		double accuracy = -1,accuracyLines = -1;
		int columnsCount = -1;
	}
	

}
