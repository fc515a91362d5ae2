/*
 * Renders one HTML option element for a select, escaping its id and display text. The option is
 * marked selected when its selected flag is set. It is also marked when its parent is the main
 * selection and the request's main selection equals its id. HtmlSelect calls the two-argument form
 * and sets the flag before each render.
 */
package zalmerio.eye.util.ui.html;

public class HtmlOption extends HtmlDisplayItem{

	
	//id
	public static final String ALL_ID = "ALL";
	
	//text
	public static final String ALL_TEXT = "--- All ---";
	

	protected boolean selected = false;
	
	
	
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest repRequest){
		return representItem(repRequest, false);
	}//eof
	
	
	
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest repRequest, boolean parentIsMainSelection){
		String dependency = repRequest != null ? repRequest.getMainSelection() : null;
		// For example, with parentIsMainSelection true, main selection "X" and id "X", the option
		// gets "selected" even when its flag is false.
		String select = (isSelected() || (parentIsMainSelection && dependency != null && dependency.equals(getId()))) ? "selected" : "";
		String html = "<option value=\"" + escapeHtml(getId()) + "\" " + select + ">" + escapeHtml(getDisplayText()) + "</option>";
		return new HtmlDisplayItemRepresentation(html);
	}//eof
	
	
	
	/**
	 * Replaces the five HTML-special characters with entities, so a&"b becomes a&amp;&quot;b. Null
	 * input returns null.
	 */
	private static String escapeHtml(String s){
		if(s == null)return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}//eoc
