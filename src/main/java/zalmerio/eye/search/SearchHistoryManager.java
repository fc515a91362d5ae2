/*
 * Keeps each user's recent search terms and named saved searches in two in-memory maps keyed by
 * user id, and mirrors every change to one serialized file per user and kind under
 * SEARCH_HISTORY_FOLDER/<id>/<id><extension>. The singleton constructor loads both maps from disk,
 * and each mutating method rewrites the affected user's file straight after changing the map.
 * Unless SAVE_SEARCHES_PER_USER is set, saved searches are pooled under DEFAULT_USER_ID, while
 * search history is always kept per user. Read paths hand out sorted copies, filtered by
 * visibility and query validity when security is on. In cluster mode checkForUpdate reloads saved
 * searches when the watched file changes on disk.
 */
package zalmerio.eye.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;

public class SearchHistoryManager
{
	protected Logger log= Logger.getLogger(SearchHistoryManager.class);
	
	public static final boolean ENABLE_AUTO_COMPLETE= Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.enableAutoComplete", true);
	/**
	 * A value of -1 disables the cap in addSearchTerm. Any other value is the most entries a
	 * user's history may hold after a new term is added.
	 */
	public static final int MAX_SEARCH_HISTORY_PER_USER= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxSearchHistoryPerUser", 100);
	/**
	 * When false, every saved-search entry point replaces the caller's id with DEFAULT_USER_ID, so
	 * all users share one list and one file.
	 */
	public static final boolean SAVE_SEARCHES_PER_USER= Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.saveSearchesPerUser", false);
	
	/**
	 * Both kinds of file live here, one subfolder per user id; for id "u1" the history file is
	 * conf/usersEnv/u1/u1_search_history.ser under the root path.
	 */
	public static final String SEARCH_HISTORY_FOLDER= Configuration.ZALMERIO_ROOT_PATH+"conf/usersEnv/";
	public static final String SEARCH_HISTORY_EXTENSION= "_search_history.ser";
	public static final String SAVED_SEARCHES_EXTENSION= "_saved_searches.ser";
	/**
	 * Used whenever no user name can be resolved from a UserContext, and as the shared owner of
	 * saved searches when they are not kept per user.
	 */
	public static final String DEFAULT_USER_ID= "noSecurity";
	
	
	public static final String ACTION_ADD_SAVED_SEARCH= "add";
	public static final String ACTION_EDIT_SAVED_SEARCH= "edit";
	public static final String ACTION_DELETE_SAVED_SEARCH= "delete";
	
	public static final String SAVED_SEARCH_PREFIX= "XPLG_SAVED_SEARCH_";
	
	private static SearchHistoryManager current;


	/**
	 * Each value is a List of SearchHistory; the stored list is the one that gets mutated and
	 * serialized, while public getters normally return copies.
	 */
	protected HashMap searchHistory= new HashMap(); //key: user id value: list of search history entries
	/**
	 * Each value is a List of SavedSearch in insertion order; getSavedSearchesList copies and
	 * sorts, so the stored order is never changed by reads.
	 */
	protected HashMap savedSearches= new HashMap(); //key: user id value: list of saved searches
	/**
	 * Watches only the shared DEFAULT_USER_ID saved-searches file; checkForUpdate relies on it to
	 * decide when to reload.
	 */
	protected FileWatcher savedSearchesWatcher= new FileWatcher(SEARCH_HISTORY_FOLDER+DEFAULT_USER_ID+"/"+DEFAULT_USER_ID+SAVED_SEARCHES_EXTENSION);
	
	
	private SearchHistoryManager()
	{
		// Both loads fill the maps from disk before the instance is published, so the first
		// getInstance caller sees persisted state.
		loadAllSearchHistory();
		loadAllSavedSearches();
	}
	
	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two racing
	 * threads from each building and loading one.
	 */
	public static SearchHistoryManager getInstance()
	{
		if (current == null)
		{
			synchronized (SearchHistoryManager.class)
			{
				if (current == null)
				{
					current= new SearchHistoryManager();
				}
			}
		}
		
		return current;
	}
	
	
	/**
	 * Unlike getInstance this always builds a new instance, rereading both kinds of file from disk
	 * and replacing the shared one for all later callers.
	 */
	public static SearchHistoryManager getInstance0()
	{
		synchronized (SearchHistoryManager.class)
		{
			current= new SearchHistoryManager();
		}
		return current;
	}
	
	
	
