/*
 * Static helpers for filters tied to record masks: re-pointing a filter collection from one mask
 * to another by matching column name and type, finding the DateFilter inside a filter, manager or
 * nested multi-filter, building readable text for a collection, and rewriting a cloned
 * FilterManager so each PriorityFilter becomes "equals" StringFilters. The rewrite runs top-down:
 * updateFilters clones the manager and passes each collection to updateFilterCollection. That
 * method hands every PriorityFilter, whether direct or inside a referenced multi-filter
 * collection, to updateFromPriorityFilter. updateFromPriorityFilter edits the collection and the
 * manager in place. No state is kept between calls.
 */
package zalmerio.eye.data.util;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.filters.PriorityFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.DateUtil;

/**
 * Holds only static methods and name constants; it is never instantiated by the shown code.
 */
public class FilterHelper {

	//filter names
	public final static String STRING_FILTER = "StringFilter";
	/**
	 * These names are the keys given to getByName on collections and managers to pick out filters
	 * of one kind.
	 */
	public final static String PRIORITY_FILTER = "PriorityFilter";
	public final static String DATE_FILTER = "DateFilter";
	public final static String CHOICE_FILTER = "ChoiceFilter";
	public final static String MULTI_FILTER = "MultiFilter";
	public final static String NUMBER_FILTER = "NumberFilter";
	
	//copies filter collection moving its filters to the columns of mask with same name and type
	public static FilterCollection createFilterCollection(FilterCollection repFc, RecordMask repMask, RecordMask mask, boolean allowEmptyColumnIndex){
		// Any missing argument gives null, as does finding no matching column at all (see the
		// end), so callers get null instead of an empty collection.
		if (repFc == null || repMask == null || mask==null) return null;
		
		List list = repFc.getFilters();
		
		FilterCollection fc = new FilterCollection();	//updated collection
		
		//copy from original
		fc.setId(repFc.getId());
		// Identity and default units are copied so the new collection stands for the same one;
		// filters are added below only when they can be placed on the target mask.
		fc.setName(repFc.getName());
		fc.setDescription(repFc.getDescription());
		fc.setDefUnits(repFc.getDefUnitsMap());
		
		Filter filter = null;
		AbstractFilter repAbsFilter = null;
		StringFilter repStrFilter = null;
		
		MaskColumn repCol = null;
		
		String repColName = null;
		String repColType = null;
		
		int colIndex = -1;
		
		boolean matchFound = false;	//if true then there are columns with same name
			
		//for each filter in collection.filters
		for (int i =0; i < list.size();i++){
			
			filter = (Filter) list.get(i);
			
			//case : filter is abstract filter
			if (filter instanceof AbstractFilter){
				//get column name from map
				repAbsFilter = (AbstractFilter) filter;
				
				//get reference column
				int repColIndex = repAbsFilter.getColIndex();
				// The reference column is read from the reference mask by the filter's own index;
				// a filter whose index has no column there is skipped.
				repCol = repMask.getMaskColumn(repColIndex);
				
				if (repCol == null) continue;
				repColName = repCol.getName();
				repColType = repCol.getType();
				
				//get colIndex from mask by column name
				colIndex = getColIndexByName(repColName, repColType, mask);
				
				//string filters are handled below
				if ((colIndex != -1 || allowEmptyColumnIndex) && !(filter instanceof StringFilter)) {
					//add filter with found column index
					matchFound = true;
					
					//add copy with other colIndex
					AbstractFilter absFilter = (AbstractFilter) repAbsFilter.clone();
					// A null clone is left out of the new collection.
					if (absFilter !=null){
						// Example: a filter on reference column 2 named "Time" of type "date",
						// found at index 5 of the target mask, is copied with colInd 5; with
						// allowEmptyColumnIndex and no match, the copy keeps its old index.
						if (colIndex != -1) absFilter.setColInd(colIndex);
						fc.addFilter(absFilter);
					}
				}
			}
			
			//string filter for all or concrete columns
			if (filter instanceof StringFilter){
				// StringFilters take this branch instead, since they hold an array of column
				// indexes, or null.
				repStrFilter = (StringFilter)filter;
				
				//get reference columns
				int[] repColIndexes = repStrFilter.getColumnsIndexes();
				
				//find new indexes and change filter
				if (repColIndexes != null){
					// Only indexes found in the target mask are kept, in the reference order.
					// Example: reference indexes {0,3}, where only column 3 exists in the target
					// at index 1, give {1}. If none match, the copy is still added, with an empty
					// array.
					List colIndList = new LinkedList();
					
					//for each filter columns
					for (int j=0;j<repColIndexes.length;j++){				
						repCol = repMask.getMaskColumn(repColIndexes[j]);
						if (repCol==null) continue;
						repColName = repCol.getName();
						repColType = repCol.getType();
						
						//get colIndex from mask by column name
						colIndex = getColIndexByName(repColName, repColType, mask);
						if (colIndex != -1){
							matchFound = true;
							
							colIndList.add(new Integer(colIndex));
						}
					}
					
					int[] newIndexes = new int[colIndList.size()];
					for (int j = 0; j < colIndList.size(); j++){
						newIndexes[j] = ((Integer)colIndList.get(j)).intValue();
					}
					//copy filter
					StringFilter strFilter = (StringFilter) repStrFilter.clone();
					if (strFilter!=null){
						strFilter.setForColumns(newIndexes);
						fc.addFilter(strFilter);
					}					
				} else if (allowEmptyColumnIndex){
					// A null index array is copied unchanged, but only when the caller allows an
					// empty column index.
					matchFound = true;
					//copy filter
					StringFilter strFilter = (StringFilter) repStrFilter.clone();
					if (strFilter!=null){
						fc.addFilter(strFilter);
					}				
				}
			}
		}
		// matchFound is set by any placed filter, of either kind.
		if (matchFound)	return fc; else return null;
	}
	
