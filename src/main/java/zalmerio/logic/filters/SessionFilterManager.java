/*
 * Builds a FilterManager at construction time for one transaction paradigm. It asks
 * DataFilterManager for that paradigm's filter collections and adds each one, so the manager's
 * content is fixed when it is built.
 */
package zalmerio.logic.filters;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;

/**
 * The data filters of one transaction paradigm gathered in a filter manager: its display
 * filters, and its status filters too when asked.
 */
public class SessionFilterManager extends FilterManager {

	private static final long serialVersionUID = 5516658911719553281L;

	protected String transactionParadigmId;

	public SessionFilterManager(String transactionParadigmId) {
		// Leaves out status filters by default.
		this(transactionParadigmId, false);
	}

	/**
	 * @param withStatusFilters whether the status filters are gathered as well
	 */
	public SessionFilterManager(String transactionParadigmId, boolean withStatusFilters) {
		super();
		this.transactionParadigmId = transactionParadigmId;
		FilterCollection[] fcs = DataFilterManager.getInstance().getDataFiltersForTransaction(transactionParadigmId,
				withStatusFilters, true);
		// A null result leaves the manager empty; the collections are added in the order returned.
		for (int i = 0; fcs != null && i < fcs.length; i++) {
			addFilterCollection(fcs[i]);
		}
	}

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}
}
