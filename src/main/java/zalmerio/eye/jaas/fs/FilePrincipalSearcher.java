/*
 * Answers principal searches from a plain text file named by a FilePrincipalSearcherConfiguration,
 * which must be set through setConf before search is called. search resolves a relative path
 * against Configuration.ZALMERIO_ROOT_PATH and turns the term into a case-insensitive regular
 * expression. It then reads the file line by line as UTF-8 and keeps each line whose name or
 * display name matches. A missing configuration or missing file gives an empty result. A read
 * error keeps the results gathered before it, so the result is never null.
 */
package zalmerio.eye.jaas.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * Searches the principals listed in a file. A principal matches when its name or display name
 * contains the term, case ignored ('*' matches anything).
 */
public class FilePrincipalSearcher implements PrincipalSearcher
{
	protected static Logger log = Logger.getLogger(FilePrincipalSearcher.class);

	protected FilePrincipalSearcherConfiguration conf;

	public PrincipalSearchResults search(String searchTerm)
	{
		PrincipalSearchResults result = new PrincipalSearchResults();
		if (conf == null || conf.getPrincipalsFile() == null)
			return result;
		File file = new File(conf.getPrincipalsFile());
		if (!file.isAbsolute())
			file = new File(Configuration.ZALMERIO_ROOT_PATH + conf.getPrincipalsFile());
		if (!file.exists())
			return result;
		// The term is split on '*' and each piece is quoted, so other regex characters match
		// literally, and the .* on both ends makes this a contains test. For example, "jo*n"
		// becomes .*\Qjo\E.*\Qn\E.* and matches "John Smith". A null or empty term gives .*.*,
		// which matches every line. The -1 limit keeps trailing empty pieces, so "ab*" still ends
		// in .*.
		StringBuffer regexp = new StringBuffer(".*");
		String term = searchTerm == null ? "" : searchTerm;
		String[] parts = term.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				regexp.append(".*");
			if (parts[i].length() > 0)
				regexp.append(Pattern.quote(parts[i]));
		}
		regexp.append(".*");
		Pattern p = Pattern.compile(regexp.toString(), Pattern.CASE_INSENSITIVE);
		// An unset or empty separator falls back to "=". Without this, indexOf("") would return 0
		// and every name would come out empty.
		String sep = conf.getSeparator() == null || conf.getSeparator().length() == 0 ? "=" : conf.getSeparator();
		ArrayList list = new ArrayList();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Only the first separator splits the line, so "jsmith=John = Smith" gives the
				// name "jsmith" and the display name "John = Smith". A line without the separator
				// uses the whole line for both.
				int index = line.indexOf(sep);
				String name = index < 0 ? line : line.substring(0, index).trim();
				String displayName = index < 0 ? name : line.substring(index + sep.length()).trim();
				// A line such as "=John" has an empty name and is skipped, so no result ever has
				// an empty id.
				if (name.length() == 0)
					continue;
				if (p.matcher(name).matches() || p.matcher(displayName).matches())
				{
					PrincipalSearchResult principal = new PrincipalSearchResult(name);
					principal.setDisplayName(displayName.length() > 0 ? displayName : name);
					list.add(principal);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to search principals in " + file, e);
		}
		finally
		{
			// Errors on close are ignored so that they cannot replace the result or the logged
			// read error.
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}
		result.addResults((PrincipalSearchResult[]) list.toArray(new PrincipalSearchResult[list.size()]));
		return result;
	}

	public FilePrincipalSearcherConfiguration getConf()
	{
		return conf;
	}

	public void setConf(FilePrincipalSearcherConfiguration conf)
	{
		this.conf = conf;
	}
}
