package zalmerio.eye.data.filters;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Класс фильтра для запросов
 * запрос может быть любой сложности 
 */	
public class QueryFilter extends AbstractFilter
{
	private static final long serialVersionUID = -6358857506263066887L;
	
	protected static final Logger log = Logger.getLogger(QueryFilter.class);

	// тэг в конфигурации
	public static final String QUERY_FILTER_ELE = "QueryFilter";
	// атрибут запроса (фильтра)
	public static final String QUERY_ATT = "query";
	// имя атрибута для параметра поддержки работы с регулярными выражениями
	public static final String REG_EXP_ATT = "regExp";
	// текст запроса
	protected String query = "";
	// данные после парсинга запроса (запрос в виде иерархического дерева фильтров)
	protected AbstractQueryFilter filter = null;
	// признак, что данные после парсинга уже существуют (и нет необходимости делать их снова)
	protected volatile boolean filterParsed = false;
	// признак поддержки регулярных выражений
	protected boolean regExp = false;

	/**
	 * ctr по умолчанию (нужен при создании фильтра через конфигурацию)
	 */	
	public QueryFilter()
	{
		// -1 means the filter is not tied to one column; the query decides which fields it reads.
		colInd = -1;
	}
	
	/**
	 * ctr
	 * @param indexing описатель (структура) полей
	 * @param colInd индекс фильтруемого поля
	 */	
	public QueryFilter(Indexing indexing, int colInd)
	{
		super(indexing, colInd);
	}
	
	/**
	 * ctr
	 * @param query текст запроса
	 * @param indexing описатель (структура) полей
	 */	
	public QueryFilter(String query, Indexing indexing)
	{
		super(indexing, -1);
		setQuery(query);
	}
	
	/**
	 * Получение списка фильтров разметки (фильтров более низкого уровня)
	 * @return список фильтров или null, если запрос не разобран
	 */	
	public List getMarkFilters()
	{
		// Parses on first use. The result is null when the query is empty or failed to parse.
		updateFilter();
		if(filter != null)
		{
			return filter.getMarkFilters();
		}
		else
			return null;
	}
	
	/**
	 * Получение имени фильтра
	 * @result имя фильтра
	 */		
	public String getName()
	{
		return "QueryFilter";
	}

	/**
	 * Получение масок данных, для которых работает данный фильтр
	 * @return массив масок
	 */	
	public String[] forMaskType()
	{
		// Applies to every mask type listed here.
		return new String[]{"string", "date", "priority", 
												"number", "choice", "ip"};
	}

	/**
	 * Получение конфигурации фильтра (сохранение конфигурации)
	 * @param doc DOM-объект
	 * @result конфигурация фильтра
	 */	
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement("Filter");
		e.setAttribute("class", getName());
		// regExp is saved as "true" or "false". No colIndex is written, unlike column filters.
		e.setAttribute(QUERY_ATT, getQuery());
		e.setAttribute(REG_EXP_ATT, String.valueOf(isRegExp()));
		