	//get colIndex by name and type from mask
	private static int getColIndexByName(String name, String type, RecordMask mask){
		// -1 means "not found" both here and for missing arguments.
		if (name == null || type == null || mask==null) return -1;
		int result = -1;
		
		MaskColumn[] maskCols = mask.getMaskColumns();
		MaskColumn mc = null;
		
		//foreach column in mask.columns
		for (int i = 0;i<maskCols.length;i++){
			mc = maskCols[i];
			// The first column whose name and type both match wins; later duplicates are never
			// reached.
			if (name.equals(mc.getName()) && type.equals(mc.getType())){
				//if name and type are same
				result = i;		//return index in mask
				break;
			}
		}
		return result;
	}

	//extracts DateFilter from filter type 
	public static DateFilter getDateFilter(RecordFilter filter){
		// A DateFilter is its own answer.
		if (filter instanceof DateFilter){
			return (DateFilter) filter;
		} else if (filter instanceof FilterManager){
			FilterManager filterManager = (FilterManager) filter;

			//try use filter manager
			List list = filterManager.getByName(DATE_FILTER);
			// A date filter stored directly in the manager is preferred; only the first one found
			// is returned.
			if (list != null && list.size() > 0) {
				return (DateFilter) list.get(0);
			}
			// Otherwise each multi-filter is searched in order, and the first one that yields a
			// date filter ends the search.
			list = filterManager.getByName(MULTI_FILTER);
			if (list != null){
				DateFilter dateFilter;
				MultiFilter mf;
				for (int j =0;j<list.size();j++){
					mf = (MultiFilter) list.get(j);
					dateFilter = getDateFilter(mf);
					if (dateFilter != null) return dateFilter;
				}
			}
			return null;
		} else if (filter instanceof MultiFilter){
			MultiFilter mf = (MultiFilter) filter;
			// The cast makes this call the MultiFilter overload below rather than this method
			// again.
			return getDateFilter(mf);
		}
		return null;
	}
	
	public static DateFilter getDateFilter(MultiFilter mf){
		// A multi-filter with an OR operator yields null, and its nested multi-filters are not
		// searched either.
		if (mf.isBooleanOpOR()) return null;

		List list; 
		DateFilter dateFilter;
		FilterCollection[] cols = mf.getFilterCollections();
		
		//try get local filter collections
		for (int i =0;i<cols.length;i++){
			// First pass: a date filter held directly by any of the multi-filter's own collections
			// is returned. Only after all of them are checked does the second pass recurse into
			// nested multi-filters, so a shallow match beats a deeper one.
			list = cols[i].getByName(DATE_FILTER);
			if (list != null && list.size() > 0) {
				return (DateFilter) list.get(0);
			}
		}
		
		//try inside
		MultiFilter mfInside;
		for (int i =0;i<cols.length;i++){
			list = cols[i].getByName(MULTI_FILTER);
			if (list != null){
				for (int j=0;j<list.size();j++){
					mfInside = (MultiFilter)list.get(j);
					dateFilter = getDateFilter(mfInside);
					if (dateFilter != null) return dateFilter;
				}
			}
		}
		return null;
	}
	
