/*
 * Static table mapping type names and their aliases to canonical pattern type names, filled once
 * when the class loads.
 */
package zalmerio.eye.knowledge.log.pattern.types;

import java.util.HashMap;

/**
 * The pattern value types and the names they may be written under.
 */
public class PatternTypes {

	protected static HashMap aliases = new HashMap();

	static {
		String[] types = { "literal", "text", "string", "number", "date", "tab", "priority", "block", "timestamp" };
		for (int i = 0; i < types.length; i++)
			aliases.put(types[i], types[i]);
		aliases.put("int", "number");
		aliases.put("integer", "number");
		aliases.put("long", "number");
		aliases.put("double", "number");
		aliases.put("float", "number");
		aliases.put("str", "string");
		aliases.put("time", "date");
	}

	/**
	 * @return the canonical type for a type name (case and aliases ignored); an unknown name is
	 *         returned lower-cased and trimmed, null stays null
	 */
	public static String getRealType(String type) {
		if (type == null)
			return null;
		// The name is trimmed and lower-cased before the lookup. " Integer " becomes "integer" and
		// then "number"; "Foo" finds nothing and comes back as "foo".
		String key = type.trim().toLowerCase();
		String result = (String) aliases.get(key);
		return result != null ? result : key;
	}
}
