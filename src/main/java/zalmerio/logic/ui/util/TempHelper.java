/*
 * Shared single helper for the site's temp directory: each request for a new image file name first
 * deletes old image files there. The name comes from File.createTempFile, and the file it creates
 * is removed at once.
 */
package zalmerio.logic.ui.util;

import java.io.File;
import java.io.FilenameFilter;

import zalmerio.config.Configuration;

public class TempHelper {

	private static TempHelper current = new TempHelper();
	
	protected File tdir = null;
	protected ImageFilter filter = new ImageFilter();
	protected long lastCheck = System.currentTimeMillis();
	protected long timeout = 600000; //10min
	
	private TempHelper() {
		try {
			tdir = new File(Configuration.ZALMERIO_SITE_ROOT + "temp/");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized TempHelper  getInstance() {
		return current;
	}

	public void cleanImagesFromTemp() {
		try {
			File[] files = tdir.listFiles(filter);
			// A missing, unreadable or empty image set returns here without advancing lastCheck.
			if(files == null || files.length == 0) {
				return;
			}
			for(int i = 0; i < files.length; i++) {
				// The cutoff is ten minutes before the previous run (or construction), not before
				// now, so a file must be stale relative to lastCheck to go.
				if(files[i].lastModified() <= (lastCheck - timeout)) {
					files[i].delete();
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		lastCheck = System.currentTimeMillis();
		return;
	}
	
	public String getTempImageFileName(String postfix) {
		try {
			TempHelper.getInstance().cleanImagesFromTemp();
			if(postfix == null) postfix = "";
			// A null postfix becomes "" because createTempFile would otherwise add ".tmp"; a
			// postfix such as ".png" lets the cleanup filter match the name later.
			File f = File.createTempFile("image", postfix, tdir);
			String name = f.getName();
			f.delete();
			return name;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "image_" + System.currentTimeMillis();
	}
	
	
	public class ImageFilter implements FilenameFilter{
		
		public String[] imageNames = {"gif", "png", "jpg", "bmp"};

		public boolean accept(File f, String name) {
			for(int i = 0; i < imageNames.length; i++) {
				if(name.endsWith(imageNames[i])) return true;
			}
			return false;
		}
		
	}
	
	public static void main(String[] args) {
	}

}
