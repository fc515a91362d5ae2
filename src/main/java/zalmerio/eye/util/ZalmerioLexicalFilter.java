/*
 * Decides which words pass a lexical filter built from include and exclude lists read from an XML
 * file, and uses that decision to filter word arrays or rewrite space-separated text. A single
 * shared instance loads the file during class initialisation. load can be called again to reload,
 * and setConfiguration applies another element. Include words always pass, and other words pass
 * when they are longer than two characters and not excluded.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;

public class ZalmerioLexicalFilter
{
    protected Logger log=Logger.getLogger(this.getClass());
    /**
     * Resolved once, when the class loads, from the configured root path.
     */
    public static final String LEXICAL_FILTER_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/general/lexicalFilter.xml";
    public static final String LEXICAL_FILTER_TAG="ZalmerioLexicalFilter";
    public static final String INCLUDE_WORDS_TAG="IncludeWords";
    public static final String EXCLUDE_WORDS_TAG="ExcludeWords";
    public static final String WORD_TAG="Word";
    public static final String WORD_VALUE_ATT="value";
    
    
    /**
     * Stays null until a configuration supplies the matching section, and isWordAccepted treats a
     * null set as empty.
     */
    protected HashSet includeWords;
    protected HashSet excludeWords;

    /**
     * Created during class initialisation, so the XML file is read the first time the class is
     * used. If that load fails, both lists stay null.
     */
    private static ZalmerioLexicalFilter current=new ZalmerioLexicalFilter(); 
    
    public static ZalmerioLexicalFilter getInstance(){
    	return current;
    }
    
    private ZalmerioLexicalFilter()
    {
        load();
    }
    
    public void load()
    {
        load(new File(LEXICAL_FILTER_FILE));
    }
    
    public void load(File file){
        try
        {
            // Only the first ZalmerioLexicalFilter element is used. Any exception is logged and
            // leaves the current lists as they were.
            Document doc=XMLUtil.parseXML(file.getAbsolutePath());
            NodeList list=doc.getElementsByTagName(LEXICAL_FILTER_TAG);
            
            setConfiguration((Element)list.item(0));
            
        }
        catch(Exception e)
        {
            log.error("Failed to load file "+file,e);
        }
    }
    public void setConfiguration(Element elem)
    {
        // A missing section keeps the previous set, so a reload can replace one list and leave the
        // other. A section that is present replaces its set entirely.
        Element e=XMLUtil.getElementByTagName(elem, INCLUDE_WORDS_TAG);
        if(e!=null)
        {
            includeWords=new HashSet();
            List list=XMLUtil.getChildsElementsByTagName(e, WORD_TAG);
            for(int i=0;i<list.size();i++)
            {
                Element wordElem=(Element)list.get(i);
                String w=wordElem.getAttribute(WORD_VALUE_ATT);
                includeWords.add(w);
            }
        }
        
        e=XMLUtil.getElementByTagName(elem, EXCLUDE_WORDS_TAG);
        if(e!=null)
        {
            excludeWords=new HashSet();
            List list=XMLUtil.getChildsElementsByTagName(e, WORD_TAG);
            for(int i=0;i<list.size();i++)
            {
                Element wordElem=(Element)list.get(i);
                String w=wordElem.getAttribute(WORD_VALUE_ATT);
                excludeWords.add(w);
            }
        }
    }

    
    
    /** 
     * Return true if passed word accepted by this lexical filter
     * otherwise return false.
     * Depended on include words, exclude words and prefix length.<br>
     * Algorithm of detecting acceptance:<br>
     * <ul>
     * <li>Check include word list. if word contains in this list then return "true".
     * <li>Check exclude word list. if word contains in this list then return "false".
     * <li>Check word length. if word length shorter 3 then return "false" else return "true"
     * </ul>
     */
    public boolean isWordAccepted(String w)
    {
        if(w==null)
        {
            return false;
        }
        
        // Include words bypass both the length rule and the exclude list. For example, "ab" passes
        // only if it is listed as an include word, while "cat" passes unless it is excluded.
        if(includeWords!=null&&includeWords.contains(w))
        {
            return true;
        }
        else if(w.length()>2&&(excludeWords==null||!excludeWords.contains(w)))
        {
            return true;
        }
        
        
        return false;
    }
    
    /** 
     * Return array of strings contained all input words,
     * accepted by this lexical filter.
     * In return array each word is accepted by this lexical filter.
     * 
     * @see ZalmerioLexicalFilter#isWordAccepted(String)
     */
    public String[] getFilteredStrings(String[] array)
    {
        if(array==null)
        {
            return null;
        }
        // Keeps the input order and any duplicates; a null input returns null.
        List list=new LinkedList();
        for(int i=0;i<array.length;i++)
        {
            if(isWordAccepted(array[i]))
            {
                list.add(array[i]);
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * Return filtered copy of input string.
     * Each token in input string are splitten by spaces char.
     * For them apply filter method that exclude unmet words and
     * replace them by specified string "replaceString".
     * Consecutive rejected words are replaced by a single "replaceString".
     */
    public String updateString(String text,String replaceString)
    {
        String lastToken=null;
        // Splitting on single spaces turns consecutive spaces into empty tokens, which are
        // rejected and become a replacement. split drops trailing empty tokens, and a null text
        // throws.
        String[] tokens=text.split(" ");
        StringBuffer result=new StringBuffer();
        for(int i=0;i<tokens.length;i++)
        {
            boolean wordAccepted=isWordAccepted(tokens[i]);
            if(wordAccepted) // word accepted
            {
                if(result.length()>0)
                {
                    result.append(" ");
                }
                result.append(tokens[i]);
                lastToken=tokens[i];
            }
            else if(lastToken==null || !lastToken.equals(replaceString))
            {
                if(result.length()>0)
                {
                    result.append(" ");
                }
                result.append(replaceString);
                lastToken=replaceString;
            }
        }
        return result.toString();
    }
    
    
    public static void main(String[] arg)
    {
        // The constructor already loads the file, so the next load reads it a second time before
        // both sets are printed.
        ZalmerioLexicalFilter f=new ZalmerioLexicalFilter();
        f.load();
        
        System.out.println("exclude words: "+f.excludeWords);
        System.out.println("include words: "+f.includeWords);
    }
    
    
    
    
    
    
}
