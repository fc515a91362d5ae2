/*
 * Turns raw entries from a LogDataSource into LogRecords by matching them against the pattern
 * parsers held in a MultiPatternsParser, reading either forward through NextRecordHandler or
 * backward through PrevRecordHandler. Each handler keeps a list of entries already read plus a
 * replay position, so entries consumed while one parser is tried can be fed again to the next
 * parser. A matched record passes through the current parser's transformer, MergeIndexing, the
 * global transformer and the record transformer in that order; an entry no parser accepts becomes
 * an unparsed record. Building calls into the parser and the data source, so setConfiguration, or
 * setDataSource and setPatternParser, must run first.
 */
package zalmerio.eye.data.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * <code>LogRecordBuilder</code> consist simple pattern parser and record
 * next/prev handler
 * 
 */
public class LogRecordBuilder extends LinearRecordBuilder implements Cloneable {
	/**
	 * Joins the text of multi-line entries in both handlers and in checkForPartialPrevRecord.
	 */
	protected static String SEP = System.getProperty("line.separator");
	/**
	 * Read once when the class loads; the default of -1 makes updateRecordData return without
	 * truncating anything.
	 */
	public static final int MAX_COLUMN_SIZE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"linearRecord.maxColumnSize", -1);
	/**
	 * Caps how many raw entries one sub-record scan may read; reaching it makes the sub-pattern
	 * builders return null.
	 */
	public static final int MAX_LINES_PER_RECORD = 10000; // guard against endless loops
	
	
	/**
	 * Its current position decides which PatternsParser getCurrentParser returns, and most methods
	 * below move that position as a side effect.
	 */
	protected MultiPatternsParser multiPatternsParser = null;

	protected LogDataSource ds;

	/**
	 * Field initializers run in declaration order, so ds is still null when both handlers are
	 * created; setDataSource later hands them the real source.
	 */
	protected NextRecordHandler nextHandler = createNextHandler();

	protected PrevRecordHandler prevHandler = createPrevHandler();

	/**
	 * Reference used by getCurrentReference and by reset to reposition the source; null means the
	 * superclass reference applies.
	 */
	protected DataReference currRef;

	protected LogRecordInfo currRec;

	protected MergeIndexing mergeIndexing;

	protected DataPatternTransformer transformer;

	protected RecordTransformer recordTransformer;

	/**
	 * Overridable factory; at field initialization time it passes a null data source.
	 */
	protected NextRecordHandler createNextHandler() {
		NextRecordHandler next = new NextRecordHandler();
		next.setDataSource(ds);
		return next;
	}

	protected PrevRecordHandler createPrevHandler() {
		PrevRecordHandler prev = new PrevRecordHandler();
		prev.setDataSource(ds);
		return prev;
	}

	/**
	 * Every child element is optional, and a missing one leaves the matching member as it was.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			// The data source class is looked up by the element's classKey attribute in the
			// DATA_SOURCE group; if none is found only an error is logged and the previous source
			// stays.
			LogDataSource lds = (LogDataSource) Configuration.getInstance()
					.getClassResourceManager().createObjectByKey("DATA_SOURCE",
							dataElem.getAttribute("classKey"));
			if (lds != null) {
				lds.setConfiguration(dataElem);
				setDataSource(lds);
			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}

		Element e = XMLUtil.getFirstElementByTagName(elem,
				"MultiPatternsParser");
		if (e != null) {
			multiPatternsParser = new MultiPatternsParser();
			multiPatternsParser.setConfiguration(e);
		}

		Element indexingElem = XMLUtil.getFirstElementByTagName(elem,
				"MergeIndexing");
		if (indexingElem != null) {
			MergeIndexing mergeIndexing = new MergeIndexing();
			mergeIndexing.setConfiguration(indexingElem);
			setMergeColumns(mergeIndexing);
		}
		DataPatternTransformer tran;
		Element tranElem = XMLUtil.getFirstElementByTagName(elem,
				"DataPatternTransformer");
		if (tranElem != null) {
			// The concrete transformer class is chosen by Configurator from the element itself,
			// and the same element then configures it.
			tran = (DataPatternTransformer) Configurator
					.createInstance(tranElem);
			tran.setConfiguration(tranElem);
			setTransformer(tran);
		}

		RecordTransformer t;
		tranElem = XMLUtil.getFirstElementByTagName(elem, "RecordTransformer");
		if (tranElem != null) {
			t = (RecordTransformer) Configurator.createInstance(tranElem);
			t.setConfiguration(tranElem);
			setRecordTransformer(t);
		}

	}

	/**
	 * Appends child elements in a fixed order after the superclass part: patterns, data source,
	 * merge indexing, global transformer, record transformer; members that are null are left out.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		addPatternsConfiguration(doc, elem);

		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null)
				elem.appendChild(dsElem);
		}
		if (getMergeIndexing() != null)
			elem.appendChild(getMergeIndexing().getConfiguration(doc));

		if (transformer != null) {
			elem.appendChild(transformer.getConfiguration(doc));

		}
		if (recordTransformer != null) {
			elem.appendChild(recordTransformer.getConfiguration(doc));
		}
		return elem;
	}

	/**
	 * Overridable hook so subclasses can write their own pattern configuration.
	 */
	protected void addPatternsConfiguration(Document doc, Element elem) {
		if (multiPatternsParser != null)
			elem.appendChild(multiPatternsParser.getConfiguration(doc));
	}

	/**
	 * Both handlers read from their own ds field, so they are updated here together with the
	 * builder's field.
	 */
	public void setDataSource(LogDataSource ds) {
		this.ds = ds;
		if (nextHandler != null)
			nextHandler.setDataSource(ds);
		if (prevHandler != null)
			prevHandler.setDataSource(ds);
	}

	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	public void setPatternParser(MultiPatternsParser multiPatternsParser) {
		this.multiPatternsParser = multiPatternsParser;
	}

	public MultiPatternsParser getPatternsParser() {
		return multiPatternsParser;
	}

	/**
	 * After a forward build, lastInfo is the entry that ended the record and will start the next
	 * one, so currRef points at that entry rather than at the record returned.
	 */
	public Record buildNextRecord() {
		LogRecord rec = buildNextMultiPatternRecord();
		if (nextHandler.getLastInfo() != null) {
			currRef = nextHandler.getLastInfo().getDataRef();

		} else {
			clearCurrentRef();
		}
		return rec;
	}

	/**
	 * For backward builds the reference is the built record's own, or cleared when nothing was
	 * built.
	 */
	public Record buildPrevRecord() {
		LogRecord rec = buildPrevMultiPatternRecord();
		if (rec != null) {
			currRef = rec.getDataReference();
		} else {
			clearCurrentRef();
		}

		return rec;
	}