	//returns info about filter collection
	public static String getFilterInformation(FilterCollection fc){
		String info = "";
		// A null or empty collection gives "".
		if (fc == null || fc.isEmpty()) return info;

		List list = null;
		
		//PriorityFilter
		list = fc.getByName(PRIORITY_FILTER);
		StringBuffer sb = null;
		// The priority line appears only when there is exactly one priority filter; its values are
		// joined as "a, b, c".
		if (list != null && list.size() == 1) {
			PriorityFilter f = (PriorityFilter) list.get(0);	
			sb = new StringBuffer();

			String[] values = f.getValues();
			for (int i =0;i<values.length;i++){
				if (i > 0) sb.append(", ");
				sb.append(values[i]);
			}
		}
		if (sb != null){
			info += "Priority : "+sb.toString()+"\n";
		}

		DateFilter datefl = null;
		Date minDate = null;
		Date maxDate = null;
		
		String minDateStr = "";
		String maxDateStr = ""; 
		
		String timeGap = "";
		boolean isTimeLim = false;
		String timeUnit = "";
		boolean isLast = true;
		
		//DateFilter
		if (fc.getByName(DATE_FILTER) != null && fc.getByName(DATE_FILTER).size() > 0) {
			datefl = (DateFilter) fc.getByName(DATE_FILTER).get(0); 
			// A time type of -1 means fixed min and max dates. Any other value means a relative
			// window: a gap with a unit, and isLastOpType choosing "last" or "previous". Hours is
			// the fallback unit when no unit check holds.
			if (datefl.getTimeType() == -1)
			{
				minDate = datefl.getMinDate();
				maxDate = datefl.getMaxDate();
			} else {
				isLast = datefl.isLastOpType();
				isTimeLim = true;
				timeGap = String.valueOf(datefl.getTimeGap());
				if (datefl.isMonths()){
					timeUnit = "Monthes";
				} else if (datefl.isWeeks()){
					timeUnit = "Weeks";
				} else if (datefl.isDays()){
					timeUnit = "Days";
				} else if (datefl.isHours()){
					timeUnit = "Hours";
				} else if (datefl.isMinutes()){
					timeUnit = "Minutes";
				} else timeUnit = "Hours";
			}
		}
		
		// A missing date becomes now, cut to the whole second: t = 1234567 ms gives 1234567 - 567
		// = 1234000.
		if (minDate == null) {
			minDate = new Date(); long t = minDate.getTime();
			minDate.setTime(t - (t % 1000));
		}
		if (maxDate == null) {
			maxDate = new Date(); long t = maxDate.getTime();
			maxDate.setTime(t - (t % 1000));
		}
		
		if (minDate != null) {
			minDateStr = DateUtil.formatTime2(minDate.getTime()); 
		}
		if (maxDate != null) {
			maxDateStr = DateUtil.formatTime2(maxDate.getTime());				
		}

		// Example relative output: "Date limit filter : show records from the last 3 Days".
		if (datefl != null) {
			if (isTimeLim) {
				info += "Date limit filter : show records from the "+((isLast) ? "last " : "previous ")+
						timeGap+" "+timeUnit+"\n";
			} else if (minDateStr != null && minDateStr.length() > 0 && maxDateStr != null && maxDateStr.length() > 0) {
				info += "Date limit filter :\n" +
				"show records that arrive after " + minDateStr + "\n" + 
				"show records that arrive before " + maxDateStr + ".\n";
			}
		}

		//NumberFilter
		NumberFilter f = null;
		int ind;
		int i;
		List numberFilters = fc.getByName(NUMBER_FILTER);
		
		// The null check sits in the loop condition, so a missing list simply runs no iterations.
		for (i =0; numberFilters != null && i < numberFilters.size();i++){
			f = (NumberFilter) numberFilters.get(i);
			ind = f.getColInd();
			// The column name comes from the filter's own indexing mask. Filters whose column,
			// name, operation or value is missing are left out of the text.
			RecordMask mask = (RecordMask) f.getIndexing();
			MaskColumn col = mask.getMaskColumn(ind);
			if (col == null) continue;
			String name = col.getName();
			String operation = f.getOperation();
			String value = f.getStringValue();
			if (name == null || name.length() == 0 || operation == null || value == null){
				continue;
			}
			info += "Number : \n" +
				"name  " + name + ".\n" + 
				" operation " + operation + ".\n" +
				"value " + value + ".\n";
		}
		
		//StringFilter
		StringFilter fl = null;
		RecordMask mask = null;
		String colName;
		
		String colsDesc = "";
		
		boolean allColumns;
		int[] selectedCols;
		List stringFilters = fc.getByName(STRING_FILTER); 

		boolean caseSensitive;
		boolean regExp;

		// The column description is worked out from the first string filter only and reused for
		// every string filter in the list.
		if (stringFilters!=null && stringFilters.size() > 0){
			//get record mask
			fl = (StringFilter) stringFilters.get(0);
			mask = (RecordMask) fl.getIndexing();
			
			allColumns = fl.isForAllColumns();
			selectedCols = fl.getColumnsIndexes();

			if (!allColumns){
				StringBuffer colsDescBuffer = new StringBuffer();
				
				colName = null;
				MaskColumn col;
				// Names of the selected columns that exist are joined with commas. If none
				// resolve, the text says "record " instead.
				for (int j =0;j < selectedCols.length;j++){
					col = mask.getMaskColumn(selectedCols[j]);
					if (col == null) continue;
					colName = col.getName();
					
					if (colsDescBuffer.length() > 0) colsDescBuffer.append(",");
					colsDescBuffer.append(colName);
				}
				if (colsDescBuffer.length() > 0){
					colsDesc = colsDescBuffer.toString();
					colsDesc = "column(s) "+colsDesc;
				}else {
					colsDesc = "record ";
				}
			} else colsDesc = "all columns";
			
			for (i =0; i < stringFilters.size();i++){					//for filters in filter collection
				StringFilter stringFilter = (StringFilter) stringFilters.get(i);
				String operation = stringFilter.getOperation();
				String value = stringFilter.getValue();

				caseSensitive = stringFilter.isCaseSensitive();
				regExp = stringFilter.isRegExp();
				String abb = "";
				String comma = "";
				if (regExp){
					abb = "regExp";
					comma = ", ";
				}
				if (caseSensitive) {
					abb += comma+"case sensitive";
				}
				if (abb.length() > 0) {
					abb = "("+abb+")";
				}
				
				// Example: colsDesc "column(s) Host,Port", operation "equals" and value "foo"
				// append "column(s) Host,Port equals(s) foo.\n". An empty value adds no line
				// break.
				if (colsDesc.length()>0) info += colsDesc+" ";
				if (operation != null && operation.length() > 0)
					info += operation + "(s) ";
				if (value != null && value.length() > 0)
					info += value + ".\n";
			}
			return info;
		}
		return info;
	}
	
