/*
 * Holds the builder-handler creators read from an XML configuration element, plus a configuration
 * manager that a subclass builds lazily. setConfiguration creates one creator per BuilderHandler
 * child from the class name in its builderKey attribute and hands it that element. This must
 * happen before updateConfiguration or isConfigurationChanged, which walk the creators array
 * without a null check. createBuilderHandlers asks each creator for a run-time handler, and the
 * manager returned by getAtomicConfiguration is linked back to this builder.
 */
package zalmerio.logic.atomic.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.handlers.BuilderHandlerCreator;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * This class creates AtomiConfigurationManager instance.<br>
 * The object contains all Atomic models and builders configuration
 */
public abstract class AtomicConfigurationBuilder implements XmlCofingFile {
	public static final String ATOMIC_CONF_ELE = "AtomicConfiguration";
	public static final String CLASS_KEY = "class";

	protected BuilderHandlerCreator[] creators;

	/**
	 * Writing the configuration back as XML is not done at this level; null is returned.
	 */
	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem,
				"BuilderHandler");
		// The array has one slot per BuilderHandler child, in document order; with no such
		// children it is empty.
		creators = new BuilderHandlerCreator[list.size()];
		Element e = null;
		for (int i = 0; i < creators.length; i++) {
			e = (Element) list.get(i);
			String className = e
					.getAttribute("builderKey");
			creators[i] = (BuilderHandlerCreator) ClassResourceManager
					.createObject(className);
			creators[i].setConfiguration(e);
		}
	}

	protected AtomicConfigurationManager config;

	/**
	 * Creates the configuration Object
	 */
	public synchronized AtomicConfigurationManager getAtomicConfiguration() {
		// Synchronized so that concurrent first callers share one manager: it is created on the
		// first call and returned as is afterwards.
		if (config == null) {
			config = createAtomicConfiguration();
			config.setConfigurationBuilder(this);
		}
		return config;
	}

	/**
	 * This method is invoked on configuration reload
	 */
	public void reload() {
		
		// Only the repository counters are reset here; the creators and the cached manager stay as
		// they are.
		AtomicDataRepository.resetCounters();
		
	}

	/**
	 * Create the configuration object.
	 */
	public abstract AtomicConfigurationManager createAtomicConfiguration();

	public abstract void saveAtomic(AtomicModelParadigm atomic);

	public abstract void deleteAtomic(String atomicId);

	public abstract void deleteDataSource(String dataSourceId);

	public abstract void saveDataSource(XplgDataSource dataSource);

	public abstract Object getAtomicDescriptor(Document doc,
			AtomicModelParadigm atomic);

	public abstract AtomicModelParadigm createAtomicFromDescriptor(
			Object descriptor);

	public abstract Object getDataSourceDescriptor(Document doc,
			XplgDataSource atomic);

	public abstract XplgDataSource createDataSourceFromDescriptor(
			Object descriptor);

	/**
	 * Updates configuration changes.
	 */
	public void updateConfiguration() {
		// Each creator that reports a change refreshes its own handler; the rest are left
		// untouched.
		for (int i = 0; i < creators.length; i++) {
			if (creators[i].isConfigurationChanged()) {
				creators[i].updateBuilderHandler();
			}
		}
	}

	/**
	 * Checks if configuration has to be updated,<br>
	 * i.e. any of the creators reports a changed configuration.
	 */
	public boolean isConfigurationChanged() {
		for (int i = 0; i < creators.length; i++) {
			if (creators[i].isConfigurationChanged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates BuilderHanlder object to be used at run-time
	 */
	public AtomicBuilderHandler[] createBuilderHandlers() {
		AtomicBuilderHandler[] result = (AtomicBuilderHandler[]) null;
		// Without an earlier setConfiguration the result is an empty array rather than null. A
		// creator may still put null into its slot, as the MQ creator does when it has no file
		// paths.
		if (creators != null) {
			result = new AtomicBuilderHandler[creators.length];
			for (int i = 0; i < creators.length; i++) {
				result[i] = creators[i].createBuilderHandler();
			}
		} else {
			result = new AtomicBuilderHandler[0];
		}
		return result;
	}

	/**
	 * 
	 * @return All BuilderHandlerCreator included in the configuration builder
	 */
	public BuilderHandlerCreator[] getCreators() {
		return creators;
	}
	
	/**
	 * Resets configuration.
	 */
	public abstract boolean reset() ;
}
