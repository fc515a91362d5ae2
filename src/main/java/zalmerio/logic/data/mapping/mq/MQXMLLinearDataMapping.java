/*
 * Keeps a set of mapping keys and reports which key references fit a given XML element. Each key
 * pairs element names with optional attribute names and expected values, plus a reference and
 * required metadata. getDataSources keeps a key only when checkMetaData accepts its metadata and
 * every named element present in the subtree matches. Keys are added with addKeyMap and found or
 * removed by reference; clone copies the key set, while set shares it.
 */
package zalmerio.logic.data.mapping.mq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

public class MQXMLLinearDataMapping implements Cloneable{

	/**
	 * MapKey does not override equals or hashCode, so two keys with identical content are both
	 * kept.
	 */
	HashSet set = null;
	
	public MQXMLLinearDataMapping(){
		set = new HashSet();
	}
	
	/**
	 * Refs come back in HashSet iteration order, which is unspecified; a null element gives an
	 * empty array. Example: a key with elements [a, b] and values [1, null] matches a document
	 * with two a elements of text 1 and no b. A key none of whose elements occur never matches,
	 * because keyMatch stays false.
	 */
	public String[] getDataSources(Element elem,Properties metaData){
		if( elem == null ) return new String[]{};
		Iterator iter = set.iterator();
		ArrayList list = new ArrayList();
		while( iter.hasNext() ){
			MapKey key = (MapKey)iter.next();
		
			// A key adds its ref once when the occurrences of every element present in the document
			// all match. Element names absent from the document are
			// skipped.
			if( key != null && checkMetaData(key.metaDataProp,metaData) ){
				//Check linear compatibility
				boolean keyMatch = false;
				for(int i = 0; i < key.elementsName.length ; i++){
					//Skip elements that don't exist
					NodeList elemList = elem.getElementsByTagName(key.elementsName[i]);
					int size = elemList.getLength();
					if( size == 0 ) continue;
					
					boolean match = true;
					for(int j = 0 ; j < size ; j++){
						Element e = (Element)elemList.item(j);
						String value = null;
						// A null attribute name compares the element text; a null expected value
						// accepts any occurrence.
						if( key.attributesName[i] != null ){
							value = e.getAttribute(key.attributesName[i]);
						} else{//get Element value
							value = XMLUtil.getElementData(e);
						}
						//check value
						String origValue = key.values[i];
						if( origValue != null && !origValue.equals(value) ){
							match = false;
							break;
						}
					}
					//An incompatible occurrence rejects the key
					if( !match ){
						keyMatch = false;
						break;
					}
					keyMatch = true;
					
				}
				//All present elements were compatible, the key matches
				if( keyMatch ){
					String str = key.ref;
					if( str != null ){
						list.add(str);
					}
				}
			
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Every property of the key's metadata must equal the same-named property of metaData, so
	 * empty key metadata accepts anything; a non-String stored value reads as null from
	 * getProperty and rejects the key.
	 */
	protected boolean checkMetaData(Properties dsMetaData,Properties metaData){
		Iterator iter = dsMetaData.keySet().iterator();
		while( iter.hasNext() ){
			String dsKey = (String)iter.next();			
			String dsValue = dsMetaData.getProperty(dsKey);
			if( dsValue == null ) return false;
			String value = metaData.getProperty(dsKey);
			if( !dsValue.equals(value) )return false;
		}
		return true;
	}
	
	/**
	 * The arrays are parallel by index and stored by reference, so attributesName and values must
	 * be at least as long as elementsName. Blank attribute names are written back as null into the
	 * caller's array, so the element text is compared instead.
	 */
	public void addKeyMap(String[] elementsName,String[] attributesName,String[] values,String reference,Properties metaData){
		for(int i = 0; i < elementsName.length ; i++){
			//Check consistency of empty attribute
			if( attributesName[i] != null && attributesName[i].trim().length() == 0 ){
				attributesName[i] = null;
			}
		}
		
		
		MapKey mapKey = new MapKey(elementsName,attributesName,values,reference,metaData);
		set.add(mapKey);
	}
	
	public Object clone(){
		try{
			MQXMLLinearDataMapping result = (MQXMLLinearDataMapping)super.clone();
			// Only the HashSet is copied; both instances share the same MapKey objects.
			result.set = (HashSet)set.clone();
			return result;
		} catch(Exception e){
			return null;
		}
	}
	
	public Set getKeysSet(){
		return set;
	}
	
	/**
	 * When several keys share a ref, which one is returned depends on HashSet order.
	 */
	public MapKey getKeyByReference(String ref){
		MapKey result = null; 
		Iterator iter = set.iterator();
		ArrayList list = new ArrayList();
		while( iter.hasNext() ){
			MapKey key = (MapKey)iter.next();
			if( key != null && key.ref != null && key.ref.equals(ref) ){
				result = key;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Removes at most one key, even when several keys share the ref.
	 */
	public void removeKeyByReference(String ref){
		MapKey result = getKeyByReference(ref);
		if( result != null ){
			set.remove(result);
		}
	}
	
	public class MapKey{
		public String[] elementsName = null;
		public String[] attributesName = null;
		public String[] values = null;
		public String ref;
		public Properties metaDataProp;
		public MapKey(String[] elementsName,String[] attributesName,String[] values,String ref,Properties metaData){
			this.elementsName = elementsName;
			this.attributesName =  attributesName;
			this.values = values;
			this.ref =ref;
			this.metaDataProp = metaData;
		}
		/**
		 * Example: elements [order, item], attributes [id, null] and values [7, null] give
		 * order_id=7,item.
		 */
		public String toString(){
			StringBuffer buffer = new StringBuffer();
			for(int i = 0 ; i < elementsName.length ; i++){
				if( i > 0 ){
					buffer.append(",");
				}
				buffer.append(elementsName[i]);
				if( attributesName[i] != null ){
					buffer.append("_").append(attributesName[i]);
				}
				if( values[i] != null ){
					buffer.append("=").append(values[i]);
				}
				
			}
			return buffer.toString();
		}
	}


	/**
	 * Takes the other instance's HashSet itself, so later changes made through either instance
	 * show in both.
	 */
	public void set(MQXMLLinearDataMapping info) {
		this.set = info.set;		
	}
}
