/*
 * Static helpers for web-facing text and URLs: escaping HTML characters, detecting or stripping
 * punctuation, listing the default special characters, building the server's base URL and probing
 * whether a URL answers. The one-argument overloads delegate to the two-argument ones, passing the
 * class defaults CHARECTERS_SET or CHARECTERS_PATTERN. Base URLs come from Configuration when it
 * has one. Otherwise they are assembled from the server administrator's ports and address and the
 * security configurator's SSL flag.
 */
package zalmerio.eye.util;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioSecurityManager;

//############################################
/**
* 
*
* 
* Class that suplies additional functionality when working with web resources
*/
//############################################
public class WebUtil
{

    
   
    /**
     * Matches runs of ASCII punctuation except the dot, so removeSpecialCharecter turns "a.b-c!!"
     * into "a.bc". It covers more characters than CHARECTERS_SET, for example '-' and '*', so
     * stripping and detection do not use the same list.
     */
    public final static Pattern  CHARECTERS_PATTERN=Pattern.compile("[\\p{Punct}&&[^\\.]]+");    
    /**
     * Holds the one-character strings added by the static block below and is read by
     * isContainSpecialCharecter and getSpecialCharectersList. It is public and mutable, so
     * additions made elsewhere change the results of both.
     */
    public final static Set CHARECTERS_SET=new HashSet();
    static
    {
        CHARECTERS_SET.add("+");    
        CHARECTERS_SET.add("?");
        CHARECTERS_SET.add("\"");
        CHARECTERS_SET.add("'");        
        CHARECTERS_SET.add(">");
        CHARECTERS_SET.add("<");    
        CHARECTERS_SET.add("}");    
        CHARECTERS_SET.add("{");    
        CHARECTERS_SET.add("\\");
        CHARECTERS_SET.add("/");   
        CHARECTERS_SET.add("!");
        CHARECTERS_SET.add(":");                               
        CHARECTERS_SET.add(";");       
                        
        CHARECTERS_SET.add("=");
        CHARECTERS_SET.add("(");    
        CHARECTERS_SET.add(")");    
        CHARECTERS_SET.add("|");                                
        CHARECTERS_SET.add("[");    
        CHARECTERS_SET.add("]");            
        CHARECTERS_SET.add("&");
        CHARECTERS_SET.add("#");        
    }

     
    /**
  * 
  * Replace each occurence of special HTML character by
  * encoding string for this character.  
  *
  * Also, if replaceSpace is set, for each second space occurence
  * replace with "nbsp" string
  *
  * @param String source
  * @return String
  * 
  */      
    public static String doHTMLEncoding(String str)
    {
        return doHTMLEncoding(str, false);
    }
    
