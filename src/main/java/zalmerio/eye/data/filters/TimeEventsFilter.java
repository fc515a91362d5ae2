/*
 * Pairs records in time: a record accepted by the first referenced filter collection becomes
 * pending, and the next record accepted by the second collection is kept together with it when the
 * gap between their dates passes the configured time condition. Collections are held only as ids
 * and resolved through the FilterManager on every use, so the filter depends on that manager
 * holding them. The condition is an operation from opa plus a value text that is either one number
 * compared against value or a comma list of ranges stored in descreteRanges. Both are scaled by
 * unit, which must be set before the value text is parsed.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;

/**
 * Фильтр парных событий: запись A должна пройти первую коллекцию фильтров,
 * следующая за ней запись B - вторую, а время между A и B должно
 * удовлетворять условию фильтра.
 */
public class TimeEventsFilter extends AbstractFilter
{
	static final long serialVersionUID = -906078238840288043L;
	public static final String FILTER_COL_TAG = "TimeEventsFilterCollection";
	public static final String FILTER_COL_ID_ATT = "FilterCollectionId";

	public static final String STR_OPERATION_ATT = "Operation";
	public static final String COL_INDEX_ATT = "ColIndex";
	public static final String VALUE_ATT = "value";
	public static final String UNIT_ATT = "unit";
	public static final String TIME_FILTER_TYPE = "TimeEventsFilter";
	/**
	 * Operation texts are compared by equals in the constructor, setConfiguration and isTimeValid,
	 * and clone maps the stored text back to its position here, so reordering or renaming entries
	 * changes how saved configurations are read.
	 */
	static String[] opa = new String[] { "equals", 
			 							 "smaller than", 
			 							 "smaller than or equals", 
			 							 "greater than", 
			 							 "greater than or equals",
			 							 "between", 
			 							 "not equals"};
	/**
	 * Ids, not collections: isRecordAccepted, getFilterCollections and clone look each id up in
	 * fman, and ids with no collection there are skipped.
	 */
	protected ArrayList filtersColId = new ArrayList();
	protected FilterManager fman = null;
	/**
	 * Threshold for the four comparison operations, already multiplied by unit; the equals,
	 * between and not equals operations use descreteRanges instead.
	 */
	protected double value;
	// from opa array, for example, "greater than"
	protected String operation;
	// line of possibly comma separated values
	protected String stringValue;
	// values as descrete ranges, for example, {1, 2, 3} should
	// be converted to {{1,1},{2,2},{3,3}}
	protected HashSet descreteRanges = new HashSet();
	// coorespondence to the descreteRanges
	protected HashMap valuesAsString = new HashMap();
	// multiplication value (1 for msec, 1000 for sec)
	protected long unit = 1;
	// index of the date column
	protected int dateIndex = -1;

	public TimeEventsFilter()
	{
	}

	/**
	 * opIndex must lie within opa or the lookup throws. unit is set before parsing because
	 * getDoublyByUnit multiplies by it. With an empty value operation stays null, and isTimeValid
	 * then accepts every gap.
	 */
	public TimeEventsFilter(Indexing _indexing, FilterManager fman, String val, int opIndex, long unit)
	{
		setIndexing(_indexing);
		this.fman = fman;
		this.stringValue = val;
		setUnit(unit);

		if(stringValue != null && stringValue.length() > 0)
		{
			operation = opa[opIndex];
			if(opa[opIndex].equals("between") || opa[opIndex].equals("not equals") || opa[opIndex].equals("equals"))
			{
				updateDescreteRanges();
			}
			else
				this.value = getDoublyByUnit(this.stringValue);
		}
	}

	/*
	 * Установка описателя полей и пересчет индекса даты
	 */
	public void setIndexing(Indexing _indexing)
	{
		super.setIndexing(_indexing);
		initDateIndex();
	}

	/*
	 * Перезаполнение индекса даты 
	 */
	protected void initDateIndex()
	{
		dateIndex = -1;
		if(indexing != null && indexing instanceof RecordMask)
		{
			// Stays -1 for a plain Indexing, and getDate then yields no date for any record whose
			// indexing maps -1 to -1, so filter drops those records.
			dateIndex = ((RecordMask)indexing).getDateColumnIndex();
		}
	}

