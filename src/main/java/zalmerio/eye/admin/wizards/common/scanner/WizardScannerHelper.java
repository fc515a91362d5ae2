package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;

/**
 * Convenience methods for the wizard scanner.
 */
public class WizardScannerHelper {
	
	/**
	 * Method createWizardScannerViewControls.
	 * @param scanPath
	 * @param account
	 * @return always null
	 */
	public static WizardScannerViewControl[] createWizardScannerViewControls(String scanPath, Account account) {
		// Always returns null.
		return null;
	}
	
	/**
	 * Falls back to the given path alone when no split is found, for example for a missing
	 * directory or one holding files.
	 */
	public static String[] getPathsByThreads(String scanPath, int numberOfThreads) {
		List scanPaths = new ArrayList();
		scanPaths.add(scanPath);
		List list = getPathsByThreads(scanPaths, numberOfThreads);
		if(list != null && list.size() > 0) {
			return (String[])list.toArray(new String[list.size()]);
		}
		return new String[]{scanPath};
	}
	
	/**
	 * Descends into directories that hold only sub directories until there are
	 * at least as many paths as threads, or no deeper level gives more paths.
	 */
	public static List getPathsByThreads(List scanPaths, int numberOfThreads) {
		List result = new ArrayList();
		List newScanPaths = new ArrayList();
		List wholePaths = new ArrayList();
		for(int i=0; i<scanPaths.size(); i++) {
			String scanPath = (String)scanPaths.get(i);
			
			File dir = new File(scanPath);
			// Missing paths are dropped from both the result and the next level.
			if(!dir.exists()) {
				continue;
			}
			File[] children = dir.listFiles();
			
			File[] subDirectories = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			boolean hasFiles = false;
			if(subDirectories != null) {
				// Any regular file in the directory stops the descent, so none of its sub
				// directories are added.
				hasFiles = children.length > subDirectories.length ? true : false;
				if(!hasFiles) {//all directories so there is a good chance to have more than one
					for(int j=0; j<subDirectories.length; j++) {
						String path = subDirectories[j].getAbsolutePath();
						result.add(path);
						newScanPaths.add(path);
					}
				}
				if(hasFiles || subDirectories.length == 0) {// not split further, so it is scanned as a whole
					result.add(scanPath);
					wholePaths.add(scanPath);
				}
			}
		}
		// Stops at the first level that reaches the thread count. For example, 6 threads and 8 sub
		// directories returns all 8.
		if(result.size() >= numberOfThreads) {
			return result;
		}
		
		// A deeper level, with this level's paths scanned as a whole, is used only if it reaches
		// the thread count or yields more paths than this level. Recursion ends once no directory
		// holds only sub directories.
		if(newScanPaths.size() > 0) {
			List result0 = getPathsByThreads(newScanPaths, numberOfThreads);
			result0.addAll(wholePaths);
			if(result0.size() >= numberOfThreads) {
				return result0;
			}
			else if(result0.size() > result.size()) {
				result = result0;
			}
		}
		return result;
	}
	
	/**
	 * Prints the scan paths found for a sample directory.
	 * @param args
	 */
	public static void main(String[] args) {
		String path = "C:\\share\\customers\\sample customer\\injector\\logs";
		String[] paths = getPathsByThreads(path, 6);
		if(paths != null) {
			for(int i=0; i<paths.length; i++) {
				System.out.println(paths[i]);
			}
		}
	}
	
	
	
	
}
