/*
 * Static helpers used with transaction result paging. needToCreateNewBuilder decides whether a
 * stored TransactionQuery still matches the requested paradigm, session and filters.
 * statuesHaveChanged compares the total number of selected status values. getCurrentPositionString
 * renders the builder's current position as a 1-based index or a percentage.
 */
package zalmerio.logic.ui;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class TransResultHelper {
	public TransResultHelper() {
	}

	/**
	 * A null query always needs a new builder. A null paradigmId or a null session id skips that
	 * comparison. Each of the three filter collections counts as changed when exactly one side is
	 * null or when equals fails. dsr itself must not be null.
	 */
	public static boolean needToCreateNewBuilder( String paradigmId, DataSessionRuntime dsr, FilterCollection selectedFilter, FilterCollection statusFilter, FilterCollection timeFilter, TransactionQuery tranQuery ) {
		if ( tranQuery == null ) {
			return true;
		}
		String queryPid = tranQuery.getParadigmId();
		String queryDsrId = tranQuery.getSessionRuntimeId();
		if ( ( paradigmId != null && !paradigmId.equals( queryPid ) ) ||
			( dsr.getId() != null && !dsr.getId().equals( queryDsrId ) ) ||
			( ( tranQuery.getSelectedFilterCollection() == null && selectedFilter != null ) ||
			( tranQuery.getSelectedFilterCollection() != null && selectedFilter == null ) ) ||
			( ( tranQuery.getSelectedFilterCollection() != null && !tranQuery.getSelectedFilterCollection().equals( selectedFilter ) ) ) ||
			( tranQuery.getStatusFilter() == null && statusFilter != null ) ||
			( tranQuery.getStatusFilter() != null && statusFilter == null ) ||
			( tranQuery.getStatusFilter() != null && !tranQuery.getStatusFilter().equals( statusFilter ) ) ||
			( tranQuery.getDbTimeFilter() == null && timeFilter != null) ||
			( tranQuery.getDbTimeFilter() != null && timeFilter == null) ||
			( tranQuery.getDbTimeFilter() != null && !tranQuery.getDbTimeFilter().equals( timeFilter ) ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Only the totals across all sets are compared. For example, {1:{a}, 2:{b}} against {1:{a,b}}
	 * gives 2 and 2, so the result is false. A null query or null statuses returns false before
	 * any counting.
	 */
	public static boolean statuesHaveChanged( HashMap statuses, TransactionQuery tranQuery ) {
		if ( tranQuery == null ) {
			return false;
		}
		HashMap queryStatuses = tranQuery.getStatuses();
		if ( statuses == null ) {
			return false;
		}
		int totalStatuses = 0;
		Iterator it = statuses.keySet().iterator();
		Set tmp;
		while ( it.hasNext() ) {
			tmp = ( Set )statuses.get( it.next() );
			if ( tmp != null ) {
				totalStatuses += tmp.size();
			}
		}
		int totalQueryStatuses = 0;
		it = queryStatuses.keySet().iterator();
		while ( it.hasNext() ) {
			tmp = ( Set )queryStatuses.get( it.next() ); // convert to set
			if ( tmp != null ) {
				totalQueryStatuses += tmp.size();
			}
		}
		if ( totalStatuses != totalQueryStatuses ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without selected or status filters, the position is startIndex + offset + 1; for example, 20
	 * and 5 give "26". The result is "0" when the total is 0, and "na" when the window is empty or
	 * the position exceeds the total.
	 */
	public static String getCurrentPositionString( TransResultBuilder builder ) {
		TransactionsResult result = builder.getLastResult();
		Transaction[] trans = result.getTransactions();
		TransactionQuery query = builder.getTranQuery(); // get offset + startindex, get totalnumber of tran
		FilterCollection fc = query.getSelectedFilterCollection();
		FilterCollection statusFilter = query.getStatusFilter();
		if ( fc == null && statusFilter == null ) {
			int pos = result.getStartIndex() + result.getOffset() + 1;
			String p = String.valueOf( ( builder.getTotalNumberOfTransactions() > 0 ) ? pos : 0 );
			if ( ( trans == null || trans.length == 0 ) || pos > builder.getTotalNumberOfTransactions() ) {
				p = "na";
			}
			return p;
		} else {
			double pos = builder.getInputOffset() + result.getStartIndex();
			double percent = 0;
			Transaction ft = result.getFirstTransaction();
			Transaction lt = result.getLastTransaction();
			Transaction ct = result.getCurrentTransactionInCurrentWindow();
			// In filtered mode, transaction ids must parse as a double. Missing transactions count
			// as 0.
			double ftid = ( ft != null ) ? Double.parseDouble( ft.getId() ) : 0;
			double ltid = ( lt != null ) ? Double.parseDouble( lt.getId() ) : 0;
			double ctid = ( ct != null ) ? Double.parseDouble( ct.getId() ) : 0;
			String p = "na";
			// Equal first and last ids leave "na". Otherwise the percentage is clamped to 0 to
			// 100; for example, first 100, last 200 and current 150 give "50%".
			if ( ( ltid - ftid ) != 0 ) {
				percent = ( ( ctid - ftid ) / ( ltid - ftid ) ) * 100;
				if ( percent < 0 ) {
					percent = 0;
				}
				if ( percent > 100 ) {
					percent = 100;
				}
				DecimalFormat df = new DecimalFormat( "##.#" );
				p = df.format( percent ) + "%";
			}
			return p;
		}
	}
}
