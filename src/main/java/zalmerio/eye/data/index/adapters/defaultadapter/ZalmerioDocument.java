package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;

/**
 * A utility for making Lucene Documents for a log file.
 */
public class ZalmerioDocument {
	protected final static Logger log = Logger.getLogger(ZalmerioDocument.class);
	
	/**
	 * Resolved once when the class loads and shared by every document built here.
	 */
	protected static ZalmerioDateTools.ZalmerioResolution resolution;
	static {
		resolution = ZalmerioDateTools.ZalmerioResolution.getResolution(DefaultIndexer.DATE_TERMS_RESOLUTION_STR); 
		// Fall back to minutes when the configured resolution is unknown
		if(resolution == null){
			resolution = ZalmerioDateTools.ZalmerioResolution.MINUTE; 
		}
	}
	
	private ZalmerioDocument() {} // static utility

	/**
	 * Builds the document for the current block of the reader's char stream.
	 */
	public static Document Document(LinearBrowsingManager lbm, ZalmerioReader reader, int version, Calendar calendar) {
		// All per-block values below are read from the stream's current state, so the reader must
		// be positioned on the block being indexed.
		ZalmerioCharStream cs = reader.getCs();
		File f = cs.getFile();
		
		// make a new, empty Document
		Document doc = new Document();

		// Add the path of the file as a field named "path".
		doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.ANALYZED));

		// Add the file name
		doc.add(new Field("fileName", f.getName(), Field.Store.YES, Field.Index.ANALYZED));
		
		//The current date is added as index date field
		String indexDate = ZalmerioDateTools.timeToString(System.currentTimeMillis(), ZalmerioDateTools.ZalmerioResolution.MILLISECOND, calendar);
		// The index date always uses millisecond resolution, independent of the configured one.
		doc.add(new Field("indexDate", indexDate, Field.Store.YES, Field.Index.ANALYZED));
		
		// Add the beginning and ending ref keys of the file
		String startRefKey = cs.getStartRefKey();
		doc.add(new Field("startRefKey", startRefKey, Field.Store.YES, Field.Index.ANALYZED));
		String endRefKey = cs.getRefKey();
		// Stored but not indexed: it can be read from a hit but not searched.
		doc.add(new Field("lastRefKey", endRefKey, Field.Store.YES, Field.Index.NO));

		// Add the contents to a field named "contents". The text from the
		// reader is tokenized and indexed, but not stored.
		doc.add(new Field("contents", reader));

		// Add the position of the file
		doc.add(new Field("position", String.valueOf(cs.getPosition()), Field.Store.YES, Field.Index.ANALYZED));
		
		//Add the data source length
		doc.add(new Field("length", String.valueOf(cs.getDataSourceLength()), Field.Store.YES, Field.Index.ANALYZED));
		
		//The id and name of the LinearBrowsingManager
		doc.add(new Field("lbmId", lbm.getId(), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("lbmName", lbm.getName(), Field.Store.YES, Field.Index.ANALYZED));
		
		doc.add(new Field("fileNameVersion", String.valueOf(version), Field.Store.YES, Field.Index.ANALYZED));
		
		//Start time in milliseconds
		doc.add(new Field("startTimeLong", String.valueOf(cs.getStartTime()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		//Add the start and end dates
		String sDate = ZalmerioDateTools.timeToString(cs.getStartTime(), resolution, calendar);
		// Not analyzed, so the formatted date stays a single term for exact and range matching.
		doc.add(new Field("startDate", sDate, Field.Store.YES, Field.Index.NOT_ANALYZED));
		sDate = ZalmerioDateTools.timeToString(cs.getEndTime(), resolution, calendar);
		doc.add(new Field("endDate", sDate, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		//Keep the interval times
		doc.add(new Field("steps", String.valueOf(ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN), Field.Store.YES, Field.Index.ANALYZED));
		
		// For example, file "a.log", start key K and version 2 give "a.log@K@2". This differs from
		// the uid form in DocumentEnd.
		doc.add(new Field("uid", f.getName()+"@"+startRefKey+"@"+version, Field.Store.YES, Field.Index.ANALYZED));
		// AllRecordsQuery reads this back with Integer.parseInt, so it must stay a plain decimal
		// integer.
		doc.add(new Field("numRecords", String.valueOf(cs.getNumberOfRecords()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("numColumns", String.valueOf(cs.getNumberOfColumns()), Field.Store.YES, Field.Index.NOT_ANALYZED));

		return doc;
	}

	/**
	 * Builds the document that marks the end reference key of a log file.
	 */
	public static Document DocumentEnd(String path, String fileName, String startRefKey, String endRefKey) {
		// The uid here is fileName + "*;*" + startRefKey, with no version. It is stored only, not
		// indexed.
		Document doc = new Document();
		//Add the uid built from the file name and start ref key
		doc.add(new Field("uid", fileName+"*;*"+startRefKey, Field.Store.YES, Field.Index.NO));
		
		//Add reference key at the end of log file
		doc.add(new Field("endRefKey", endRefKey, Field.Store.YES, Field.Index.NO));
	
		return doc;
	}
}
