/*
 * Turns a chain of ZalmerioConverter objects into an ordered list of FieldBuilder objects and
 * renders that list as one pattern string. init walks the chain and looks up each converter's type
 * in the shared PatternFieldConfiguration. It builds one builder per known type, and block
 * builders only switch the optional flag for the general builders that follow them. Callers can
 * then edit the list by index, call updatePattern on each builder, and read the result from
 * getPatternAsString, which wraps each run of optional builders in block markers.
 */
package zalmerio.eye.admin.patterns;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.Configurator;

public class PatternBuilder  implements Cloneable {

	static Logger log = Logger.getLogger(PatternBuilder.class);
	
	/**
	 * Raw list of FieldBuilder; when filled by init it holds only general builders, never block
	 * builders, and it becomes null when init receives a null chain.
	 */
	protected List fieldBuilders = null;	
	protected PatternFieldConfiguration filedsConfiguration;
	protected FieldBuilder currBuilder= null;
	protected String id;
	protected PatternSuggestionHandler pattSuggestionHandler;

	/**
	 * Column indexes stored as String values, since isFieldInBlock looks up String.valueOf of the
	 * converter's column index.
	 */
	protected HashSet blockBuildersIndexs = new HashSet();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PatternBuilder() {
		// Default id is "ID_" followed by the creation time in milliseconds.
		id = new StringBuilder("ID_").append(String.valueOf(System.currentTimeMillis())).toString();
		 filedsConfiguration = PatternFieldConfiguration.getInstance();
		 fieldBuilders = new LinkedList();
		 pattSuggestionHandler = new PatternSuggestionHandler();
	}
	
	public PatternBuilder(String id, PatternSuggestionHandler patternSuggestionHandler, HashSet blockFieldsIndex) {
		
		this.id = id;
		filedsConfiguration = PatternFieldConfiguration.getInstance();
		fieldBuilders = new LinkedList();
		pattSuggestionHandler = patternSuggestionHandler;
		// The given set is stored by reference, so later changes the caller makes to it are seen
		// here.
		blockBuildersIndexs = blockFieldsIndex;
	}
	
	/**
	 * Appends to the current list rather than replacing it, so calling init twice on non-null
	 * chains keeps the builders from both calls.
	 */
	public void init(ZalmerioConverter head) {
		
		if (head == null) {
			
			fieldBuilders = null;
			return;
		}
	
		String type = "";
		FieldBuilder builder = null;
		boolean isInBlock = false;
		
		// Converters whose type has no configured element, or whose builder cannot be
		// instantiated, are skipped without changing the block state.
		while (head != null) {
			
						
			ZalmerioConverter converter = head;

				type = head.getType();
				Element el = filedsConfiguration.getFieldBuilderByType(type);
				if (el == null) {
	
					head = converter.getNext();
					continue;
				}
	
				Object obj = Configurator.createInstance(el);
				if (obj == null) {
	
					head = converter.getNext();
					continue;
				}
	
				builder = (FieldBuilder) obj;
				builder.setConfiguration(el);
				builder.setName("");
	
				if (builder != null) {
	
					builder.update(converter); // update field with data
					
					// A start block turns isInBlock on and an end block turns it off; for example,
					// the types text, block start, number, block end, date give text required,
					// number optional and date required.
					if (builder instanceof BlockFieldBuilder) {
						
						BlockFieldBuilder blockFieldBuilder = (BlockFieldBuilder) builder;
						isInBlock = blockFieldBuilder.isStartBlock;
						builder.setOptional(isInBlock);
					}
					else { // general field builder
						builder.setOptional(isInBlock);
						fieldBuilders.add(builder);
					}
				}

			head = converter.getNext();
		}
	}
	
	public void updatePattern()
	{
		FieldBuilder field;

		// Does nothing when the list is null.
		for (int i = 0; (fieldBuilders != null) && (i < fieldBuilders.size()); i++) {			
			field = (FieldBuilder) fieldBuilders.get(i);
			field.updatePattern();			
		}		
	}
	
