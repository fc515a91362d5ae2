package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Класс, представляющий собой фильтр по приоритету записи
 *
 */
public class PriorityFilter extends AbstractFilter
{
	/**
	 * Serialized form; keep this value as long as stored instances must still load.
	 */
	private static final long serialVersionUID = 800086842783422469L;
	// наименование класса приоритетного фильтра
	private static final String PRIORITY_ATT = "PriorityFilter";
	// тэг записи с приоритетом фильтра
	private static final String PRIORITY_FILTER_TAG = "PriorityFilterValue";
	// тэг атрибута приоритета
	private static final String PRIORITY_VALUE_ATT = "PriorityValue";
	// признак, учитывать ли регистр при фильтрации по приоритетам
	private static final String CASE_SENSITIVE_ATT = "caseSensitive";
	// Набор проритетов для фильтрации
	protected HashMap values = null;
	// Набор приоритетов для фильтрации (не приведенных к нижнему регистру)
	protected ArrayList filteredValues = null;
	// признак регистро-чувствительности
	protected boolean caseSensitive = false; 
	/**
	 * ctr
	 * @param indexing описатель (структура) полей
	 * @param _index индекс фильтруемого поля
	 */	
	public PriorityFilter(Indexing indexing, int _index)
	{
		super(indexing, _index);
		values = new HashMap();
		filteredValues = new ArrayList();
	}	

	/**
	 * ctr по умолчанию (необходимо для восстановления фильтра)
	 */	
	public PriorityFilter()
	{
		values = new HashMap();		
		filteredValues = new ArrayList();
	}
	
	/**
	 * Получение масок данных, для которых работает данный фильтр
	 * @return массив масок
	 */	
	public String[] forMaskType()
	{
		// Offered only for columns whose mask type is "priority".
		return new String[]{"priority"};
	}
	
