/*
 * Chooses the view model implementation from the global repository's storage kind on each call, so
 * every call returns a new instance for the given runtime.
 */
package zalmerio.logic.ui;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Gives the view model that reads the transactions of a session from where the brain keeps them:
 * files for a file repository, the database otherwise.
 */
public class TransactionTypeViewModelFactory {

	public static TransactionTypeViewModel createTransactionTypeViewModel(DataSessionRuntime dsr) {
		if (BrainConfigurationRepository.getRepository().isFileRepository()) {
			return new FileTransactionTypeViewModel(dsr);
		}
		return new DBTransactionTypeViewModel(dsr);
	}
}