	public String getName()
	{
		return TIME_FILTER_TYPE;
	}

	/**
	 * Returns null rather than a mask list.
	 */
	public String[] forMaskType()
	{
		return null;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("Filter");
		elem.setAttribute("class", getName());
		elem.setAttribute(STR_OPERATION_ATT, getOperation());
		elem.setAttribute(VALUE_ATT, getStringValue());
		elem.setAttribute(UNIT_ATT, String.valueOf(getUnit()));
		Element elemCh = null;
		for(int i = 0; i < filtersColId.size(); i++)
		{
			elemCh = createTagForCollection(doc, (String)filtersColId.get(i));
			elem.appendChild(elemCh);
		}
		return elem;
	}

	protected Element createTagForCollection(Document doc, String colId)
	{
		Element elem = doc.createElement(FILTER_COL_TAG);
		elem.setAttribute(FILTER_COL_ID_ATT, colId);
		return elem;
	}

	protected double getDoublyByUnit(String value)
	{
		// Non-numeric text throws NumberFormatException to the caller; for example "2.5" with unit
		// 1000 gives 2500.0 msec.
		double result = Double.parseDouble(value);
		return result * getUnit();
	}

	public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman)
	{
		setIndexing(indexing);
		this.fman = _fman;
		// Read before the value is parsed so the parsed numbers are scaled by the stored unit; a
		// missing attribute gives 1, meaning the value is in msec.
		setUnit(XMLUtil.getAttribute(elem, UNIT_ATT, 1L));
		setOperation(XMLUtil.getAttribute(elem, STR_OPERATION_ATT, null));
		setStringValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
		// With no operation or an empty value, nothing is parsed.
		if(operation != null && stringValue != null && stringValue.length() > 0)
		{
			if(operation.equals("between") || operation.equals("not equals") || operation.equals("equals"))
			{
				updateDescreteRanges();
			}
			else
				this.value = getDoublyByUnit(this.stringValue);
		}
		// Ids are appended to the existing list, so applying a configuration twice to one object
		// repeats them.
		addCollectionsFromTag(elem);
	}

	protected void addCollectionsFromTag(Element elem)
	{
		NodeList list = elem.getElementsByTagName(FILTER_COL_TAG);
		String colId = null;
		for(int t = 0; t < list.getLength(); t++)
		{
			colId = ((Element)list.item(t)).getAttribute(FILTER_COL_ID_ATT);
			addFilteCollection(colId);
		}
	}

	/**
	 * Acts as an OR over the referenced collections: the first collection that accepts the record
	 * ends the loop with true.
	 */
	public boolean isRecordAccepted(Record rec)
	{
		if(fman == null)
			return false;
		FilterCollection col;
		boolean temp = false;
		for(int i = 0; i < filtersColId.size(); i++)
		{
			col = fman.getFilterCollectionById((String)filtersColId.get(i));
			if(col != null)
			{
				temp |= col.isRecordAccepted(rec);
				if(temp)
					return temp;
			}
		}
		return temp;
	}

	public void addFilteCollection(String filterColId)
	{
		filtersColId.add(filterColId);
	}

	public List getFilterCollectionList()
	{
		return filtersColId;
	}

	public void setFilterCollectionList(ArrayList filtersColId)
	{
		this.filtersColId = filtersColId;
	}

	/**
	 * Keeps the order of filtersColId, which filter relies on: index 0 is the first event and
	 * index 1 the second.
	 */
	public FilterCollection[] getFilterCollections()
	{
		if(filtersColId == null || fman == null)
			return new FilterCollection[0];
		ArrayList result = new ArrayList();
		FilterCollection col;
		for(int i = 0; i < filtersColId.size(); i++)
		{
			col = fman.getFilterCollectionById((String)filtersColId.get(i));
			if(col != null)
				result.add(col);
		}
		return (FilterCollection[])result.toArray(new FilterCollection[result.size()]);
	}

	public FilterManager getFman()
	{
		return fman;
	}

	public void setFman(FilterManager fman)
	{
		this.fman = fman;
	}

	public static String[] getSupportedOperations()
	{
		return opa;
	}

	// parses string value
	protected void updateDescreteRanges()
	{
		descreteRanges = new HashSet();
		valuesAsString = new HashMap();
		// Example with unit 1000: "1,2-5" gives {1000,1000} and {2000,5000}, each mapped back to
		// its source text.
		String[] r = this.stringValue.split(",");
		for(int i = 0; i < r.length; i++)
		{
			int index = 0;
			// A leading minus is skipped when looking for the range dash, so "-5-10" splits at the
			// second dash into {-5,10}, while "-5" alone stays a single value {-5,-5}.
			if(r[i].startsWith("-"))
				index++;
			index = r[i].indexOf("-", index);
			double rDouble[] = new double[2];
			rDouble[0] = getDoublyByUnit(index == -1 ? r[i] : r[i].substring(0, index));
			rDouble[1] = index == -1 ? rDouble[0] : getDoublyByUnit(r[i].substring(index + 1));
			descreteRanges.add(rDouble);
			valuesAsString.put(rDouble, r[i]);
		}
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	protected boolean isTimeValid(long timeInMsec)
	{
		double v = timeInMsec;

		// No operation accepts any gap, like an unknown operation.
		if(operation == null)
			return true;
		if(operation.equals("equals"))
		{
			return inRange(v, true);
		}
		else if(operation.equals("smaller than"))
		{
			if(v < value)
				return true;
			else
				return false;
		}
		else if(operation.equals("smaller than or equals"))
		{
			if(v <= value)
				return true;
			else
				return false;
		}
		else if(operation.equals("greater than"))
		{
			if(v > value)
				return true;
			else
				return false;
		}
		else if(operation.equals("greater than or equals"))
		{
			if(v >= value)
				return true;
			else
				return false;
		}
		else if(operation.equals("between"))
		{
			return inRange(v, true);
		}
		else if(operation.equals("not equals"))
			return inRange(v, false);
		return true;
	}

	/**
	 * Bounds are inclusive. Returns find as soon as v lies in any range, else its negation; with
	 * ranges {1000,1000} and {2000,5000}, v=3000 gives find and v=1500 gives !find. NaN only
	 * matches a range whose lower bound is also NaN.
	 */
	public boolean inRange(double v, boolean find)
	{
		for(Iterator it = descreteRanges.iterator(); it.hasNext();)
		{
			double[] r = (double[])it.next();
			double from = r[0];
			double to = r[1];
			if((v >= from && v <= to) || (Double.isNaN(v) && Double.isNaN(from)))
				return find;
		}
		return !find;
	}

	/**
	 * Returns the input list itself when fewer than two collections resolve or the ignore flag is
	 * set; otherwise builds a new list in input order. Elements are cast to LogRecord, so other
	 * Record types throw ClassCastException.
	 */
	public List filter(List list)
	{
		FilterCollection[] filters = getFilterCollections();
		if(filters == null || isIgnoreListFilter() || filters.length < 2)
			return list;
		ArrayList newList = new ArrayList();
		LogRecord rec, lastRecord = null;
		long lastTime = 0;
		Date d;
		for(int i = 0; i < list.size(); i++)
		{
			rec = (LogRecord)list.get(i);
			d = getDate(rec);
			// Records without a usable date are dropped and do not affect the pending record.
			if(d == null)
				continue;
			// Checked first, so a record accepted by both collections always starts a new pair and
			// never closes one.
			if(filters[0].isRecordAccepted(rec))
			{
				// A pending record that is replaced by a newer first-event record is still emitted
				// on its own.
				if(lastRecord != null)
					newList.add(lastRecord);
				lastRecord = rec;
				lastTime = d.getTime();
			}
			else if(filters[1].isRecordAccepted(rec))
			{
				if(lastRecord != null)
				{
					// Gap is the second date minus the first in msec; for example first at 10000
					// and second at 13500 gives 3500, tested against value or the ranges. An
					// unsorted list can give a negative gap.
					if(isTimeValid(d.getTime() - lastTime))
					{
						newList.add(lastRecord);
						newList.add(rec);
						lastRecord = null;
						lastTime = 0;
					}
					else
					{
						// When the gap fails, both the pending record and this one are left out of
						// the result.
						lastRecord = null;
						lastTime = 0;
					}
				}
			}
		}
		// A pending record still waiting at the end of the list is not added.
		return newList;
	}

	protected Date getDate(Record rec)
	{
		if(rec == null)
			return null;
		Object[] af = rec.getAllFields();
		int index = indexing == null ? -1 : indexing.getRecordIndex(rec, dateIndex);
		// Returns null when the index is -1 or outside the fields, or for records of special type
		// 2 or 4.
		if(index == -1 || af == null || index >= af.length || rec.isSpecialType(2) || rec
				.isSpecialType(4))
			return null;
		Date value = new Date();
		if(af[index] instanceof Date)
		{
			value = (Date)af[index];
		}
		else
			return null;
		return value;
	}

	public Object clone()
	{
		// The copy gets its own FilterManager holding clones of the resolved collections, so
		// changing those collections on the copy leaves the originals untouched.
		FilterManager cloneFman = new FilterManager();
		// getting op index
		int opIndex = 0;
		for(int i = 0; i < opa.length; i++)
		{
			// No match, including a null operation, leaves index 0, so the copy then uses opa[0]
			// when it has a non-empty value text.
			if(opa[i].equalsIgnoreCase(this.operation))
			{
				opIndex = i;
				break;
			}
		}
		// The constructor parses the value again with the same unit, rebuilding value or
		// descreteRanges for the copy.
		TimeEventsFilter mf = new TimeEventsFilter(getIndexing(), cloneFman , getStringValue(), opIndex, getUnit());
		// inner filter collection may not exist
		FilterCollection col;
		for(int i = 0; i < filtersColId.size(); i++)
		{
			col = fman.getFilterCollectionById((String)filtersColId.get(i));
			if(col != null)
			{
				col = (FilterCollection)col.clone();
				if(col != null)
				{
					cloneFman.addFilterCollection(col);
					mf.addFilteCollection((String)filtersColId.get(i));
				}
			}
		}
		return mf;
	}

	public long getUnit()
	{
		return unit;
	}

	public void setUnit(long unit)
	{
		this.unit = unit;
	}

	/**
	 * проверка на эквивалентность двух фильтров
	 * @param obj объект, эквивалентность которого надо проверить
	 * @result признак двух эвивалентных фильтров
	 */	
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof TimeEventsFilter)) 
			return false;
		
		// сравнение базовых параметров фильтров (класс фильтра, индекс фильтруемого поля, фильтруемые данные)
		if(super.equals(obj))
		{
			TimeEventsFilter tef = (TimeEventsFilter)obj;
			return compare(tef);
		}
		else
			return false;
	}
	
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask)
    {
		if(f == null || !(f instanceof TimeEventsFilter))
			return false;
		if(super.matchByColumnAttributes(recMask, f, fRecMask))
		{
			TimeEventsFilter tef = (TimeEventsFilter)f;
			// сравнение значений
			return compare(tef);
		}
		else
			return false;			
    }
	
	private boolean compare(TimeEventsFilter tef)
	{
		if(compareFilterColIds(tef))
			return compareValueAndOperation(tef);
		else
			return false;
	}
	
	// сравнение Id колоекций фильтров фильтра и переданного фильтра 
	private boolean compareFilterColIds(TimeEventsFilter tef)
	{
		if(tef == null)
			return false;
		if(getFilterCollectionList() == null || tef.getFilterCollectionList() == null)
			return false;
		
		// Compared as sets, so id order and repeated ids do not affect equality.
		HashSet set1 = new HashSet(getFilterCollectionList());
		HashSet set2 = new HashSet(tef.getFilterCollectionList());
		
		return set1.equals(set2);
	}

	// сравнение значения фильтр и значения операции фильтра переданного фильтра 
	private boolean compareValueAndOperation(TimeEventsFilter tef)
	{
		if(tef == null)
			return false;
		
		// A null value text makes the filters unequal, even when both are null.
		if(getStringValue() == null || tef.getStringValue() == null)
			return false;
		
		if(getStringValue().equals(tef.getStringValue()))
		{
			if(getUnit() != tef.getUnit())
				return false;
			if(getOperation() == null || tef.getOperation() == null)
				return false;
			
			return getOperation().equals(tef.getOperation());
		}
		else
			return false;
	}
}