public 	void clearCurrentRef(){
	currRef = null;
}

	public DataReference getCurrentReference() throws Exception {
		if (currRef != null)
			return currRef;
		else
			return super.getCurrentReference();

	}

	/**
	 * Tries each pattern parser in turn from the first. On a match the handler drops history
	 * before its position and the data is transformed; on a miss the replay position goes back to
	 * 0 and the look-ahead is forgotten, so the next parser sees the same buffered entries. For
	 * example, if parser 0 reads three entries and fails, parser 1 replays those three from
	 * recordsList before reading the source.
	 */
	protected LogRecord buildNextMultiPatternRecord() {
		LogRecordInfo info = null;
		multiPatternsParser.reset();
		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			info = buildNextPatternRecord();
			if (info != null && info.hasData()) {
				// Removes the entries this record consumed so the fallback below cannot hand them
				// out again.
				nextHandler.clearRecordsToPosition();
				if(getDataPatternTransformer() != null) {
					DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
					transformerQuery.setMaskData( isMaskData());
					info.setData(getDataPatternTransformer().transformDataPattern(info
						.getData(), info.getHeader() , transformerQuery));
				}
				// Maps the data using the current parser's ID, which must be read before the loop
				// advances the parser.
				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(
							info.getData(), getCurrentParser().getID(), ""));

				}
				// If the transformers leave the record without data, the loop goes on to the next
				// parser.
				transformGlobalData(info);
				if(info.hasData())
					break;

			} else {
				info = null;
				nextHandler.clearPosition();
				nextHandler.setLastInfo(null);
			}
			multiPatternsParser.nextPatternParser();
		}
				// No parser matched but entries were read: the oldest one is removed and returned
				// as an unparsed record.
				if (info == null 
				&& nextHandler.isHavingOldRecords()) {
			info = nextHandler.getFirstLogRecordInfo();
			// Blank entries are skipped by recursion; each call removes one buffered entry, so the
			// recursion ends when the list empties.
			if (nextHandler.isEmpty(info))
				return buildNextMultiPatternRecord();
			// Clearing the data makes getRecord build an unparsed record from the raw text.
			info.setData(null);

		}
		
		return getRecord(info);
	}



/**
 * A PatternsParser is a sequence of sub-patterns; one sub-record is built per sub-pattern until
 * the parser reports isNextLoop. Their fields merge into one array sized by getTotalFieldsCount
 * and their raw texts are joined by mergeValues. If any sub-record is missing, the whole record
 * fails and null is returned.
 */
protected LogRecordInfo buildNextPatternRecord() {
		LogRecordInfo result = buildNextSubPatternRecord();
		getCurrentParser().getSubPatternsCount();
		if (result != null && result.hasData()) {
			Object[] data = new Object[getCurrentParser()
					.getTotalFieldsCount()];
			// Fields no sub-pattern fills stay as the empty string rather than null.
			Arrays.fill(data, "");
			mergeData(data, result.getData());
			LogRecordInfo tmp = result;
			Object val = result.getValue();
			boolean suc = true;
			while (tmp != null && tmp.hasData()
					&& !getCurrentParser().isNextLoop()) {
				tmp = buildNextSubPatternRecord();
				if (tmp != null && tmp.hasData()) {
					mergeData(data, tmp.getData());
					Object tmpVal = tmp.getValue(); //multilines
					val = mergeValues(val, tmpVal);
				} else {
					suc = false;
					break;
				}
			}
			if (suc) {
				result.setData(data);
				result.setValue(val);
			} else {
				result = null;
			}

		}
		return result;
	}

/**
 * Concatenates with no separator, e.g. "a" and "b" give "ab"; a null val counts as "", and a
 * non-String newVal leaves val unchanged.
 */
