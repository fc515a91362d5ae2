/*
 * Renders a single-line HTML select from its child options and can rebuild those options from
 * application metadata. representItem keeps only children that pass shouldDisplay and are
 * HtmlOption instances, marks the one whose id equals this select's value, and puts a placeholder
 * option before them. update first copies the last request's value, then rebuilds the children for
 * the Application type. Besides the base attributes, only the placeholder text goes to and from
 * XML.
 */
package zalmerio.eye.util.ui.html;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class HtmlSelect extends HtmlDisplayItemContainer{
	
	public static final String SELECTION_OPTION_TEXT_ATT = "selectionOption";

	//selection id
	public static final String SELECTION_OPTION_ID = "NONE";
	
	//selection
	public static final String SELECTION_OPTION_TEXT = "--- Select ---";

	
	//selection id
	protected String selectionOptionId = "NONE";
	
	//selection
	protected String selectionOptionText = "--- Select ---";


	
	/**
	 * Returns null when no child passes the filter, so the caller gets no select at all. A null
	 * child array gives an empty select element.
	 */
	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest repRequest){
		
		String html = "<select id=\"" + getId() + "\" name=\"" + getName() + "\" size=\"1\"";  
		String onChange = getOnChangeFunction();
		if(onChange != null && onChange.length() > 0)html = html + " onChange=\"" + onChange + "\"";
		html = html + ">";
		HtmlDisplayItem[] options = getDisplayItemsArray();
		boolean isMain = isMainSelection();
		
		int numOptions = 0;
		if(options != null){
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < options.length; i++){
				if(options[i].shouldDisplay(repRequest) && (options[i] instanceof HtmlOption)){
					HtmlOption option = (HtmlOption)options[i];
					// The selected flag is reset on every render, so it reflects only the current
					// value of this select.
					option.setSelected(options[i].getId().equals(this.getValue()));
					String optionHtml = option.representItem(repRequest, isMain).getHtml();
					sb.append("\n" + optionHtml);
					numOptions++;
				}
			}
			
			if(numOptions == 0)return null;
			
			String selOptionId = getSelectionOptionId();
			String selOptionText = getSelectionOptionText();
			String optionHtml = null;
			//Add selection option
			if(numOptions > 0 && selOptionId != null && selOptionId.length() > 0 && selOptionText != null && selOptionText.length() > 0){
				HtmlOption selectionOption = new HtmlOption();
				selectionOption.setId(selOptionId);
				selectionOption.setName(selOptionId);
				selectionOption.setDisplayText(selOptionText);
				optionHtml = selectionOption.representItem(repRequest, isMain).getHtml();
			}
			
			// The placeholder comes first, then the filtered options, each on its own line.
			html = html + (optionHtml != null ? optionHtml + "\n" : "") + sb.toString() + "\n";
		}
		html = html + "</select>";
		
		return new HtmlDisplayItemRepresentation(html);
	}//eof
	
	
	
	//Updates value + any display items dynamic data (from DB or other external resources)
	public void update(HtmlDisplayItemRepresentationRequest repRequest){
		// The children's own update methods are not called here.
		updateValue(repRequest);
		String zalmeRioType = this.getZalmerioType();
		// Only zalmerioType "Application" rebuilds the options. All current children are replaced by
		// one option per application, with the id from the application's id and the text from its
		// name.
		if(zalmeRioType != null && zalmeRioType.equals("Application")){
			//Updating applications from DB
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			// A null repRequest passes a null user context to the metadata manager.
			UserContext userContext = repRequest != null ? repRequest.getUserContext() : null;
			MetaData[] applications = metaDataMgr.getAllSystemMetaDatas(userContext);
			List options = new LinkedList();
			for(int i = 0; i < applications.length; i++){
				HtmlOption option = new HtmlOption();
				option.setId(applications[i].getId());
				option.setName(applications[i].getName());
				option.setDisplayText(applications[i].getName());
				options.add(option);
			}
			this.setDisplayItems(options);
		}//eif
	}//eof
	
	
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		// The fallback equals the field's default text. selectionOptionId is not read from XML, so
		// it keeps its field value unless it is set in code.
		setSelectionOptionText(XMLUtil.getAttribute(elem, SELECTION_OPTION_TEXT_ATT, "--- Select ---"));
	}
	
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		// The text is written only when it differs from the default, so reading the element back
		// with setConfiguration gives the same text.
		if(elem != null  && getSelectionOptionText() != null && !getSelectionOptionText().equals("--- Select ---")){
			elem.setAttribute(SELECTION_OPTION_TEXT_ATT, getSelectionOptionText());
		}
		return elem;
	}
	
	
	public String getSelectionOptionId() {
		return selectionOptionId;
	}

	public void setSelectionOptionId(String selectionId) {
		this.selectionOptionId = selectionId;
	}

	public String getSelectionOptionText() {
		return selectionOptionText;
	}

	public void setSelectionOptionText(String selectionText) {
		this.selectionOptionText = selectionText;
	}
}//eoc
