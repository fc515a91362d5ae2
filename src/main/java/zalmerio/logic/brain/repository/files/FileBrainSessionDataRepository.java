package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * A session data repository that keeps its running data in memory and writes finished
 * transactions to files.
 */
public class FileBrainSessionDataRepository extends BrainSessionDataRepository {

	public FileBrainSessionDataRepository(DataSessionRuntime sessionRuntime,
			BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	protected void initHandlers() {
		transactionHandler = new TransactionFileHandler(dataSessionRuntime, sessionConfigRep);
		routineHandler = new RoutineFileHandler(dataSessionRuntime, sessionConfigRep);
		edgeHandler = new EdgeFileHandler(dataSessionRuntime, sessionConfigRep);
		alertHandler = new AlertsFileHandler(dataSessionRuntime, sessionConfigRep);
	}
}
