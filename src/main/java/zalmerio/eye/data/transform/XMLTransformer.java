/*
 * Writes rows as XML. The header writes the XML declaration with the manager's charset, UTF-8 when
 * there is none, and opens the root element. Each transformModel call returns one string per row,
 * with a child element for each column. The footer closes the root. Element names come from the
 * column names of the first model seen and are reused for every later page, so the column order
 * and count must stay the same across pages.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Writes one DataRecord element per row and one child element per column, inside an
 * ZalmeRioDataTransform root.
 */
public class XMLTransformer extends TextTransformer {
	
	/**
	 * Built on the first transformModel call and never rebuilt; a later model with more columns
	 * than the first would index past its end.
	 */
	protected Tag tagArr[] = null;
	protected Tag head = null;
	
	public XMLTransformer () {
		super ();
		
		setFilePostFix (".xml");		

		// The record's opening tag; its placeholder is replaced on each row, either by the source
		// attributes or by nothing.
		head = new Tag ();
		head.tagOpenName="<DataRecord [SOURCE_ATTRIBUTES]>";
		head.tagCloseName="</DataRecord>";
	}
	
	public void setConfiguration(Element elem) {

	}

	public Element getConfiguration(Document doc) {
		return null;
	}	
	
	// Builds element tags from the column names, stripping characters not allowed in XML names
	private void buildTags (RecordsMaskTableModel model) {
		tagArr = new Tag[model.getColumnCount()];
		
		for (int i=0; i<tagArr.length; i++) {
			String col = model.getColumnName(i);
			col = ZalmerioUtil.replaceAll (col,"&","");
			col = ZalmerioUtil.replaceAll (col,"'","");
			col = ZalmerioUtil.replaceAll (col,"\"","");
			col = ZalmerioUtil.replaceAll (col,"<","");
			col = ZalmerioUtil.replaceAll (col,">","");
			col = ZalmerioUtil.replaceAll (col,"(","");
			col = ZalmerioUtil.replaceAll (col,")","");
			col = ZalmerioUtil.replaceAll (col,"!","");
			col = ZalmerioUtil.replaceAll (col,"@","");
			col = ZalmerioUtil.replaceAll (col,"#","");
			col = ZalmerioUtil.replaceAll (col,"$","");
			col = ZalmerioUtil.replaceAll (col,"%","");
			col = ZalmerioUtil.replaceAll (col,"^","");
			col = ZalmerioUtil.replaceAll (col,"*","");
			col = ZalmerioUtil.replaceAll (col,"`","");
			col = ZalmerioUtil.replaceAll (col,"~","");
			
			col = ZalmerioUtil.replaceAll (col,"/","");
			col = ZalmerioUtil.replaceAll (col,"[","");
			col = ZalmerioUtil.replaceAll (col,"]","");
			
			// Spaces, dots and other characters not in the list are kept, and whitespace is turned
			// into underscores only when the tags are written. Example: "Start Time (ms)" becomes
			// "Start Time ms" here, and "<Start_Time_ms>" in the output.
			tagArr[i]= new Tag ();
			tagArr[i].tagIndex=i;
			tagArr[i].tagOpenName="<"+col+">";
			tagArr[i].tagCloseName="</"+col+">";
		}	
	}
	
	public List transformModel(RecordsMaskTableModel model) {	
		
		// Tags are built before the null and empty checks, so an empty first page still fixes the
		// element names.
		if (tagArr==null && model!=null)
			buildTags (model);		
	
		LinkedList list = new LinkedList ();
		
		StringBuffer buf = new StringBuffer ();
		
		if (model==null)
			return list;
		
		if (model.getRowCount()==0)
			return list;

		int rowCount = model.getRowCount();
		int colCount = model.getColumnCount();
		
		Object data = null;
			
			for (int ir=0; ir<rowCount; ir++) {
					buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, SOURCE_ATTRIBUTES_PLACEHOLDER, getSourceAttributesStr())); 
					
					for (int ic=0; ic<colCount; ic++) {				
						data = model.getValueAt(ir,ic);		
						// A null cell becomes an empty element rather than failing on toString.
						data = data == null ? "" : data;
						// Only the cell values are passed through WebUtil.doHTMLEncoding; the
						// element names are not.
						String dataStr=WebUtil.doHTMLEncoding(data.toString());
						
                                    	
						// String.replaceAll compiles its regex again on every cell of every row.
						buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+","_"));
                                    	buf.append(dataStr);
                                    	buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+","_"));
					}
					
