/*
 * Selects plain files whose names end in .jar or .zip, in a form that can be passed to
 * File.listFiles.
 */
package zalmerio.eye.util.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the jar and zip files of a folder (as DBMedia.JarZipFilter does for the drivers).
 */
public class JarZipFilter implements FileFilter
{
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return false;
		// The match is case sensitive, so a file named DRIVER.JAR is rejected.
		return f.getName().endsWith(".jar") || f.getName().endsWith(".zip");
	}
}