	//search history methods *************************************************************************************************************************************
	public void clearAllSearchHistory()
	{
		// Iterates over a copy of the key set because clearSearchHistory removes each key from the
		// map while the loop runs. When the folder is missing nothing is cleared, not even the
		// in-memory entries.
		Iterator it= new ArrayList(searchHistory.keySet()).iterator();
		File searchHistoryFolder= new File(SEARCH_HISTORY_FOLDER);
		
		if (searchHistoryFolder.exists())
		{
			String id= null;
			while (it.hasNext())
			{
				id= (String)it.next();
				
				clearSearchHistory(searchHistoryFolder, id);
			}
		}
	}
	
	
	/**
	 * Removes the user's history from memory and deletes its file; a later addSearchTerm starts
	 * the user over with an empty list.
	 */
	public synchronized void clearSearchHistory(String id)
	{
		File searchHistoryFolder= new File(SEARCH_HISTORY_FOLDER);
		clearSearchHistory(searchHistoryFolder, id);
	}
	
	
	public synchronized void clearSearchHistory(File searchHistoryFolder, String id)
	{
		// The map entry is dropped first and unconditionally, so memory is cleared even when the
		// folder is gone or the delete fails.
		searchHistory.remove(id);
		
		if (searchHistoryFolder.exists())
		{
			File searchHistoryCurrentFolder= new File(searchHistoryFolder, id);
			String fileName= id+SEARCH_HISTORY_EXTENSION;
			File searchHistoryFile= new File(searchHistoryCurrentFolder, fileName);
			
			
			if (searchHistoryFile.exists() && !searchHistoryFile.delete())
			{
				log.error("Failed to delte search history from "+searchHistoryFile);
			}
		}
	}
	
	
	/**
	 * Tries to create the base folder first, then writes every user's history; if creation fails
	 * the error is logged and nothing is written.
	 */
	protected void saveAllSearchHistory()
	{
		Iterator it= searchHistory.keySet().iterator();
		File searchHistoryFolder= new File(SEARCH_HISTORY_FOLDER);
		
		if (!searchHistoryFolder.exists() && !searchHistoryFolder.mkdirs())
		{
			log.error("Failed to create search history folder "+SEARCH_HISTORY_FOLDER);
		}
		
		if (searchHistoryFolder.exists())
		{
			String id= null;
			while (it.hasNext())
			{
				id= (String)it.next();
				
				saveSearchHistory(searchHistoryFolder, id);
			}
		}
	}
	
	
	protected void saveSearchHistory(String id)
	{
		File searchHistoryFolder= new File(SEARCH_HISTORY_FOLDER);
		saveSearchHistory(searchHistoryFolder, id);
	}
	
	
	/**
	 * Reads the live stored list (createNew false) rather than a sorted copy, so the file keeps
	 * insertion order. A missing or empty list writes nothing and leaves any older file in place.
	 */
	protected synchronized void saveSearchHistory(File searchHistoryFolder, String id)
	{
		List searchHistoryList= getSearchHistoryList(id, false);
		
		if (searchHistoryList != null && searchHistoryList.size() > 0)
		{
			File searchHistoryCurrentFolder= new File(searchHistoryFolder, id);
			String fileName= id+SEARCH_HISTORY_EXTENSION;
			File searchHistoryFile= new File(searchHistoryCurrentFolder, fileName);
			
			
			// The user's subfolder is created on demand; a failure is only logged and the exists
			// check below then skips the write.
			if (!searchHistoryCurrentFolder.exists() && !searchHistoryCurrentFolder.mkdirs())
			{
				log.error("Failed to create search history folder "+searchHistoryCurrentFolder);
			}
			
			if (searchHistoryCurrentFolder.exists())
			{
				ObjectOutputStream oos= null;
				
				try
				{
					// Opening the stream truncates the existing file, so each save fully replaces
					// the previous contents with the whole list.
					oos= new ObjectOutputStream(new FileOutputStream(searchHistoryFile));
					oos.writeObject(searchHistoryList);
				}
				catch (Exception e)
				{
					log.error("Failed to save search hostory to "+searchHistoryFile, e);
				}
				finally
				{
					if (oos != null)
					{
						try
						{
							oos.close();
						}
						catch (IOException e) {}
					}
				}
			}
		}
	}
	
	
	/**
	 * Walks one level of subfolders and loads only the files ending in SEARCH_HISTORY_EXTENSION;
	 * the user id comes from each file name, not from the folder name.
	 */
	protected void loadAllSearchHistory()
	{
		File searchHistoryFolder= new File(SEARCH_HISTORY_FOLDER);
		
		if (searchHistoryFolder.exists())
		{
			// listFiles returns null if the path cannot be listed; here it is only reached after
			// the exists check.
			File [] searchHistoryFolders= searchHistoryFolder.listFiles();
			
			File searchHistoryCurrentFolder= null;
			
			for (int i= 0; i < searchHistoryFolders.length; i++)
			{
				searchHistoryCurrentFolder= searchHistoryFolders[i];
				File [] searchHistoryFiles= searchHistoryCurrentFolder.listFiles();
				
				//plain files directly under the folder have no children
				if (searchHistoryFiles == null)
				{
					continue;
				}
				
				File searchHistoryFile= null;
				
				for (int j= 0; j < searchHistoryFiles.length; j++)
				{
					searchHistoryFile= searchHistoryFiles[j];
					
					if (searchHistoryFile.getName().endsWith(SEARCH_HISTORY_EXTENSION))
					{
						loadSearchHistory(searchHistoryFile);
					}
				}
			}
		}
	}
	
	
	/**
	 * Derives the id from the file name prefix, e.g. "u1_search_history.ser" gives "u1", then
	 * replaces that user's map entry with the deserialized list. Any read or cast failure is
	 * logged and leaves the map as it was.
	 */
	protected synchronized void loadSearchHistory(File searchHistoryFile)
	{
		List searchHistoryList= null;
		ObjectInputStream ois= null;
		
		if (searchHistoryFile.exists())
		{
			try
			{
				String id= null;
				String fileName= searchHistoryFile.getName();
				int index= fileName.indexOf(SEARCH_HISTORY_EXTENSION);
					
				if (index > -1)
				{
					id= fileName.substring(0, index);
				}
				
				if (id != null)
				{
					ois= new ObjectInputStream(new FileInputStream(searchHistoryFile));
					searchHistoryList= (List) ois.readObject();
					
					if (searchHistoryList != null)
					{
						searchHistory.put(id, searchHistoryList);
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to load search history from "+searchHistoryFile, e);
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close();
					}
					catch (IOException e) {}
				}
			}
		}
	}
	
	
	public List getSearchHistoryList(UserContext userContext)
	{
		return getSearchHistoryList(userContext, true);
	}
	
	/**
	 * The createNew flag is not passed on: this always resolves the user id and delegates to the
	 * one-argument id variant, which returns a sorted copy.
	 */
	public List getSearchHistoryList(UserContext userContext, boolean createNew)
	{
		return getSearchHistoryList(getUserId(userContext));
	}
	
	
	public List getSearchHistoryList(String id)
	{
		return getSearchHistoryList(id, true);
	}
	
