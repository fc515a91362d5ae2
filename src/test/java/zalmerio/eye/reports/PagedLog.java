package zalmerio.eye.reports;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataQuery;

/**
 * A log paged the way the log view pages it once its licence check has passed: each page is the
 * records getRecordsResult reads for the query (the licence stand-in refuses every licence, so
 * the jobs that read logs are run from just behind that check).
 */
public class PagedLog extends LogBrowsingManager
{
	protected RecordsMaskTableModel getEntries0(LinearDataQuery query)
	{
		if (query.getRecordsNumber() <= 0)
			return new RecordsMaskTableModel(new zalmerio.eye.data.RecordsResult(), masker, cusmang, null);
		return createTableModel(getRecordsResult(query), masker, cusmang, (FilterManager) query.getFilter());
	}
}
