/*
 * Connects the log browser's records with the knowledge engine in both directions.
 * createKnowledgeRequest builds a request from a LinearBrowsingManager's record mask (column
 * names, coarse column types and the repository id) and from the rows of a table model. The
 * getFilterForResult overloads go the other way, turning an array of KnowledgeResultFilter into a
 * transient FilterCollection of StringFilter and QueryFilter entries. One overload can also add a
 * DateFilter that limits the time range. The convert methods do the translation of a single
 * filter.
 */
package zalmerio.eye.knowledge.helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.repository.RepositoryInfo;

public class KnowledgeLogHelper {

	/**
	 * Mask column types that are passed to the metadata unchanged; any other column type is sent
	 * as "text".
	 */
	public static HashMap columnTransformTypes = new HashMap();

	static {
		columnTransformTypes.put("date", "date");
		columnTransformTypes.put("priority", "priority");
	}

	public static KnowledgeRequestMetaData createMetaData(LinearBrowsingManager lbm) {
		KnowledgeRequestMetaData result = new KnowledgeRequestMetaData();
		if (lbm == null)
			return result;
		RecordMask mask = lbm.getRecordMask();
		MaskColumn[] columns = mask.getMaskColumns();
		ArrayList list = new ArrayList();
		for (int i = 0; i < columns.length; i++) {
			KnowledgeMetaDataColumn column = new KnowledgeMetaDataColumn();
			// Example: a "date" column keeps "date", a "priority" column keeps "priority", and a
			// column of any other type, including a null type, becomes "text".
			String type = (String) columnTransformTypes.get(columns[i].getType());
			if (type == null) {
				type = "text";
			}
			column.setType(type);
			column.setName(columns[i].getName());
			list.add(column);
		}
		result.setColumns(list);
		// The repository id is set only when it is present and not empty.
		RepositoryInfo repInfo = lbm.getRepositoryInfo();
		if (repInfo != null) {
			String repId = repInfo.getId();
			if (repId != null && repId.length() > 0)
				result.setRepositoryId(repId);
		}
		return result;
	}

	/**
	 * Replaces the request's data with one entry for each non-null record of the model, in row
	 * order, each carrying the parsed fields and the original data; a null model leaves the
	 * request untouched.
	 */
	public static void upadteRequestData(KnowledgeDataRequest request, LinearBrowsingManager lbm, RecordsMaskTableModel model) {
		if (model == null)
			return;
		List list = new ArrayList();
		for (int i = 0; i < model.getRowCount(); i++) {
			Record rec = (model.getRecordAt(i));
			if (rec != null) {
				KnowledgeRequestData data = new KnowledgeRequestData();
				data.setParsedData(rec.getAllFields());
				data.setOrigData(rec.getOriginalData());
				list.add(data);
			}
		}
		request.setRequestData(list);
	}

	/**
	 * Unlike the model overload, this appends one record to the data the request already has
	 * instead of replacing it.
	 */
	public static void upadteRequestData(KnowledgeDataRequest request, LinearBrowsingManager lbm, Record rec) {
		if (rec != null) {
			KnowledgeRequestData data = new KnowledgeRequestData();
			data.setParsedData(rec.getAllFields());
			data.setOrigData(rec.getOriginalData());
			request.addRequestData(data);
		}
	}

	/**
	 * With a null manager an empty request is returned without metadata or data; otherwise
	 * metadata is set before the rows are added.
	 */
	public static KnowledgeDataRequest createKnowledgeRequest(LinearBrowsingManager lbm, RecordsMaskTableModel model) {
		KnowledgeDataRequest request = new KnowledgeDataRequest();
		if (lbm == null)
			return request;
		KnowledgeRequestMetaData meta = createMetaData(lbm);
		request.setRequestMetData(meta);
		upadteRequestData(request, lbm, model);
		return request;
	}

	public static FilterCollection getFilterForResult(KnowledgeResult result) {
		// Passing -1 for both times means no date filter is added.
		return getFilterForResult(result, null, -1, -1);
	}

