/*
 * Keeps a block field's start-or-end flag and rebuilds its pattern from it as
 * "{block,start,emptiness=true}" or "{block,end,emptiness=true}". The flag can come from a
 * BlockZalmerioConverter or from a map of String arrays, and it also picks the display name.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.BlockZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class BlockFieldBuilder extends FieldBuilder  {

	public static final String TYPE = "block";
	
	protected boolean isStartBlock = true;
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		this.setType(TYPE);
		// Uses the flag as it stands here, which is true unless it was set earlier.
		zalmerioPattern = "{block,"+(isStartBlock?"start":"end")+",emptiness=true}";		
	}
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.BlockFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.BlockZalmerioConverter");
		return elem;
	}
	
	/**
	 * Only a BlockZalmerioConverter changes the flag; for any other converter the pattern is
	 * rebuilt from the existing flag.
	 */
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (converter instanceof BlockZalmerioConverter) {
			BlockZalmerioConverter blockZalmerioConverter = (BlockZalmerioConverter)converter;			
			isStartBlock = blockZalmerioConverter.isStartBlocking();
		}
		zalmerioPattern = "{block,"+(isStartBlock?"start":"end")+",emptiness=true}";		
		
	}
	
	public void updatePattern() {
		zalmerioPattern = "{block,"+(isStartBlock?"start":"end")+",emptiness=true}";	
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null ||
			pattInfoMap.isEmpty()) {
			return;
		}
		// Only the first array element counts, and only the exact value "start" gives a start
		// block; any other value, an empty array or a null array gives an end block.
		if (pattInfoMap.containsKey("isStartBlock")) {
			String[] values = (String[])pattInfoMap.get("isStartBlock");
			String startBlockValue = (values == null || values.length == 0)?"":values[0];
			isStartBlock = (startBlockValue!= null && startBlockValue.equals("start"));			
		}
		updatePattern();
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	

	public boolean isStartBlock() {
		return isStartBlock;
	}
	
	public void setStartBlock(boolean isStartBlock) {
		this.isStartBlock = isStartBlock;
	}
	
	public String getName() {
		return isStartBlock ? "<Opt." : "Opt.>";
	}
	
}
