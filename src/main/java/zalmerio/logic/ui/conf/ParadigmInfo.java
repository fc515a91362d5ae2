/*
 * Keeps an ordered list of ParadigmInfoProperty objects keyed by their key. Adding a property
 * replaces one with an equal key in place, lookups scan the list, and the default ones can be
 * listed apart.
 */
package zalmerio.logic.ui.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The info properties offered for paradigms, by key, in the order read.
 */
public class ParadigmInfo implements Serializable {

	private static final long serialVersionUID = -1735208913424071221L;

	/**
	 * Raw list holding only ParadigmInfoProperty objects, in the order each key was first added.
	 */
	protected List properties = new ArrayList();

	/**
	 * A property with the key of one already held replaces it.
	 */
	public void addParadigmInfoProperty(ParadigmInfoProperty property) {
		if (property == null) {
			return;
		}
		// A replacing property takes the old one's slot, so the order stays the order of first
		// addition. A property with a null key never matches and is always appended, so several
		// such properties can coexist.
		for (int i = 0; i < properties.size(); i++) {
			ParadigmInfoProperty p = (ParadigmInfoProperty) properties.get(i);
			if (p.getKey() != null && p.getKey().equals(property.getKey())) {
				properties.set(i, property);
				return;
			}
		}
		properties.add(property);
	}

	public ParadigmInfoProperty getParadigmInfoProperty(String key) {
		for (int i = 0; i < properties.size(); i++) {
			ParadigmInfoProperty p = (ParadigmInfoProperty) properties.get(i);
			// The first match wins, and a null key finds nothing.
			if (p.getKey() != null && p.getKey().equals(key)) {
				return p;
			}
		}
		return null;
	}

	public ParadigmInfoProperty[] getParadigmInfoProperties() {
		return (ParadigmInfoProperty[]) properties.toArray(new ParadigmInfoProperty[properties.size()]);
	}

	/**
	 * @return the properties set by default
	 */
	public ParadigmInfoProperty[] getDefaultProperties() {
		List list = new ArrayList();
		for (int i = 0; i < properties.size(); i++) {
			if (((ParadigmInfoProperty) properties.get(i)).isDefault()) {
				list.add(properties.get(i));
			}
		}
		return (ParadigmInfoProperty[]) list.toArray(new ParadigmInfoProperty[list.size()]);
	}
}
