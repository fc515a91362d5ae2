/*
 * Renders a container's child items as an HTML table, one row per visible item, with a label cell
 * and a cell holding the item's own HTML. Table attributes and the label styling are read from and
 * written back to XML element attributes, with defaults used when an attribute is missing.
 * representItem sorts the children, writes the opening tag from getTableHtml, then asks
 * getDisplayItemHtml for each row and closes the table.
 */
package zalmerio.eye.util.ui.html;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HtmlTable extends HtmlDisplayItemContainer
{
	public static final String BORDER_ATT 						= "border";
	public static final String CELLSPACING_ATT 					= "cellspacing";
	public static final String CELLPADDING_ATT 					= "cellpadding";
	public static final String ROW_HEIGHT_ATT 					= "rowHeight";	
	public static final String ITEM_DESCRIPTION_STYLE_ATT       = "itemDescriptionStyle";
	public static final String ITEM_DESCRIPTION_CLASS_ATT       = "itemDescriptionClass";
		
	/**
	 * These defaults match the fallbacks in setConfiguration, so a configured table with no
	 * attributes keeps the same values as a new one.
	 */
	protected String border				= "0"; 
	protected String cellspacing		= "0"; 
	protected String cellpadding		= "0";
	
	protected String itemDescriptionStyle	= "width:120;padding-top:10"; 
	protected String itemDescriptionClass	= "REGULARTEXT";
	
	protected String rowHeight	= null;
	
	public HtmlTable()
	{
		super();
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		this.setBorder(XMLUtil.getAttribute(elem, BORDER_ATT, "0"));
		this.setCellspacing(XMLUtil.getAttribute(elem, CELLSPACING_ATT, "0"));	
		this.setCellpadding(XMLUtil.getAttribute(elem, CELLPADDING_ATT, "0"));
		
		this.setItemDescriptionStyle(XMLUtil.getAttribute(elem, ITEM_DESCRIPTION_STYLE_ATT, "width:120;padding-top:10"));
		this.setItemDescriptionClass(XMLUtil.getAttribute(elem, ITEM_DESCRIPTION_CLASS_ATT, "REGULARTEXT"));
		
		// A missing rowHeight attribute leaves the field null, and getConfiguration then writes no
		// rowHeight attribute for it.
		this.setRowHeight(XMLUtil.getAttribute(elem, ROW_HEIGHT_ATT, null));
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		// Each attribute is written only when non-null, because setters accept null and
		// setAttribute would otherwise be given a null value.
		if(this.getBorder() != null) 		elem.setAttribute(BORDER_ATT, this.getBorder());
		if(this.getCellspacing() != null) 	elem.setAttribute(CELLSPACING_ATT, this.getCellspacing());
		if(this.getCellpadding() != null) 	elem.setAttribute(CELLPADDING_ATT, this.getCellpadding());
		
		if(this.getItemDescriptionStyle() != null) elem.setAttribute(ITEM_DESCRIPTION_STYLE_ATT, this.getItemDescriptionStyle());
		if(this.getItemDescriptionClass() != null) elem.setAttribute(ITEM_DESCRIPTION_CLASS_ATT, this.getItemDescriptionClass());
		
		if(this.getRowHeight() != null) 	elem.setAttribute(ROW_HEIGHT_ATT, this.getRowHeight());
		
		return(elem);
	}
	
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request)
	{
		// A hidden container produces no representation at all, not an empty table.
		if(!shouldDisplay(request)) return(null);
		
		HtmlDisplayItem[] displayItems = getDisplayItemsArray();
		// The array from getDisplayItemsArray is sorted in place with the shared comparator, which
		// fixes the row order.
		Arrays.sort(displayItems, HtmlDisplayItem.htmlDisplayItemComp);		
		StringBuffer sb = new StringBuffer();
		
		//start table tag
		sb.append(getTableHtml());
			
		//get code for every row
		if(displayItems != null)
		{
			for(int i=0;i<displayItems.length;i++)
			{											
				if(!displayItems[i].shouldDisplay(request)) continue;
			
				// The buffer already holds the opening table tag here, so every row is preceded by
				// a newline.
				if(sb.length() > 0) sb.append("\n");
				
				String html = getDisplayItemHtml(displayItems[i], request);
				// A null row means the item or its representation produced nothing, so the row is
				// dropped entirely.
				if(html != null) sb.append(html);
			}
		}
				
		sb.append("</table>");
		
		return(new HtmlDisplayItemRepresentation(sb.toString()));
	}
	
	/**
	 * Builds the opening tag with each attribute only when set; with defaults and no height or
	 * width it gives <table  border="0" cellspacing="0" cellpadding="0">, where the double space
	 * is harmless.
	 */
	protected String getTableHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<table ");
		
		if(this.getBorder() != null) sb.append(" border=\"" + this.getBorder() + "\"");
		if(this.getHeight() != null) sb.append(" height=\"" + this.getHeight() + "\"");		
		if(this.getWidth() != null) sb.append(" width=\"" + this.getWidth() + "\"");
		if(this.getCellspacing() != null) sb.append(" cellspacing=\"" + this.getCellspacing() + "\"");
		if(this.getCellpadding() != null) sb.append(" cellpadding=\"" + this.getCellpadding() + "\"");
		sb.append(">");
		
		return(sb.toString());
	}	
	
	/**
	 * Returns null when the item is hidden or its representation is null, which the caller treats
	 * as no row.
	 */
	protected String getDisplayItemHtml(HtmlDisplayItem displayItem, HtmlDisplayItemRepresentationRequest request)
	{
		if(!displayItem.shouldDisplay(request)) return(null);
		
		StringBuffer sb = new StringBuffer();
		
		String itemStyle 		= displayItem.getStyle();
		String itemHtmlClass 	= displayItem.getHtmlClass();		
				
		//start table row
		sb.append("<tr valign=\"top\">");
		{			
			//get item description
			sb.append("<td ");
			
			String itemDescStyle 	= this.getItemDescriptionStyle();
			String itemDescClass	= this.getItemDescriptionClass();			
			
			// The item's own non-empty style wins over the table's description style. For example,
			// an item with an empty style gets style="width:120;padding-top:10" from the default.
			if(itemStyle != null && itemStyle.length() > 0) sb.append("style=\"" + itemStyle + "\" ");			
			else if(itemDescStyle != null && itemDescStyle.length() > 0) sb.append("style=\"" + itemDescStyle + "\" ");			
				
			sb.append(">");	
				// The description class span wraps the label and the mandatory marker together.
				if(itemDescClass != null && itemDescClass.length() > 0) sb.append("<span class=\"" + itemDescClass + "\">");				
					sb.append(displayItem.getDisplayText());				
					if(displayItem.isMandatory()) sb.append("<sup>*</sup>");
				if(itemDescClass != null && itemDescClass.length() > 0) sb.append("</span>");
			sb.append("</td>");			
			
			//get representation
			sb.append("<td ");
						
			// The same style choice as for the label cell is applied here, so both cells of a row
			// share one style.
			if(itemStyle != null && itemStyle.length() > 0) sb.append("style=\"" + itemStyle + "\" ");			
			else if(itemDescStyle != null && itemDescStyle.length() > 0) sb.append("style=\"" + itemDescStyle + "\" ");			
						
			sb.append(">");	
				// The item's own class wraps only its representation, not the label.
				if(itemHtmlClass != null && itemHtmlClass.length() > 0) sb.append("<span class=\"" + itemHtmlClass + "\">");
				
					HtmlDisplayItemRepresentation htmlRepresenation = displayItem.representItem(request);
					// This return comes after the label cell is already built, so the partly built
					// row is thrown away.
					if(htmlRepresenation == null) return(null);
					
					sb.append(htmlRepresenation.getHtml());				
				if(itemHtmlClass != null && itemHtmlClass.length() > 0) sb.append("</span>");			
			sb.append("</td>");
		}
		
		return(sb.toString());
	}

	public String getBorder() {
		return border;
	}
	public void setBorder(String border) {
		this.border = border;
	}

	public String getCellspacing() {
		return cellspacing;
	}
	public void setCellspacing(String cellspacing) {
		this.cellspacing = cellspacing;
	}

	public String getCellpadding() {
		return cellpadding;
	}
	public void setCellpadding(String cellpadding) {
		this.cellpadding = cellpadding;
	}

	public String getItemDescriptionStyle() {
		return itemDescriptionStyle;
	}
	public void setItemDescriptionStyle(String itemDescriptionStyle) {
		this.itemDescriptionStyle = itemDescriptionStyle;
	}
	public String getItemDescriptionClass() {
		return itemDescriptionClass;
	}
	public void setItemDescriptionClass(String itemDescriptionClass) {
		this.itemDescriptionClass = itemDescriptionClass;
	}

	public String getRowHeight() {
		return rowHeight;
	}
	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
	}
}
