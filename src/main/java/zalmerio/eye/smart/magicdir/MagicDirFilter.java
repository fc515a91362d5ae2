/*
 * Holds two filters for a magic dir, each a value plus an "INCLUDE" or "EXCLUDE" type. The
 * file-extension filter is applied through MagicDirFileNameFilter when a directory is listed. The
 * space-separated name expressions are resolved by getNamePatternFilesList into the set of
 * matching file names that MagicDir.run tests each file against. Both settings are stored as
 * attributes of one MagicDirFilter XML element. Both types default to "EXCLUDE" and both value
 * lists to empty.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.Configurator;

/**
 * Defines what kind of files of a directory are used with generation of magic
 * dirs
 */
public class MagicDirFilter extends Configurator implements Cloneable {

	private static final String MAGIC_DIR_FILTER_TAG = "MagicDirFilter";

	public static final String FILE_EXT_ATT = "FileExtensions";

	public static final String FILE_EXT_FILTER_TYPE_ATT = "FileExtFilterType";

	public static final String NAME_EXP_ATT = "NameExpressions";

	public static final String NAME_EXP_FILTER_TYPE_ATT = "NameExpFilterType";

	private String fileExtensions = "";

	private String fileExtType = "EXCLUDE";

	private String nameExpressions = "";

	private String nameExpType = "EXCLUDE";

	/**
	 * A missing attribute reads as an empty string. A type set this way matches neither "INCLUDE"
	 * nor "EXCLUDE", so the file filter rejects every file and the name filter skips none.
	 */
	public void setConfiguration(Element elem) {
		setFileExtensions(elem.getAttribute(FILE_EXT_ATT));
		setFileExtType(elem.getAttribute(FILE_EXT_FILTER_TYPE_ATT));
		setNameExpressions(elem.getAttribute(NAME_EXP_ATT));
		setNameExpType(elem.getAttribute(NAME_EXP_FILTER_TYPE_ATT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MAGIC_DIR_FILTER_TAG);
		elem.setAttribute(FILE_EXT_ATT, getFileExtensions());
		elem.setAttribute(FILE_EXT_FILTER_TYPE_ATT, getFileExtType());
		elem.setAttribute(NAME_EXP_ATT, getNameExpressions());
		elem.setAttribute(NAME_EXP_FILTER_TYPE_ATT, getNameExpType());
		return elem;
	}

	public String getTagName() {
		return MAGIC_DIR_FILTER_TAG;
	}

	public class MagicDirFileNameFilter implements FilenameFilter {
		/**
		 * The extension is the lower-cased text after the last dot, or empty when there is no dot
		 * or the dot is last. The match is a substring test against the lower-cased list: with
		 * "log txt", "a.LOG" matches, and so does "a.lo". A name without a dot never counts as
		 * matched. Directories are always rejected.
		 */
		public boolean accept(File dir, String name) {
			// check if extension matches
			int extIndex = name.lastIndexOf(".");
			String ext = "";
			if (extIndex > -1 && extIndex < name.length() - 1) {
				ext = name.substring(extIndex + 1).toLowerCase();
			}
			boolean isDir = new File(dir.getPath() + "/" + name).isDirectory();
			boolean extFound = (getFileExtensions().toLowerCase().indexOf(ext) != -1 && extIndex != -1);
			if (((fileExtType.equals("EXCLUDE") && !extFound) || (fileExtType.equals("INCLUDE") && extFound))
					&& !isDir) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Splits on single spaces; the empty tokens that double spaces produce are skipped by the
	 * caller.
	 */
	String[] getNameExpressionsAsArray() {
		return nameExpressions.split(" ");
	}

	/**
	 * For each non-empty expression, the expression and its parsed pattern are appended to lists
	 * that accumulate across the loop. The data source is then rebuilt with all of them, so its
	 * final state covers every expression. An exception while listing is swallowed and the set is
	 * returned as filled so far, empty if nothing was added.
	 */
	protected HashSet getNamePatternFilesList(String dir) throws Exception {
		HashSet set = new HashSet();

		MultiFilesDataSource mds = new MultiFilesDataSource();
		List zalmerioList = new ArrayList();
		List patternList = new ArrayList();
		// get all name expressions and add them to the list
		String[] nexps = getNameExpressionsAsArray();
		for (int i = 0; i < nexps.length; i++) {
			if (nexps[i].equals(""))
				continue;
			zalmerioList.add(nexps[i]);
			DefaultZalmerioParser parser = new DefaultZalmerioParser(nexps[i]);
			parser.parse();
			patternList.add(parser.getHead().getPatternToEnd());
			NameExpression exp = new NameExpression(dir, patternList, zalmerioList);
			mds.setNameExpression(exp);
			mds.update();
		}
		try {
			File[] files = mds.getFileList();
			for (int i = 0; i < files.length; i++) {
				set.add(files[i].getName());
			}
		} catch (Exception e) {
			// no files found, the set stays as it is
		}
		return set;
	}

	/**
	 * The fields declared here are all Strings, so setters on the copy do not change the original.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("can't clone");
		}
		return o;
	}

	/**
	 * Each call returns a new inner filter that reads this object's current settings every time
	 * accept runs.
	 */
	public MagicDirFileNameFilter getFileNameFilter() {
		return new MagicDirFileNameFilter();
	}

	public String getFileExtensions() {
		return fileExtensions;
	}

	public String getFileExtType() {
		return fileExtType;
	}

	public String getNameExpressions() {
		return nameExpressions;
	}

	public String getNameExpType() {
		return nameExpType;
	}

	public void setFileExtensions(String fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	public void setFileExtType(String fileExtType) {
		this.fileExtType = fileExtType;
	}

	public void setNameExpressions(String nameExpressions) {
		this.nameExpressions = nameExpressions;
	}

	public void setNameExpType(String nameExpType) {
		this.nameExpType = nameExpType;
	}

}
