/*
 * Builds the pattern for a timestamp field from three parts: the field name, an optional numeric
 * product and a date format. Values arrive either from a TimestampZalmerioConverter through update
 * or from a form-style map through updatePatternFromMap, and both then call updatePattern to
 * rebuild zalmerioPattern. validateFormat checks the date format and product before deferring to
 * the parent's checks, and getConfiguration records which builder and converter classes belong to
 * the element.
 */
package zalmerio.eye.admin.patterns;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.TimestampZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Field builder for timestamp fields; keeps a numeric product value alongside the date format and
 * folds both into the zalmerio pattern.
 */
public class TimestampFieldBuilder extends FieldBuilder {

	public static final String TYPE = "timestamp";
	
	/**
	 * An empty product adds no "product=" clause to the pattern and skips the integer check in
	 * validateFormat.
	 */
	protected String product = "";
	
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Runs after the parent has read the element, so any type the element carries is replaced
		// by "timestamp".
		setType(TimestampFieldBuilder.TYPE);
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type",getType());
		elem.setAttribute("classKey","zalmerio.eye.admin.patterns.TimestampFieldBuilder");
		elem.setAttribute("converterKey","zalmerio.eye.admin.converters.TimestampZalmerioConverter");
		
		return elem;
	}
	
	public void update(ZalmerioConverter converter){
		// A null converter or one of another type leaves every field as it was.
		if(converter == null || !(converter instanceof TimestampZalmerioConverter))
			return;
		
		super.update(converter);
		
		TimestampZalmerioConverter tstmpCoverter = (TimestampZalmerioConverter)converter;
		id = tstmpCoverter.getType();
		type = tstmpCoverter.getType();
		
		pattern = tstmpCoverter.getDateFormat();
		
		zalmerioPattern = tstmpCoverter.getZalmerioPattern();
		
		prop = tstmpCoverter.getProp();
		// With no properties, product keeps its earlier value rather than being cleared.
		if(prop != null && !prop.isEmpty()){
			product = prop.getProperty("product");
			product = product == null ? "" : product;
		}
		updatePattern();
	}

	public void updatePattern() {
		// For name "ts", product "3" and pattern "yyyy-MM-dd" the result is
		// "{timestamp:ts,product=3,yyyy-MM-dd}"; with no product it is
		// "{timestamp:ts,yyyy-MM-dd}".
		zalmerioPattern ="{timestamp";
		if(name != null && name.length() > 0) {
			zalmerioPattern = zalmerioPattern + ":" + this.name + ",";
		}
		if(product != null && product.length() > 0) {
			zalmerioPattern = zalmerioPattern + "product=" + product;
		}
		
		if(pattern != null && pattern.length() > 0){
			// A name with no product already ends in a comma, so no second one is added.
			if(!zalmerioPattern.endsWith(",")){
				zalmerioPattern = zalmerioPattern+",";
			}
			zalmerioPattern = zalmerioPattern + pattern;
		}
		
		zalmerioPattern=zalmerioPattern+"}";
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		
		// The parent is updated even when the map is null or empty, but the pattern is then not
		// rebuilt.
		if(pattInfoMap == null || pattInfoMap.isEmpty())
			return;
		
		
		if (pattInfoMap.containsKey("Pattern")) {
			// Map values are string arrays and only the first element is used; an absent key keeps
			// the current value, and a null or empty array clears it.
			String[] values = (String[])pattInfoMap.get("Pattern");
			pattern = (values!=null && values.length!=0 ? values[0] : "");
		}
		
		if (pattInfoMap.containsKey("product")) {
			String[] values = (String[])pattInfoMap.get("product");
			product = (values!=null && values.length!=0 ? values[0] : "");
		}
		
		updatePattern();
	}
	
	public String validateFormat(){
		// Returns an empty string when all checks pass, or else the first failing message, checked
		// in this order: empty format, unparsable format, non-integer product, then the parent's
		// result.
		String ok = "";
		//Check Pattern
		if (pattern.length() == 0) {
			return "Please insert timestamp format";
		}
		try {
			// SimpleDateFormat throws IllegalArgumentException for pattern letters it does not
			// accept, such as "q".
			new SimpleDateFormat(pattern);
		} catch (Exception e) {
			return "Timestamp format is illegal";
		}
		
		// Check Product
		if(product.length() > 0) {
			try{
				Integer.parseInt(product);
			}catch(Exception ex){
				return "Product is illegal";
			}
		}
		
		String result = super.validateFormat();
		if(result != null && result.length() > 0) {
			return result;
		}
		
		return ok;
	}
	
	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