    /**
     * Escapes &, <, > and the double quote and copies every other character, including the single
     * quote. With replaceSpace, every space that follows a space becomes &nbsp;, not only every
     * second one. For example, "a   b" yields "a &nbsp;&nbsp;b", because lastCh is already a space
     * when the third one is seen. A null input returns null.
     */
    public static String doHTMLEncoding(String str, boolean replaceSpace)
    {
        if( str==null ) return str;
        int len=str.length();
        StringBuffer sb=new StringBuffer();
        char ch='\0',lastCh='\0';
        for(int i=0;i<len;i++)
        {
            ch=str.charAt(i);
            switch(ch)
            {
                case 32:
                {
                    if( lastCh==32 && replaceSpace)
                    {
                        sb.append("&nbsp;");                                
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    lastCh=ch;
                    break;
                }
                case 38:
                {
                    sb.append("&amp;");
                    lastCh=ch;
                    break;
                }
                case 60:
                {
                    sb.append("&lt;");       
                    lastCh=ch;                      
                    break;
                }          
                case 62:
                {
                    sb.append("&gt;");
                    lastCh=ch;                    
                    break;
                }    
                case 34:
                {
                    sb.append("&quot;");
                    lastCh=ch;                    
                    break;
                }                       
         default:
         {
             sb.append(ch);
             lastCh=ch;
         }  
            }
        
        }
        
        return sb.toString();
    }
    
  
  
  
  
    /**
    * 
 * return true if passed string contain invalid charecters.
  * false in other case. Invalid set consists each char specified
  * by field CHARECTERS_SET.
  * 
    */    
    
    public static boolean isContainSpecialCharecter(String str)
    {
        return  isContainSpecialCharecter(str,CHARECTERS_SET);
    }
  
  
    /**
    * 
     * return true if parameter "str" contents one or more element of collection "col", 
     * false - in other case.
  * 
    */      
  
    public static boolean isContainSpecialCharecter(String str, Collection col)
    {
        // Stops at the first collection element found anywhere in str, and an empty collection
        // gives false. A null str throws NullPointerException, and an element that is not a String
        // fails the cast.
        boolean hasSPchar=false;      
        String ch;
        Iterator iter=col.iterator();
        while(iter.hasNext())
        {
            ch=(String )iter.next();
            if(str.indexOf(ch)>=0)
            {
                hasSPchar=true;
                break;
            }
        }    
        return hasSPchar; 
    }

    /**
    * 
  * Remove from passed string each charecter specified by
  * patter reference  
  * <i> WebUtil.CHARECTERS_PATTERN </i>
  *
  * @param String source
  * @return String
  * 
  */    
    public static String removeSpecialCharecter(String src)
    {
        return removeSpecialCharecter(src,CHARECTERS_PATTERN);
    }

  
    /**
    * 
  * Remove from passed string src each occurence of 
  * substring given by pattern pat.
  * 
  * @param String
  * @param Pattern
  * @return String
  * 
  */          
    public static String removeSpecialCharecter(String src, Pattern pat)
    {
        // Each match is deleted rather than replaced by a space, so "x!y" becomes "xy".
        return pat.matcher(src).replaceAll("");
    }
  
  
    public static String getSpecialCharectersList()  
    {
        return getSpecialCharectersList(CHARECTERS_SET);
    }
  
  
  
  
  
    /**
     * Joins the elements' toString values with commas and no trailing comma, for example "a,b". An
     * empty collection gives an empty string, and a HashSet yields its elements in no fixed order.
     */
    public static String getSpecialCharectersList(Collection col)    
    {
        StringBuffer out=new StringBuffer();
        Iterator iter=col.iterator();
        while(iter.hasNext())
        {
            out.append(iter.next().toString());
            if(iter.hasNext())
            {
                out.append(",");
            }
        }
        return out.toString();    
    }
  
    public static String getURLWithPrefix(String s)
    {
        // This is plain concatenation, and no separator is inserted between the path constant and
        // s.
        return Configuration.ZALMERIO_SITE_HTTP_PATH+s;
    }

    public static String getBaseURL() {
        return getBaseURL(false);
    }
    public static String getBaseURL(boolean includeContext)
    {
        // includeContext matters only when Configuration has no base URL; a configured value is
        // used unchanged.
        String url = Configuration.getInstance().getBaseURL();
        if (url == null) {
            url = createDefaultBaseURL(includeContext);
        }
        // The slash is always appended, even when the URL already ends with one.
        url=url+ "/";
        return url;
    }
    
    public static String createDefaultBaseURL() {
        return createDefaultBaseURL(false);        
    }
    public static String createDefaultBaseURL(boolean includeContext) {
        ServerAdmin serverAdmin = SiteManagment.getAdminInstance().getServerAdministrator();
        // Outside WAR mode the administrator's base URL is ignored. An empty one also falls
        // through to the assembled address, while a non-empty one is returned as is, without the
        // context suffix.
        String address = Configuration.isWar() ? serverAdmin.getBaseUrl() : null;
        if (address != null && address.length() > 0) return address;
        String host = "localhost";
        // Any failure while resolving the local address keeps the "localhost" fallback.
        try {host = InetAddress.getLocalHost().getHostAddress();} catch (Exception e) {}
        int port = serverAdmin.getHttpPort();
        String prot ="http";
        ZalmerioSecurityManager sec=(ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
        if(sec.isStartSSL()){
            port = serverAdmin.getSslPort();
            prot ="https";
        }
        address=prot+"://"+host+":"+port;
        if (includeContext) address+= "/logeye";
        return address;
    }
    
    public static boolean checkConnection(String urlStr) {
        boolean connected = false;
        try {
            // A malformed URL and any connection failure both end in false.
            URL url = new URL(urlStr);
            connected = checkConnection(url);
        }catch (Exception e){
        }
        return connected;
    }

    public static boolean checkConnection(URL url) {
        boolean connected = false;
        try {
            URLConnection con = url.openConnection();
            // Success only means an input stream could be obtained. For HTTP connections
            // getInputStream throws on error status codes, which the catch turns into false.
            con.getInputStream().available();
            connected = true;
        }catch (Exception e){
        }
        return connected;
    }

    
    
    
  
}