protected Object mergeValues(Object val, Object newVal){
	String str = null;
	String newStr = null;
	if(newVal != null && newVal instanceof String){
	     newStr = (String) newVal;
	   
	     if(val == null){
	    	str = "";
	    }
	    else if(val instanceof String){
	    	str = (String) val;
	    }
		return str+newStr;
	}
	return val;
}

	/**
	 * Copies by index, so newData must not be longer than data. Entries that are null or
	 * reference-equal to the empty literal are skipped, so a value set by an earlier sub-record is
	 * kept.
	 */
	protected void mergeData(Object[] data, Object[] newData) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] != null && newData[i] != "")
				data[i] = newData[i];
		}
	}

	/**
	 * Widens the array by the transformer's extra column count before calling it; with 5 fields
	 * and 2 extra columns the array grows to 7, slots 5 and 6 start as null, and the transformer
	 * fills them in place, since its return value is not used.
	 */
	protected void transformGlobalData(LogRecordInfo info) {
		if(info.hasData()
				&& transformer != null) {
			int extraCols = transformer.getExtraColumns();
			Object[] data = info.getData();
			if(extraCols > 0) {
				data = info.getData();
				Object[] newData = new Object[data.length + extraCols];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}		
			transformer.transformDataPattern(data,
				info.getHeader());
			info.setData(data);
		}
		
	}

	/**
	 * Starts from the look-ahead entry left by the previous call, or reads a new one, skipping
	 * blank entries by recursion and returning error entries at once. A single-entry sub-pattern
	 * returns the first matching entry. A multi-entry one keeps reading, joining texts with SEP
	 * and reparsing, until an entry matches the following sub-pattern or another parser's first
	 * sub-pattern; that entry is left as lastInfo for the next call. Returns null on no match,
	 * after an exception, or at MAX_LINES_PER_RECORD.
	 */
	protected LogRecordInfo buildNextSubPatternRecord() {
		try {
			LogRecordInfo lastInfo = nextHandler.getLastInfo();
			// lastInfo has already been saved in a local, so clearing the buffer here cannot lose
			// it.
			nextHandler.clear();
			LogRecordInfo currInfo = lastInfo;
			if (currInfo == null) {
				currInfo = nextHandler.buildLogRecordInfo();
				if (currInfo == null)
					return null;
				if(currInfo.isError())
					return currInfo;
				if(nextHandler.isEmpty(currInfo)) {
					return buildNextSubPatternRecord();
				}
				transformData(currInfo);

			} else {
				if(currInfo.isError())
					return currInfo;
				if(nextHandler.isEmpty(currInfo)) {
					return buildNextSubPatternRecord();
				}

				// A look-ahead that already has data is parsed again only when several parsers
				// exist, since it may have been parsed against a different parser.
				if (!currInfo.hasData()
						|| multiPatternsParser.getPatternsParsersCount() > 1)
					transformData(currInfo);
			}

			// May advance the sub-pattern position past optional sub-patterns until one accepts
			// the entry.
			boolean suc = checkForCurrentNextInfo(currInfo);

			LogRecordInfo prevInfo = null;
			nextHandler.append(currInfo);
			SubPatternParser parser = getCurrentParser()
					.getCurrentSubPatternParser();

			// A matching single-entry sub-pattern ends the record at once; a multi-entry one keeps
			// the entry as a candidate and goes on collecting lines.
			if (suc && currInfo.hasData()) {
				prevInfo = currInfo;
				if (parser.isMultiEntries()) {
				} else {
					getCurrentParser().nextPoistion();
					return prevInfo;
				}
			} else if (!suc) {
				return null;
			}
			// After this advance, checkForCurrentNextInfo tests later entries against the
			// following sub-pattern, while the local parser still refers to the multi-entry one
			// being filled.
			getCurrentParser().nextPoistion();

			// Kept so that if only blank entries follow, the record is just the first entry.
			LogRecordInfo firstInfo = (LogRecordInfo) currInfo.clone();
			currInfo = (LogRecordInfo) currInfo.clone();
			boolean isEmptyLines = true;
			boolean firstTimeToEmptyLines = true;

			int numberofLines = 0;
			boolean prevNeedsToTransform = false;
			// Without a partial end pattern, reparsing the joined text is put off until the record
			// ends instead of being done for every line.
			boolean canSkipTransform = parser.isMultiEntries() && !parser.isUsedPartialEndPattern();
			do {
				if(numberofLines >= MAX_LINES_PER_RECORD)
					return null; //safeguard to prevent endless loop
				numberofLines++;
				lastInfo = nextHandler.buildLogRecordInfo();

				// Stored on the handler so that the entry ending this record is the one the next
				// call starts from.
				nextHandler.setLastInfo(lastInfo);
				if (lastInfo == null || lastInfo.isError())
					break;
				transformData(lastInfo);
				// An entry that matches the following sub-pattern, or another parser's start, ends
				// this record.
				if (checkForCurrentNextInfo(lastInfo)
						|| checkForPartialNextParser(lastInfo)) {
					// Only blank lines came after the first entry, so the record is the first
					// entry alone.
					if (isEmptyLines) {
						prevInfo = firstInfo;
					} else if(prevNeedsToTransform) {
						transformData(prevInfo, parser);
					}
					// Nothing has parsed yet, so the ending entry is joined in for one more try;
					// if that parses, clear also drops lastInfo because the entry now belongs to
					// this record.
					if (prevInfo == null || !prevInfo.hasData()) {
						nextHandler.append(lastInfo);
						currInfo.setValue(nextHandler.getValue());
						transformData(currInfo, parser);
						if(currInfo.hasData()) {
							prevInfo = (LogRecordInfo) currInfo.clone();
							nextHandler.clear();
						}
					}
					break;
				}

				// Stays true only while every extra entry is blank.
				if(nextHandler.isEmpty(lastInfo)) {
					isEmptyLines = isEmptyLines || firstTimeToEmptyLines;
				}
				else
					isEmptyLines = false;
				firstTimeToEmptyLines = false;
				nextHandler.append(lastInfo);
				currInfo.setValue(nextHandler.getValue());
				if(canSkipTransform)
					prevNeedsToTransform = true;
				else {
					transformData(currInfo, parser);
					prevNeedsToTransform = false;
				}
				// When each line is reparsed, a parse failure after an earlier success ends the
				// record with the earlier text; the failing entry remains lastInfo and begins the
				// next call.
				if (canSkipTransform || currInfo.hasData()) {
					prevInfo = (LogRecordInfo) currInfo.clone();
				} else {
					if(prevNeedsToTransform)
						transformData(prevInfo, parser);
					if(prevInfo != null && prevInfo.hasData())
						break;
				}
			} while (true);
			// The source ran out or returned an error, so the collected text is settled here the
			// same way as at a normal end.
			if (lastInfo == null || lastInfo.isError()) {
				if (isEmptyLines) {
					prevInfo = firstInfo;
				} else if(prevNeedsToTransform)
					transformData(prevInfo, parser);
			}

			return prevInfo;

		} catch (Exception e) {
			log.error("Error on build Next record", e);
		}
		return null;
	}

	/**
	 * Returns true when the entry already has data, or when a multi-entry sub-pattern's partial
	 * pattern matches it. Otherwise each optional sub-pattern is skipped in turn and the entry
	 * reparsed against the next one; if none accepts it, the position is restored. The entry's
	 * data is overwritten along the way.
	 */
	private boolean checkForCurrentNextInfo(LogRecordInfo info) {
		boolean result = false;
		SubPatternParser parser = getCurrentParser()
				.getCurrentSubPatternParser();
		if (!info.hasData()
				&& (!parser.isMultiEntries() || !checkForPartialTransformData(
						info, parser))) {
			int position = getCurrentParser().getPosition();
			while (!getCurrentParser().isNextLoop() && parser.isEmptiness()) {
				getCurrentParser().nextPoistion();
				transformData(info);
				parser = getCurrentParser().getCurrentSubPatternParser();
				if (info.hasData()) {
					result = true;
					break;
				} else {
					if (parser.isMultiEntries()
							&& checkForPartialTransformData(info)) {
						result = true;
						break;
					}
				}
			}
			if(!result)
				getCurrentParser().setPosition(position);

			return result;
		} else
			return true;
	}

	/*
	 * Check for next pattern that have partial pattern to see if it is needed
	 * to switch to next pattern parser
	 */
	private boolean checkForPartialNextParser(LogRecordInfo info) {
		// Other parsers are checked only once the current parser has reached isNextLoop. A clone
		// is tested so the caller's entry keeps its data, and each other parser's first
		// sub-pattern is tried by its partial pattern when it has one, otherwise by a full parse.
		if (!getCurrentParser().isNextLoop())
			return false;
		try {
			info = (LogRecordInfo) info.clone();
		} catch (CloneNotSupportedException e) {
			return false;
		}
		PatternsParser parser;
		int position = multiPatternsParser.getPosition();
		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {

			if (i == position)
				continue;

			parser = multiPatternsParser.getPatternsParserAt(i);
			SubPatternParser subParser = parser.getSubPatternAt(0);
			if (subParser.isUsedPartialPattern()) {
				if (checkForPartialTransformData(info, subParser)) {
					return true;
				}
			} else {
				transformData(info, subParser);
				if (info.hasData()) {
					return true;
				}
			}
		}
		multiPatternsParser.setPosition(position);
		return false;
	}

	/**
	 * Backward counterpart of buildNextMultiPatternRecord, driven by prevHandler with the same
	 * fallback to an unparsed record.
	 */
	protected LogRecord buildPrevMultiPatternRecord() {
		LogRecordInfo info = null;
		multiPatternsParser.reset();
		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			info = buildPrevPatternRecord();
			if (info != null && info.hasData()) {
				prevHandler.clearRecordsToPosition();
				if(getDataPatternTransformer() != null) {
					DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
					transformerQuery.setMaskData( isMaskData());
					info.setData(getDataPatternTransformer().transformDataPattern(info
						.getData(), info.getHeader() , transformerQuery));
				}

				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(
							info.getData(), getCurrentParser().getID(), ""));

				}
				transformGlobalData(info);
				if(info.hasData())
					break;
			} else {
				info = null;
				prevHandler.clearPosition();
				prevHandler.setLastInfo(null);
			}
			multiPatternsParser.nextPatternParser();
		}
		if (info == null && prevHandler.isHavingOldRecords()) {
			info = prevHandler.getFirstLogRecordInfo();
			if (prevHandler.isEmpty(info))
				return buildPrevMultiPatternRecord();
			info.setData(null);

		}

		return getRecord(info);
	}

	/**
	 * Sub-patterns are matched from last to first. The parser position is saved because a
	 * sub-record build may switch parsers through checkForPartialPrevParser; any such result is
	 * discarded and the position restored.
	 */
	protected LogRecordInfo buildPrevPatternRecord() {
		getCurrentParser().startFromLastPosition();

		int pos = multiPatternsParser.getPosition();
		LogRecordInfo result = buildPrevSubPatternRecord();
		getCurrentParser().getSubPatternsCount();
		if (pos != multiPatternsParser.getPosition())
			result = null;
		if (result != null && result.hasData()) {
			Object[] data = new Object[getCurrentParser()
					.getTotalFieldsCount()];
			Arrays.fill(data, "");

			mergeData(data, result.getData());
			LogRecordInfo tmp = result;
            boolean suc = true;
			while (tmp != null && tmp.hasData()
					&& !getCurrentParser().isNextLoop()) {
				tmp = buildPrevSubPatternRecord();
				if (pos != multiPatternsParser.getPosition())
					tmp = null;

				if (tmp != null && tmp.hasData()) {
					mergeData(data, tmp.getData());
				} else {
					suc = false;
					break;
				}
			}
			if (suc) {
				// The sub-record built last in this backward pass carries the merged data and
				// therefore gives the record its reference; raw texts are not merged here.
				result = tmp;
				result.setData(data);
			} else {
				result = null;
			}
		}
		multiPatternsParser.setPosition(pos);
		return result;
	}

	/**
	 * Reading backward, continuation lines arrive before the line that starts a record. Entries
	 * gather in tmpList, which getValue reverses into file order; each entry that matches the
	 * sub-pattern, partially or fully, triggers a reparse of the text from that entry. The scan
	 * stops once a record exists and a later entry breaks it, or when another parser claims the
	 * gathered entries.
	 */
	protected LogRecordInfo buildPrevSubPatternRecord() {
		try {
			LogRecordInfo lastInfo = prevHandler.getLastInfo();
			prevHandler.clear();
			LogRecordInfo currInfo = lastInfo;
			if (currInfo == null) {
				currInfo = prevHandler.buildLogRecordInfo();
				if (currInfo == null)
					return null;
				if(currInfo.isError())
					return currInfo;
				transformData(currInfo);
			}

			else {
				if(currInfo.isError())
					return currInfo;
				if (!currInfo.hasData()
						|| multiPatternsParser.getPatternsParsersCount() > 1)
					transformData(currInfo);
			}

			LogRecordInfo tmpInfo = null;
			// For multi-entry sub-patterns this also accepts an entry matching the partial end
			// pattern, which is seen first when reading backward.
			boolean suc = checkForCurrentPrevInfo(currInfo);
			LogRecordInfo prevInfo = null;
			prevHandler.append(currInfo);
			SubPatternParser parser = getCurrentParser()
					.getCurrentSubPatternParser();

			// Single-entry sub-patterns return at once; multi-entry ones keep the entry and go on
			// reading older lines.
			if (suc && currInfo.hasData()) {
				prevInfo = currInfo;
				if (parser.isMultiEntries()) {
				} else {
					getCurrentParser().prevPoistion();
					return prevInfo;
				}
			} else if (!suc)
				return null;
			else if ((tmpInfo = checkForPartialPrevParser(currInfo)) != null) {
				// Another parser's first sub-pattern accepted the gathered text, so that record is
				// returned instead.
				getCurrentParser().prevPoistion();
				return tmpInfo;
			}

			getCurrentParser().prevPoistion();
			// Copies keep later parsing from changing the entry already stored in the handler.
			LogRecordInfo firstInfo = (LogRecordInfo) currInfo.clone();
			currInfo = (LogRecordInfo) currInfo.clone();

			int numberofLines = 0;
			do {
				if(numberofLines >= MAX_LINES_PER_RECORD)
					return null; //safeguard to prevent endless loop
				numberofLines++;
				lastInfo = prevHandler.buildLogRecordInfo();
				// Stored so the entry that ends this scan is the starting point of the next call.
				prevHandler.setLastInfo(lastInfo);
				if (lastInfo == null || lastInfo.isError())
					break;
				transformData(lastInfo);

				// An entry that parses by itself ends the scan. If no record exists yet, it is
				// joined in and the gathered text reparsed from it.
				if ((suc = checkForCurrentPrevInfo(lastInfo))
						&& lastInfo.hasData()) {
					if (prevInfo == null || !prevInfo.hasData()) {

						prevHandler.append(lastInfo);
						if ((parser.isUsedPartialPattern() && parser
								.parseForPartialPattern(
										lastInfo.getValue().toString()) != null) 
								|| (!parser.isUsedPartialPattern() && parser
										.parseForPattern(lastInfo.getValue()
												.toString()) != null)) {
							currInfo = (LogRecordInfo) lastInfo.clone();
							currInfo.setValue(prevHandler.getValue());
							transformData(currInfo, parser);
							if (currInfo.hasData()) {
								prevInfo = currInfo;
								prevHandler.setLastInfo(null);
							}
						}
					}
					break;
				} else if (suc && (tmpInfo = checkForPartialPrevRecord(prevInfo,
						lastInfo)) != null) {
					// An entry matching the partial end pattern after a record was found can begin
					// a split record; checkForPartialPrevRecord has already moved the handler.
					break;
				}

				prevHandler.append(lastInfo);
				// An entry that opens the pattern makes the text from it forward a candidate
				// record; a failed parse after an earlier success ends the scan with the earlier
				// record.
				if ((parser.isUsedPartialPattern() && parser
						.parseForPartialPattern(lastInfo.getValue().toString()) != null) 
						|| (!parser.isUsedPartialPattern() && parser
								.parseForPattern(lastInfo.getValue().toString()) != null)) {
					currInfo = (LogRecordInfo) lastInfo.clone();

					currInfo.setValue(prevHandler.getValue());
					transformData(currInfo, parser);
					if (currInfo.hasData())
						prevInfo = currInfo;
					else {
						if (prevInfo != null && prevInfo.hasData()) {
							break;
						}
					}
				} else {
					if (prevInfo != null && prevInfo.hasData())
						break;
				}
			} while ((tmpInfo = checkForPartialPrevParser(lastInfo)) == null);
			// The loop also stops when another parser claims the gathered text, and that record
			// wins.
			if (tmpInfo != null)
				return tmpInfo;
			return prevInfo;
		} catch (Exception ex) {
			log.error("Error on build Next record", ex);
			return null;

		}
	}

	/**
	 * Same optional-sub-pattern skipping as checkForCurrentNextInfo, but backward. A multi-entry
	 * sub-pattern without a partial end pattern always counts as a match, and one with such a
	 * pattern counts only when the entry matches it.
	 */
	private boolean checkForCurrentPrevInfo(LogRecordInfo info) {
		boolean result = false;
		SubPatternParser parser = getCurrentParser()
				.getCurrentSubPatternParser();
		if (!info.hasData()
				&& (!parser.isMultiEntries() || (parser
						.isUsedPartialEndPattern() && !checkForPartialEndTransformData(
						info))))  {
			int position = getCurrentParser().getPosition();
			while (!getCurrentParser().isNextLoop() && parser.isEmptiness()) {
				getCurrentParser().prevPoistion();
				transformData(info);
				parser = getCurrentParser().getCurrentSubPatternParser();
				if (info.hasData()) {
					result = true;
					break;
				} else {
					if (parser.isMultiEntries()
							&& (!parser.isUsedPartialEndPattern() || checkForPartialEndTransformData(info))) {
						result = true;
						break;
					}
				}
			}
			if(!result)
				getCurrentParser().setPosition(position);

			return result;
		} else
			return true;
	}

	/*
	 * Check for prev pattern that have partial pattern to see if it is needed
	 * to switch to next pattern parser
	 */
	private LogRecordInfo checkForPartialPrevParser(LogRecordInfo info) {
		// Used only with more than one parser. For each other parser whose first sub-pattern
		// accepts the entry, the whole gathered text is reparsed with that sub-pattern; the first
		// success switches the parser position to it and drops lastInfo, otherwise the position is
		// restored.
		if (multiPatternsParser.getPatternsParsersCount() <= 1)
			return null;
		PatternsParser parser;
		LogRecordInfo currInfo = null;
		try {
			info = (LogRecordInfo) info.clone();
			int position = multiPatternsParser.getPosition();
			for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
				if (i == position)
					continue;
				parser = multiPatternsParser.getPatternsParserAt(i);
				SubPatternParser subParser = parser.getSubPatternAt(0);
				if (subParser.isUsedPartialPattern()) {
					if (!checkForPartialTransformData(info, subParser)) {
						continue;
					}
				} else {
					transformData(info, subParser);
					if (!info.hasData()) {
						continue;
					}
				}
				if (currInfo == null) {
					currInfo = (LogRecordInfo) info.clone();
					currInfo.setValue(prevHandler.getValue());
				}
				transformData(currInfo, subParser);
				if (currInfo.hasData()) {
					prevHandler.setLastInfo(null);
					multiPatternsParser.setPosition(i);
					return currInfo;
				}
			}
			multiPatternsParser.setPosition(position);
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * Runs when a record exists and lastInfo matches the current sub-pattern's partial end
	 * pattern. It reads older entries until one matches the partial start pattern, then tries each
	 * split point: older entries must parse as the current sub-pattern, and newer ones plus
	 * prevInfo's text as the next sub-pattern. With four list entries, position tries 3, 2 and 1;
	 * at 2 the first part is list[3] and list[2], the second list[1], list[0], then prevInfo.
	 */
	private LogRecordInfo checkForPartialPrevRecord(LogRecordInfo prevInfo,
			LogRecordInfo lastInfo) throws Exception {
		LogRecordInfo result = null;
		if (prevInfo != null && prevInfo.hasData()
				&& checkForPartialEndTransformData(lastInfo)) {
			int lastPosition = prevHandler.getPosition();
			List list = new ArrayList();
			list.add(lastInfo);
			int numberofLines = 0;
			LogRecordInfo info = null;
			while (numberofLines < MAX_LINES_PER_RECORD) {
				numberofLines++;
				info = prevHandler.buildLogRecordInfo();
				if (info == null)
					break;
				list.add(info);
				if (checkForPartialTransformData(info))
					break;
			}
			LogRecordInfo currInfo = new LogRecordInfo();
			int position = list.size();
			StringBuffer buffer = null;
			while (--position > 0) {
				buffer = new StringBuffer();
				int i = list.size();
				while (--i >= position) {
					info = (LogRecordInfo) list.get(i);
					buffer.append(info.getValue().toString());
					if (i > position)
						buffer.append(SEP);
				}
				currInfo.setValue(buffer.toString());
				transformData(currInfo);
				if (currInfo.hasData()) {
					buffer = new StringBuffer();
					int j = position;
					while (--j >= 0) {
						info = (LogRecordInfo) list.get(j);
						buffer.append(info.getValue().toString());
						buffer.append(SEP);
					}
					buffer.append(prevInfo.getValue().toString());
					currInfo.setValue(buffer.toString());
					transformData(currInfo, getCurrentParser()
							.getNextSubPatternParser());
					if (currInfo.hasData()) {
						info = (LogRecordInfo) list.get(position);
						info = (LogRecordInfo) info.clone();
						info.setValue(currInfo.getValue());
						info.setData(currInfo.getData());
						result = info;
						break;
					}

				}
			}

			// If no split works, position ends at 0, so the handler goes back to where it was and
			// list[0], the original lastInfo, is kept; the extra entries stay buffered for replay.
			lastPosition = result == null ? lastPosition : lastPosition
					+ position;
			prevHandler.setPosition(lastPosition);
			prevHandler.setLastInfo((LogRecordInfo) list.get(position));

			return result;
		}
		return result;
	}

	/**
	 * Moves the source back to currRef first, so later reads resume there with empty handler
	 * buffers.
	 */
	public void reset() throws Exception {
		if (currRef != null)
			ds.goToByRef(currRef);

		nextHandler.reset();
		prevHandler.reset();
		clearCurrentRef();
		DataPatternTransformer tranformer = getDataPatternTransformer();
		if(tranformer != null)
			tranformer.reset();
	}

	/**
	 * Returns null for null info. A parsed info becomes a normal record, an unparsed one a
	 * single-field record; the original text is attached when requested, and the record
	 * transformer may replace the record. Truncation runs when the raw text is longer than
	 * MAX_COLUMN_SIZE.
	 */
	protected LogRecord getRecord(LogRecordInfo info) {
		if (info == null)
			return null;
		LogRecord rec = null;
		if (info.hasData())
			rec = createRecord(info);
		else
			rec = createUnparsedRecord(info);
		if(rec != null && isAddOrigDataToResult())
			rec.setOriginalData(info.getValue());

		rec = updateRecordTransformer(rec);
		if (info.value != null
				&& info.value instanceof String && ((String)info.value).length() > MAX_COLUMN_SIZE)
			updateRecordData(rec);

		return rec;
	}

	protected LogRecord updateRecordTransformer(LogRecord rec) {
		if (rec != null && recordTransformer != null) {
			return (LogRecord) recordTransformer.transformRecord(rec);
		}
		return rec;
	}

	/**
	 * The whole raw text becomes the only field, and special type 2 marks the record as unparsed.
	 */
	protected LogRecord createUnparsedRecord(LogRecordInfo info) {
		transformToUnparsedData(info);
		LogRecord rec = createRecord(info);
		rec.setSpecialType(2);
		return rec;
	}

	protected PatternsParser getCurrentParser() {
		return multiPatternsParser.getCurrentPatternParser();
	}

	protected boolean checkForPartialTransformData(LogRecordInfo info) {

		return checkForPartialTransformData(info, getCurrentParser());
	}

	protected boolean checkForPartialTransformData(LogRecordInfo info,
			PatternsParser parser) {
		if (parser != null) {
			return checkForPartialTransformData(info, parser
					.getCurrentSubPatternParser());
		}
		return false;
	}

	/*
	 * Checks if current record matches the partial pattern of the given parser
	 */
	protected boolean checkForPartialTransformData(LogRecordInfo info,
			SubPatternParser parser) {
		// A null parser, or no partial match, gives false.
		if (parser != null) {

			if (parser.parseForPartialPattern(info.getValue().toString()) != null)
				return true;

		}
		return false;
	}

	protected boolean checkForPartialEndTransformData(LogRecordInfo info) {

		return checkForPartialEndTransformData(info, getCurrentParser()
				.getCurrentSubPatternParser());
	}

	protected boolean checkForPartialEndTransformData(LogRecordInfo info,
			SubPatternParser parser) {
		if (parser != null) {

			if (parser.parseForPartialEndPattern(info.getValue().toString()) != null)
				return true;

		}
		return false;
	}

	/**
	 * Parses with the current sub-pattern, then pads the result to the parser's total field count,
	 * e.g. two fields x and y in a five-field parser become x, y, "", "", "".
	 */
	protected boolean transformData(LogRecordInfo info) {
		transformData(info, getCurrentParser().getCurrentSubPatternParser());
		if (info.hasData()) {
			Object[] data = new Object[getCurrentParser()
					.getTotalFieldsCount()];
			Arrays.fill(data, "");
			mergeData(data, info.getData());
			info.setData(data);
		}

		return info.hasData();
	}

	/**
	 * Error entries are never parsed. A null parser leaves the data unchanged; otherwise the data
	 * becomes the parse result, which is null when the text does not match.
	 */
	protected boolean transformData(LogRecordInfo info, SubPatternParser parser) {
		if(info.isError())
			return false;
		Object[] data = null;
		if (parser != null) {
			data = parser.parseForPattern(info.getValue().toString());
			info.setData(data);
		}
		if (data != null) {

			return true;
		}
		return false;
	}

	protected void transformToUnparsedData(LogRecordInfo info) {
		Object[] data = new Object[] { info.getValue().toString() };
		info.setData(data);
	}

	/**
	 * Copies the entry's position and source metadata so the record can be located again in the
	 * source.
	 */
	protected LogRecord createRecord(LogRecordInfo info) {
		LogRecord rec = new LogRecord(info.getData());
		rec.setDataReference(info.getDataRef());
		rec.setLineNumber(info.getLineNumber());
		rec.setPercent(info.getPercent());
		rec.setTotalLength(info.getTotalLength());
		rec.setTotalPosition(info.getTotalPosition());
		rec.setTotalPercent(info.getTotalPercent());
		rec.setSourceID(info.getID());
		rec.setMetaDataProp(info.getMetaDataProp());
		return rec;
	}

	public void setMergeColumns(MergeIndexing indexing) {
		mergeIndexing = indexing;

	}

	public MergeIndexing getMergeIndexing() {
		return mergeIndexing;
	}

	/**
	 * Parses one string without a data source, trying each parser until one leaves data. Unlike
	 * getRecord, the original text is always attached and no record transformer runs; null is
	 * returned when nothing matched.
	 */
	public Record buildRecordFromStringData(String str) {
		LogRecordInfo info = new LogRecordInfo();
		info.setValue(str);
		multiPatternsParser.reset();
		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			if(transformData(info)) {
				if(getDataPatternTransformer() != null) {
					DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
					transformerQuery.setMaskData( isMaskData());
					info.setData(getDataPatternTransformer().transformDataPattern(info
						.getData(), info.getHeader() , transformerQuery));
				}
				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(
							info.getData(), getCurrentParser().getID(), ""));

				}
				transformGlobalData(info);
				if(info.hasData())
					break;
			}
			multiPatternsParser.nextPatternParser();
		}
		if (info.data != null) {
			Record rec = createRecord(info);
			if(rec != null)
				rec.setOriginalData(info.getValue());
			if(rec != null && str != null&& str.length() > MAX_COLUMN_SIZE)
				updateRecordData(rec);
			return rec;
		} else
			return null;
	}

	public LogDataSourceResult nextLogResult(LogDataSource fds)	throws Exception {
		return null;
	}
	

	/**
	 * Shared base of both handlers; each subclass keeps its own replay list, position and
	 * look-ahead.
	 */
	protected abstract class RecordHandler implements Cloneable {
		protected LogDataSource ds;

		public RecordHandler() {
		}

		public abstract LogRecordInfo buildLogRecordInfo() throws Exception;

		public abstract void append(LogRecordInfo info);

		public abstract Object getValue();

		public void setDataSource(LogDataSource ds) {
			this.ds = ds;
		}

		public void clear() {

		}
		
		/**
		 * Whitespace-only text counts as empty.
		 */
		protected boolean isEmpty(LogRecordInfo info) {
			if(info.getValue().toString().trim().length() == 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * recordsList holds entries read since the last trim, position is the index of the next one to
	 * replay, and buffer holds the texts appended for the current record, joined by SEP.
	 */
	protected class NextRecordHandler extends RecordHandler {

		protected StringBuffer buffer = new StringBuffer();

		protected LogRecordInfo lastInfo;

		protected List recordsList = new ArrayList();

		protected int position = 0;

		public NextRecordHandler() {
			super();
		}

		public void clear() {
			buffer = new StringBuffer();
			lastInfo = null;
		}

		public void clearPosition() {
			position = 0;
		}

		/**
		 * Drops consumed entries but keeps the look-ahead, which sits at position - 1. With
		 * position 5 and a look-ahead, four entries go, the look-ahead becomes index 0 and
		 * position becomes 1; the buffer is then rebuilt from what remains.
		 */
		public void clearRecordsToPosition() {
			boolean haveLastInfo = getLastInfo() != null;
			int start = (haveLastInfo && position > 0 ? position - 1 : position);
			if (start < recordsList.size())
				recordsList.subList(0, start).clear();
			else
				recordsList.clear();
			if (haveLastInfo)
				position = 1;
			else
				position = 0;

			buffer = new StringBuffer();
			for (int i = 0; i < recordsList.size(); i++) {
				append((LogRecordInfo) recordsList.get(i));
			}

		}

		public void reset() throws Exception {
			recordsList.clear();
			clearPosition();
			clear();
		}

		public void setLastInfo(LogRecordInfo info) {
			lastInfo = info;
		}

		public LogRecordInfo getLastInfo() {
			return lastInfo;
		}

		/**
		 * Returns null when the source cannot read or returns no value; otherwise the result's
		 * metadata is copied onto a new info.
		 */
		protected LogRecordInfo createLogRecordInfo() throws Exception {
			if (!ds.canRead())
				return null;
			LogRecordInfo tmpInfo = new LogRecordInfo();
			LogDataSourceResult result = ds.nextLogResult();
			if (result != null && result.getValue() != null) {
				tmpInfo.setValue(result.getValue());
				tmpInfo.setDataRef(result.getDataReference());
				tmpInfo.setLineNumber(result.getLineNumber());
				tmpInfo.setPercent(result.getPercent());
				tmpInfo.setID(result.getID());
				tmpInfo.setTotalPercent(result.getTotalPrecent());
				tmpInfo.setTotalLength(result.getTotalLength());
				tmpInfo.setTotalPosition(result.getTotalPosition());
				tmpInfo.setHeader(result.getHeader());
				tmpInfo.setError(result.isError());
				tmpInfo.setMetaDataProp(result.getMetaDataProp());
				return tmpInfo;
			} else {
				return null;
			}
		}

		protected LogRecordInfo getLogRecordInfo() {
			if (position < recordsList.size())
				return (LogRecordInfo) recordsList.get(position++);
			return null;
		}

		/**
		 * Buffered entries are replayed before the source is read; new entries are added to
		 * recordsList with position advanced, so a later replay returns them too. The CPU limit is
		 * applied only on the replay path.
		 */
		public LogRecordInfo buildLogRecordInfo() throws Exception {
			LogRecordInfo result = getLogRecordInfo();
			if (result == null) {
				result = createLogRecordInfo();
				if (result != null)
					addLogRecordInfo(result);
				if(result != null)
				position++;


			} else {
				if (ds.getCpuLimit() != null)
					ds.getCpuLimit().processCPU();
			}
			return result;
		}

		public Object getValue() {
			return buffer.toString();
		}

		public void append(LogRecordInfo info) {
			if (buffer.length() > 0)
				buffer.append(SEP);
			buffer.append(info.getValue().toString());
		}

		public boolean isHavingOldRecords() {
			if (recordsList.size() > 0)
				return true;
			else
				return false;
		}

		/**
		 * Removes the oldest buffered entry without adjusting position.
		 */
		public LogRecordInfo getFirstLogRecordInfo() {
			if (recordsList.size() > 0) {
				LogRecordInfo info = (LogRecordInfo) recordsList.get(0);
				recordsList.remove(0);
				return info;
			}
			return null;
		}

		public void addLogRecordInfo(LogRecordInfo info) {
			recordsList.add(info);

		}

		/**
		 * The list is copied so cloned handlers do not share replay history; buffer and lastInfo
		 * still refer to the same objects.
		 */
		public Object clone() throws CloneNotSupportedException {
			NextRecordHandler handler = null;
			try {
				handler = (NextRecordHandler) super.clone();
				if (recordsList != null)
					handler.recordsList = (ArrayList) ((ArrayList) recordsList)
							.clone();
				return handler;
			} catch (Exception e) {
				log.error("Failed to clone", e);
				return null;
			}
		}
	}

	/**
	 * recordsList keeps entries in read order, which is backward, while tmpList holds the entries
	 * gathered for the current record.
	 */
	protected class PrevRecordHandler extends RecordHandler {
		protected List recordsList; // old history

		protected List tmpList; // new buffer

		protected int position = 0;

		protected LogRecordInfo lastInfo;

		public PrevRecordHandler() {
			super();
			recordsList = new ArrayList();
			tmpList = new ArrayList();
		}

		public void clear() {
			tmpList.clear();
			lastInfo = null;
		}

		public void setLastInfo(LogRecordInfo info) {
			lastInfo = info;
		}

		public LogRecordInfo getLastInfo() {
			return lastInfo;
		}

		public void clearPosition() {
			position = 0;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int pos) {
			position = pos;
		}

		/**
		 * Same trimming as the forward handler, but there is no text buffer to rebuild.
		 */
		public void clearRecordsToPosition() {
			boolean haveLastInfo = getLastInfo() != null;
			int start = (haveLastInfo && position > 0 ? position - 1 : position);
			if (start < recordsList.size())
				recordsList.subList(0, start).clear();
			else
				recordsList.clear();
			if (haveLastInfo)
				position = 1;
			else
				position = 0;

		}

		public void reset() throws Exception {
			recordsList.clear();
			clearPosition();
			clear();
		}

		protected LogRecordInfo getLogRecordInfo() {
			if (position < recordsList.size())
				return (LogRecordInfo) recordsList.get(position++);
			return null;
		}

		public LogRecordInfo createLogRecordInfo() throws Exception {
			if (!ds.canRead())
				return null;
			LogRecordInfo tmpInfo = new LogRecordInfo();
			LogDataSourceResult result = ds.prevLogResult();
			if (result != null && result.getValue() != null) {
				tmpInfo.setValue(result.getValue());
				tmpInfo.setDataRef(result.getDataReference());
				tmpInfo.setLineNumber(result.getLineNumber());
				tmpInfo.setPercent(result.getPercent());
				tmpInfo.setID(result.getID());
				tmpInfo.setTotalPercent(result.getTotalPrecent());
				tmpInfo.setTotalLength(result.getTotalLength());
				tmpInfo.setTotalPosition(result.getTotalPosition());
				tmpInfo.setHeader(result.getHeader());
				tmpInfo.setError(result.isError());
				tmpInfo.setMetaDataProp(result.getMetaDataProp());
				return tmpInfo;
			} else {
				return null;
			}
		}

		public LogRecordInfo buildLogRecordInfo() throws Exception {
			LogRecordInfo result = getLogRecordInfo();
			if (result == null) {
				result = createLogRecordInfo();
				if (result != null)
					addLogRecordInfo(result);
				if (result != null)
					position++;
			} else {
				if (ds.getCpuLimit() != null)
					ds.getCpuLimit().processCPU();
			}
			return result;
		}

		/**
		 * Reverses tmpList into file order, so entries read as c, b, a join as a, b, c with SEP
		 * between them; null is returned when recordsList is empty.
		 */
		public Object getValue() {
			if (isHavingOldRecords()) {
				StringBuffer buffer = new StringBuffer();
				int i = tmpList.size();
				while (--i >= 0) {
					LogRecordInfo info = (LogRecordInfo) tmpList.get(i);
					buffer.append(info.getValue().toString());
					if (i > 0)
						buffer.append(SEP);
				}
				return buffer.toString();
			}
			return null;
		}

		public void append(LogRecordInfo info) {
			tmpList.add(info);
		}

		public boolean isHavingOldRecords() {
			if (recordsList.size() > 0)
				return true;
			else
				return false;
		}

		public boolean isHavingTempRecords() {
			if (tmpList.size() > 0)
				return true;
			else
				return false;
		}

		public List getTempRecords() {
			return tmpList;
		}

		/**
		 * position is decremented so it still points at the same next entry after the head is
		 * removed.
		 */
		public LogRecordInfo getFirstLogRecordInfo() {
			if (isHavingOldRecords()) {
				LogRecordInfo info = (LogRecordInfo) recordsList.get(0);
				recordsList.remove(0);
				if (position > 0)
					position--;
				return info;
			}
			return null;
		}

		public void addLogRecordInfo(LogRecordInfo info) {
			recordsList.add(info);

		}

		public Object clone() throws CloneNotSupportedException {
			PrevRecordHandler handler = null;
			try {
				handler = (PrevRecordHandler) super.clone();
				if (recordsList != null)
					handler.recordsList = (ArrayList) ((ArrayList) recordsList)
							.clone();
				return handler;
			} catch (Exception e) {
				log.error("Failed to clone", e);
				return null;
			}
		}
	}

	public DataPatternTransformer getTransformer() {
		return transformer;
	}

	public void setTransformer(DataPatternTransformer transformer) {
		this.transformer = transformer;
	}

	public RecordTransformer getRecordTransformer() {
		return recordTransformer;
	}

	public void setRecordTransformer(RecordTransformer recordTransformer) {
		this.recordTransformer = recordTransformer;
	}

	/**
	 * Handlers are cloned so the copy gets its own replay lists; as inner-class instances they
	 * keep the original builder as their enclosing instance.
	 */
	public Object clone() throws CloneNotSupportedException {
		LogRecordBuilder builder = null;
		try {
			builder = (LogRecordBuilder) super.clone();
			if (nextHandler != null)
				builder.nextHandler = (NextRecordHandler) nextHandler.clone();
			if (prevHandler != null)
				builder.prevHandler = (PrevRecordHandler) prevHandler.clone();
			return builder;
		} catch (Exception e) {
			log.error("Failed to clone", e);
		}
		return null;
	}

	/**
	 * Strings longer than MAX_COLUMN_SIZE are cut and end with "...", e.g. with 10 a 15-character
	 * value becomes 13 characters; other strings are replaced by new copies, written back into the
	 * array from getAllFields.
	 */
	public void updateRecordData(Record rec) {
		if (MAX_COLUMN_SIZE == -1 || rec == null || rec.getAllFields() == null)
			return;
		Object[] fields = rec.getAllFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null
					&& fields[i] instanceof String) {
				String s = (String) fields[i];
				if (s.length() > MAX_COLUMN_SIZE) {
					fields[i] = new String(s.substring(0, MAX_COLUMN_SIZE)
							+ "...");
				} else
					fields[i] = new String(s);
			}
		}
	}
	
	/**
	 * Only the current parser's transformer is used, and only when it reports itself usable for
	 * the current mask setting.
	 */
	protected DataPatternTransformer getDataPatternTransformer() {

		if (getCurrentParser() != null) {
			DataPatternTransformer transformer = getCurrentParser().getTransformer();
			if(transformer != null) {
				DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
				transformerQuery.setMaskData( isMaskData());
				if(transformer.isUseable(transformerQuery))
					return transformer;
			}
		}
		return null;
	}

}
