/*
 * Manages three copies of a page header and footer as JSP files (default, saved and tmp), all
 * under one relative directory taken from configuration. Each relative path becomes a URL by
 * prefixing Configuration.ZALMERIO_SITE_HTTP_PATH and a file path by prefixing
 * Configuration.ZALMERIO_SITE_ROOT. doVerify writes edited text to the tmp files. doSave writes it
 * to the saved files and then copies saved over tmp. doDefault copies default over saved and then
 * saved over tmp. getCurrentHeader and getCurrentFooter always read the tmp copies.
 * setConfiguration must run before any path getter, since until then the paths are null and each
 * concatenation yields a string containing "null".
 */
package zalmerio.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.FileUtil;

public class HeadersAndFootersManager{
	
	/* consts */
	public final String HEADERS_AND_FOOTERS_CONF_TAG = "HeadersAndFootersSection";
	public final String HEADERS_AND_FOOTERS_PATH_ATT = "headersAndFootersPath";
	public final String CSS_PATH_ATT = "cssPath";
	/**
	 * Appended after every line read back from a tmp file, so returned text uses the platform's
	 * line endings.
	 */
	public final String sep = System.getProperty("line.separator");
	
	// default paths
	private String defaultHeaderPath = null;
	private String defaultFooterPath = null;
	// saved paths
	private String savedHeaderPath = null;
	private String savedFooterPath = null;
	// tmp paths
	private String tmpHeaderPath = null;
	private String tmpFooterPath = null;
	// css path
	private String cssPath = null;
	private String headersAndFootersPath = null;
	
	static Logger log = Logger.getLogger(HeadersAndFootersManager.class);

