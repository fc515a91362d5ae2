package zalmerio.eye.knowledge.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * A simple file filter to be used while sourceList for log files.
 * Default filter is used to created default object instance (@see DEFAULT_FILTER)
 * or can be crated using constructor with params.
 * 
 *
 */
public class KnowledgeFileFilter implements FileFilter {
	
	/**
	 * Shared instance built by the no-arg constructor. Its pattern arrays can still be changed
	 * through the public add/set methods, and any change is seen by every user of DEFAULT_FILTER.
	 */
	public static final KnowledgeFileFilter DEFAULT_FILTER = new KnowledgeFileFilter();
	
	// filter patters to exclude files
	protected Pattern[] ignorePatterns = new Pattern[0];
	// filter patters to include files (if not accepted, files will not be accepted)
	protected Pattern[] includePatterns = new Pattern[0];	
	// filter patters to exclude dirs
	protected Pattern[] ignoreDirPatterns = new Pattern[0];
	// filter patters to include dirs (if not accepted, dirs will not be accepted)
	protected Pattern[] includeDirPatterns = new Pattern[0];
	
	/**
	 * When true, directories that pass the name patterns are also sent through acceptByMinTime;
	 * when false they are accepted on their names alone. Files always go through acceptByMinTime.
	 */
	protected boolean includDirFlag = false;
	
	// min file/dir time to consider (-1 means the param is ignored)
	protected long minTime = -1l;
	
	/**
	 * Values for minTimeFilterType. IGNORE turns off time checks for files and dirs alike.
	 * FILES_ONLY checks files and accepts every dir. ALL also checks dirs, but only when
	 * includDirFlag sends them to acceptByMinTime.
	 */
	public static final int MIN_TIME_FILTER_TYPE_IGNORE = 0;
	public static final int MIN_TIME_FILTER_TYPE_FILES_ONLY = 1;
	public static final int MIN_TIME_FILTER_TYPE_ALL = 2;
	
	// @see MIN_TIME_FILTER_TYPE_IGNORE, MIN_TIME_FILTER_TYPE_ALL
	protected int minTimeFilterType = MIN_TIME_FILTER_TYPE_IGNORE;
	

	// init default filter: ignore files and dirs named "cvs"
	public KnowledgeFileFilter() {
		super();
		// Every constructor runs this, so each instance starts with the "cvs" ignore patterns.
		initDefault();
	}

	/**
	 * @param includes
	 * @param ignores
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores) 
	{
		this(includes, ignores, null, null);
	}

	/**
	 * @param includes - include files patterns
	 * @param ignores - ignore files patterns
	 * @param includeDirs - include dirs patterns
	 * @param ignoreDirs - ignore dirs patterns
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores, String[] includeDirs, String[] ignoreDirs) 
	{
		super();
		// Runs before the add calls, so the "cvs" patterns come first and the given ones are
		// appended after them. A null array is skipped by each add method.
		initDefault();
		
		addIncludePatterns(includes);
		addIgnorePatterns(ignores);
		addIncludeDirPatterns(includeDirs);
		addIgnoreDirPatterns(ignoreDirs);
	}

	/**
	 * @param includes
	 * @param ignores
	 * @param includDirFlag - to check dirs by time as well
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores, boolean includDirFlag) 
	{
		this(includes, ignores, null, null, includDirFlag);
	}	

	/**
	 * @param includes - include files patterns
	 * @param ignores - ignore files patterns
	 * @param includeDirs - include dirs patterns
	 * @param ignoreDirs - ignore dirs patterns
	 * @param includDirFlag - to check dirs by time as well
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores, String[] includeDirs, String[] ignoreDirs, boolean includDirFlag) 
	{
		this(includes, ignores, includeDirs, ignoreDirs);
		// Set after delegating, because the four-pattern constructor leaves the flag false.
		this.includDirFlag = includDirFlag;
	}

	/**
	 * @param includes
	 * @param ignores
	 * @param includDirFlag - to check dirs by time as well
	 * @param minTime - min time to consider
	 * @param minTimeFilterType - the behavior of min time filtering for dirs: can be ignored or all dir will be considered,
	 *            or dir will be considered only if its modification time is not less than min time
	 * 
	 *            @see MIN_TIME_FILTER_TYPE_IGNORE this type means that all dirs will be considered,
	 *            @see MIN_TIME_FILTER_TYPE_ALL this type means that  dir will be considered only 
	 *            if its modification time is not less than min time, otherwise all dir will be considered
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores, boolean includDirFlag, long minTime, int minTimeFilterType) 
	{
		this(includes, ignores, includDirFlag, minTime, minTimeFilterType, null, null);
	}

	/**
	 * @param includes
	 * @param ignores
	 * @param includDirFlag - to check dirs by time as well
	 * @param minTime - min time to consider
	 * @param minTimeFilterType - the behavior of min time filtering for dirs: can be ignored or all dir will be considered,
	 *            or dir will be considered only if its modification time is not less than min time
	 *            
	 * @param includeDirs - include dirs patterns
	 * @param ignoreDirs - ignore dirs patterns
	 * 
	 *            @see MIN_TIME_FILTER_TYPE_IGNORE this type means that all dirs will be considered,
	 *            @see MIN_TIME_FILTER_TYPE_ALL this type means that  dir will be considered only 
	 *            if its modification time is not less than min time, otherwise all dir will be considered.
	 */
	public KnowledgeFileFilter(String[] includes, String[] ignores, boolean includDirFlag, long minTime, int minTimeFilterType,
			String[] includeDirs, String[] ignoreDirs) 
	{
		this(includes, ignores, includeDirs, ignoreDirs, includDirFlag);
		// The default of -1 disables time filtering, so only an explicit minTime enables it.
		this.minTime = minTime;
		this.minTimeFilterType = minTimeFilterType;
	}