	public String getPatternAsString() {

		StringBuffer result = new StringBuffer();
		boolean openBlock = false;
		
		FieldBuilder field;
		for (int i = 0; (fieldBuilders != null) && (i < fieldBuilders.size()); i++) {
			
			field = (FieldBuilder) fieldBuilders.get(i);
			if (field != null) {
				
				// Consecutive optional builders share one block: for required A, optional B and C,
				// then required D, the output is A, the start marker, B, C, the end marker, then
				// D. Null entries are skipped and leave the block open or closed as it was.
				if (field.isOptional()) { // add block to represent this optional field
					if (!openBlock) {
						result.append("{block,start,emptiness=true}");
						openBlock = true;
					}
				}
				else {
					
					if (openBlock) {
						result.append("{block,end,emptiness=true}");
						openBlock = false;
					}
				}
				result.append(field.getZalmerioPattern());
			}
		}
		
		// Closes a block still open because the list ends with optional builders.
		if (openBlock) {
			result.append("{block,end,emptiness=true}");
		}
		
		return result.toString();
	}
	
	/**
	 * Returns null for a null or empty type, an unknown type, a failed instantiation or any
	 * exception, which is logged; the new builder gets its configuration element but no name and
	 * no converter data.
	 */
	public FieldBuilder createFieldBuilder(String type) {	
		
			
		try {
			
			if (type == null || type.length() == 0) {
				return null;
			}
	
			Element el = filedsConfiguration.getFieldBuilderByType(type);
			if (el == null) {
	
				return null;
			}
	
			Object obj = Configurator.createInstance(el);
			if (obj == null) {
	
				return null;
			}
	
			FieldBuilder builder = (FieldBuilder) obj;
			builder.setConfiguration(el);
	
			return builder;
		}
		catch (Exception e) {
			log.error(new StringBuilder("Failed to create new field builder from type ").append(type).toString(), e);
		}
		
		return null;
	}
	
	public void addFieldBuilder(FieldBuilder builder) {
		if(null == fieldBuilders) {
			fieldBuilders = new LinkedList();
		}
		fieldBuilders.add(builder);
	}
	
	public void removeFieldBuilder(int index) {
		
		if(null == fieldBuilders) {
			return;
		}
		// An index outside the list throws, as List.remove does.
		fieldBuilders.remove(index);
	}
	
	public void insertFieldBuilder(int index, FieldBuilder builder) {
		
		// Only inserts before an existing position; an index equal to the size is ignored, so
		// appending goes through addFieldBuilder.
		if(null == fieldBuilders || index > (fieldBuilders.size()-1)) {
			return;
		}
		fieldBuilders.add(index, builder);
	}
	
	public FieldBuilder getFieldBuilder(int index) {
		if(null == fieldBuilders) {
			return null;
		}
		return (FieldBuilder)fieldBuilders.get(index);
	}
	
	/**
	 * Copies none of the chosen builder's data: it builds a fresh builder of the same type through
	 * createFieldBuilder, and returns null when the list or the entry is null.
	 */
	public FieldBuilder duplicateFieldBuilder(int index) {
		if(null == fieldBuilders) {
			return null;
		}
		FieldBuilder newBuilder = (FieldBuilder) fieldBuilders.get(index);
		if (newBuilder == null) {
			return null;
		}
		newBuilder = createFieldBuilder(newBuilder.getType());
		return newBuilder;
	}
	
	public List getFieldBuilders() {
		
		return fieldBuilders;
	}

	public void setFieldBuilders(List fieldBuilders) {
		this.fieldBuilders = fieldBuilders;
	}

	public Object clone() {
		
		return null;
		
	}
	public PatternSuggestionHandler getPattSuggestionHandler() {
		return pattSuggestionHandler;
	}

	public void setPattSuggestionHandler(PatternSuggestionHandler pattSuggestionHandler) {
		this.pattSuggestionHandler = pattSuggestionHandler;
	}	
	
	/**
	 * @return true if the field is in a block.
	 */
	private boolean isFieldInBlock(ZalmerioConverter converter) {
		
		if (converter == null) {
			return false;
		}
		
		String colIndex = String.valueOf(converter.getColumnIndex());
		
		// Matches only when the set holds the index as a String.
		return blockBuildersIndexs.contains(colIndex);
	}

	public HashSet getBlockBuildersIndexs() {
		return blockBuildersIndexs;
	}

	public void setBlockBuildersIndexs(HashSet blockBuildersIndexs) {
		this.blockBuildersIndexs = blockBuildersIndexs;
	}

}
