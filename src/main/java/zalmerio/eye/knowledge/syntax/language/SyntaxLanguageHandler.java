/*
 * Matches request text against language unit collections loaded from XML files and turns each hit
 * into a knowledge result. setConfiguration reads the splitter attribute, then updateLanguageUnits
 * recursively parses the files under the package's language directory into
 * SyntaxLanguageUnitCollection objects. addLanguageUnit indexes each collection by its lower-cased
 * unit keys. At processing time the token key is optionally split by the splitter regex, each part
 * selects a collection and its units, and each unit's key units are tested against the lower-cased
 * request text, by regex or by substring. processSyntax then resolves each hit in the repository
 * and attaches messages, filters and type; compiled splitter patterns are cached in the shared
 * data cache.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.knowledge.syntax.SyntaxHandler;
import zalmerio.eye.knowledge.syntax.SyntaxInventory;
import zalmerio.eye.knowledge.syntax.SyntaxRequest;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class SyntaxLanguageHandler extends SyntaxHandler {
	public static final String LANGUAGE_KEY="language";
	public static final String SPLITER_ATT="spliter";
	/**
	 * Every loaded collection in load order; lookups go through langUnitsMap.
	 */
	protected ArrayList langUnits=new ArrayList();
	protected HashMap langUnitsMap=new HashMap();//holds lower case keys for lookup of the language collections
	
	/**
	 * An empty string means no splitting, so the whole token key is one lookup.
	 */
	protected String splitterStr="";

 	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setSplitterStr(XMLUtil.getAttribute(elem,SPLITER_ATT,""));
		// Language files are loaded only when knowledgePackage is non-null, from the language
		// subdirectory of its package dir.
		if(knowledgePackage!=null){
			File dir=new File(knowledgePackage.getPackageDir(),"language");
			updateLanguageUnits(dir);
		}
	}
 	
 	protected void updateLanguageUnits(File dir){
		if(dir==null){
			return;
		}
		dir=dir.getAbsoluteFile();
		if(!dir.exists()){
			return;
		}
		
		// Only entries accepted by DEFAULT_FILTER are visited. Subdirectories are walked
		// recursively, and a null listing (e.g. an I/O error) ends that directory quietly.
		File[] files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
		if(files==null){
			return;
		}
		for(int i=0;i<files.length;i++){
			if(files[i].isDirectory()){
				updateLanguageUnits(files[i]);
				continue;
			}
			// A file that fails to parse or configure only prints its stack trace; loading
			// continues with the next file. A document without a root element is skipped.
			try {
				Document doc=XMLUtil.parseXML(files[i].getAbsolutePath());
				Element elem=doc==null?null:doc.getDocumentElement();
				if(elem==null){continue;}
				SyntaxLanguageUnitCollection result=new SyntaxLanguageUnitCollection();
				result.setLangColFile(files[i]);
				result.setConfiguration(elem);
				addLanguageUnit(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
 	
	public Element getConfiguration(Document doc)
	{
		Element elem=super.getConfiguration(doc);
		// Writing the splitter back lets setConfiguration restore it from this element.
		elem.setAttribute(SPLITER_ATT,getSplitterStr());
		return elem;
	}
	
	
	protected String getInstanceKey()
	{
		return LANGUAGE_KEY;
	}
	
	public void updateInventory(SyntaxInventory inventory)
	{
		inventory.addAllWordField(this);
	}
	
	public List getResultsByKey(KnowledgeSharedData sharedData,String key,SyntaxRequest request)
	{
		ArrayList list=null;
		// An empty key yields null without any lookup.
		if(key.length()==0){
			return null;
		}

		String keysArr[]=new String[1];
		keysArr[0]=key;
		Pattern splitterPattern=null;//contain a pattern that splits the key to sub keys
		if(splitterStr!=null && splitterStr.length()>0){
			try{
					// The cache is keyed by the splitter string, so handlers with the same
					// splitter share one compiled Pattern. An invalid regex is logged,
					// splitterPattern stays null and the key is used unsplit.
					splitterPattern=(Pattern)sharedData.getCacheData().get(splitterStr);
					if(splitterPattern==null){
						splitterPattern=Pattern.compile(splitterStr,Pattern.MULTILINE);
						sharedData.getCacheData().put(splitterStr,splitterPattern);							
					}				
			}catch(Exception e){
				log.error("Failed to create splitter pattern for pattern "+splitterStr,e);
			}
		}
		
		if(splitterPattern!=null){
			// With splitter "\s+", the key "out of memory" becomes three lookups: "out", "of" and
			// "memory".
			keysArr=splitterPattern.split(key);
		}
		
		for(int k=0;k<keysArr.length;k++){
			// This is an exact map lookup, so the part must already be lower-case; processSyntax
			// lower-cases the key unless the request says it already is.
			SyntaxLanguageUnitCollection col=getLanguageCollection(keysArr[k]);
			if(col==null){
				continue;
			}			
			SyntaxLanguageUnit[] units=col.getLanguageUnits(keysArr[k]);
			if(units.length==0){
				continue;
			}
			// Both substring keys and key patterns run against lower-cased text.
			String text=request.getText().toLowerCase();
			
			boolean found=false;
			for(int i=0;i<units.length;i++)
			{
				if(units[i]==null){
					System.out.println("unit is null "+keysArr[k]);
				}
				SyntaxLanguageKeyUnit[] keys=units[i].getUnitKeys();
				for(int j=0;j<keys.length;j++){
					// A key unit with a pattern uses its first match: the trimmed match becomes
					// the result key and dynamic name. A key unit without a pattern matches when
					// its lower-cased key occurs anywhere in the text.
					if(keys[j].getPat()!=null){
						Pattern pat=keys[j].getPat();
						Matcher matcher=pat.matcher(text);
						if(matcher.find()){
							found=true;
							SyntaxLanguageResult result=new SyntaxLanguageResult();
							String group=new String(matcher.group().trim());
							result.setKey(group);
							result.setDynamicName(group);
							String repId=keys[j].getRepId();
							String repKey=keys[j].getRepKey();
							
							// The repository target falls back from key unit to unit to
							// collection. The first level with a non-empty repKey wins, and repId
							// is taken from that same level even if empty.
							if(repKey==null || repKey.length()==0){
								repId=units[i].getRepId();
								repKey=units[i].getRepKey();
							}
							
							if(repKey==null || repKey.length()==0){
								repId=col.getRepId();
								repKey=col.getRepKey();
							}
							result.setRepId(repId);
							result.setRepKey(repKey);		
							
							// The unit's message pattern is either its own msgPat or the
							// collection's template with [KEY] filled in. Its first match in the
							// text becomes the message.
							if(units[i].getMessagePattern()!=null){
								pat=units[i].getMessagePattern();
								matcher=pat.matcher(text);
								if(matcher.find()){
									result.setMessage(new String(matcher.group()));
								}												
							}
							if(list==null){list=new ArrayList();}	
							list.add(result);
						}						
					}else if(text.indexOf(keys[j].getKey().toLowerCase())>=0){
						SyntaxLanguageResult result=new SyntaxLanguageResult();
						result.setKey(keys[j].getKey().trim());
						String repId=keys[j].getRepId();
						String repKey=keys[j].getRepKey();
						if(repKey==null || repKey.length()==0){
							repId=units[i].getRepId();
							repKey=units[i].getRepKey();
						}
						
						if(repKey==null || repKey.length()==0){
							repId=col.getRepId();
							repKey=col.getRepKey();
						}
						result.setRepId(repId);
						result.setRepKey(repKey);		
						if(list==null){list=new ArrayList();}	
						list.add(result);
					}
				}
			}
		}
		// Null when nothing matched. Otherwise there is one result per matching key unit, so one
		// text can yield several results.
		return list;
	}
	 
	public List processSyntax(KnowledgeSharedData sharedData,SyntaxInventory inventory,SyntaxRequest request)
	{
		if(isViewIgnore(request))
			return null;
		
		List list=null;
		
		// Inner handler results come first and are returned even when the key is null or nothing
		// matches.
		list=processInnerHandlers(list,sharedData,inventory,request);
		String key=request.getTokenKey();
		if(key==null){
			return list;
		}
		List results=getResultsByKey(sharedData, request.isKeyLoweCase()?key:key.toLowerCase(),request);
		if(results==null)
			return list;
		
		int size=results.size();
		for(int i=0;i<size;i++)
		{
			SyntaxLanguageResult r=(SyntaxLanguageResult)results.get(i);
			String keyWord=r.getRepKey();
			String resultKey=r.getKey();
			// The repository key is lower-cased for lookup; a hit whose repository lookup returns
			// null is dropped.
			RepositoryResult repResult=getRepositoryResult(r.getRepId(),keyWord.toLowerCase());
			if(repResult!=null)
			{
				KnowledgeResult result=repResult.createKnowledgeResult();
				if(result==null){
					continue;
				}
				//a dynamic name matched by a key pattern replaces the result name
				if(r.getDynamicName()!=null){
					result.setName(r.getDynamicName());
				}
					
				String fullText=null;
				// Configured messagePatterns are applied to the full record text. Otherwise the
				// message is the unit's regex match, or failing that the matched key.
				if(messagePatterns!=null){
					fullText=KnowledgeHelper.getFullText(request.getData(),false);
					updateResultWithMessage(result,fullText,resultKey); 
				}else{		
					
					if(r.getMessage()!=null){
						result.addMessage(r.getMessage(),true);	
					}else{
						result.addMessage(resultKey,true);
					}
				}
				if(filterPatterns!=null){
					// The full text is built at most once, reusing the copy from the message step.
					fullText=fullText!=null?fullText:KnowledgeHelper.getFullText(request.getData(),false);
					updateResultWithFilter(result,fullText,resultKey);
				}else{					
					updateResultWithTextFilter(result,resultKey,false);
				}		
				
				if(list==null){list=new ArrayList();}	
				if(result.getType()==null || result.getType().length()==0){
					result.setType(request.getType());
				}				
				list.add(result);		
			}
		}				
		return list;
	}
	 
	public void addLanguageUnit(SyntaxLanguageUnitCollection col)
	{
		if(col==null){
			return;
		}
		langUnits.add(col);
		Set set=col.getUnitKeys();
		for(Iterator iter = set.iterator();iter.hasNext();){
			String key=(String)iter.next();
			String[] keys=key.split(",");
			for(int i=0;i<keys.length;i++){
				// Each key maps to the whole collection. A key already mapped by an earlier
				// collection is overwritten, so the last-loaded collection wins.
				langUnitsMap.put(keys[i].toLowerCase(),col);
			}
		}
	}
	
	public SyntaxLanguageUnitCollection getLanguageCollection(String key){
		// Returns null when no collection owns the key.
		return (SyntaxLanguageUnitCollection)langUnitsMap.get(key);
	}

	public String getSplitterStr() {
		return splitterStr;
	}

	public void setSplitterStr(String splitterStr) {
		this.splitterStr = splitterStr;
	}
}
