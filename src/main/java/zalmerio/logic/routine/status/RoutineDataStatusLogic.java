/*
 * Sets a routine's data status from the status filters its transaction paradigm names for its
 * routine paradigm. The filter collections come from the data filter manager; the result is stored
 * through setStatus, which also tells listeners when it changed.
 */
package zalmerio.logic.routine.status;

import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.filters.TransactionFilter;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * The data status of a routine: in error when its data is accepted by one of the status filters
 * its transaction paradigm sets on its routine paradigm, OK otherwise.
 */
public class RoutineDataStatusLogic extends RoutineStatusLogic {

	public static final String DATA_STATUS_TYPE = "5";

	public static final RoutineStatus OK_DATA_STATUS = new RoutineStatus(1);
	public static final RoutineStatus ERROR_DATA_STATUS = new RoutineStatus(2);

	public String getStatusType() {
		return DATA_STATUS_TYPE;
	}

	public void updateRoutineStatus(Routine routine, BrainSessionDataRepository dataRep) {
		// Without a paradigm or a parent transaction no filters can be found, so the status is
		// left unchanged.
		if (routine == null || routine.getRoutineParadigm() == null || routine.getParentTransaction() == null) {
			return;
		}
		TransactionParadigm tranParadigm = routine.getParentTransaction().getTransactionParadigm();
		if (tranParadigm == null) {
			return;
		}
		Set filterIds = tranParadigm.getRoutineFilters(routine.getRoutineParadigm().getId());
		DataFilterManager dfm = BrainConfigurationRepository.getRepository().getDataFilterManager();
		boolean error = false;
		// The loop stops at the first filter that accepts the routine; for example with filters A
		// and B, if A accepts, B is never checked.
		for (Iterator it = filterIds.iterator(); !error && it.hasNext();) {
			FilterCollection fc = dfm.getFilterCollection((String) it.next());
			if (fc == null || fc.getFilters() == null || fc.getFilters().size() == 0) {
				continue;
			}
			// Only the first filter of each collection is checked, and only when it is a
			// transaction status filter.
			Filter filter = (Filter) fc.getFilters().get(0);
			if (filter instanceof TransactionFilter && ((TransactionFilter) filter).isStatusFilter()) {
				error = filter.accept(routine);
			}
		}
		setStatus(routine, error ? ERROR_DATA_STATUS : OK_DATA_STATUS, dataRep, null);
	}
}