					buf.append (head.tagCloseName);
					
					list.add(buf.toString());
					// The buffer is cleared and reused for each row.
					buf = buf.delete(0,buf.length());
			} 

			return list;				
	}
	
	/**
	 * Repeats the column-name cleaning of the records-model version; a change to either one must
	 * be copied to the other.
	 */
	private void buildTags (GridTableModel model) {
		tagArr = new Tag[model.getColumnsCount()];
		
		for (int i=0; i<tagArr.length; i++) {
			String col = model.getColumnAt(i).getName();
			col = ZalmerioUtil.replaceAll (col,"&","");
			col = ZalmerioUtil.replaceAll (col,"'","");
			col = ZalmerioUtil.replaceAll (col,"\"","");
			col = ZalmerioUtil.replaceAll (col,"<","");
			col = ZalmerioUtil.replaceAll (col,">","");
			col = ZalmerioUtil.replaceAll (col,"(","");
			col = ZalmerioUtil.replaceAll (col,")","");
			col = ZalmerioUtil.replaceAll (col,"!","");
			col = ZalmerioUtil.replaceAll (col,"@","");
			col = ZalmerioUtil.replaceAll (col,"#","");
			col = ZalmerioUtil.replaceAll (col,"$","");
			col = ZalmerioUtil.replaceAll (col,"%","");
			col = ZalmerioUtil.replaceAll (col,"^","");
			col = ZalmerioUtil.replaceAll (col,"*","");
			col = ZalmerioUtil.replaceAll (col,"`","");
			col = ZalmerioUtil.replaceAll (col,"~","");
			
			col = ZalmerioUtil.replaceAll (col,"/","");
			col = ZalmerioUtil.replaceAll (col,"[","");
			col = ZalmerioUtil.replaceAll (col,"]","");
			
			tagArr[i]= new Tag ();
			tagArr[i].tagIndex=i;
			tagArr[i].tagOpenName="<"+col+">";
			tagArr[i].tagCloseName="</"+col+">";
		}	
	}
	
	public List transformModel(GridTableModel model) {	
		
		if (tagArr==null && model!=null)
			buildTags (model);		
	
		LinkedList list = new LinkedList ();
		
		StringBuffer buf = new StringBuffer ();
		
		if (model==null)
			return list;
		
		// Grid models count rows and columns with getRowsCount and getColumnsCount.
		if (model.getRowsCount()==0)
			return list;

		int rowCount = model.getRowsCount();
		int colCount = model.getColumnsCount();
		
		Object data = null;
			
			for (int ir=0; ir<rowCount; ir++) {
				buf.append(ZalmerioUtil.replaceAll(head.tagOpenName, SOURCE_ATTRIBUTES_PLACEHOLDER, getSourceAttributesStr())); 
				for (int ic=0; ic<colCount; ic++) {				
					data = model.getValueAt(ir,ic);		
					data = data == null ? "" : data;
						
					String dataStr=WebUtil.doHTMLEncoding(data.toString());
	                                    	
					buf.append(tagArr[ic].tagOpenName.replaceAll("(\\s)+","_"));
	                                    	buf.append(dataStr);
	                                    	buf.append(tagArr[ic].tagCloseName.replaceAll("(\\s)+","_"));
				}
				
				buf.append (head.tagCloseName);
				
				list.add(buf.toString());
				buf = buf.delete(0,buf.length());
			} 

			return list;				
	}	
	
	public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
		// The declared encoding follows this transformer's manager, while the file's writer
		// follows the charset of the manager passed to renderLogToFile.
		String charset="UTF-8";
		if(lbm!=null && lbm.getCharset()!=null){
			charset=lbm.getCharset();
		}
		out.println("<?xml version=\"1.0\" encoding=\""+charset+"\"?>");
		out.println("<ZalmeRioDataTransform>");
		out.flush();
	}
	public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
		String charset="UTF-8";
		if(lbm!=null && lbm.getCharset()!=null){
			charset=lbm.getCharset();
		}
		out.println("<?xml version=\"1.0\" encoding=\""+charset+"\"?>");
		out.println("<ZalmeRioDataTransform>");
		out.flush();
	}
	
	public void writeFooterToFile(PrintWriter out) {
		out.println("</ZalmeRioDataTransform>");
		out.flush();
	}	
	
	/**
	 * Opening and closing text of one element; tagIndex records the column but is not read in this
	 * class.
	 */
	public class Tag {
		String tagOpenName;
		String tagCloseName;
		int tagIndex=-1;
	}

}
