/*
 * Holds the plain settings of one gadget spec, with a comparator for sorting lists of specs. The
 * comparator is raw, so it casts both arguments and throws ClassCastException for any object that
 * is not a GadgetSpecData.
 */
package zalmerio.eye.site.widgets.gadgets;

import java.util.Comparator;

/**
 * The description of one gadget spec offered when adding a gadget to a dashboard
 */
public class GadgetSpecData {

	/**
	 * Orders by position, then by name
	 */
	public static final Comparator GADGET_SPEC_DATA_COMPARATOR = new Comparator() {
		// A lower position sorts first, and only equal positions fall through to a
		// case-insensitive name comparison; for example, positions 100 and 500 give -1 whatever
		// the names.
		public int compare(Object o1, Object o2) {
			GadgetSpecData d1 = (GadgetSpecData)o1;
			GadgetSpecData d2 = (GadgetSpecData)o2;
			if (d1.position != d2.position) {
				return d1.position < d2.position ? -1 : 1;
			}
			// A null name compares as an empty string, so at the same position unnamed specs sort
			// before named ones.
			String n1 = d1.name == null ? "" : d1.name;
			String n2 = d2.name == null ? "" : d2.name;
			return n1.compareToIgnoreCase(n2);
		}
	};

	protected String id;
	protected String name;
	protected String description;
	protected String gadgetType;
	protected String imageName;
	/**
	 * This is the default position, so a spec that is never given one sorts after specs set below
	 * 500 and before specs set above it.
	 */
	protected int position = 500;
	protected String component;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}
}