	/**
	 * проверка записи на соответствие условиям фильтра
	 * @param rec запись (строка)
	 * @result признак соответствия условиям фильтра
	 */		
	public boolean isRecordAccepted(Record rec)
	{
		// A null record never matches.
		if(rec == null)
			return false;
		// определяем индекс колонки (или поля) с приоритетом записи
		int index = indexing.getRecordIndex(rec, colInd);
		// получаем содержимое поля
		Object af = rec.getFieldAt(index);
		if(af != null && af instanceof String)
		{
			String val = (String) af;
			// Trimmed so surrounding spaces in the field do not block a match; addPriority trims
			// stored values the same way.
			val = val.trim();
			
			// для регистронезависимого поиска приводим значение из записи к нижнему регистру
			if(!isCaseSensitive())
				val = val.toLowerCase();
			
			// Keys are stored lowercased when the filter ignores case, so the record value must
			// take the same form. Example: "ERROR" is stored as "error", and " Error " from a
			// record becomes "error" and matches.
			if(values.containsKey(val))
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * проверка, существует ли в наборе проритетов заданный приоритет
	 * @param _priority значение приоритета
	 * @return признак наличия приоритета в наборе приоритетов 
	 */	
	public boolean isExsit(String _priority)
	{
		if(_priority == null)
			return false;
		
		// приведение к нижнему регистру (если фильтр неэечуствительный)
		if(!isCaseSensitive())
			_priority = _priority.toLowerCase();
		
		// The argument is not trimmed here, so it must already be in the trimmed form that
		// addPriority stores.
		return values.containsKey(_priority);
	}
	
	/**
	 * Получение числа значений приоритета в фильтре
	 * @return количество приоритетов
	 */	
	public int getFilterByCountPriorities()
	{
		return values.size();
	}
	
	/**
	 * добавление значения проритета в фильтр
	 * @param _priority значение приоритета
	 */		
	public void addPriority(String _priority)
	{
		// The case flag in effect at this call decides how the key is stored. Changing it later
		// does not rewrite keys already added, so set it before adding (setConfiguration does).
		if(_priority == null)
			return;
		
		_priority = _priority.trim();

		// The list keeps the trimmed original-case text and may hold duplicates. The map keeps one
		// normalized key. Adding "Error" and "ERROR" with case ignored gives two list entries and
		// one key "error".
		filteredValues.add(_priority);
		
		// приведение к нижнему регистру (если фильтр неэечуствительный)
		if(!caseSensitive)
			_priority = _priority.toLowerCase();
		
		// добавление проритета в набор
		values.put(_priority, _priority);
	}

	/**
	 * удаление всех значений приоритета из фильтра
	 */		
	public void clearAllPriorities()
	{
		values.clear();
		filteredValues.clear();
	}
		
	/**
	 * установка набора значений приоритета фильтра 
	 * @param _priorities набор приоритетов
	 */		
	public void setPriorities(String[] _priorities)
	{
		// A null array leaves the current priorities as they are; an empty array clears them all.
		if(_priorities == null)
			return;
		
		// удаление предыдущих приоритетов
		clearAllPriorities();
		
		// добавление новых приоритетов
		for(int i = 0; i < _priorities.length;i++)
			addPriority(_priorities[i]);
	}
	
	/**
	 * удаление значения проритета из фильтра
	 * @param _priority значение приоритета
	 */	
	public void removePriority(String _priority)
	{
		if(_priority == null)
			return;
		
		// Trimmed to match the form addPriority stored. The list drops only the first entry equal
		// to this exact text; the map drops the normalized key.
		_priority = _priority.trim();
		
		// удаление приоритета из набора
		filteredValues.remove(_priority);

		// приведение к нижнему регистру (если фильтр неэечуствительный)		
		if(!isCaseSensitive())
			_priority = _priority.toLowerCase();
		
		// удаление приоритета из набора
		values.remove(_priority);
	}
	
	/**
	 * Установка конфигурации фильтра (восстановление конфигурации)
	 * @param elem DOM-элемент (xml дерево), содержащий данные конфигурации
	 * @param indexing описатель полей фильтруемых данных 
	 * @param _fman менеджер фильтров
	 */		
	public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman)
	{
		setIndexing(indexing);
		
		// список тэгов - значение приоритетов фильтра
		NodeList nodeList = elem.getElementsByTagName(PRIORITY_FILTER_TAG);

		// A missing or non-numeric colIndex makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(elem.getAttribute("colIndex"));
		setColIndex(index);
		
		// установка признака регистро-зависимого фильтра (до добавления приоритетов, от него зависит их регистр)
		setCaseSensitive(XMLUtil.getAttribute(elem, CASE_SENSITIVE_ATT, false));
		
		// добавление приоритетов в приоритетный фильтр
		for (int i = 0; i < nodeList.getLength(); i++)
			addPriority(((Element) nodeList.item(i)).getAttribute(PRIORITY_VALUE_ATT));
	}	

	/**
	 * Получение конфигурации фильтра (сохранение конфигурации)
	 * @param doc DOM документ
	 * @result DOM-элемент (xml дерево), содержащий данные конфигурации
	 */		
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement("Filter");
		e.setAttribute("class", PRIORITY_ATT);
		e.setAttribute("colIndex", String.valueOf(getColIndex()));
		Element elem = null;
		String pval = null;
		// These are the normalized keys (lowercased when case is ignored), not the original-case
		// list. They come out in HashMap order, not insertion order.
		ArrayList list = new ArrayList(values.values());

		// запись приоритетов в конфигурацию
		for(int i = 0; i < list.size(); i++)
		{
			pval = list.get(i).toString();
			elem = doc.createElement(PRIORITY_FILTER_TAG);
			elem.setAttribute(PRIORITY_VALUE_ATT, pval);
			
			e.appendChild(elem);
		}
		
		// запись признака регистро-зависимого фильтра 		
		e.setAttribute(CASE_SENSITIVE_ATT, String.valueOf(isCaseSensitive()));
		
		return e;
	}
	
	/**
	 * Получение имени фильтра
	 * @result имя фильтра
	 */		
	public String getName()
	{
		// Also written as the "class" attribute of the saved configuration.
		return PriorityFilter.PRIORITY_ATT;
	}
	
