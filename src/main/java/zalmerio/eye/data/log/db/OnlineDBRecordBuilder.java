/*
 * Turns rows from an OnlineDBDataSource into LogRecords. Its XML configuration holds a nested
 * DataSource element, created through the class resource manager by its classKey, and a list of
 * PatternsParser elements whose field counts add up to the record width. buildNextRecord and
 * buildPrevRecord pull one result from the source, split the columns through their parsers in
 * transformData and copy position data onto the record. When original data is requested,
 * createRecord also builds a delimited text form of the row.
 */
package zalmerio.eye.data.log.db;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.util.XMLUtil;

public class OnlineDBRecordBuilder extends LinearRecordBuilder {

	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	
	protected OnlineDBDataSource ds;
	protected PatternsParser[] parsers;
	/**
	 * Sum of all parsers' field counts, or -1 without parsers, in which case rows pass through
	 * unsplit.
	 */
	protected int totalColumns = -1;
	protected String zalmerioPattern = "";

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// The nested source is configured from its own element before it is attached; an unknown
		// classKey only logs an error and keeps the current source.
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			OnlineDBDataSource ds = (OnlineDBDataSource) Configuration.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (ds != null) {
				ds.setConfiguration(dataElem);
				setDataSource(ds);
			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}

		// One parser per PatternsParser child, in document order; a parser's index is the index of
		// the row column it splits.
		List list = XMLUtil.getChildsElementsByTagName(elem, "PatternsParser");
		PatternsParser[] newParsers = new PatternsParser[list.size()];
		for (int i = 0; i < newParsers.length; i++) {
			newParsers[i] = new PatternsParser();
			newParsers[i].setConfiguration((Element) list.get(i));
		}
		setParsers(newParsers);
		setZalmerioPattern(XMLUtil.getAttribute(elem, ZALMERIO_PATTERN_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}

		if (parsers != null) {
			for (int i = 0; i < parsers.length; i++) {
				elem.appendChild(parsers[i].getConfiguration(doc));
			}
		}
		if (zalmerioPattern != null) {
			elem.setAttribute(ZALMERIO_PATTERN_ATT, zalmerioPattern);
		}

		return elem;
	}

	public Record buildRecordFromStringData(String str) {
		// Records come only from data source rows, never from text.
		throw new UnsupportedOperationException();
	}

	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	/**
	 * Any exception from the source is logged and becomes null, the same result as running out of
	 * rows.
	 */
	public Record buildNextRecord() {
		try {
			LogDataSourceResult result = ds.nextLogResult();
			if (result != null) {
				return createRecord(result);
			}
		} catch (Exception e) {
			log.error("Error on build Next record", e);
		}
		return null;
	}

	public Record buildPrevRecord() {
		try {
			LogDataSourceResult result = ds.prevLogResult();
			if (result != null) {
				return createRecord(result);
			}
		} catch (Exception e) {
			log.error("Error on build Next record", e);
		}
		return null;
	}

	protected LogRecord createRecord(LogDataSourceResult result) {
		Object[] data = (Object[]) result.getValue();
		data = transformData(data);
		LogRecord rec = new LogRecord(data);
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
		rec.setPercent(result.getPercent());
		rec.setTotalLength(result.getTotalLength());
		rec.setTotalPosition(result.getTotalPosition());
		rec.setTotalPercent(result.getTotalPrecent());
		rec.setSourceID(result.getID());
		
		// The text form is built only when the transformed row has exactly one value per parser,
		// e.g. 3 parsers and 3 values; otherwise the record is returned without it.
		if(isAddOrigDataToResult()){
			PatternsParser[] parsers = getParsers();
			if (parsers == null || parsers.length != data.length) {
				return rec;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("@XPLG@");
			for (int i = 0; i < parsers.length; i++) {
				PatternsParser parser = parsers[i];
				int len = parser.getSubPatternsCount();
				// Parsers with more or fewer than one sub-pattern add nothing to the text.
				if (len != 1) {
					continue;
				}
				SubPatternParser subPatternParser = parser.getSubPatternAt(0);
				MessageFormat mf = subPatternParser.getPattern();
				String str;
				// Dates are replaced in the array by their epoch milliseconds as a string before
				// formatting.
				if (data[i] instanceof Date) {
					data[i] = String.valueOf(new Long(((Date) data[i]).getTime()));
				}
				if (mf != null) {
					// The whole row is the argument list, so {0}, {1} in the pattern refer to row
					// columns by index; pieces are joined with "*;*" and wrapped in "@XPLG@"
					// markers.
					str = mf.format(data);
				} else {
					str = "";
				}
				if (i > 0) {
					sb.append("*;*");
				}
				sb.append(str);
			}
			sb.append("@XPLG@");
			rec.setOriginalData(sb.toString());
		}
		
		return rec;
	}

	/**
	 * Spreads the row over totalColumns slots prefilled with "". count tracks where each column's
	 * fields start, and null or empty values only advance it: with parsers of 3 and 1 fields, an
	 * empty first column leaves slots 0-2 as "" and moves count to 3. The first sub-pattern that
	 * parses a value wins, and its non-null results are copied to the same indexes in newData.
	 */
	protected Object[] transformData(Object[] data) {
		if (totalColumns <= 0) {
			return data;
		}

		Object[] newData = new Object[totalColumns];
		Arrays.fill(newData, "");
		int count = 0;
		for (int i = 0; i < parsers.length; i++) {
			String str = (data[i] == null ? "" : data[i].toString());
			if (str.length() == 0) {
				count += (parsers[i] == null ? 1 : parsers[i].getTotalFieldsCount());
				continue;
			}
			if (parsers[i] != null) {
				for (int j = 0; j < parsers[i].getSubPatternsCount(); j++) {
					Object[] tmpData = parsers[i].getSubPatternAt(j).parseForPattern(str);
					if (tmpData != null) {
						if (parsers[i].getTransformer() != null) {
							int extraCol = parsers[i].getTransformer().getExtraColumns();
							// A transformer with extra columns gets the parsed array padded with
							// that many null slots, capped at totalColumns: 3 values plus 2 extra
							// with 4 total columns gives an array of 4.
							if (extraCol > 0) {
								Object[] d = new Object[tmpData.length + extraCol > totalColumns ? totalColumns
										: tmpData.length + extraCol];
								System.arraycopy(tmpData, 0, d, 0, tmpData.length);
								tmpData = d;
							}
							tmpData = parsers[i].getTransformer().transformDataPattern(tmpData);
						}
						for (int k = 0; k < tmpData.length; k++) {
							if (tmpData[k] != null) {
								newData[k] = tmpData[k];
							}
						}
						break;
					}
				}
			} else {
				newData[count] = str;
			}
			count += (parsers[i] == null ? 1 : parsers[i].getTotalFieldsCount());
		}
		return newData;
	}

	public OnlineDBDataSource getDataSource() {
		return ds;
	}

	public void setDataSource(OnlineDBDataSource ds) {
		this.ds = ds;
	}

	public PatternsParser[] getParsers() {
		return parsers;
	}

	/**
	 * totalColumns is recomputed only here, so transformData sees the right width only for parsers
	 * set through this method; parsers with 3 and 1 fields give 4.
	 */
	public void setParsers(PatternsParser[] parsers) {
		this.parsers = parsers;
		if (parsers == null || parsers.length == 0) {
			this.totalColumns = -1;
		} else {
			totalColumns = 0;
			for (int i = 0; i < parsers.length; i++) {
				totalColumns += parsers[i].getTotalFieldsCount();
			}
		}
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	/**
	 * Only stored here and written back by getConfiguration.
	 */
	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}
}
