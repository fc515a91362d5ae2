package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * This class provides methods for parsing html files and creating
 * string containing html file text with resources replaced by cid references. 
 *
 */
public class HTMLUtil {
	
	public static final String XPLOLG_TEXT = "[ZALMERIO_TEXT]";

	protected static final Logger log = Logger.getLogger(HTMLUtil.class);

	/**
	 * Converts the page to string.
	 * @param urlStr string containing the url of the page to convert
	 */
	public HTMLParseResult createStringFromUrl(String urlStr) throws MalformedURLException, IOException{
		return createStringFromUrl(urlStr, null);
	}
	
	/**
	 * Converts the page to string.
	 * @param urlStr string containing the url of the page to convert
	 */
	public HTMLParseResult createStringFromUrl(String urlStr, String failureLink) throws MalformedURLException, IOException{
		
		// add base URL
		String baseUrl = Configuration.getInstance().getPropertiesManager().getProperty("htmlUtil.BaseUrl", "");
		if (baseUrl == null || baseUrl.length() == 0){
			baseUrl = WebUtil.getBaseURL(true);
		}
		// urlStr is appended to the base URL, so callers pass a path relative to it. The
		// htmlUtil.BaseUrl property wins, and WebUtil.getBaseURL(true) is the fallback.
		urlStr = baseUrl + urlStr; 

		
		HashMap map = new HashMap();
		String origStr = urlStr;
		String data = null;
			 
		 // The query string, split at the first '?', is sent as the POST body rather than in the
		 // URL.
		 int index = urlStr.indexOf("?");
		 if (index != -1){
			 data = urlStr.substring(index + 1);
			 urlStr = urlStr.substring(0, index);
		 }
		 
		OutputStreamWriter wr = null;
		BufferedReader reader = null; 
		 
        String s;
        StringBuffer sb = new StringBuffer();
		URL url;

		// Built outside the try, so a MalformedURLException reaches the caller instead of
		// producing the fallback link.
		url = new URL(urlStr);

		try{

			URLConnection con = url.openConnection();
			 if (data != null){
				 // request post method
				 con.setDoOutput(true);
				 // send walking parameters.
				 wr = new OutputStreamWriter(con.getOutputStream());
				 wr.write(data);
				 wr.flush();
			 }
				
			 
			InputStream is = null;
        
			is =  con.getInputStream();

			reader = new BufferedReader(new InputStreamReader(is));
	        
	        Pattern cssP = Pattern.compile(".*href=\"(.*\\.css)\".*>");
	        Pattern jsP = Pattern.compile("src=\"(.*\\.js)\".*>");
	        Pattern imgP = Pattern.compile("<img.*src=\"([^\"]*)\".*>");
	        Pattern imgOpenP = Pattern.compile("<img .*");
	        Pattern srcP = Pattern.compile("src=\"([^\"]*)");
	        
	        boolean inImg = false;
	        
	        int cid = 0;
	        
	        String sitePath = Configuration.ZALMERIO_SITE_ROOT;
	        if (sitePath == null){
	            sitePath = "";
	        }
	        
	        // replace windows sep to unix
	        sitePath = sitePath.replaceAll("\\\\", "/");
	        
	        while ((s = reader.readLine()) != null){
				Matcher cssM = cssP.matcher(s);
				jsP.matcher(s);
				Matcher imgM = imgP.matcher(s);
				Matcher imgOpenM = imgOpenP.matcher(s);
				Matcher srcM = srcP.matcher(s);
				
				String file = null;
				
				// One resource at most is replaced per line, tried in this order: stylesheet,
				// single-line img, multi-line img.
				if (cssM.find()){
					file = cssM.group(1);
					s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);
					// replace relative in css with actual site path
					file = file.replaceAll("(\\.\\./)+", sitePath);
					map.put(new Integer(cid), file);
					sb.append(s);
					cid++;
				} else
				if(imgM.find()){
					file = imgM.group(1);
					s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);
					// replace relative path with actual site path
					file = file.replaceAll("(\\.\\./)+", sitePath);
					map.put(new Integer(cid), file);
					sb.append(s);
					cid++;
				} else 
				if (inImg || imgOpenM.find()){
				    inImg = true;
				    if (srcM.find()){
						file = srcM.group(1);
						s = s.replaceFirst(Pattern.quote(file), "cid:" + cid);
						// replace relative path with actual site path
						file = file.replaceAll("(\\.\\./)+", sitePath);
						map.put(new Integer(cid), file);
						sb.append(s);
						cid++;
						inImg = false;
				    } else {
				        // img tag continues on the next line, no line break
				        sb.append(s);
				        // Skips the newline so the split tag stays on one output line.
				        continue;
				    }
					
				} else {
					if (s.trim().length() > 0){
						sb.append(s);
					}
				}
				
				// No newline is written before the first output, and blank lines are dropped
				// above.
				if (sb.length() > 0){
					sb.append("\n");
				}
	        }
		} catch (Exception e){
			// Output read so far is kept, and a link to the full original URL, query included, is
			// appended.
			log.error("Failed to create html from url", e);
			sb.append("<a href=\"" + origStr + "\">" + 
					((failureLink == null || failureLink.length() == 0)? urlStr : failureLink) + "</a>");
		} finally{
			if (wr != null){
				wr.close();
			}
			if (reader != null){
				reader.close();
			}
		}
		return new HTMLParseResult(sb.toString(), map);
	}
	
	public static void main(String[] args) throws Exception{
		HTMLUtil util = new HTMLUtil();
		
		String url = "reports/agg/aggReport.jsp?reportId=Aggregation_1142511641343&reportRuntimeId=1142760306484"; 
		util.createStringFromUrl(url);
		
	}

}