	/**
	 * Возвращает строку поиска, соответствующую условиям фильтра
	 * @return строка поиска
	 */		
	public String getFilterEntries()
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iter = values.values().iterator();
		while(iter.hasNext())
		{
			String value = (String)iter.next();
			// A single null or empty entry makes the whole result empty rather than a partial
			// string.
			value = updateSearchEntry(value, 1, 1);
			
			if(value == null || value.length() == 0)
				return "";
			
			// Entries are joined by one space, for example "error warn".
			if(buffer.length()>0)
				buffer.append(" ");
			buffer.append(value);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Возвращает условия фильтра в виде SearchTerm объекта
	 * @return SearchTerm объект условий фильтра
	 */		
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		// в условиях фильтра указываем оператор OR, так фильтр работает по нескольким проритетам 
		SearchTerm searchTerm = new SearchTerm();
		// With no priorities the parent term is returned with no children, never null.
		searchTerm.setChildrenOperator(2);
		SearchTerm tmp = null;
		Iterator it = values.values().iterator(); // получение коллекции приоритетов записи
		while(it.hasNext())
		{
			String value = (String)it.next();
			tmp = createSearchTerm(value, 1, 1);
			try
			{
				// A term that addSearchTerm rejects is skipped, so the other priorities are still
				// added.
				searchTerm.addSearchTerm(tmp);
			}
			catch(Exception e)
			{}
		}
		
		// A single child is returned by itself instead of wrapped in the parent.
		if(searchTerm.hasChildren() && searchTerm.getChildren().length == 1)
			return searchTerm.getChildren()[0];
		else
			return searchTerm;
	}
	
	/**
	 * Получение строки с данными фильтра (для отобажения в дереве фильтров)
	 * @result строка с данными фильтра
	 */		
	public String toString()
	{
		StringBuffer stbf = new StringBuffer();		
		stbf.append("super " + super.toString());
		stbf.append(" values: "+values);
		return stbf.toString();
	}
	
	/**
	 * проверка на эквивалентность двух фильтров
	 * @param obj объект, эквивалентность которого надо проверить
	 * @result признак двух эвивалентных фильтров
	 */		
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof PriorityFilter)) 
			return false;
		
		// сравнение базовых параметров фильтров (класс фильтра, индекс фильтруемого поля, фильтруемые данные)
		if(super.equals(obj))
		{
			PriorityFilter pf = (PriorityFilter)obj;
			// сравнение значений
			return compareByValues(pf);
		}
		else
			return false;
	}

	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask)
    {
		if(f == null || !(f instanceof PriorityFilter))
			return false;
		if(super.matchByColumnAttributes(recMask, f, fRecMask))
		{
			PriorityFilter pf = (PriorityFilter)f;
			// сравнение значений
			return compareByValues(pf);
		}
		else
			return false;			
    }
	
	/**
	 * The copy gets its own priorities, so adding or removing priorities on it leaves this filter
	 * as it is.
	 */
	public Object clone()
	{
		PriorityFilter filter = (PriorityFilter)super.clone();
		filter.values = (HashMap)values.clone();
		filter.filteredValues = (ArrayList)filteredValues.clone();
		return filter;
	}

	// сравнение значений
	private boolean compareByValues(PriorityFilter pf)
	{
		HashMap vs = pf.values;
		
		if(values == vs)
			return true;
		
		if(values == null || vs == null)
			return false;
		
		Set s1 = values.keySet();
		Set s2 = vs.keySet();
		
		// Only the normalized key sets are compared. The case flag and original-case list are not,
		// so "Error" and "ERROR" on two case-ignoring filters count as equal.
		return s1.equals(s2);
	}

	/*
	 * Проверка, учитывается ли регистр 
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/*
	 * Установка признака учета регистра
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/*
	 * Получение массива значений
	 */
	public String[] getValues()
	{
		// Returns the normalized keys, never null.
		if(values == null || values.isEmpty())
			return new String[]{};
		else
			return (String[])values.values().toArray(new String[values.size()]);
	}
}
