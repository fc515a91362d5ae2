/*
 * Holds the result in a sorted TreeMap. getResult hands out the live map, and setResult replaces
 * it.
 */
package zalmerio.eye.smart.magicdir;

import java.util.Map;
import java.util.TreeMap;

/**
 * The detected name patterns: each regular expression with the last file name it matched.
 */
public class NamePatternOutput
{
	protected TreeMap result = new TreeMap();

	public Map getResult()
	{
		return result;
	}

	public void setResult(TreeMap result)
	{
		this.result = result;
	}
}
