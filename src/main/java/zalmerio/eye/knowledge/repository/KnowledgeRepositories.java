/*
 * Loads knowledge repositories from XML files and answers lookups of a repository result by
 * repository key or group name. initRepositories walks each configured package's "rep" directory
 * recursively. It parses every file the filter accepts into a KnowledgeRepository. addReporitory
 * indexes each repository twice: once by key (or by refKey when the key is empty) and once by
 * group. getRepositoryResult tries a named repository first and then the group with that name, or
 * searches everything when no repository key is given.
 */
package zalmerio.eye.knowledge.repository;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeConfiguration;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class KnowledgeRepositories implements Serializable {

	static final long serialVersionUID = 871894509151614218L;

	/**
	 * Maps a repository's key, or its refKey when the key is empty, to the repository. A later
	 * repository with the same key replaces the earlier one.
	 */
	protected HashMap repositories = new HashMap();

	/**
	 * Maps a group name to its repositories in insertion order. The same repository can also sit
	 * in repositories under its key.
	 */
	protected HashMap groupRepositories = new HashMap();

	protected KnowledgeConfiguration knowledgeConfig;

	/**
	 * Does nothing until setKnowledgeConfig has been called. Packages load in array order, so on a
	 * duplicate key the repository from the later package wins.
	 */
	public void initRepositories() {
		if (knowledgeConfig != null) {
			KnowledgePackage[] packages = knowledgeConfig.getPackages();
			for (int i = 0; i < packages.length; i++) {
				initRepositories(packages[i]);
			}
		}
	}

	public void initRepositories(KnowledgePackage kpack) {
		if (kpack == null)
			return;
		// Repository files are read from a "rep" subdirectory of each package directory.
		initRepositories(new File(kpack.getPackageDir(), "rep"));
	}

	public void initRepositories(File dir) {

		dir = dir.getAbsoluteFile();
		if (!dir.exists())
			return;

		// listFiles returns null when dir is not a readable directory, which is why the null check
		// follows.
		File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// Recursion means repository files in nested subdirectories are loaded too, as far
				// as the filter lets directories through.
				initRepositories(files[i]);
			} else {
				initRepository(files[i]);
			}
		}
	}

	/**
	 * A file that fails to parse or configure has its stack trace printed and is skipped, so the
	 * remaining files still load.
	 */
	protected void initRepository(File f) {
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = (doc == null) ? null : doc.getDocumentElement();

			if (e != null) {
				KnowledgeRepository rep = new KnowledgeRepository();
				rep.setConfiguration(e);
				this.addReporitory(rep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A repository with both key and refKey empty is not put in repositories. It can then only be
	 * reached through its group, if it has one.
	 */
	public void addReporitory(KnowledgeRepository rep) {
		if (rep.getKey() != null && rep.getKey().length() > 0) {
			repositories.put(rep.getKey(), rep);
		} else if (rep.getRefKey() != null && rep.getRefKey().length() > 0) {
			repositories.put(rep.getRefKey(), rep);
		}

		// default group repository group
		String group = rep.getGroup();
		if (group != null && group.length() > 0) {
			List list = (List) groupRepositories.get(group);
			if (list == null) {
				list = new ArrayList();
				groupRepositories.put(group, list);
			}
			list.add(rep);
		}
	}

	public KnowledgeRepository getRepository(String key) {
		return (KnowledgeRepository) repositories.get(key);
	}
	
	public List getGroupRepository(String group) {
		return (List)groupRepositories.get(group);
	}

	/**
	 * resultKey is passed on unchanged, and KnowledgeRepository stores result keys lower-cased, so
	 * callers must lower-case it for a local hit. With an empty repKey, the first match from
	 * HashMap iteration wins, so which of several holders answers is not fixed.
	 */
	public RepositoryResult getRepositoryResult(String repKey, String resultKey) {
		KnowledgeRepository rep;
		List list;
		RepositoryResult result = null;

		// no repository key
		if (repKey == null || repKey.length() == 0) {
			// search in all repositories
			for (Iterator iter = repositories.values().iterator(); iter.hasNext();) {
				rep = (KnowledgeRepository) iter.next();
				if ((result = rep.getRepositoryResult(resultKey)) != null)
					return result;
			}

			// search in all group repositories
			for (Iterator iter = groupRepositories.values().iterator(); iter.hasNext();) {
				list = (List)iter.next();
				if (list == null) continue;
				
				for (int i=0; i<list.size(); i++) {
					rep = (KnowledgeRepository)list.get(i);	
					if ((result = rep.getRepositoryResult(resultKey)) != null) {
						return result;
					}
				}
			}
			return result;
		}

		// search in specific repository or group repository.
		if ((rep = getRepository(repKey)) != null) {
			result = rep.getRepositoryResult(resultKey);
		}

		// Also covers a repKey that names a group rather than a repository, or a keyed repository
		// that lacks the result.
		if (result == null) {
			list = getGroupRepository(repKey);
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					rep = (KnowledgeRepository)list.get(i);	
					if ((result = rep.getRepositoryResult(resultKey)) != null) {
						return result;
					}
				}
			}
		}
			
		return result;
	}

	/**
	 * Returns the live map; changes made through it affect later lookups.
	 */
	public HashMap getRepositories() {
		return repositories;
	}

	public void setRepositories(HashMap repositories) {
		this.repositories = repositories;
	}

	public KnowledgeConfiguration getKnowledgeConfig() {
		return knowledgeConfig;
	}

	public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
		this.knowledgeConfig = knowledgeConfig;
	}

}
