/*
 * Turns each row of a records model into its original text line and masks column values inside
 * that line. The masking transformers are collected from the log's patterns on the first
 * transformModel call and reused for every later page. For each transformer, the record's field at
 * its column index is masked and the masked text is put into the line. No header, footer or
 * configuration is written, and grid models give an empty list.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.ZalmerioUtil;

public class SimpleTextTransformer extends TextTransformer {

	/**
	 * Filled by initializeTransformers; it is an empty array, not null, when the log's patterns
	 * hold no masking transformer.
	 */
	protected MaskerDataTransformer transformers[] = null;
	
	/**
	 * Set once the array is built, so later pages skip the lookup; a manager set after that first
	 * call is not searched again.
	 */
	protected boolean transformersInitalized=false;
	
	public SimpleTextTransformer () {
		super();
	}	
	
	public List transformModel(RecordsMaskTableModel model) {
		
		LinkedList list = new LinkedList ();
		
		if (model==null)
			return list;
		
		if (model.getRowCount()==0)
			return list;
		
		int rowCount = model.getRowCount();
		
		String value = null;
		Record record = null;
		
		// Done here rather than in the constructor because the log browsing manager is set only
		// after construction.
		if (!transformersInitalized) {
			initializeTransformers ();		
		}		
		
		for (int ir=0; ir<rowCount; ir++) {
			record = model.getRecordAt(ir);
			// The cast requires each record's original data to be a String.
			value = (String)record.getOriginalData();
			
			if (transformers!=null && transformers.length>0) {
				value = maskData (value,record);				
			}
			
			list.add(value);
		}
		
		return list;
	}

	
	/**
	 * Applies the transformers in array order to the same line, so each one works on the result of
	 * the ones before it. With no transformers, the line is returned unchanged.
	 */
	protected String maskData (String value,Record record) {
		
		if (transformers!=null && transformers.length>0) {
			for (int i=0; i<transformers.length; i++) {
				int colIndex = transformers[i].getColIndex();
				
				// An index of -1 marks a transformer with no column, and an index past the
				// record's size is skipped so that shorter records do not fail.
				if (colIndex!=-1 && colIndex<record.getSize()) {
					String colValue = record.getFieldAt(colIndex).toString();
					
					String maskedColValue = transformers[i].maskString (colValue);
					
					value = ZalmerioUtil.replaceAll (value,colValue,maskedColValue);
				}
			}
			
			return value;
		} else {
			return value;
		} 		
	}
	
	
	// Collects the masking transformers of the log's patterns, including those nested in multi transformers
	protected void initializeTransformers () {
		
		LogBrowsingManager lbm= getLogBrowsingManager();
		
		List transformersList = new LinkedList ();
		
		if (lbm!=null) {
			
			MultiPatternsParser parsers = LogAdminHelper.getPatternsParser(lbm);
			
			if (parsers!=null) {
				PatternsParser p = null;
				
				int count = parsers.getPatternsParsersCount();
				
				for (int i=0;i<count;i++) {
					p = parsers.getPatternsParserAt (i);
					
					DataPatternTransformer t = p.getTransformer();
					
					// Only one level of nesting is searched: masking transformers inside the multi
					// transformer are kept and any other kind is dropped.
					if (t instanceof MultiDataTransformer) {
						MultiDataTransformer multiT = (MultiDataTransformer)t;
						
						DataPatternTransformer transformers[] = multiT.getTransformers();
						
						if (transformers!=null){
							for (int j=0;j<transformers.length;j++) {
								if (transformers[j] instanceof MaskerDataTransformer) {
									transformersList.add (transformers[j]);
								}
							}
						}
						
					} else if (t instanceof MaskerDataTransformer) {
						transformersList.add (t);
					}
				}
			}
		}
		
		// The array is stored even when empty, so the flag stops repeated lookups.
		this.transformers = 
									(MaskerDataTransformer[])transformersList.toArray(
											new MaskerDataTransformer[transformersList.size()]);
		
		transformersInitalized = true;
		
	}
	
	public void setConfiguration(Element elem) {

	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	
	public List transformModel(GridTableModel model) {
		return new LinkedList ();
	}

	public void writeFooterToFile(PrintWriter out) {
	}

	public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
	}
	public void writeHeaderToFile(PrintWriter out, GridTableModel model) {		
	}	
}
