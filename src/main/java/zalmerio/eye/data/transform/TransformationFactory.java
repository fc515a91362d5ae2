/*
 * Maps Integer type codes to transformer class names and creates an instance through reflection,
 * tagging it with the code it was asked for. An unknown code, a class that cannot be loaded or
 * instantiated, or a class that is not a Transformer is logged and gives null. main runs the tab
 * type over all the data of one log.
 */
package zalmerio.eye.data.transform;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;

public class TransformationFactory {
	
	/**
	 * Keyed by the Integer codes below and filled once in the static block.
	 */
	private static Hashtable transType = new Hashtable ();		

	public final static Integer TRAN_TYPE_FILE = new Integer (0);
	public final static Integer TRAN_TYPE_XML = new Integer (1);
	public final static Integer TRAN_TYPE_CSV = new Integer (2);
	public final static Integer TRAN_TYPE_PDF = new Integer (3);
	public final static Integer TRAN_TYPE_TAB = new Integer (4);
	public final static Integer TRAN_TYPE_SQL = new Integer (5);
	public final static Integer TRAN_TYPE_CUSTOM = new Integer (6);
	public final static Integer TRAN_TYPE_SIMPLE_TEXT = new Integer (7);
	
	
	static {
		transType.put (TRAN_TYPE_FILE,"zalmerio.eye.data.transform.PlainTransformer");
		transType.put (TRAN_TYPE_XML,"zalmerio.eye.data.transform.XMLTransformer");
		transType.put (TRAN_TYPE_CSV,"zalmerio.eye.data.transform.CSVTransformer");
		transType.put (TRAN_TYPE_PDF,"zalmerio.eye.data.transform.");
		transType.put (TRAN_TYPE_TAB,"zalmerio.eye.data.transform.TabDelimTransformer");
		transType.put (TRAN_TYPE_SQL,"zalmerio.eye.data.transform.SQLTransformer");
		transType.put (TRAN_TYPE_CUSTOM,"zalmerio.eye.data.transform.");
		transType.put (TRAN_TYPE_SIMPLE_TEXT,"zalmerio.eye.data.transform.SimpleTextTransformer"); 
	}
	
	static Logger log = Logger.getLogger(TransformationFactory.class);
	
	public TransformationFactory(){
	}
	
	/**
	 * An unknown code gives a null class name, which the loader rejects by logging and returning
	 * null, so callers must check for null.
	 */
	public static Transformer getTransformaerByType (Integer type) {
		String cls = (String)transType.get(type);
		
		Transformer t = loadTransformaerByClass (cls);
		
		if (t!=null)
			t.setType (type);
		
		return t;
	}
	
	public static Transformer getTransformaerByClass (String className) {
		return null;
	}	
	
	private static Transformer loadTransformaerByClass (String className) {
		try {
			if (className==null || className.trim().equals("")) {
				log.error ("No such class for transformer:"+className);
				return null;
			} 
			
			Class transformerClass = TransformationFactory.class.getClassLoader().loadClass(className);
			
			// Needs a public no-argument constructor; any failure here is caught below, logged and
			// turned into null.
			Object obj = transformerClass.newInstance();
			
			if (obj==null) {
				log.error ("Didnt load transformer:"+className);
				return null;
			}
			
			if (obj instanceof Transformer)
				return (Transformer)obj;
			else {
				log.error (className+" Is not transformer class.");
				return null;
			}
		} catch (Exception e) {
			log.error ("Failed to load Transfrmer:",e);
			return null;
		}
	}
	
	
	public static void main (String args[]) throws Exception {
		
		String id = "Client_Log_1023870655";
				
		// The transformer reads its data through this manager, so it must be set before
		// transformAllDataFile runs.
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id);
		
		Transformer tran = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
		
		tran.setLogBrowsingManager(lbm);
		
		tran.transformAllDataFile();
	}
}