	/**
	 * First ignore patterns vs dir name will be take in account. If not ignored, dir will be considered. 
	 */
	public boolean accept(File pathname) {

		// Patterns are matched with matches() against the lowercased name. They must therefore
		// match the whole name and be written in lower case. For example, "cvs" rejects "CVS" but
		// not "cvsroot".
		String fName = pathname.getName().toLowerCase();

		if (pathname.isDirectory()) {
			
			// if have patterns to include dirs - first check if dir is acceptable
			if (includeDirPatterns.length > 0) {
				// Include dir patterns exist, so a dir must match one of them. Ignore dir patterns
				// are only checked after the first include match.
				for (int i = 0; i < includeDirPatterns.length; i++)
				{
					if (includeDirPatterns[i].matcher(fName).matches())
					{	
						// now check ignore patterns
						for (int j = 0; j < ignoreDirPatterns.length; j++) {
							if (ignoreDirPatterns[j].matcher(fName).matches())
								return false;
						}
						
						if (includDirFlag) {
							return acceptByMinTime(pathname);
						}
						
						return true;
					}
				}
				
				// No include dir pattern matched, so the ignore patterns are never consulted.
				return false;
			}
			
			// ackeptable - if not ignored; no ignore check returns true
			for (int i = 0; i < ignoreDirPatterns.length; i++) {
				if (ignoreDirPatterns[i].matcher(fName).matches())
					return false;
			}

			if (includDirFlag) {
				return acceptByMinTime(pathname);
			}
			
			return true;
		}
		else if (includePatterns.length > 0 && !pathname.isDirectory()) {
			
			// including is defined, now first will take in account does including matches
			for (int i = 0; i < includePatterns.length; i++) {

				// A file must match some include pattern and then no ignore pattern.
				if (includePatterns[i].matcher(fName).matches()) {

					for (int j = 0; j < ignorePatterns.length; j++) {
						if (ignorePatterns[j].matcher(fName).matches())
							return false;
					}

					// Files are time-checked whatever includDirFlag says.
					return acceptByMinTime(pathname);
				}
			}

			return false;
		}

		// Files when no include patterns are set: only ignore patterns can reject them before the
		// time check.
		for (int i = 0; i < ignorePatterns.length; i++) {
			if (ignorePatterns[i].matcher(fName).matches())
				return false;
		}

		return acceptByMinTime(pathname);
	}

	/**
	 * The comparison is inclusive. With minTime 1000, a modification time of 1000 is accepted and
	 * 999 is rejected. File.lastModified returns 0 for a missing or unreadable file, so such a
	 * file fails any positive minTime. Type values other than the three constants act like
	 * FILES_ONLY.
	 */
	protected boolean acceptByMinTime(File pathName)
	{
		if (minTime == -1 || minTimeFilterType == MIN_TIME_FILTER_TYPE_IGNORE) {
			return true;
		}
		
		// Dirs reach this point only when includDirFlag is true.
		if (pathName.isDirectory()) {
			
			if (minTimeFilterType == MIN_TIME_FILTER_TYPE_ALL) {
				
				// dirs are compared by modification time as well
				if (pathName.lastModified() >= minTime) {
					return true;
				}
				
				return false;
			}
			
			// with MIN_TIME_FILTER_TYPE_FILES_ONLY dirs are always accepted
			return true;
		}
		
		// files are compared by modification time
		if (pathName.lastModified() >= minTime) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Appends rather than replaces, so calling it again adds a second copy of each "cvs" pattern.
	 */
	public void initDefault() {
		String[] ignores = { "cvs" };

		addIgnorePatterns(ignores);
		addIgnoreDirPatterns(ignores);
	}

	/**
	 * The set methods replace the whole array and the add methods append to it; null input is
	 * ignored. All patterns are compiled before anything is stored, so a PatternSyntaxException
	 * leaves the current patterns unchanged.
	 */
	public void setIgnorePatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		setIgnorePatterns(patArr);
	}

