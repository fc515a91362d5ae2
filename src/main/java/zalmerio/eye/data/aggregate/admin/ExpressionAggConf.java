/*
 * Holds a list of DataExpressionAggConf entries, filled from the child elements of an XML element
 * and written back as child elements in the same order. It also holds a map of external variables
 * that the XML methods here neither read nor write.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ExpressionAggConf implements Serializable{

	private static final long serialVersionUID = -3956540901021868237L;

	protected ArrayList expressionsConf = new ArrayList();
	
	//external variables to compute
	protected HashMap externalVariables = new HashMap();
	
	public ExpressionAggConf(){
		
	}
	
	/**
	 * Every child element becomes an entry, whatever its tag, and entries are appended, so calling
	 * this twice keeps the earlier ones and adds duplicates.
	 */
	public void setConfiguration( Element elem ){
		List list = XMLUtil.getChildsElements( elem );
		
		if( list != null ){
			for( int i=0 ;i< list.size() ;i++ ){
				Element e = (Element)list.get( i );
				DataExpressionAggConf conf = new DataExpressionAggConf();
				conf.setConfiguration( e );
				addDataExpressionConf( conf );
			}
		}
	}
	
	
	/**
	 * Entries whose getConfiguration returns null are skipped; the others are appended to elem in
	 * list order.
	 */
	public void updateConfiguration(Document doc,  Element elem){
		DataExpressionAggConf[] arr = getExpressionsConf();
		for( int i=0 ;i< arr.length ;i++ ){
		   Element e = arr[i].getConfiguration( doc );
		   if( e != null )
		       elem.appendChild( e );
		}
	}

	
	/**
	 * Returns the live list, so changes made by callers affect this configuration.
	 */
	public ArrayList getExpressionsConfList() {
		return expressionsConf;
	}
	 
	public void setExpressionsConf(ArrayList expressionsConf) {
		this.expressionsConf = expressionsConf;
	}
	
	 public void addDataExpressionConf( DataExpressionAggConf conf ){
         expressionsConf.add( conf );
    }
   
     /**
      * Returns an array snapshot; changes to the array do not affect the stored list.
      */
     public DataExpressionAggConf[] getExpressionsConf(){
    	 return (DataExpressionAggConf[])expressionsConf.toArray( new DataExpressionAggConf[ expressionsConf.size() ]);
     }



	public HashMap getExternalVariables() {
		return externalVariables;
	}

	public void setExternalVariables(HashMap externalVariables) {
		this.externalVariables = externalVariables;
	}

}
