/*
 * A named value template that is filled in for each module member: getValueByModuleMember replaces
 * the [ID], [NAME] and [TYPE] markers with the member's id, name and type.
 */
package zalmerio.eye.site.ui.tree;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A named value the ModuleMemberRenderer writes with every tree node of a member type. The value
 * may hold the placeholders [ID], [NAME] and [TYPE], replaced by those of each member.
 */
public class ModuleMemberUserData {

	public static final String ID_PLACEHOLDER = "[ID]";
	public static final String NAME_PLACEHOLDER = "[NAME]";
	public static final String TYPE_PLACEHOLDER = "[TYPE]";

	protected String name;
	protected String value;

	public ModuleMemberUserData(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the value with the member's placeholders replaced
	 */
	public String getValueByModuleMember(ModuleMember member) {
		// A null template or a null member returns the template untouched, so the raw markers
		// remain when no member is given.
		if (value == null || member == null) {
			return value;
		}
		String result = value;
		// The markers are replaced one after another, and a null member field is replaced with an
		// empty string rather than passed on.
		result = ZalmerioUtil.replaceAll(result, ID_PLACEHOLDER, member.getId() == null ? "" : member.getId());
		result = ZalmerioUtil.replaceAll(result, NAME_PLACEHOLDER, member.getName() == null ? "" : member.getName());
		result = ZalmerioUtil.replaceAll(result, TYPE_PLACEHOLDER, member.getType() == null ? "" : member.getType());
		return result;
	}
}