	public void addIncludePatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		addIncludePatterns(patArr);
	}

	public void addIgnorePatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		addIgnorePatterns(patArr);
	}

	public void setIncludePatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		setIncludePatterns(patArr);
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public Pattern[] getIgnorePatterns() {
		return ignorePatterns;
	}

	/**
	 * The new array holds the old patterns followed by the given ones. For example, 1 existing and
	 * 2 given give 3 entries, with the given ones at indices 1 and 2. The caller's array is
	 * copied, so later edits to it have no effect.
	 */
	public void addIgnorePatterns(Pattern[] patterns) {
		if (patterns == null)
			return;

		Pattern[] result = new Pattern[ignorePatterns.length + patterns.length];

		System.arraycopy(ignorePatterns, 0, result, 0, ignorePatterns.length);
		System.arraycopy(patterns, 0, result, ignorePatterns.length,
				patterns.length);

		setIgnorePatterns(result);
	}

	public void addIncludePatterns(Pattern[] patterns) {
		if (patterns == null)
			return;

		Pattern[] result = new Pattern[includePatterns.length + patterns.length];

		System.arraycopy(includePatterns, 0, result, 0, includePatterns.length);
		System.arraycopy(patterns, 0, result, includePatterns.length,
				patterns.length);

		setIncludePatterns(result);
	}

	/**
	 * Stores the array reference as given. It must not be null, because accept reads its length.
	 */
	public void setIgnorePatterns(Pattern[] ignorePatterns) {
		this.ignorePatterns = ignorePatterns;
	}

	public Pattern[] getIncludePatterns() {
		return includePatterns;
	}

	public void setIncludePatterns(Pattern[] includePatterns) {
		this.includePatterns = includePatterns;
	}
	
	public void setIgnoreDirPatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		setIgnoreDirPatterns(patArr);
	}
	
	public void addIncludeDirPatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		addIncludeDirPatterns(patArr);
	}

	public void addIgnoreDirPatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		addIgnoreDirPatterns(patArr);
	}

	public void setIncludeDirPatterns(String[] patterns) {
		if (patterns == null)
			return;

		Pattern[] patArr = new Pattern[patterns.length];

		for (int i = 0; i < patArr.length; i++) {
			patArr[i] = Pattern.compile(patterns[i]);
		}

		setIncludeDirPatterns(patArr);
	}

	public Pattern[] getIgnoreDirPatterns() {
		return ignoreDirPatterns;
	}

	public void addIgnoreDirPatterns(Pattern[] patterns) {
		if (patterns == null)
			return;

		Pattern[] result = new Pattern[ignoreDirPatterns.length + patterns.length];

		System.arraycopy(ignoreDirPatterns, 0, result, 0, ignoreDirPatterns.length);
		System.arraycopy(patterns, 0, result, ignoreDirPatterns.length,
				patterns.length);

		setIgnoreDirPatterns(result);
	}

	public void addIncludeDirPatterns(Pattern[] patterns) {
		if (patterns == null)
			return;

		Pattern[] result = new Pattern[includeDirPatterns.length + patterns.length];

		System.arraycopy(includeDirPatterns, 0, result, 0, includeDirPatterns.length);
		System.arraycopy(patterns, 0, result, includeDirPatterns.length,
				patterns.length);

		setIncludeDirPatterns(result);
	}

	public void setIgnoreDirPatterns(Pattern[] ignoreDirPatterns) {
		this.ignoreDirPatterns = ignoreDirPatterns;
	}

	public Pattern[] getIncludeDirPatterns() {
		return includeDirPatterns;
	}

	public void setIncludeDirPatterns(Pattern[] includeDirPatterns) {
		this.includeDirPatterns = includeDirPatterns;
	}
	
}