	//update filter manager for different log viewers
	public static FilterManager updateFilters(FilterManager filterManager){
		// Null in, null out; otherwise the result is always the clone, even when it has no
		// collections.
		if (filterManager == null) return null;
		
		//clone
		filterManager = (FilterManager)filterManager.clone();

		List filterCollections = filterManager.getFilterCollections();
		if (filterCollections == null) return filterManager;
		
		FilterCollection fc;
		
		for (int i = 0;i < filterCollections.size();i++){
			fc = (FilterCollection) filterCollections.get(i);
			updateFilterCollection(fc, filterManager);
		}
		return filterManager;
	}
	
	//replace PriorityFilters by StringFilter group
	protected static void updateFilterCollection(FilterCollection fc, FilterManager filterManager){
		// The loop runs over a copy of the filter list, because updateFromPriorityFilter removes
		// and adds filters on fc while it runs.
		List activeFilters = new LinkedList(fc.getFilters());
		FilterCollection updatedFc = (FilterCollection)fc.clone();
		updatedFc.clearFilters();
		
		Filter filter = null;
		Iterator iter = activeFilters.iterator();
		
		MultiFilter multiFilter;
		List filtersList ;
		FilterCollection multiFc;
		while (iter.hasNext()){
			filter = (Filter) iter.next();
			if (filter == null) continue;
			//if filter is DateFilter - skip it
			if (filter instanceof DateFilter) continue;
			
			// A direct priority filter has no parent multi-filter, so a group created for it is
			// not linked to one.
			if (filter instanceof PriorityFilter) {
				//replace priorityFilter to StringFilters in current collection
				updateFromPriorityFilter(fc, filterManager, (PriorityFilter) filter,null);
				continue;
			}
			
			//else if filter is MultiFilter - get FC from manager and replace priorityFilter to StringFilters in this FC
			if (filter instanceof MultiFilter){
				multiFilter = (MultiFilter) filter;
				
				//get filter collections IDs from multi-filter
				filtersList = multiFilter.getFilterCollectionList();
				// The multi-filter stores collection ids. Each id is looked up in the manager and
				// unknown ids are skipped. Priority filters inside are rewritten with this
				// multi-filter as parent, so a new group's id is added to it.
				for (int i = 0; filtersList!= null && i < filtersList.size(); i++){
					String id = (String) filtersList.get(i);
					
					//get multiFilter collection from filter manager using ID
					multiFc = filterManager.getFilterCollectionById(id);
					if (multiFc == null) continue;

					//for each filter in collection if this filter is PriorityFilter then update from this Priority filter
					List multiActiveFilters = new LinkedList(multiFc.getFilters());
					Iterator multiIter = multiActiveFilters.iterator();
					while (multiIter.hasNext()){
						filter = (Filter) multiIter.next();
						if (filter == null) continue;
						if (filter instanceof PriorityFilter) {
							//replace priorityFilter to StringFilters in current collection
							updateFromPriorityFilter(multiFc, filterManager, (PriorityFilter) filter, multiFilter);
						}
					}
				}
			}
		}
	}
	