	/**
	 * With createNew true the result is a new list sorted by search term, so callers can change it
	 * freely; with false it is the live stored list, which addSearchTerm and saveSearchHistory
	 * use. Returns null when the user has no entry.
	 */
	public List getSearchHistoryList(String id, boolean createNew)
	{
		List searchHistoryList= (List)searchHistory.get(id);
		
		if (searchHistoryList != null && createNew)
		{
			List result= new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistorySearchTermComparator);
			searchHistoryList= result;
		}
		
		return searchHistoryList;
	}
	
	
	public List getSearchHistoryListByTimestamp(UserContext userContext)
	{
		return getSearchHistoryListByTimestamp(getUserId(userContext));
	}
	
	
	public List getSearchHistoryListByTimestamp(String id)
	{
		return getSearchHistoryListByTimestamp(id, true);
	}
	
	
	/**
	 * Returns null for a missing or empty history, otherwise a fresh list ordered by the timestamp
	 * comparator. Its source is already a copy, so changing the result never touches the stored
	 * history.
	 */
	public List getSearchHistoryListByTimestamp(String id, boolean createNew)
	{
		List searchHistoryList= getSearchHistoryList(id);
		List result= null;
		
		if (searchHistoryList != null && searchHistoryList.size() > 0)
		{
			result= new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistoryTimestampComparator);
		}
		
		return result;
	}
	
	
	public List getSearchHistoryListByExecutions(UserContext userContext)
	{
		return getSearchHistoryListByExecutions(getUserId(userContext));
	}
	
	
	/**
	 * Same shape as the timestamp variant: null when there is nothing, otherwise a new list sorted
	 * by the executions comparator.
	 */
	public List getSearchHistoryListByExecutions(String id)
	{
		List searchHistoryList= getSearchHistoryList(id);
		List result= null;
		
		if (searchHistoryList != null && searchHistoryList.size() > 0)
		{
			result= new ArrayList();
			result.addAll(searchHistoryList);
			Collections.sort(result, SearchHistory.searchHistoryExecutionsComparator);
		}
		
		return result;
	}
	
	
	/**
	 * Stores the given list object itself as the user's history; null or empty lists are ignored
	 * rather than clearing anything, and nothing is written to disk here.
	 */
	public synchronized void setSearchHistoryList(String id, List searchHistoryList)
	{
		if (searchHistoryList != null && searchHistoryList.size() > 0)
		{
			searchHistory.put(id, searchHistoryList);
		}
	}
	
	
	public void addSearchTerm(UserContext userContext, String searchTerm)
	{
		addSearchTerm(getUserId(userContext), searchTerm);
	}
	
	
	/**
	 * Updates an existing entry or appends a new one, then always rewrites the user's file. The
	 * list is created and put in the map on first use, so the save that follows sees it.
	 */
	public synchronized void addSearchTerm(String id, String searchTerm)
	{
		List searchHistoryList= (List)searchHistory.get(id);
		
		if (searchHistoryList == null)
		{
			searchHistoryList= new ArrayList();
			searchHistory.put(id, searchHistoryList);
		}
		
		// A probe holding only the term is used for indexOf, so finding an existing entry depends
		// on how SearchHistory.equals compares entries.
		SearchHistory tmp= new SearchHistory();
		tmp.setSearchTerm(searchTerm);
		
		int index= searchHistoryList.indexOf(tmp);
		
		if (index != -1)
		{
			// A repeated term updates the stored entry in place: its timestamp becomes now and its
			// execution count grows by one; the list size does not change.
			tmp= (SearchHistory)searchHistoryList.get(index);
			tmp.setLastExecutionTimestamp(System.currentTimeMillis());
			tmp.setNumberOfExecutions(tmp.getNumberOfExecutions()+1);
		}
		else
		{
			// Trimming runs only for new terms, and only when the cap is on and the list is full.
			if (MAX_SEARCH_HISTORY_PER_USER != -1 && searchHistoryList.size() >= MAX_SEARCH_HISTORY_PER_USER)
			{
				// This returns a separate sorted copy, so each entry taken from it must also be
				// removed from the stored list by equality.
				List searchHistoryListByTimestamp= getSearchHistoryListByTimestamp(id, false);
				
				if (searchHistoryListByTimestamp != null)
				{
					SearchHistory searchHistory= null;
					
					// Removes entries from the end of the timestamp ordering until the size is one
					// below the cap, leaving room for the new entry. With a cap of 100 and 100
					// entries, one is removed, giving 99, and the add below brings it back to 100.
					while (searchHistoryListByTimestamp.size() >= MAX_SEARCH_HISTORY_PER_USER)
					{
						searchHistory= (SearchHistory)searchHistoryListByTimestamp.remove(searchHistoryListByTimestamp.size()-1);
						searchHistoryList.remove(searchHistory);
					}
				}
			}
			
			// A new entry starts from whatever execution count SearchHistory holds initially, plus
			// one, and carries the current time.
			tmp.setLastExecutionTimestamp(System.currentTimeMillis());
			tmp.setNumberOfExecutions(tmp.getNumberOfExecutions()+1);
			
			searchHistoryList.add(tmp);
		}
		
		saveSearchHistory(id);
	}
	
	
	
	//saved search methods *************************************************************************************************************************************
	public void clearAllSavedSearches()
	{
		// Copies the key set first because clearSavedSearches removes keys during the loop;
		// nothing is cleared if the base folder is missing.
		Iterator it= new ArrayList(savedSearches.keySet()).iterator();
		File savedSearchesFolder= new File(SEARCH_HISTORY_FOLDER); //saved searches and searches history are stored under the same folder
		
		if (savedSearchesFolder.exists())
		{
			String id= null;
			while (it.hasNext())
			{
				id= (String)it.next();
				
				clearSavedSearches(savedSearchesFolder, id);
			}
		}
	}
	
	
	public synchronized void clearSavedSearches(String id)
	{
		File savedSearchesFolder= new File(SEARCH_HISTORY_FOLDER);
		clearSavedSearches(savedSearchesFolder, id);
	}

	
	public synchronized void clearSavedSearches(File savedSearchesFolder, String id)
	{
		// Dropping the map key first means a following saveSavedSearches finds no list and writes
		// no file.
		savedSearches.remove(id);
		
		if (savedSearchesFolder.exists())
		{
			File savedSearchesCurrentFolder= new File(savedSearchesFolder, id);
			String fileName= id+SAVED_SEARCHES_EXTENSION;
			File savedSearchesFile= new File(savedSearchesCurrentFolder, fileName);
				
				
			if (savedSearchesFile.exists() && !savedSearchesFile.delete())
			{
				log.error("Failed to delte saved saearches from "+savedSearchesFile);
			}
		}
	}

	
	/**
	 * Mirrors saveAllSearchHistory for saved searches; folder creation failures are logged and
	 * then end up skipping the writes.
	 */
	protected void saveAllSavedSearches()
	{
		Iterator it= savedSearches.keySet().iterator();
		File savedSearchesFolder= new File(SEARCH_HISTORY_FOLDER);
		
		if (!savedSearchesFolder.exists() && !savedSearchesFolder.mkdirs())
		{
			log.error("Failed to create saved searches folder "+SEARCH_HISTORY_FOLDER);
		}
		
		if (savedSearchesFolder.exists())
		{
			String id= null;
			while (it.hasNext())
			{
				id= (String)it.next();
				
				saveSavedSearches(savedSearchesFolder, id);
			}
		}
	}
	
	
	protected void saveSavedSearches(String id)
	{
		File savedSearchesFolder= new File(SEARCH_HISTORY_FOLDER);
		saveSavedSearches(savedSearchesFolder, id);
	}
	
	
	/**
	 * Passes a null context and appendSuffix false, so the list is written without visibility
	 * filtering and without display-name suffixes; it is a sorted copy of every stored entry, so
	 * each save writes the entries in name order.
	 */
	protected synchronized void saveSavedSearches(File savedSearchesFolder, String id)
	{
		List savedSearchesList= getSavedSearchesList(null, id, false, false);
		
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			File savedSearchesCurrentFolder= new File(savedSearchesFolder, id);
			String fileName= id+SAVED_SEARCHES_EXTENSION;
			File savedSearchesFile= new File(savedSearchesCurrentFolder, fileName);
			
			
			if (!savedSearchesCurrentFolder.exists() && !savedSearchesCurrentFolder.mkdirs())
			{
				log.error("Failed to create saved searches folder "+savedSearchesCurrentFolder);
			}
			
			if (savedSearchesCurrentFolder.exists())
			{
				ObjectOutputStream oos= null;
				
				try
				{
					oos= new ObjectOutputStream(new FileOutputStream(savedSearchesFile));
					oos.writeObject(savedSearchesList);
				}
				catch (Exception e)
				{
					log.error("Failed to save saved searches to "+savedSearchesFile, e);
				}
				finally
				{
					if (oos != null)
					{
						try
						{
							oos.close();
						}
						catch (IOException e) {}
					}
				}
			}
		}
	}
	
	
	/**
	 * Unlike the history loader, this hands every file in each subfolder to loadSavedSearches,
	 * which ignores files without SAVED_SEARCHES_EXTENSION because no id can be derived from their
	 * names.
	 */
	protected void loadAllSavedSearches()
	{
		File savedSearchesFolder= new File(SEARCH_HISTORY_FOLDER);
		
		if (savedSearchesFolder.exists())
		{
			File [] savedSearchesFolders= savedSearchesFolder.listFiles();
			
			File savedSearchesCurrentFolder= null;
			
			for (int i= 0; i < savedSearchesFolders.length; i++)
			{
				savedSearchesCurrentFolder= savedSearchesFolders[i];
				File [] savedSearchesFiles= savedSearchesCurrentFolder.listFiles();
				
				//plain files directly under the folder have no children
				if (savedSearchesFiles == null)
				{
					continue;
				}
				
				File savedSearchesFile= null;
				
				for (int j= 0; j < savedSearchesFiles.length; j++)
				{
					savedSearchesFile= savedSearchesFiles[j];
					
					loadSavedSearches(savedSearchesFile);
				}
			}
		}
	}
	
	
	/**
	 * A loaded list replaces the user's entry whole, so a reload discards in-memory changes for
	 * that id; ids whose files are gone keep their old entries.
	 */
	protected synchronized void loadSavedSearches(File savedSearchesFile)
	{
		List savedSearchesList= null;
		ObjectInputStream ois= null;
		
		if (savedSearchesFile.exists())
		{
			try
			{
				String id= null;
				String fileName= savedSearchesFile.getName();
				int index= fileName.indexOf(SAVED_SEARCHES_EXTENSION);
				
				if (index > -1)
				{
					id= fileName.substring(0, index);
				}
				
				if (id != null)
				{
					ois= new ObjectInputStream(new FileInputStream(savedSearchesFile));
					savedSearchesList= (List) ois.readObject();
					if (savedSearchesList != null)
					{
						savedSearches.put(id, savedSearchesList);
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to load saved searches from "+savedSearchesFile, e);
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close();
					}
					catch (IOException e) {}
				}
			}
		}
	}
	
	
	/**
	 * Resolves the owner id, which is the shared DEFAULT_USER_ID unless searches are kept per
	 * user, and returns the filtered, name-sorted view with suffixes applied.
	 */
	public List getSavedSearchesList(UserContext userContext)
	{
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		return getSavedSearchesList(userContext, id);
	}
	
	
	public List getSavedSearchesList(UserContext userContext, String id)
	{
		return getSavedSearchesList(userContext, id, false);
	}

	
	public List getSavedSearchesList(UserContext userContext, String id, boolean severityOnly)
	{
		return getSavedSearchesList(userContext, id, severityOnly, true);
	}

	
	/**
	 * Builds a view for display rather than returning stored data. It copies each entry the
	 * context may see, sorts by name, drops entries the user may not use when security is on, can
	 * keep only severity searches, and can rename duplicates. Returns an empty list, never null,
	 * when the user has nothing.
	 */
	public List getSavedSearchesList(UserContext userContext, String id, boolean severityOnly, boolean appendSuffix)
	{
		List savedSearchesList= (List)savedSearches.get(id);
		
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			//we must make a copy of the original list since we don't want its order to change !!!!
			List result= new ArrayList();
			
			SavedSearch old= null;
			SavedSearch tmp= null;
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				old= (SavedSearch)savedSearchesList.get(i);
				
				// A null context skips this per-entry visibility check, and the security block
				// below also needs a context, so null gives every stored entry.
				if (userContext == null || userContext.isSavedSearchVisible(old))
				{
					// Each entry is copied so that later renaming in this method never changes the
					// stored SavedSearch objects.
					tmp= new SavedSearch(old);
					result.add(tmp);
				}
			}
			Collections.sort(result, SavedSearch.savedSearchNameComparator);
			savedSearchesList= result;
		}
		
		if (savedSearchesList == null)
		{
			savedSearchesList= new ArrayList();
		}
		
		boolean isSecurityEnabled= WebSecurityManager.getInstance().isSecurityEnabled();
		
		// Admins and callers without a context skip this filtering entirely.
		if (isSecurityEnabled && userContext!=null && !userContext.isAdmin())
		{
			HashSet visibilityUnits= new HashSet();
			// The user's only visibility unit is "User-" plus the user name; with no name the set
			// stays empty and only the query check applies.
			if (userContext!=null && userContext.getUser()!=null && userContext.getUser().getUser()!=null && userContext.getUser().getUser().getName()!= null && userContext.getUser().getUser().getName().length()>0)
			{
				String userName = userContext.getUser().getUser().getName();
				visibilityUnits.add("User-"+userName);
			}
			
			if (savedSearchesList != null && savedSearchesList.size() > 0)
			{
				SavedSearch savedSearch= null;
				String searchTerm= null;
				String errorMessage= null;
				
				// Walks backwards so that removing by index does not shift entries that are still
				// to be checked.
				for (int i= savedSearchesList.size()-1; i >= 0 ; i--)
				{
					savedSearch= (SavedSearch) savedSearchesList.get(i);
					searchTerm= savedSearch.getSearchTerm();
					
					// Searches whose term this user's context cannot parse, shown by a non-empty
					// error message, are dropped from the view.
					SearchQueryParseResponse response= SearchUtil.getSearchQueryParseResponse(userContext, searchTerm);
					errorMessage= response.getErrorMessage();
					
					if (errorMessage != null && errorMessage.length() > 0)
					{
						savedSearchesList.remove(i);
					}
					else if (visibilityUnits.size() > 0)
					{
						String visibility= savedSearch.getVisibility();
						// Entries without a visibility value are kept; otherwise one of their
						// units must match a unit of this user.
						if (visibility != null && visibility.length() > 0)
						{
							boolean found= false;
							String []visibilityArr= visibility.split("VISIBILITY_UNITS_SEPARATOR");
							String currentVisibilityUnit= null;
							String currentVisibilityUnitId= null;
							
							for (int j= 0; j < visibilityArr.length; j++)
							{
								currentVisibilityUnit= visibilityArr[j];
								
								int index= currentVisibilityUnit.indexOf("VISIBILITY_SEPARATOR");
								
								// A unit id is the text before the separator, or the whole unit
								// when there is no separator.
								if (index == -1)
								{
									currentVisibilityUnitId= currentVisibilityUnit;
								}
								else
								{
									currentVisibilityUnitId= currentVisibilityUnit.substring(0, index);
								}
								
								if (visibilityUnits.contains(currentVisibilityUnitId))
								{
									found= true;
									break;
								}
							}
							if (!found)
							{
								savedSearchesList.remove(i);
							}
						}
					}
				}
			}
		}
		
		if (severityOnly)
		{
			//here we separate severity saved searches from no severity ones
			//a severity saved search is a saved search that have at least one defined level
			if(savedSearchesList.size() > 0)
			{
				// Backwards walk again, so removal by index is consistent; entries with no defined
				// units are removed.
				for (int i= savedSearchesList.size()-1; i >= 0 ; i--)
				{
					SavedSearch savedSearch= (SavedSearch) savedSearchesList.get(i);
					
					if(!savedSearch.haveDefUnits())
					{
						savedSearchesList.remove(i);
					}
				}
			}
		}
		
		//appenad the visibility part to the name (if needed), to allow saved searches with the same name if they have diffrent visibility setting!
		//just to clarify: the names will be added without any merging. if user1 has save search1 with visibility group and user2 have the same
		//it will be displyed twise !!!!!
		if (isSecurityEnabled && savedSearchesList.size() > 0 && appendSuffix)
		{
			//check for duplicate names with diffrent visibility
			HashMap searchNameToCount= new HashMap();
			
			SavedSearch savedSearch= null;
			String savedSearchName= null;
			Integer countInteger= null;
			int count= 0;
			
			// First pass counts how many entries in the view share each name.
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				savedSearch= (SavedSearch)savedSearchesList.get(i);
				savedSearchName= savedSearch.getName();
				
				countInteger= (Integer)searchNameToCount.get(savedSearchName);
				
				count= 0;
				if (countInteger != null)
				{
					count= countInteger.intValue();
				}
				
				count++;
				
				searchNameToCount.put(savedSearchName, new Integer(count));
			}
			
			Iterator it= searchNameToCount.entrySet().iterator();
			Map.Entry entry= null;
			HashSet duplicareSearchNames= new HashSet();
			
			while (it.hasNext())
			{
				entry= (Map.Entry)it.next();
				
				savedSearchName= (String)entry.getKey();
				countInteger= (Integer)entry.getValue();
				
				if (countInteger.intValue() > 1)
				{
					duplicareSearchNames.add(savedSearchName);
				}
			}
			
			// Second pass renames only names seen more than once. For names Errors, Errors, Warn,
			// both Errors entries keep "Errors" as their original name and get " " plus their own
			// visibility suffix appended; Warn is left alone. An empty suffix leaves the name
			// unchanged but still records the original.
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				savedSearch= (SavedSearch)savedSearchesList.get(i);
				savedSearchName= savedSearch.getName();
				
				if (duplicareSearchNames.contains(savedSearchName))
				{
					savedSearch.setOrigName(savedSearchName);
					
					String visibility= savedSearch.getVisibility();
					String visibilitySuffix= SavedSearch.getSavedSearchSuffix(visibility);
					if (visibilitySuffix != null && visibilitySuffix.length() > 0)
					{
						savedSearchName+= " "+visibilitySuffix;
					}
					
					savedSearch.setName(savedSearchName);
				}
			}
			
			return savedSearchesList;
		}
		
		return savedSearchesList;
	}

	
	/**
	 * Returns every stored saved search, across all owner ids, whose id is not in this user's own
	 * view. The entries are the stored objects, not copies.
	 */
	public List getComplementarySavedSearchesList(UserContext userContext)
	{
		List userSavedSearchesList= getSavedSearchesList(userContext);
		HashSet userSavedSearches= null;
		
		if (userSavedSearchesList != null && userSavedSearchesList.size() > 0)
		{
			userSavedSearches= new HashSet();
			
			for (int i= 0; i < userSavedSearchesList.size(); i++)
			{
				userSavedSearches.add( ((SavedSearch)userSavedSearchesList.get(i)).getId() );
			}
		}
		
		List list= new ArrayList();
		
		// The iterator reads the savedSearches field; the local variable of the same name declared
		// next shadows it only from that point on.
		Iterator it= savedSearches.values().iterator();
		List savedSearches= null;
		SavedSearch savedSearch= null;
		
		while (it.hasNext())
		{
			savedSearches= (List)it.next();
			
			if (savedSearches != null && savedSearches.size() > 0)
			{
				for (int i= 0; i < savedSearches.size(); i++)
				{
					savedSearch= (SavedSearch)savedSearches.get(i);
					
					if (userSavedSearches == null || !userSavedSearches.contains(savedSearch.getId()))
					{
						list.add(savedSearch);
					}
				}
			}
		}
		
		return list;
	}
	
	
	/**
	 * Replaces the owner's list with the given list object; null or empty input is ignored and
	 * nothing is saved to disk.
	 */
	public synchronized void setSavedSearchesList(String id, List savedSearchesList)
	{
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			savedSearches.put(id, savedSearchesList);
		}
	}

	
	/**
	 * Writes the audit record before storing, so it is recorded even when the entry turns out to
	 * be a duplicate. Metadata is registered only when a context exists.
	 */
	public void addSavedSearch(UserContext userContext, SavedSearch savedSearch)
	{
		AuditManager.getInstance().write(
				10,
				userContext,
				"CHANGE",
				"add saved search",
				"SAVED_SEARCH",
				"add saved search "+savedSearch.getName()+": "+savedSearch);

		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		addSavedSearch(id, savedSearch);
		
		if (userContext!=null)
		{
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("SavedSearches",savedSearch.getId(),userContext,true,true);
		}
	}
	
	
	/**
	 * Adds the search only if no equal entry is already stored, and rewrites the owner's file only
	 * in that case.
	 */
	protected synchronized void addSavedSearch(String id, SavedSearch savedSearch)
	{
		List savedSearchesList= (List)savedSearches.get(id);
		
		if (savedSearchesList == null)
		{
			savedSearchesList= new ArrayList();
			savedSearches.put(id, savedSearchesList);
		}
		
		if (!savedSearchesList.contains(savedSearch))
		{
			savedSearchesList.add(savedSearch);
			
			saveSavedSearches(id);
		}
	}
	
	
	public void editSavedSearch(UserContext userContext, SavedSearch savedSearch)
	{
		AuditManager.getInstance().write(
				10,
				userContext,
				"CHANGE",
				"edit saved search",
				"SAVED_SEARCH",
				"edit saved search "+savedSearch.getName()+": "+savedSearch);
		
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		
		editSavedSearch(userContext, id, savedSearch);
	}
	
	
	/**
	 * Looks up the stored object itself, not a copy, and changes it in place. If no entry has the
	 * new search's id, nothing changes and nothing is saved.
	 */
	protected synchronized void editSavedSearch(UserContext userContext, String id, SavedSearch newSavedSearch)
	{
		SavedSearch oldSavedSearch= getSavedSearchById(userContext, id, newSavedSearch.getId());
		
		if (oldSavedSearch != null)
		{
			oldSavedSearch.setName(newSavedSearch.getName());
			oldSavedSearch.setSearchTerm(newSavedSearch.getSearchTerm());
			oldSavedSearch.setDescription(newSavedSearch.getDescription());
			oldSavedSearch.setFixedInterval(newSavedSearch.getFixedInterval());
			oldSavedSearch.setTimeFilter(newSavedSearch.getTimeFilter());
			oldSavedSearch.setDefUnits(newSavedSearch.getDefUnitsMap());
			
			// Visibility is replaced only when the new or the old value is empty; when both hold a
			// value the old visibility is kept.
			if (newSavedSearch.getVisibility() == null ||
				newSavedSearch.getVisibility().length() == 0 ||
				oldSavedSearch.getVisibility() == null ||
				oldSavedSearch.getVisibility().length() == 0)
			{
				oldSavedSearch.setVisibility(newSavedSearch.getVisibility());
			}
			
			saveSavedSearches(id);
		}
	}

	
	public void deleteSavedSearch(UserContext userContext, String savedSearchId)
	{
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		deleteSavedSearch(userContext, id, savedSearchId);
	}

	
	/**
	 * Only acts when a stored entry with that id exists; the audit record is written just before
	 * the removal.
	 */
	protected synchronized void deleteSavedSearch(UserContext userContext, String id, String savedSearchId)
	{
		SavedSearch savedSearch= getSavedSearchById(userContext, id, savedSearchId);
		
		if (savedSearch != null)
		{
			List savedSearchesList= (List)savedSearches.get(id);
			
			if (savedSearchesList != null)
			{
				AuditManager.getInstance().write(
						10,
						userContext,
						"CHANGE",
						"remove saved search",
						"SAVED_SEARCH",
						"remove saved search "+savedSearch.getName()+": "+savedSearch);
				
				// The list entry is removed by equality. The map key and the stored file are
				// dropped once the list becomes empty.
				savedSearchesList.remove(savedSearch);
				
				if (savedSearchesList.size() == 0)
				{
					clearSavedSearches(id);
				}
				
				
				// After clearSavedSearches has dropped the key, this save finds an empty list and
				// writes nothing, so the deleted file is not recreated.
				saveSavedSearches(id);
				
				if (userContext!=null)
				{
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
					mdMgr.removeXplgObjectMetaData("SavedSearches",savedSearchId,userContext,true);
				}
			}
		}
	}
	
	
	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String searchName)
	{
		return getSavedSearch(userContext, savedSearchId, searchName, true);
	}
	
	/**
	 * Resolves the owner id the same way as the other saved-search entry points before searching.
	 */
	public SavedSearch getSavedSearch(UserContext userContext, String savedSearchId, String searchName, boolean exactMatch)
	{
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		return getSavedSearch(userContext, id, savedSearchId, searchName, exactMatch);
	}
	
	
	public SavedSearch getSavedSearch(UserContext userContext, String id, String savedSearchId, String searchName)
	{
		return getSavedSearch(userContext, id, savedSearchId, searchName, true);
	}
	
	
	/**
	 * searchName must not be null, since it is lowercased for each entry. The list searched is the
	 * filtered view with suffixes, so names compared may include appended visibility suffixes. A
	 * first pass looks for an id equal to savedSearchId, or a name or id equal to searchName
	 * ignoring case.
	 */
	public SavedSearch getSavedSearch(UserContext userContext, String id, String savedSearchId, String searchName, boolean exactMatch)
	{
		SavedSearch savedSearch= null;
		List savedSearchesList= getSavedSearchesList(userContext, id);
		
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				savedSearch= (SavedSearch)savedSearchesList.get(i);
				
				if (
					(savedSearchId != null && savedSearchId.equals(savedSearch.getId())) ||
					searchName.toLowerCase().equals(savedSearch.getName().toLowerCase()) ||
					searchName.toLowerCase().equals(savedSearch.getId().toLowerCase())
				)
				{
					break;
				}
				else
				{
					savedSearch= null;
				}
			}
			
			// The looser pass runs only when exact matching is off and nothing matched:
			// savedSearchId may start with an entry id, and searchName may start with an entry
			// name or id, ignoring case. The first entry that fits wins, so list order decides
			// between overlapping prefixes.
			if (savedSearch == null && !exactMatch)
			{
				for (int i= 0; i < savedSearchesList.size(); i++)
				{
					savedSearch= (SavedSearch)savedSearchesList.get(i);
					
					if (
						(savedSearchId != null && (savedSearchId.equals(savedSearch.getId()) || savedSearchId.startsWith(savedSearch.getId()))) ||
						searchName.toLowerCase().equals(savedSearch.getName().toLowerCase()) ||
						searchName.toLowerCase().startsWith(savedSearch.getName().toLowerCase()) ||
						searchName.toLowerCase().equals(savedSearch.getId().toLowerCase()) ||
						searchName.toLowerCase().startsWith(savedSearch.getId().toLowerCase())
					)
					{
						break;
					}
					else
					{
						savedSearch= null;
					}
				}
			}
		}
		
		
		
		// For loose matching a copy is returned with whatever text follows the matched id or name
		// appended to its term. With name "errors", term "level:ERROR" and searchName "errors
		// host:a", the name is found at index 0, so the suffix is " host:a" and the term becomes
		// "level:ERROR host:a".
		if (savedSearch != null && !exactMatch)
		{
			SavedSearch savedSearchResult= new SavedSearch(savedSearch);
			String value= "";
			// The id is looked up case-sensitively; only when it is absent is the name searched
			// for ignoring case.
			int index= searchName.indexOf(savedSearch.getId());
			
			if (index == -1)
			{
				index= searchName.toLowerCase().indexOf(savedSearch.getName().toLowerCase());
				if (index != -1)
				{
					value= savedSearch.getName();
				}
			}
			else
			{
				value= savedSearch.getId();
			}

			
			if (index != -1)
			{
				String suffix= searchName.substring(index+value.length());
				
				savedSearchResult.setSearchTerm(savedSearchResult.getSearchTerm()+suffix);
			}
			
			savedSearch= savedSearchResult;
		}
		
		return savedSearch;
	}
	
	
	public synchronized SavedSearch getSavedSearchById(UserContext userContext, String savedSearchId)
	{
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		return getSavedSearchById(userContext, id, savedSearchId);
	}
	
	
	/**
	 * Scans the stored list directly, without visibility filtering or copying, and matches the id
	 * exactly and case-sensitively. The returned object is the live entry, which editSavedSearch
	 * and deleteSavedSearch depend on.
	 */
	public synchronized SavedSearch getSavedSearchById(UserContext userContext, String id, String savedSearchId)
	{
		SavedSearch result= null;
		
		List savedSearchesList= (List)savedSearches.get(id);
		
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			SavedSearch savedSearch= null;
			
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				savedSearch= (SavedSearch)savedSearchesList.get(i);
				
				if (savedSearch.getId().equals(savedSearchId))
				{
					result= savedSearch;
					break;
				}
			}
		}
		
		return result; 
	}
	
	
	
	/**
	 * Falls back to DEFAULT_USER_ID when the context, its user, the inner user or the name is
	 * missing, or when the name is empty.
	 */
	public static String getUserId(UserContext userContext)
	{
		String id= DEFAULT_USER_ID;
		
		if (userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null)
		{
			id= userContext.getUser().getUser().getName();
			
			if (id == null || id.length() == 0)
			{
				id= DEFAULT_USER_ID;
			}
		}
		
		return id;
	}
	
	
	public static String generateSavedSearchId()
	{
		return SAVED_SEARCH_PREFIX+System.currentTimeMillis();
	}
	
	
	public List getSavedSearchesByName(UserContext userContext, String name)
	{
		return getSavedSearchesByName(userContext, name, false);
	}

	
	/**
	 * Matches names exactly and case-sensitively against the filtered view; with appendSuffix
	 * false, the default, names are compared without visibility suffixes.
	 */
	public List getSavedSearchesByName(UserContext userContext, String name, boolean appendSuffix)
	{
		List result= new ArrayList();
		
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		SavedSearch savedSearch= null;
		List savedSearchesList= getSavedSearchesList(userContext, id, false, appendSuffix);
		
		if (savedSearchesList != null && savedSearchesList.size() > 0)
		{
			for (int i= 0; i < savedSearchesList.size(); i++)
			{
				savedSearch= (SavedSearch)savedSearchesList.get(i);
				
				if (name.equals(savedSearch.getName()))
				{
					result.add(savedSearch);
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Builds one FilterCollection per severity saved search, using the query that applies to the
	 * given log. Returns null rather than an empty array when nothing is built.
	 */
	public FilterCollection [] getSeverityFilterCollections(UserContext userContext, String logId, RecordMask recordMask)
	{
		FilterCollection[] filterCollections = null;
		String id= getUserId(userContext);
		
		if (!SAVE_SEARCHES_PER_USER)
		{
			id= DEFAULT_USER_ID;
		}
		
		// Asks for severity-only entries with suffixes on, so duplicate names reach the filter
		// collections already renamed.
		List severitySavedSearches= getSavedSearchesList(null, id, true, true); //no user context here, so no visibility filtering is applied
		
		if (severitySavedSearches != null && severitySavedSearches.size() > 0)
		{
			List filterCollectionsList= new ArrayList();
		    
		    SavedSearch savedSearch=null;
		    String searchQuery= null;
		    String currentSearchQuery= null;
		    
		    SearchQueryParseResponse response= null;
		    HashMap sourcesToQueries= null;
		    String allQuery= null;
		    boolean found= false;
		    
		    FilterCollection fc= null;
	        QueryFilter queryFilter= null;
		    
		    for (int i= 0; i < severitySavedSearches.size(); i++)
		    {
		    	savedSearch= (SavedSearch)severitySavedSearches.get(i);
		    	
		    	searchQuery= savedSearch.getSearchTerm();
		    	
		    	if (searchQuery != null && searchQuery.length() > 0)
		    	{
		    		response= SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
			        
			        if (response != null)
			        {
			        	currentSearchQuery= null;
			        	found= false;
			        	
			            sourcesToQueries= response.getSourcesToQueries();
			            allQuery= response.getAllQuery();
			            
			            // A parse result with neither per-source queries nor an all-sources query
			            // means the raw term is used as is.
			            if (sourcesToQueries == null && allQuery == null)
			            {
			                currentSearchQuery= searchQuery;
			            }
			            else
			            {
			                if (sourcesToQueries != null && sourcesToQueries.size() > 0)
			                {
			                    // A non-empty query for this log id takes precedence; otherwise
			                    // the all-sources query is used, and if neither exists the search
			                    // yields no collection.
			                    currentSearchQuery= (String)sourcesToQueries.get(logId);
			                    if (currentSearchQuery != null && currentSearchQuery.length() > 0)
			                    {
			                        found= true;
			                    }
			                }
			
			                if (!found && allQuery != null && allQuery.length() > 0)
			                {
			                    currentSearchQuery= allQuery;
			                }
			            }
			        }
			        
			        if (currentSearchQuery != null)
			        {
			        	// Each collection takes its id, name and defined units from the saved
			        	// search and holds a single query filter.
			        	fc= new FilterCollection();
			        	fc.setId(savedSearch.getId());
			        	fc.setName(savedSearch.getName());
			        	fc.setDefUnits(savedSearch.getDefUnitsMap());
			        	
			            queryFilter= new QueryFilter(currentSearchQuery, recordMask);
			            fc.addFilter(queryFilter);
			            
			            filterCollectionsList.add(fc);
			        }
		    	}
		    }
		    
		    if (filterCollectionsList.size() > 0)
		    {
		    	filterCollections= (FilterCollection[])filterCollectionsList.toArray(new FilterCollection[filterCollectionsList.size()]);
		    }
		}
		
		return filterCollections;
	}
	

	
	/**
	 * Only in cluster mode, and only when the watcher reports that the shared file changed, are
	 * all saved searches reloaded from disk, replacing each loaded user's list.
	 */
	public synchronized void checkForUpdate()
	{
		if (Configuration.getInstance().isCluster() && savedSearchesWatcher.isFileChanged(true))
		{
			loadAllSavedSearches();
		}
	}
}
