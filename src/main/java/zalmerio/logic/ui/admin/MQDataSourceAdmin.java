/*
 * Finds the first MQ handler creator in the configured atomic configuration builder and reads the
 * data mapping from its configuration. It writes that creator's configuration into a fresh XML
 * document, loads the element into a new instance of this subclass, and lets the inherited mapping
 * code build the result. Any failure is logged and yields null.
 */
package zalmerio.logic.ui.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.handlers.BuilderHandlerCreator;
import zalmerio.logic.atomic.admin.handlers.MQBuilderHandlerCreator;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

/**
 * Gives the admin screens the data mapping of the MQ builder of the atomic configuration: which
 * XML elements' values map a message to which data source.
 */
public class MQDataSourceAdmin extends MQBuilderHandlerCreator {

	/**
	 * @return the mapping read from the mapping file of the configured MQ builder, null when
	 *         there is none
	 */
	public static MQXMLLinearDataMapping getMQXMLLinearDataMapping() {
		AtomicConfigurationBuilder builder = ConfigMgr.getInstance().getAtomicConfigBuilder();
		BuilderHandlerCreator[] creators = builder == null ? null : builder.getCreators();
		// Only the first MQ creator counts: the loop returns from inside it whether the read
		// succeeds or fails.
		for (int i = 0; creators != null && i < creators.length; i++) {
			if (creators[i] instanceof MQBuilderHandlerCreator) {
				try {
					Document doc = XMLUtil.buildXml();
					Element elem = creators[i].getConfiguration(doc);
					MQDataSourceAdmin admin = new MQDataSourceAdmin();
					admin.setConfiguration(elem);
					return admin.createDataMapping();
				} catch (Exception e) {
					Logger.getLogger(MQDataSourceAdmin.class).error("Failed to read the MQ data mapping", e);
					return null;
				}
			}
		}
		return null;
	}
}
