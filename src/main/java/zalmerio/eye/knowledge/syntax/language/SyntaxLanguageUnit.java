/*
 * Holds one LanguageUnit element: its comma-separated key, repository id and key, an optional
 * message regex and its LanguageKey children. setConfiguration reads the attributes, compiles
 * msgPat with MULTILINE and builds one SyntaxLanguageKeyUnit per child. setUnitKeys then indexes
 * the plain (non-pattern) key units by lower-cased key. getConfiguration writes the attributes and
 * message pattern back but not the key units. setExternalMessagePattern lets the owning collection
 * supply a message template.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SyntaxLanguageUnit {
  public static final String LANGUAGE_UNIT_KEY="LanguageUnit";
  public static final String KEY_ATT="key";
  public static final String REP_ID_ATT="repId";
  public static final String REP_KEY_ATT="repKey";
  public static final String MSG_PAT_ATT="msgPat";
  /**
   * May hold several comma-separated keys; the owning collection splits them.
   */
  protected String key="";
  protected String repId="";
  protected String repKey="";
  protected SyntaxLanguageKeyUnit[] unitKeys;
  protected HashMap unitKeysMap=new HashMap();
  protected Pattern messagePattern;
  
  public void setConfiguration(Element elem)
  {
	  setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
	  setRepId(XMLUtil.getAttribute(elem,REP_ID_ATT,""));
	  setRepKey(XMLUtil.getAttribute(elem,REP_KEY_ATT,""));
	  // The null default and the empty check both leave messagePattern unset, so a collection
	  // template can fill it later. A bad regex throws out of setConfiguration.
	  String pat=XMLUtil.getAttribute(elem,MSG_PAT_ATT,null);
	  if(pat!=null && pat.length()>0){
		 Pattern msgPat=Pattern.compile(pat,Pattern.MULTILINE);
		 setMessagePattern(msgPat);
	  }
	  List list=XMLUtil.getChildsElementsByTagName(elem,"LanguageKey");
	  ArrayList unitsList=new ArrayList();
	  if(list!=null){
	  for(int i=0;i<list.size();i++){
		  Element e=(Element)list.get(i);
		  SyntaxLanguageKeyUnit unit=new SyntaxLanguageKeyUnit();
		  unit.setConfiguration(e);
		  unitsList.add(unit);
	  }
	  }
	  // With no LanguageKey children this is a zero-length array, so callers iterate without a
	  // null check.
	  setUnitKeys((SyntaxLanguageKeyUnit[])unitsList.toArray(
			          new SyntaxLanguageKeyUnit[unitsList.size()])); 	  
  }
  
  public Element getConfiguration(Document doc)
  {
      Element elem=doc.createElement(LANGUAGE_UNIT_KEY);
      elem.setAttribute(KEY_ATT,getKey());
      elem.setAttribute(REP_ID_ATT,getRepId());
      elem.setAttribute(REP_KEY_ATT,getRepKey());
      if(getMessagePattern()!=null){
    	  elem.setAttribute(MSG_PAT_ATT,getMessagePattern().pattern());
      }
      return elem;
  }
  
  
  public String getKey() {
	return key;
}


public void setKey(String key) {
	this.key = key;
}


public String getRepId() {
	return repId;
}


public void setRepId(String repId) {
	this.repId = repId;
}


public String getRepKey() {
	return repKey;
}


public void setRepKey(String repKey) {
	this.repKey = repKey;
}



public SyntaxLanguageKeyUnit[] getUnitKeys() {
	return unitKeys;
}

public void setUnitKeys(SyntaxLanguageKeyUnit[] unitKeys) {
	this.unitKeys = unitKeys;
	unitKeysMap.clear();
	if(unitKeys!=null){
		for(int i=0;i<unitKeys.length;i++){
			// Pattern-based key units are left out of the map. Keys that collide after
			// lower-casing keep the last unit.
			if(unitKeys[i].getPat()==null){
				unitKeysMap.put(unitKeys[i].getKey().toLowerCase(),unitKeys[i]);
			}		
		}
	}
}


public HashMap getUnitKeysMap() {
	return unitKeysMap;
}

public void setUnitKeysMap(HashMap unitKeysMap) {
	this.unitKeysMap = unitKeysMap;
}

public Pattern getMessagePattern() {
	return messagePattern;
}

public void setMessagePattern(Pattern messagePattern) {
	this.messagePattern = messagePattern;
}

public void setExternalMessagePattern(String msgPattern){
	// An empty template leaves any existing pattern untouched.
	if(msgPattern==null || msgPattern.length()==0 || key==null){
		return;
	}
	// With template "[KEY]:.*" and key "oom", the compiled pattern is "oom:.*". The key is
	// inserted verbatim, so regex metacharacters in it act as regex.
	msgPattern=ZalmerioUtil.replaceAll(msgPattern,"[KEY]",key);
    Pattern msgPat=Pattern.compile(msgPattern,Pattern.MULTILINE);
    setMessagePattern(msgPat);	
}


}