		return e;
	}

    /**
	 * Установка конфигурации фильтра (восстановление конфигурации)
	 * @param elem DOM-объект
	 * @param indexing описатель полей фильтруемых данных 
	 * @param fman менеджер фильтров
	 */	
	public void setConfiguration(Element elem, Indexing indexing, FilterManager fman)
	{
		setIndexing(indexing);
		// A new query does not replace one already parsed; resetFilterParsed must be called for it
		// to be parsed.
		setQuery(XMLUtil.getAttribute(elem, QUERY_ATT, ""));
		// устанавливаем также признак, поддерживает ли фильтр сравнение регулярными выражениями
		setRegExp(XMLUtil.getAttribute(elem, REG_EXP_ATT, false));
	}	
	
	/**
	 * Сброс признака обработки запроса
	 */			
	public void resetFilterParsed()
	{
		filterParsed = false;
		// Clearing both lets the next updateFilter parse the current query again.
		filter = null;
	}
	
	/**
	 * Обработка запроса (парсинг для проерки синтаксиса запроса и перевод запроса в структуру)
	 */		
	public void updateFilter()
	{
		// проверка флага и запроса
		if(filterParsed || query == null || query.length() == 0)
			return;
		// разграничение доступа к общим данным
		synchronized(this)
		{
			// если данные не созданы, то парсим запрос (создаем данные)
			if(!filterParsed && filter == null)
			{
				// Set once parsing ends, so a query that fails is not parsed again for every record.
				// The check above runs without the lock; the checks inside keep a second
				// thread from parsing again.
				// создание парсера для запроса
				QueryFilterParser parser = new QueryFilterParser();
	
				try
				{
					// парсинг
					if(indexing instanceof RecordMask)
						parser.setMask((RecordMask) indexing);
					// The mask is passed only when indexing is a RecordMask.
					filter = parser.parseQuery(query);
					// обновление разобранного фильтра
					filter.update();
				}
				catch(Exception e)
				{
					// запрос с ошибкой
					log.error("Failed to parse query "+query);
				}
				finally
				{
					filterParsed = true;
				}
			}
		}
	}
	
	/**
	 * проверка записи на соответствие условиям фильтра
	 * @param rec запись (строка)
	 * @result признак соответствия условиям фильтра
	 */	
	public boolean isRecordAccepted(Record rec)
	{
		// если запрос не был обработан, то обрабатываем (создаем условия)
		updateFilter();
		if(filter != null)
		{
			return filter.isRecordAccepted(rec);
		}
		// An empty or unparsable query rejects every record.
		return false;
	}

	/**
	 * Возвращает условия фильтра в виде SearchTerm объекта
	 * @return SearchTerm объект условий фильтра
	 */		
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		// Если запрос не был обработан, то обрабатываем (создаем условия)
		updateFilter();
		
		// Null when there is no parsed filter.
		if(filter != null)
			return filter.getFilterEntriesAsSearchTerm();
		else
			return null;
	}

	/**
	 * Получение строки с данными фильтра (для отобажения в дереве фильтров)
	 * @result строка с данными фильтра
	 */		
	public String toString()
	{
		StringBuffer stbf = new StringBuffer();
		stbf.append("super " + super.toString());
		stbf.append(" query " + query);
		return stbf.toString();
	}

	/*
	 * Получение запроса
	 */
	public String getQuery()
	{
		return query;
	}

	/*
	 * Установка запроса
	 */
	public void setQuery(String query)
	{
		// Only stores the text; see resetFilterParsed.
		this.query = query;
	}

	/**
	 * проверка на эквивалентность двух фильтров
	 * @param obj объект, эквивалентность которого надо проверить
	 * @result признак двух эвивалентных фильтров
	 */	
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof QueryFilter)) 
			return false;
		
		// сравниваем запросы фильтров
		QueryFilter f = (QueryFilter)obj;
		// Only the query text is compared; regExp and column index are ignored.
		if(f.getQuery() == query||f.getQuery().equals(query))
			return true;
		else			
			return false;
	}

	/**
	 * Возвращает разобранный фильтр запроса
	 * @return AbstractQueryFilter разобранный фильтр
	 */		
	public AbstractQueryFilter getFilter()
	{
		return filter;
	}

	/**
	 * filterParsed is not changed. updateFilter parses only while filter is null, so a filter set
	 * here is kept.
	 */
	public void setFilter(AbstractQueryFilter filter)
	{
		this.filter = filter;
	}

	/*
	 * Признак, поддерживает ли фильтр сравнение регулярными выражениями
	 */
	public boolean isRegExp()
	{
		return regExp;
	}

	/*
	 * Установка признака, поддерживает ли фильтр сравнение регулярными выражениями
	 */
	public void setRegExp(boolean regExp)
	{
		this.regExp = regExp;
	}
}
