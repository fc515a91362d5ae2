/*
 * Maps a type key to a builder initializer class name and creates a new instance of that class by
 * reflection on each call. It returns null for an unknown key or for any failure while loading or
 * instantiating the class.
 */
package zalmerio.config.image;

import java.util.HashMap;

/**
 * create system class by type
 *
 */
public class ConfImageBuilderFactory {

	private static HashMap classMap = new HashMap();
	
	public static final String ZALMERIO_TYPE = "Zalmerio";
	public static final String TXEXPO_TYPE = "TxExpo";
	
	static{
		classMap.put(ZALMERIO_TYPE,"zalmerio.config.image.ConfImageXplgBuilder");
		classMap.put(TXEXPO_TYPE,"zalmerio.logic.config.image.LogicConfImageTxExpoBuilder");
	}
	
	
	public static ConfImageBuilderInitilizer getConfImageBuilderFactory(String type){
		String clas = (String)classMap.get(type);
		if(clas == null)
			return null;	
		// creating a class
		try{
			return (ConfImageBuilderInitilizer)Class.forName(clas).newInstance();
		}
	    catch(Exception e){
	    	
	    }				
		
		return null;
	}
	
	
	
}
