/*
 * Searches principals in a database. Each call opens a connection with the configured account,
 * binds the term to every parameter of the configured query, turns the rows into results and
 * closes the connection. Every failure, including a missing or incomplete configuration, yields an
 * empty result rather than an exception.
 */
package zalmerio.eye.jaas.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.media.db.DBMedia;

/**
 * Searches principals with the configured query on the configured database account. Every '?' of
 * the query takes the search term ('*' as the SQL wildcard '%'). The first column of a row is the
 * name, the second (if any) the display name.
 */
public class DBPrincipalSearcher implements PrincipalSearcher
{
	protected static Logger log = Logger.getLogger(DBPrincipalSearcher.class);

	protected DBPrincipalSearcherConfiguration conf;

	public PrincipalSearchResults search(String searchTerm)
	{
		PrincipalSearchResults result = new PrincipalSearchResults();
		// Without a configuration, account or query, nothing is searched and the empty result is
		// returned.
		if (conf == null || conf.getDbAccount() == null || conf.getSql() == null || conf.getSql().length() == 0)
			return result;
		// A null term becomes '%', and '*' becomes '%'. For example, 'jo*' is bound as 'jo%'; it
		// acts as a wildcard only where the query compares with LIKE.
		String term = searchTerm == null ? "%" : searchTerm.replace('*', '%');
		DBMedia media = new DBMedia();
		try
		{
			if (!media.connect(conf.getDbAccount()))
			{
				log.error("Failed to connect to principals database: " + media.getLastErrorMessage());
				return result;
			}
			Connection conn = media.getConnection();
			PreparedStatement ps = conn.prepareStatement(conf.getSql());
			// The same term fills every parameter, so a query such as NAME LIKE ? OR DISPLAY LIKE
			// ? searches both columns with one term.
			int count = ps.getParameterMetaData().getParameterCount();
			for (int i = 1; i <= count; i++)
				ps.setString(i, term);
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			ArrayList list = new ArrayList();
			while (rs.next())
			{
				String name = rs.getString(1);
				// Rows with a null name are skipped.
				if (name == null)
					continue;
				PrincipalSearchResult principal = new PrincipalSearchResult(name);
				if (columns > 1)
				{
					String displayName = rs.getString(2);
					// A null or empty display name is not set on the result.
					if (displayName != null && displayName.length() > 0)
						principal.setDisplayName(displayName);
				}
				list.add(principal);
			}
			rs.close();
			ps.close();
			// Results are added only after all rows have been read, so an error midway adds none
			// of them.
			result.addResults((PrincipalSearchResult[]) list.toArray(new PrincipalSearchResult[list.size()]));
		}
		catch (Exception e)
		{
			log.error("Failed to search principals " + searchTerm, e);
		}
		finally
		{
			media.close();
		}
		return result;
	}

	public DBPrincipalSearcherConfiguration getConf()
	{
		return conf;
	}

	public void setConf(DBPrincipalSearcherConfiguration conf)
	{
		this.conf = conf;
	}
}
