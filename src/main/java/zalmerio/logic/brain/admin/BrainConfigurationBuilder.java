/*
 * Defines what a configuration source must do: take its own setup element, and load the brain
 * configuration into the shared repository. It must also tell whether the configuration changed
 * since the last load, save and reset, and expose one builder for each stored area. A subclass
 * calls updateConfigRepository once its area builders exist. After that, the repository singleton
 * stores later edits through those builders.
 */
package zalmerio.logic.brain.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;

/**
 * Loads the brain configuration (transaction, routine and edge paradigms, functions, rules,
 * actions and filters) into the BrainConfigurationRepository, and hands the repository the builders
 * that store changes.
 */
public abstract class BrainConfigurationBuilder {

	/**
	 * The logger is named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	public BrainConfigurationBuilder() {
	}

	public abstract void setConfiguration(Element elem);

	public abstract Element getConfiguration(Document doc);

	public abstract void loadConfiguration();

	public abstract void loadConfiguration(AtomicConfigurationManager atomicConfigManager);

	public abstract void saveConfiguration();

	public abstract boolean isConfigurationChanged();

	/**
	 * Drops the stored configuration state; the repository is reset by the caller.
	 */
	public abstract boolean reset();

	public abstract boolean resetDb();

	public abstract BrainTransactionConfigBuilder getTransactionsBuilder();

	public abstract BrainRoutineConfigBuilder getRoutinesBuilder();

	public abstract BrainEdgeConfigBuilder getEdgesBuilder();

	public abstract BrainDataFilterConfigBuilder getDataFiltersBuilder();

	/**
	 * Gives the repository this builder's area builders, so that changes made through the
	 * repository are stored by them.
	 */
	protected void updateConfigRepository() {
		// The repository is one shared instance, so whichever builder calls this last decides
		// where every area's changes are stored.
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		rep.setTranConfigBuilder(getTransactionsBuilder());
		rep.setRoutineConfigBuilder(getRoutinesBuilder());
		rep.setEdgeConfigBuilder(getEdgesBuilder());
		rep.setDataFilterConfigBuilder(getDataFiltersBuilder());
	}
}
