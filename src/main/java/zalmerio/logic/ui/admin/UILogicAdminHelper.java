/*
 * Converts image property values between the web-relative form under "logic/images/custom/" and
 * files under the site root, and removes a global UI property, deleting its custom image file when
 * the property belongs to the "Images" group.
 */
package zalmerio.logic.ui.admin;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperty;

public class UILogicAdminHelper {


	public static final String IMAGES_CUSTOM_PATH= Configuration.ZALMERIO_SITE_ROOT+"logic/images/custom/";
	public static final String IMAGES_CUSTOM_HTTP_PATH="logic/images/custom/";

	
	public static String getCustomImageSuffixPath(String path){
		if( path==null) return "";
		// Example: "logic/images/custom/a.png" gives "a.png"; a value without the prefix is
		// returned unchanged and so is resolved under the custom folder as it stands.
		if( path.startsWith(IMAGES_CUSTOM_HTTP_PATH)) return path.substring(IMAGES_CUSTOM_HTTP_PATH.length(), path.length());
		return path;
	}
	public static String getCustomUrlImagePath(String suffixImagePath){
		return IMAGES_CUSTOM_HTTP_PATH+suffixImagePath;
	}
	public static void deleteProperty(String uiPName,String key){
		// The property is read before it is deleted so that its value, the image path, is still at
		// hand for removing the file.
		UIProperty p=UIPreferences.getInstance().getGlobalProperties().getProperty(uiPName, key);
		UIPreferences.getInstance().deleteGlobalProperties(uiPName, key);
		if(p!=null && uiPName.equals("Images")){
			deleteImageProperty(p);
		}
	}
	public static void deleteImageProperty(UIProperty p){
		if(p!=null){
			File f=new File(IMAGES_CUSTOM_PATH+getCustomImageSuffixPath(p.getValue()));
			if(f.exists()) f.delete();
		}
	}
}
