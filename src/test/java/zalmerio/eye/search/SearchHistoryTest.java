/*
 * Checks that a user's search history and saved searches last across separate product starts. Each
 * step runs the scenario in its own child JVM on the same root, with a mode argument. "write" adds
 * two terms and two saved searches, then edits one; "deleteAll" removes every saved search;
 * "saved" prints them. Any other mode prints the history and saved lists, then deletes the first
 * saved search. Only what reaches the user's files can pass from one run to the next.
 */
package zalmerio.eye.search;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;

/**
 * The search history and the saved searches of a user, kept in the user's files under
 * conf/usersEnv and read back by a new start of the product.
 */
public class SearchHistoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		/**
		 * Renders each item followed by ";", as "name:term" for a SavedSearch and the bare term
		 * otherwise; a null or empty list gives "".
		 */
		static String names(List list)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; list != null && i < list.size(); i++)
			{
				Object o = list.get(i);
				sb.append(o instanceof SavedSearch ? ((SavedSearch) o).getName() + ":" + ((SavedSearch) o).getSearchTerm() : ((SearchHistory) o).getSearchTerm()).append(';');
			}
			return sb.toString();
		}

		public static void main(String[] args) throws Exception
		{
			UserContext user = SystemUserConext.getSystemUserContext();
			SearchHistoryManager manager = SearchHistoryManager.getInstance();
			if (args[0].equals("write"))
			{
				manager.addSearchTerm(user, "ERROR");
				// the history is kept newest first
				Thread.sleep(20);
				manager.addSearchTerm(user, "disk full");
				SavedSearch errors = new SavedSearch();
				errors.setId("s1");
				errors.setName("errors");
				errors.setSearchTerm("ERROR");
				manager.addSavedSearch(user, errors);
				SavedSearch disks = new SavedSearch();
				disks.setId("s2");
				disks.setName("disks");
				disks.setSearchTerm("disk");
				manager.addSavedSearch(user, disks);
				// The copy keeps id s1, so editSavedSearch replaces "errors" instead of adding a
				// third entry, which the read run sees as "errors:ERROR AND disk".
				SavedSearch edited = new SavedSearch(errors);
				edited.setSearchTerm("ERROR AND disk");
				manager.editSavedSearch(user, edited);
			}
			else if (args[0].equals("deleteAll"))
			{
				List saved = manager.getSavedSearchesList(user);
				for (int i = 0; i < saved.size(); i++)
					manager.deleteSavedSearch(user, ((SavedSearch) saved.get(i)).getId());
			}
			else if (args[0].equals("saved"))
				System.out.println("saved=" + names(manager.getSavedSearchesList(user)));
			else
			{
				System.out.println("history=" + names(manager.getSearchHistoryListByTimestamp(user)));
				List saved = manager.getSavedSearchesList(user);
				System.out.println("saved=" + names(saved));
				// Removes the first search in the listed order, which the expected output shows is
				// "disks", leaving only "errors".
				manager.deleteSavedSearch(user, ((SavedSearch) saved.get(0)).getId());
				System.out.println("afterDelete=" + names(manager.getSavedSearchesList(user)));
			}
			System.exit(0);
		}
	}

	@Test
	public void keepsHistoryAndSavedSearchesAcrossStarts() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.run(root, Scenario.class, "write");
		String out = TestProduct.run(root, Scenario.class, "read");
		// "disk full" was added after "ERROR", so newest-first order lists it first.
		assertEquals(out, "disk full;ERROR;", TestProduct.value(out, "history"));
		assertEquals(out, "disks:disk;errors:ERROR AND disk;", TestProduct.value(out, "saved"));
		assertEquals(out, "errors:ERROR AND disk;", TestProduct.value(out, "afterDelete"));
	}

	@Test
	public void deletingTheLastSavedSearchLastsAcrossStarts() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.run(root, Scenario.class, "write");
		TestProduct.run(root, Scenario.class, "deleteAll");
		String out = TestProduct.run(root, Scenario.class, "saved");
		// Once every saved search is gone, names prints "" whether the list comes back empty or
		// null.
		assertEquals(out, "", TestProduct.value(out, "saved"));
	}
}
