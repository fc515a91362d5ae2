package zalmerio.eye.util.ui.html;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HtmlTextBox extends HtmlDisplayItem
{		
	public static final String SIZE_ATT 			= "size";
	
	protected String size = null;

	public HtmlTextBox()
	{
		super();
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		this.setSize(XMLUtil.getAttribute(elem, SIZE_ATT, null));
	}
	
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request)
	{
		if(!shouldDisplay(request)) return(null);
		
		// Each attribute ends with a space, so an overriding getItemOpeningTag must end with one
		// too, as "<input " does.
		String html = getItemOpeningTag();
			
		if(this.getId() != null)  html += "id=\""  + this.getId() + "\" ";
		if(this.getName() != null) html += "name=\"" + this.getName() + "\" ";
		// The value is escaped so it cannot end the quoted attribute early; for example, Tom & "J"
		// becomes Tom &amp; &quot;J&quot;.
		if(this.getValue() != null) html += "value=\"" + escapeAttribute(String.valueOf(this.getValue())) + "\" ";
		if(this.getSize() != null) html += SIZE_ATT + "=\"" + this.getSize() + "\" ";
		
		html += "/>";
		
		return(new HtmlDisplayItemRepresentation(html));
	}
	
	protected String getItemOpeningTag()
	{
		return("<input ");
	}
	
	private static String escapeAttribute(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				// Escaping is a single pass, so text that is already escaped gets escaped again:
				// &amp; becomes &amp;amp;.
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return(sb.toString());
	}

	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}	
}
