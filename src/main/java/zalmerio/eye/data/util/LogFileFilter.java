/*
 * Decides which log files or zip entries are read. It rejects null and directory inputs, then
 * applies optional size and date limits from a FileFilterConfiguration, then ignore patterns, and
 * finally the NameExpression, which decides for anything that gets that far. Zip entries take the
 * same path except that ignore patterns are not applied and their separators are normalised first.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import zalmerio.eye.data.log.external.MediaInnerTarFile;

public class LogFileFilter implements FileFilter {

	NameExpression expCheck;
	/**
	 * Holds compiled java.util.regex.Pattern objects; accept(File) casts each element to Pattern.
	 */
	Set ignoreSet;
	FileFilterConfiguration fileFilterConfiguration = null;
	
	public LogFileFilter(NameExpression exp)
	{
		expCheck = exp;
		ignoreSet = new HashSet();
	}
	
	public LogFileFilter(NameExpression exp, FileFilterConfiguration fileFilterConfiguration)
	{
		expCheck = exp;
		this.fileFilterConfiguration = fileFilterConfiguration;
		ignoreSet = new HashSet();
	}
	
	public LogFileFilter(NameExpression exp, Set set)
	{
		expCheck = exp;
		ignoreSet = set;
	}
	
	public LogFileFilter(NameExpression exp, Set set, FileFilterConfiguration fileFilterConfiguration)
	{
		expCheck = exp;
		ignoreSet = set;
		this.fileFilterConfiguration = fileFilterConfiguration;
	}	

	
	public boolean accept(File file)
	{
		if (file==null)
			return false;
		if (file.isDirectory())
			return false;
		if (fileFilterConfiguration != null
				&& !acceptByConfiguration(file.length(), file.lastModified())) {
			return false;
		}
		// Tar entries are judged by their inner file name rather than by the name of the wrapping
		// file.
		String name = file instanceof MediaInnerTarFile ? ((MediaInnerTarFile)file).getInnerFileName() : file.getName();
		
		if (this.ignoreSet!=null && ignoreSet.size()>0)
		{
			Pattern p = null;
			Iterator iter = ignoreSet.iterator();
			while (iter.hasNext())
			{
				p = (Pattern)iter.next();
				// matches() needs the whole name to match, so a pattern "a" rejects the name "a"
				// but not "abc".
				if (p.matcher(name).matches())
				{
					return false;
				}
			}
			return expCheck.accept(name);
		}
		else
			return expCheck.accept(name);
	}
	
	public boolean accept(ZipEntry entry)
	{
		if (entry==null)
			return false;
		if (entry.isDirectory())
			return false;
		if (fileFilterConfiguration != null
				&& !acceptByConfiguration(entry.getSize(),
						entry.getTime())) {
			return false;
		}
		String name = entry.getName();
		// Backslash separators become "/", so "dir\a.log" is checked as "dir/a.log".
		name = name.replaceAll("\\\\", "/");
		return expCheck.accept(name);
	}
	
	/**
	 * Expects fileFilterConfiguration to be non-null; a number filter whose value is below 0 is
	 * skipped, and the date filter is consulted only when the size check passed.
	 */
	public boolean acceptByConfiguration(long length, long lastModified) {
		boolean accepted = true;
		if (fileFilterConfiguration.getNumberFilter() != null && fileFilterConfiguration.getNumberFilter().getValue() > -1) {
			accepted = fileFilterConfiguration.getNumberFilter().isNumberAccepted(length);
		}
		if (accepted && fileFilterConfiguration.getDateFilter() != null) {
			accepted = fileFilterConfiguration.getDateFilter().isDateAccepted(new Date(lastModified));
		}
		return accepted;
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}
	
}
