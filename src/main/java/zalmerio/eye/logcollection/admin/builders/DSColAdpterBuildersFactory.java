/*
 * Maps a data-source type name to a builder class name and creates a new instance by reflection
 * through Configurator on each call; an unknown type returns null.
 */
package zalmerio.eye.logcollection.admin.builders;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public class DSColAdpterBuildersFactory {
	/**
	 * Keys are "file" and "ssh"; each value is a fully qualified class name.
	 */
	protected static HashMap buildersMap = new HashMap();
	
	static {
		buildersMap.put("file", "zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder");
		buildersMap.put("ssh", "zalmerio.eye.logcollection.admin.builders.SshDSCollectionAdapterBuilder");
	}

	public static DSCollectionAdapterBuilder getBuilderByType(String type){
		String cls = (String)buildersMap.get(type);
		
		if (cls != null){
			return (DSCollectionAdapterBuilder)Configurator.createInstance(cls);
		}
		
		return null;
	}
}
