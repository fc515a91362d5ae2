/*
 * Represents one language file: a LanguageUnitCollection element with a name, default repository
 * id and key, an optional unit message template, and its LanguageUnit children. setConfiguration
 * builds each unit and gives the template to units that lack their own msgPat. setUnits then
 * indexes the units under every lower-cased comma-separated key. SyntaxLanguageHandler registers
 * the collection under those same keys and calls getLanguageUnits to fetch the units for a token
 * key.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyntaxLanguageUnitCollection {
  public static final String LANGUAGE_UNIT_COLLECTION_KEY="LanguageUnitCollection";
  public static final String NAME_ATT="name";
  public static final String REP_ID_ATT="repId";
  public static final String REP_KEY_ATT="repKey";
  public static final String UNIT_MSG_PAT_ATT="unitMsgPat";
  protected String name="";
  /**
   * The last fallback for the repository target when neither the key unit nor the unit has a
   * repKey.
   */
  protected String repId="";
  protected String repKey="";
  protected File langColFile;//the file that contain the language
  protected SyntaxLanguageUnit[] units;
  protected HashMap unitMap=new HashMap();
  protected String unitMsgPat="";//message pattern for units without one, [KEY] is replaced by the unit key
  
  public void setConfiguration(Element elem)
  {
	  setName(XMLUtil.getAttribute(elem,NAME_ATT,""));
	  setRepId(XMLUtil.getAttribute(elem,REP_ID_ATT,""));	  
	  setRepKey(XMLUtil.getAttribute(elem,REP_KEY_ATT,""));
	  setUnitMsgPat(XMLUtil.getAttribute(elem,UNIT_MSG_PAT_ATT,""));

	  List list=XMLUtil.getChildsElementsByTagName(elem,SyntaxLanguageUnit.LANGUAGE_UNIT_KEY);
	  ArrayList unitsList=new ArrayList();
	  if(list!=null){
	  for(int i=0;i<list.size();i++){
		  Element e=(Element)list.get(i);
		  SyntaxLanguageUnit unit=new SyntaxLanguageUnit();
		  unit.setConfiguration(e);
		  // The default template is empty, and setExternalMessagePattern ignores empty text, so
		  // only a non-empty template applies. Units with their own msgPat keep it.
		  if(getUnitMsgPat()!=null && unit.getMessagePattern()==null){
			  unit.setExternalMessagePattern(getUnitMsgPat());
		  }
		  unitsList.add(unit);
	  }
	  }
	  // With no LanguageUnit children this is a zero-length array.
	  setUnits((SyntaxLanguageUnit[])unitsList.toArray(new SyntaxLanguageUnit[unitsList.size()]));  	  
  }
  
  public Element getConfiguration(Document doc)
  {
      // Only the attributes are written; the units and langColFile are not.
      Element elem=doc.createElement(LANGUAGE_UNIT_COLLECTION_KEY);
      elem.setAttribute(NAME_ATT,getName());
      elem.setAttribute(REP_ID_ATT,getRepId());
      elem.setAttribute(REP_KEY_ATT,getRepKey());
      elem.setAttribute(UNIT_MSG_PAT_ATT,getUnitMsgPat());
      return elem;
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


public String getName() {
	return name;
}

public void setName(String name) {
	this.name = name;
}


public HashMap getUnitMap() {
	return unitMap;
}

public void setUnitMap(HashMap unitMap) {
	this.unitMap = unitMap;
}


public SyntaxLanguageUnit[] getUnits() {
	return units;
}

public void setUnits(SyntaxLanguageUnit[] units) {
	this.units = units;	
	unitMap.clear();
	if(units!=null){
	for(int i=0;i<units.length;i++){
		// Key "OutOfMemory,oom" gives the entries "outofmemory" and "oom". Spaces are not trimmed,
		// so "a, b" gives " b".
		String keys[]=units[i].getKey().split(",");
		for(int j=0;j<keys.length;j++){
			String key=keys[j].toLowerCase();
			SyntaxLanguageUnit[] arr=(SyntaxLanguageUnit[])unitMap.get(key);
			// A shared key grows its array by one each time, keeping units in document order.
			if(arr!=null){//one key for more than one unit
				SyntaxLanguageUnit[] tmpArr=new SyntaxLanguageUnit[arr.length+1];
				System.arraycopy(arr,0,tmpArr,0,arr.length);
				tmpArr[arr.length]=units[i];
				unitMap.put(key,tmpArr);
			}else{
			    unitMap.put(key,new SyntaxLanguageUnit[]{units[i]});
			}
		}
	}
	}
}


/**
 * The keys are already split and lower-cased; the handler maps each one to this collection.
 */
public Set getUnitKeys(){
	return unitMap.keySet();
}


public File getLangColFile() {
	return langColFile;
}

public void setLangColFile(File langColFile) {
	this.langColFile = langColFile;
}

public SyntaxLanguageUnit[] getLanguageUnits(String key){
	SyntaxLanguageUnit[] result=(SyntaxLanguageUnit[])unitMap.get(key);
	// An unknown key gives an empty array, never null, which the handler tests with units.length.
	return result==null?new SyntaxLanguageUnit[0]:result;
}

public String getUnitMsgPat() {
	return unitMsgPat;
}

public void setUnitMsgPat(String unitMsgPat) {
	this.unitMsgPat = unitMsgPat;
}

}