	public static FilterCollection getFilterForResult(KnowledgeResult result, RecordMask mask, long startTime, long endTime) {
		FilterCollection col = null;
		if (result != null) {
			// This overload converts only "text" filters; filters of any other type are skipped.
			KnowledgeResultFilter filters[] = result.getFilters();
			if (filters != null && filters.length > 0) {
				col = new FilterCollection();
				// The collection is transient and named after the result.
				col.setTransientFilter(true);
				col.setName(result.getName());
				Filter f;
				for (int i = 0; i < filters.length; i++) {
					if (filters[i].getType().equals("text")) {
						f = convertTextFilter((TextResultFilter) filters[i]);
						if (f != null) {
							col.addFilter(f);
						}
					}

				}
			}
			// A date filter is added only when a mask is given and at least one bound is not -1,
			// and each bound is applied only when it is positive. Example: startTime 1000 with
			// endTime -1 sets only the minimum date. If no text filter created a collection, a new
			// one named "report" is made, so with no filters and no range the result stays null.
			if (mask != null && (startTime != -1 || endTime != -1)) {
				DateFilter df = new DateFilter();
				df.setColInd(mask.getDateColumnIndex());
				df.setIndexing(mask);
				df.setTimeOpType(0);
				df.setTimeGap(-1);
				df.setTimeType(-1);
				if (startTime > 0) {
					df.setMinDate(new Date(startTime));
				}
				if (endTime > 0) {
					df.setMaxDate(new Date(endTime));
				}
				df.updateMinTime();
				if (col == null) {
					col = new FilterCollection();
					col.setName("report");
					col.setTransientFilter(true);
				}
				col.addFilter(df);
			}
		}
		return col;
	}

	// build a filter collection from the given result filters
	public static FilterCollection getFilterForResult(String name, KnowledgeResultFilter[] filters) {
	  return getFilterForResult(name,filters,null);
	}


	// build a filter collection from the given result filters
	public static FilterCollection getFilterForResult(String name, KnowledgeResultFilter[] filters, RecordMask mask) {
		// Returns null for a null or empty array.
		FilterCollection col = null;
		if (filters == null || filters == null || filters.length <= 0)
			return col;

		col = new FilterCollection();
		col.setTransientFilter(true);
		col.setName(name);
		Filter f;
		for (int i = 0; i < filters.length; i++) {
			// "text" becomes a StringFilter and "query" becomes a QueryFilter indexed by the mask,
			// while other types are skipped; the casts rely on getType matching the class, and a
			// mismatch throws ClassCastException.
			if (filters[i].getType().equals("text")) {
				f = convertTextFilter((TextResultFilter) filters[i]);
				if (f != null) {
					col.addFilter(f);
				}
			}
			else if (filters[i].getType().equals("query")) {
        f = convertQueryFilter((QueryResultFilter) filters[i], mask);
        if (f != null) {
          col.addFilter(f);
        }
			}
		}
		return col;
	}

	// convert TextResultFilter to StringFilter
	public static Filter convertTextFilter(TextResultFilter resultFilter) {
		// Wraps the single field built from the result filter.
		StringFilter filter = new StringFilter();
		FilterField field = convertTextFilterField(resultFilter);
		filter.addField(field);
		return filter;
	}

	// convert TextResultFilter to FilterField
	public static FilterField convertTextFilterField(TextResultFilter resultFilter) {
		String str = resultFilter.getFilter();
		FilterField field;
		// The regular-expression flag is copied from the result filter along with its text.
		field = new FilterField(str, false, resultFilter.isRegExp());
		return field;
	}

  /**
   * The mask can be null when this is reached through the two-argument getFilterForResult
   * overload.
   */
  public static Filter convertQueryFilter(QueryResultFilter resultFilter, RecordMask mask)  {
    QueryFilter filter;
    filter = new QueryFilter();
    filter.setIndexing(mask);
    filter.setQuery(resultFilter.getFilter());
    return filter;
  }

}