	public void setConfiguration(Element elem) {
		try {
			// If the section is missing, the NullPointerException is logged and the fields keep
			// their previous values, so on a first call the fallbacks below take over.
			Element cone = (Element)elem.getElementsByTagName(HEADERS_AND_FOOTERS_CONF_TAG).item(0);
			headersAndFootersPath = cone.getAttribute(HEADERS_AND_FOOTERS_PATH_ATT);
			cssPath = cone.getAttribute(CSS_PATH_ATT);
		} catch (Exception e) {
			log.error(e);
		}
		if (headersAndFootersPath == null) {
			headersAndFootersPath = "uicenter/headersandfooters/";
		}
		if (cssPath == null) {
			cssPath = "defaultroot/logeye/css/mainproduct.css";
		}
		// headersAndFootersPath is joined by plain concatenation, so it must end with a separator:
		// "uicenter/headersandfooters/" gives "uicenter/headersandfooters/defHeader.jsp".
		defaultHeaderPath = headersAndFootersPath + "defHeader.jsp";
		defaultFooterPath = headersAndFootersPath + "defFooter.jsp";
		savedHeaderPath = headersAndFootersPath + "savedHeader.jsp";
		savedFooterPath = headersAndFootersPath + "savedFooter.jsp";
		tmpHeaderPath = headersAndFootersPath + "tmpHeader.jsp";
		tmpFooterPath = headersAndFootersPath + "tmpFooter.jsp";
	}

	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			elem = doc.createElement(HEADERS_AND_FOOTERS_CONF_TAG);
			elem.setAttribute(HEADERS_AND_FOOTERS_PATH_ATT,headersAndFootersPath);
			elem.setAttribute(CSS_PATH_ATT,cssPath);
		} catch (Exception e) {
			log.error(e);
		}
		// Null if building the element failed; the error is only logged.
		return elem;
	}

	// ***DEFAULT***
	public String getDefaultHeaderPath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_HTTP_PATH + defaultHeaderPath;
	}
	
	public String getDefaultHeaderFilePath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_ROOT + defaultHeaderPath;
	}

	public File getDefaultHeaderFile(UserSecurity security) {
		return	new File(getDefaultHeaderFilePath(security));
	}

	/**
	 * Replaces the whole relative path; the getters still add the site prefixes.
	 */
	public void setDefaultHeaderPath(UserSecurity security, String defaultHeaderPath) {
		this.defaultHeaderPath = defaultHeaderPath;
	}

	public String getDefaultFooterPath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_HTTP_PATH + defaultFooterPath;
	}
	
	public String getDefaultFooterFilePath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_ROOT + defaultFooterPath;
	}
	
	public File getDefaultFooterFile(UserSecurity security) {
		return	new File(getDefaultFooterFilePath(security));
	}
		

	public void setDefaultFooterPath(UserSecurity security, String defaultFooterPath) {
		this.defaultFooterPath = defaultFooterPath;
	}
	//****************************************************************************************************
	// ***SAVED***
	public String getSavedHeaderPath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_HTTP_PATH + savedHeaderPath;
	}

	public String getSavedHeaderFilePath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_ROOT + savedHeaderPath;
	}

	public File getSavedHeaderFile(UserSecurity security) {
		return	new File(getSavedHeaderFilePath(security));
	}

	public void setSavedHeaderPath(UserSecurity security, String savedHeaderPath) {
		this.savedHeaderPath = savedHeaderPath;
	}

	public String getSavedFooterPath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_HTTP_PATH + savedFooterPath;
	}

	public String getSavedFooterFilePath(UserSecurity security) {
		return	Configuration.ZALMERIO_SITE_ROOT + savedFooterPath;
	}

	public File getSavedFooterFile(UserSecurity security) {
		return	new File(getSavedFooterFilePath(security));
	}

	public void setSavedFooterPath(UserSecurity security, String savedFooterPath) {
		this.savedFooterPath = savedFooterPath;
	}
	//****************************************************************************************************
	// ***TMP***
	public String getTmpHeaderFilePath(UserSecurity security) {
		return Configuration.ZALMERIO_SITE_ROOT + tmpHeaderPath;
	}

	public String getTmpHeaderPath(UserSecurity security) {
		return Configuration.ZALMERIO_SITE_HTTP_PATH + tmpHeaderPath;
	}
	
	public File getTmpHeaderFile(UserSecurity security) {
		return new File(getTmpHeaderFilePath(security));
	}

	public void setTmpHeaderPath(UserSecurity security, String tmpHeaderPath) {
		this.tmpHeaderPath = tmpHeaderPath;
	}

	public String getTmpFooterFilePath(UserSecurity security) {
		return Configuration.ZALMERIO_SITE_ROOT + tmpFooterPath;
	}
	
	public String getTmpFooterPath(UserSecurity security) {
		return Configuration.ZALMERIO_SITE_HTTP_PATH + tmpFooterPath;
	}
	
	public File getTmpFooterFile(UserSecurity security) {
		return new File(getTmpFooterFilePath(security));
	}

	public void setTmpFooterPath(UserSecurity security, String tmpFooterPath) {
		this.tmpFooterPath = tmpFooterPath;
	}

	//********Others********// 
	public String getCurrentHeader(UserSecurity security) {
		BufferedReader hreader;
		String nextLine = "";
		String currentHeader = "";
		try {
			// readLine strips each line terminator and sep is added back, so "a\nb" becomes
			// "a"+sep+"b"+sep.
			hreader = new BufferedReader(new FileReader(getTmpHeaderFile(security)));
			while ((nextLine = hreader.readLine()) != null){
				currentHeader = currentHeader + nextLine;
				currentHeader = currentHeader + sep;
			} // end while
			hreader.close();
			return currentHeader;
		}catch (Exception e) {
			// On a read error, such as a missing tmp file, the text gathered so far is returned;
			// it is empty if opening failed.
			log.error(e);
		}
		return currentHeader;
	}
	
	public String getCurrentFooter(UserSecurity security) {
		BufferedReader freader;
		String nextLine= "";
		String currentFooter = "";
		try{
			freader = new BufferedReader(new FileReader(getTmpFooterFile(security)));
			while ((nextLine = freader.readLine()) != null){
				currentFooter = currentFooter + nextLine;
				currentFooter = currentFooter + sep;
			}
			freader.close();
			return currentFooter;
		}catch (Exception e) {
			log.error(e);
		}

		return currentFooter;
	}
	
	public void copySavedToTmp(UserSecurity security) {
		try {
			// The header is copied before the footer; if the header copy throws, the footer copy
			// is skipped and the error is logged.
			FileUtil.copy(getSavedHeaderFile(security), getTmpHeaderFile(security), true);
			FileUtil.copy(getSavedFooterFile(security), getTmpFooterFile(security), true);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	public void doVerify(String headerText, String footerText, UserSecurity security) {
		BufferedWriter tmpHeaderWriter;
		BufferedWriter tmpFooterWriter;
		try{
			// FileWriter creates or truncates each tmp file, so its whole content is replaced by
			// the given text.
			tmpHeaderWriter = new BufferedWriter(new FileWriter(getTmpHeaderFile(security)));
			tmpFooterWriter = new BufferedWriter(new FileWriter(getTmpFooterFile(security)));

			tmpHeaderWriter.write(headerText);
			tmpHeaderWriter.flush();
			
			tmpFooterWriter.write(footerText);
			tmpFooterWriter.flush();

			tmpHeaderWriter.close();
			tmpFooterWriter.close();
		}catch (Exception e) {
			log.error(e);
		}
	}
	
	public void doSave(String headerText, String footerText, UserSecurity security) {
		BufferedWriter savedHeaderWriter;
		BufferedWriter savedFooterWriter;
		try{
			savedHeaderWriter = new BufferedWriter(new FileWriter(getSavedHeaderFile(security)));
			savedFooterWriter = new BufferedWriter(new FileWriter(getSavedFooterFile(security)));
			
			savedHeaderWriter.write(headerText);
			savedHeaderWriter.flush();

			savedFooterWriter.write(footerText);
			savedFooterWriter.flush();

			savedHeaderWriter.close();
			savedFooterWriter.close();
		}catch (Exception e) {
			log.error(e);
		}

		// Runs outside the try, so the tmp copies are refreshed from the saved files even when
		// writing them failed.
		copySavedToTmp(security);
	}
	
	public void doDefault(UserSecurity security) {
		try {
			File defaultHeaderFile = getDefaultHeaderFile(security);
			File defaultFooterFile = getDefaultFooterFile(security);
			File savedHeaderFile = getSavedHeaderFile(security);
			File savedFooterFile = getSavedFooterFile(security);
			
			// Order matters: the saved files must hold the defaults before copySavedToTmp passes
			// them on to tmp.
			FileUtil.copy(defaultHeaderFile, savedHeaderFile, true);
			FileUtil.copy(defaultFooterFile, savedFooterFile, true);

			copySavedToTmp(security);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * @return the cssPath
	 */
	public String getCssPath(UserSecurity security) {
		// Resolves cssPath against ZALMERIO_ROOT_PATH through FileUtil.getFile. When that yields
		// null, a fixed relative path is returned instead of an absolute one.
		File f = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), cssPath);
		if (f != null)
			return f.getAbsolutePath();
		else
			return "defaultroot/logeye/css/mainproduct.css";
	}

	public void setCssPath(UserSecurity security, String cssPath) {
		this.cssPath = cssPath;
	}
}