	//replace PriorityFilters by StringFilter group
	protected static void updateFromPriorityFilter(FilterCollection fc, FilterManager fm, PriorityFilter pf, MultiFilter parentFilter){
		if (pf == null) return;
		
		String[] values = pf.getValues();
		
		//list of string filters
		List sfs = new LinkedList();
		StringFilter sf;
		// One "equals" StringFilter is built per priority value, all on the priority filter's
		// column.
		if (values != null){
			for (int i =0;i<values.length;i++){
				//create StringFilter with "equals" operation
				sf = createStringFilter(values[i], pf.getColInd());
				sfs.add(sf);
			}
		}
		// No values leave the priority filter in place.
		if (sfs.size() == 0){
			return;
		} else if (sfs.size() == 1){
			//if 1 value in priority filter then use StringFilter not MultiFilter
			fc.removeFilter(pf);
			fc.addFilter((StringFilter) sfs.get(0));
			return;
		} else {
			// With several values, each StringFilter goes into an emptied clone of fc, registered
			// in the manager under its own id and referenced by a new MultiFilter. That
			// MultiFilter sits in a collection with the fixed id "priorityToString", and fc is
			// then removed from the manager. The active filter id read here is set again at the
			// end, after these adds and removes.
			String activeFilterId = fm.getActiveFilterId();
			
			int i;
			// Ids start at the current time in milliseconds and count up, so three values get t,
			// t+1 and t+2 within one call.
			long id = System.currentTimeMillis();
			
			MultiFilter mf = new MultiFilter(fm);
			FilterCollection mfc = new FilterCollection();
			
			mfc.setId("priorityToString"); 
			mfc.setName("priorityToString");
			mfc.addFilter(mf);

			//add string filters to filter collections and filter manager
			for (i =0;i<sfs.size();i++){
				FilterCollection stringFc = (FilterCollection) fc.clone();
				stringFc.clearFilters();
				stringFc.addFilter((StringFilter)sfs.get(i));
				stringFc.setId(String.valueOf(id++));
				
				fm.addFilterCollection(stringFc);
				mf.addFilteCollection(stringFc.getId());
			}
			fm.addFilterCollection(mfc);
			
			//add multi filter with id of filter collection replaced by multi-fc
			fm.removeFilterCollection(fc.getId());
			// Only a caller inside a multi-filter passes a parent; that parent gets the new
			// group's id.
			if (parentFilter!=null) parentFilter.addFilteCollection(mfc.getId());
			
			fm.setActiveFilterId(activeFilterId);
			return;
		}
	}
	
	//create filter (equals) for one value
	protected static StringFilter createStringFilter(String value, int colInd){
		// The StringFilter has a single field whose entry is the value, the operation "equals" and
		// exactly one column.
		StringFilter sf = new StringFilter();
		FilterField ff = new FilterField();
		
		ff.setEntry(value);
		
		sf.addField(ff);
		sf.setOperation("equals");
		sf.setForColumns(new int[]{colInd});
		
		return sf;
	}
	
} // end of 'FilterHelper' class
