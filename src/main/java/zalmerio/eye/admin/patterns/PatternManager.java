package zalmerio.eye.admin.patterns;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;

public class PatternManager {
	
	/**
	 * Shared by all instances, used to record parse and builder failures.
	 */
	static Logger log = Logger.getLogger(PatternManager.class);
	
	/**
	 * 0 - failed
	 */
	static final int failed = 0;
	
	/**
	 * 1 - success
	 */
	static final int suc = 1;
	
	/**
	 * contains all the PatternBuilders objects needed to build of the pattern.
	 * each PatternBuilders contains fields builders.
	 */
	protected List patternBuilders = null;
	
	/**
	 * the pattern as zalmerio pattern string
	 */
	protected String mgrZalmerioPattern = "";
	
	/**
	 * pattern id to index
	 * <String patternId, String patternIndex>
	 */
	protected HashMap patternIdToIndexs = new HashMap();
	
	/**
	 * indexs in patward pattern that holds PatternSuggestionHandler object.
	 * <String patternId, PatternSuggestionHandler>
	 */
	protected HashMap suggestedPatternIdToIndexs = new HashMap();
	
	/**
	 * field indexs per pattern that should be blocked.
	 * <String patternId, HashSet<String> fieldIndexsToBlock>
	 * some fields in pattern should not be broken up. for exmple: guid field.
	 */
	protected HashMap blockFieldsInPatternIdToIndexs = new HashMap();
	
	
	
	/**
	 * The main interface to add or update pattern to the manager.<br>
	 * @param pattern represent a zalmerio pattern.
	 * @return succes or failed. 0-failed, 1-suc.
	 */
	public int update(String pattern){
		
		return update(new String[] {pattern});
		
	}
	
	/**
	 * the same as update(String pattern).<br>
	 * the only diffrence is that this method get an array of patterns.
	 * @param patterns contains an array of zalmerio patterns.
	 * @return succes or failed. 0-failed, 1-suc.
	 */
	public int update(String[] patterns){
		
		// A null or empty array is reported as failed without touching the current patterns.
		if((patterns == null) || (patterns.length == 0)){
			
			return failed;
		}
		
		try{
			
			ZalmerioConverter[] heads = new ZalmerioConverter[patterns.length];
			
			for(int i=0; i < heads.length ; i++){
				
				if(heads[i] == null){

					DefaultZalmerioParser parser = new DefaultZalmerioParser(patterns[i]);
					
					parser.parse();
					
					heads[i] = parser.getHead();
					// A parse that yields no head is turned into an exception so the catch below
					// handles it.
					if(heads[i] == null) throw new ZalmerioBuilderException("Invalid pattern - " + patterns[i]);
				}
			}
		
			//call the main init method
			init(heads);
			
		}catch(Exception e){
			
			log.error("Failed to parse pattern!.", e);
			
			return failed;
		}
		
		return suc;
	}
	
	/**
	 * the main init method
	 * @param headsConverter the converter heads, one for each pattern.
	 */
	public void init(ZalmerioConverter[] headsConverter){
		
		if((headsConverter == null) || (headsConverter.length == 0)){
			
			return;	
		}
		
		//update the suggested pattern map with the current pattern.
		//The suggetstion map will be used during the builder initialztion.
		updateSuggestedPatternMap();
		
		//get the block fields indexs. Some fields in pattern should not be broken up. for exmple: guid field.
		updateBlockPatternMap();
		
		patternBuilders = null;
		mgrZalmerioPattern = "";
		String patternBuilderId = "";
		int builderIdIndx = 0;
		
		for(int i=0; i < headsConverter.length; i++){
			
			if(headsConverter[i] == null) continue;
			
			// create or update existing patternBuilderId
			patternBuilderId = ((getPatternIdByIndex(String.valueOf(i)) != null) && getPatternIdByIndex(String.valueOf(i)).length() > 0) ? getPatternIdByIndex(String.valueOf(i)) : "ID_" + String.valueOf(System.currentTimeMillis() + i);
			
			// if there are suggestion for the patternBuilderId.
			PatternSuggestionHandler suggHandler = (patternBuilderId != null && suggestedPatternIdToIndexs != null && suggestedPatternIdToIndexs.containsKey(patternBuilderId)) ? (PatternSuggestionHandler)suggestedPatternIdToIndexs.get(patternBuilderId) : new PatternSuggestionHandler();
			
			// fields to be block from broken.
			HashSet blockFiledsIndexs = (patternBuilderId != null && blockFieldsInPatternIdToIndexs != null && blockFieldsInPatternIdToIndexs.containsKey(patternBuilderId)) ? (HashSet)blockFieldsInPatternIdToIndexs.get(patternBuilderId) : new HashSet();
			
			// create new patternBuilder
			PatternBuilder patternBuilder = new PatternBuilder(patternBuilderId, suggHandler, blockFiledsIndexs);
			
			// The stored index counts only non-null heads. When a head is skipped it can differ
			// from i, which was used for the id lookup above.
			patternIdToIndexs.put(patternBuilder.getId(), String.valueOf(builderIdIndx));
			
			builderIdIndx++;
			
			// The "\n" separator lets getMgrZalmerioPattern(int) split the combined string back into
			// single patterns.
			if(i > 0){

				mgrZalmerioPattern += "\n";
			}
			
			//update the zalmerioPattern string.
			initMgrZalmerioPattern(headsConverter[i]);
			
			//once the zalmerio pattern is available to the PatternManager, the single patternBuilder assoicated with that pattern should initalaize their data.
			patternBuilder.init(headsConverter[i]);
			
			// Created only when a non-null head is found. If every head is null, patternBuilders
			// stays null and the manager reports no patterns.
			if(patternBuilders == null) patternBuilders = new LinkedList();
			
			patternBuilders.add(patternBuilder);
		}
		
	}
	
	/**
	 * get all the patterns associated with the current PatternManager as string object.
	 * @return returns a string that contains the zalmerio patterns.
	 */
	public String getPatternsAsString(){
		
		if(patternBuilders == null) return "";
		
		StringBuffer result = new StringBuffer();
		
		for(int i=0; i < patternBuilders.size(); i++){
			
			PatternBuilder patternBuilder = (PatternBuilder)patternBuilders.get(i);
			if(patternBuilder == null) continue;
			
			result.append(patternBuilder.getPatternAsString());
			
			// "\n" goes between patterns, not after the last one.
			if(i < (patternBuilders.size() - 1)) result.append("\n");
		}
		
		return result.toString();
	}
	
	
	/**
	 * get all the patterns associated with the current PatternManager as string object.
	 * @param get the indx of the pattern to be returned.
	 * @return returns a string that contains the zalmerio patterns at the indx.
	 */
	public String getPatternsAsString(int indx){
		
		// Returns null when the index is out of range, and "" when the slot holds a null builder.
		if(patternBuilders == null || indx > (patternBuilders.size() - 1) || (indx < 0)) return null;
		
		String result = "";
		
		PatternBuilder patternBuilder = (PatternBuilder)patternBuilders.get(indx);
			
		if(patternBuilder != null) result = patternBuilder.getPatternAsString();
		
		return result;
	}
	
	
	/**
	 * return string represention for the patterns list. usually the patterns list contains one patternBuilder - the active pattern in the manager.
	 * @param patternBuildersList contains patternBuilders objects.
	 * @return zalmerio string representing the passed list.
	 */
	public String getPatternsAsString(List patternBuildersList){
		
		if((patternBuildersList == null) || (patternBuildersList.isEmpty())){
			
			return "";
		
		}else{
			
			StringBuffer result = new StringBuffer();
			
			for(int i=0; i < patternBuildersList.size(); i++){
				
				PatternBuilder patternBuilder = (PatternBuilder)patternBuildersList.get(i);
				if(patternBuilder == null) continue;
				
				result.append(patternBuilder.getPatternAsString());
				
				if(i < (patternBuildersList.size() - 1)) result.append("\n");
			}
			
			return result.toString();
		}
	}
	
	
	/**
	 * return pattern representation for fields list passed in the method. used when creating partial pattern.
	 * @param fieldsBuildersList contains FieldBuilders objects.
	 * @return zalmerio string representing the passed list.
	 */
	public String getPatternsAsStringFromFieldsList(List fieldsBuildersList){
		
		if((fieldsBuildersList == null) || (fieldsBuildersList.isEmpty())){
			
			return "";
		
		}else{
			
			StringBuffer result = new StringBuffer();
			
			for(int i=0; i < fieldsBuildersList.size(); i++){
				
				FieldBuilder fieldBuilder = (FieldBuilder)fieldsBuildersList.get(i);
				if(fieldBuilder == null) continue;
				
				// Field patterns are joined with no separator, forming one partial pattern line.
				result.append(fieldBuilder.getZalmerioPattern());
			}
			
			return result.toString();
		}
	}
	
	
	
	
	/**
	 * get all the patterns associated with the current PatternManager as string object formated as html.
	 * Using <br> as string break. 
	 * @return returns a string that contains the zalmerio patterns.
	 */
	public String getPatternsAsHTML(){
		
		if(patternBuilders == null) return "";
		
		StringBuffer result = new StringBuffer();
		
		for(int i=0; i < patternBuilders.size(); i++){
			
			PatternBuilder patternBuilder = (PatternBuilder)patternBuilders.get(i);
			if(patternBuilder == null) continue;
			
			result.append(patternBuilder.getPatternAsString());
			
			// Same as getPatternsAsString(), but patterns are separated by <br> for HTML display.
			if(i < (patternBuilders.size() - 1)) result.append("<br>");
		}
		
		return result.toString();
	}
	
	
	/**
	 * add patternBuilder object to the current list.
	 * @param pattern pattern builder.
	 */
	public void addPatternBuilder(PatternBuilder pattern){
		
		if(patternBuilders == null) patternBuilders = new LinkedList();
		
		patternBuilders.add(pattern);
	}
	
	
	/**
	 * remove patternBuilder by id.
	 * @param builderId patternBuilder id.
	 */
	public int removePatternBuilder(String builderId){
		
		if(patternBuilders == null) return failed;
		
		int indx = getPatternIndexById(builderId);
		
		if(indx >= 0 && indx < patternBuilders.size()){
			
			// Uses the id's mapped index. This must happen while the id is still in the map and
			// the indexes are still current.
			decrementIndexsInMapFromId(builderId);
			
			patternIdToIndexs.remove(builderId);
			
			patternBuilders.remove(indx);
			
			return suc;
			
		}else{
			
			return failed;
		}
	}
	
	
	/**
	 * duplicate current active pattern.
	 * @param String builderId - the id of the pattern that the user asks to duplicate (its the active pattern).
	 * @return succes or failed.
	 */
	public int duplicatePatternBuilder(String builderId){
		
		if(patternBuilders == null) return failed;
		
		int indx = getPatternIndexById(builderId);
		PatternBuilder patternToDup = (PatternBuilder)patternBuilders.get(indx);
		
		if(patternToDup == null) return failed;
		
		PatternBuilder newPattern = new PatternBuilder();
		
		newPattern.setFieldBuilders(patternToDup.getFieldBuilders());
		
		if(newPattern == null) return failed;
		
		incrementIndexsInMap();
		
		addNewPattern(newPattern);
		
		patternIdToIndexs.put(newPattern.getId(), "0");
		
		return suc;
		
	}
	
	
	/**
	 * change pattern place within List of all patterns. 
	 * @param String builderId - the id of the pattern that needs to be moved left/right.
	 * @param String direction - (values: MOVE_LEFT, MOVE_RIGHT) the direction pattern will be moved.
	 * @return 0 on success, -1 on failure.
	 */
	public int movePattern(String builderId, String direction){
		
		try{
			
			if(patternBuilders == null) return -1;
			
			// Anything other than "MOVE_LEFT", including null, moves the pattern right.
			boolean isMoveLeft = ((direction != null) && (direction.equals("MOVE_LEFT")) ? true : false);
			
			int indx = getPatternIndexById(builderId);
			
			// indx of the new pattern near the active 
			int newIndexForActive = (isMoveLeft ? (indx - 1) : (indx + 1));
			
			// indx of the active pattern
			int newIndexForOld = indx;
			
			// the id of the pattern that replaces the active pattern
			String builderIdToReplace = (isMoveLeft ? getPatternIdByIndex(String.valueOf(indx - 1)) : getPatternIdByIndex(String.valueOf(indx + 1)));
			
			// the active pattern
			PatternBuilder patternBuilder = (PatternBuilder) patternBuilders.get(indx);
			
			// a pattern already at the first position cannot move left
			if(newIndexForActive < 0) return -1;
			
			//remove active pattern
			patternBuilders.remove(indx);
			
			// move active pattern left
			if(isMoveLeft){
						
				// move pattern one place to left
				patternBuilders.add(newIndexForActive, patternBuilder);
					
			// move active pattern right. 
			}else{
				
				// if the active pattern is reached the 'end of the line' - move it to the end of the list.
				if(newIndexForActive >= patternBuilders.size()){
					
					patternBuilders.add(patternBuilder);
				
				// move pattern one place to right. 
				}else{
					
					patternBuilders.add(newIndexForActive, patternBuilder);					
				}
			}
			
			// update active pattern index and it's replacement pattern new position.
			patternIdToIndexs.put(builderId, String.valueOf(newIndexForActive));
			// The neighbour takes over the moved pattern's old index, swapping the two entries.
			patternIdToIndexs.put(builderIdToReplace, String.valueOf(newIndexForOld));
			
			return failed;
			
		}catch(Exception e){
			
			return -1;
		}
		
	}
	
	
	/**
	 * update the patterns within the PatternManager.
	 * the update doesn't includes creation of a the zalmerio pattern string represenation.<br>
	 * the zalmerioPattern string should be generated using getPatternsAsString()
	 */
	public void updatePattern(){
		
		if((patternBuilders == null) || (patternBuilders.size() == 0)) return;
		
		for(int i=0; i < patternBuilders.size(); i++){
			
			PatternBuilder patternBuilder = (PatternBuilder)patternBuilders.get(i);
			if(patternBuilder == null) continue;
			
			patternBuilder.updatePattern();
		}
	}
	
	
	
	/**
	 * return a list of patternBuilder objects as represted in the PatternManager.
	 * @return the patternBuilders list.
	 */
	public List getPatternBuilders(){
		
		return patternBuilders;
	}
	
	/**
	 * return PatternBuilder at indx postion. 
	 * @param indx the index of the patternBuilder needs to returned. 
	 * @return the patternBuilder at indx postion.
	 */
	public PatternBuilder getPatternBuilder(int indx){
		
		// Returns null, not an exception, for any index outside the list.
		if((patternBuilders == null) || (patternBuilders.size() <=  indx) || (indx < 0)) return null;
		
		return (PatternBuilder)patternBuilders.get(indx); 
	}
	
	
	/**
	 * return filed builder list for the given pattern index
	 * @param the pattern index in the pataterns list. 
	 * @return the field list for pattern bulder at indx postion.
	 */
	public List getFiledBuildersByPatternIndx(int indx){
		
		if((patternBuilders == null) || (patternBuilders.size() <=  indx) || (indx < 0)) return null;
		
		PatternBuilder builder = (PatternBuilder)patternBuilders.get(indx);
		
		if(builder != null) return builder.getFieldBuilders();

		return null;
	}
	
	
	/**
	 * get filed builder for a given row and col. row index is refenced to the pattern index within the patterns list.
	 * @param the pattern index in the pataterns list. 
	 * @return the field builder at row/col postion.
	 */
	public FieldBuilder getFieldBuilder(int row, int col){
		
		List list = getFiledBuildersByPatternIndx(row);
		
		// Both row and col are range-checked. Any out-of-range position gives null.
		if((list != null) && (list.size() > col) && (col >= 0) && (row >= 0)) return (FieldBuilder)list.get(col);
		
		return null;
		
	}
	
	
	
	/**
	 * add new pattern to the top of the list.
	 * @param pattern pattern builder.
	 */
	public void addNewPattern(PatternBuilder pattern){
		
		if(patternBuilders == null) patternBuilders = new LinkedList();
		
		// Inserts at the front. Callers are responsible for shifting the id-to-index map.
		patternBuilders.add(0, pattern);
	}
	
	
	/**
	 * create new pattern.
	 * new pattern by default will be added to index 0 in the pattern manager.
	 * crated pattren will be <code>{string:DUMMY}<code>
	 */
	public void addNewPattern(){
		
		FieldBuilder field = PatternAdminHelper.getFieldBuilderByType("string");
		// Every new pattern starts as a single {string:DUMMY} field.
		field.setZalmerioPattern("{string:DUMMY}");
		
		PatternBuilder pattern = new PatternBuilder();
		pattern.addFieldBuilder(field);
		
		// Must run before the new id is put, or the new pattern would be shifted to index 1 as
		// well.
		incrementIndexsInMap();
		
		addNewPattern(pattern);
		
		// The new pattern sits at list position 0, matching addNewPattern(PatternBuilder).
		patternIdToIndexs.put(pattern.getId(), "0");
	}
	
	
	/**
	 * return the index of patternBuilder for a given id. 
	 * @param id patternBuilder id.
	 * @return the index of the patternBuilder.
	 */
	public int getPatternIndexById(String id){
		
		// Returns -1 when the map is empty or the id is unknown. In the second case get returns
		// null and parseInt throws.
		if((patternIdToIndexs != null) && !patternIdToIndexs.isEmpty()){
			
			String indexStr = (String)patternIdToIndexs.get(id);
			
			try{
				
				return Integer.parseInt(indexStr);
				
			}catch(Exception e){
				
				return -1;
			}
			
		}else{
			
			return -1;
		}
	}
	
	
	/**
	 * return the id of patternBuilder for a given index. 
	 * @param index patternBuilder index.
	 * @return the id of the patternBuilder, or an empty string if none.
	 */
	public String getPatternIdByIndex(String index){
		
		// Linear scan by value. Indexes are stored as strings, so the argument must be the decimal
		// form, e.g. "0".
		if((patternIdToIndexs != null) && !patternIdToIndexs.isEmpty()){
			
			Iterator it = patternIdToIndexs.keySet().iterator();
			
			String id;
			String _index;
			
			while(it.hasNext()){
				
				id = (String)it.next();
				
				_index = (String)patternIdToIndexs.get(id);
				
				if((_index != null) && _index.equals(index)){
					
					return id;
				}
			}

		}
		
		return "";
	}
	
	
	
	/**
	 * increment all the indexs in the hash map. used when adding new pattern index 0.
	 */
	protected void incrementIndexsInMap(){
		
		// Shifts every stored index up by one before a pattern is inserted at position 0. An
		// unparsable index is treated as 0 and becomes 1. Replacing the value of an existing key
		// is not a structural change, so the iterator stays valid.
		if((patternIdToIndexs != null) && !patternIdToIndexs.isEmpty()){
			
			Iterator it = patternIdToIndexs.keySet().iterator();
			
			while(it.hasNext()){
				int indx = 0;
				
				String id = (String)it.next();
				
				String indxStr = (String)patternIdToIndexs.get(id);
				try {
					indx = Integer.parseInt(indxStr);
				} catch (Exception e) {
					indx = 0;
				}
				
				indx++;
				
				patternIdToIndexs.put(id, String.valueOf(indx));
			}
		}
	}
	
	
	/**
	 * Shifts down every index above the removed one by one, mirroring how List.remove shifts later
	 * elements.
	 */
	protected void decrementIndexsInMapFromId(String _id){
		
		if((patternIdToIndexs != null) && !patternIdToIndexs.isEmpty()){
			
			// Read once before the loop, because the loop rewrites the map's values.
			int indexToRemove = getPatternIndexById(_id);
			
			Iterator it = patternIdToIndexs.keySet().iterator();
			
			while(it.hasNext()){
				
				int indx = 0;
				
				String id = (String)it.next();
				
				String indxStr = (String)patternIdToIndexs.get(id);
				
				try{
					   indx = Integer.parseInt(indxStr);
				}catch (Exception e) {
					
					indx = 0;
				}
				
				if(indx > indexToRemove) indx--;
				
				patternIdToIndexs.put(id, String.valueOf(indx));
				
			}
		}
	}
	
	
	/**
	 * find the error field index.
	 * @param the patternIndex - the index of the pattern named patternIndex.
	 * @return the number of leading fields with which records are parsed, -1 if none.
	 */
	public int getErrorFieldIndex(SimpleLogBrowserBuilder builder, int patternIndex){
		
		List originalFiledBuildersList = getFiledBuildersByPatternIndx(patternIndex);

		int result = -1;
		
		if((originalFiledBuildersList == null) || (originalFiledBuildersList.isEmpty())) return result;
		
		// the active pattern before any changes, since we override it by building test patterns.
		String originalPattern = getPatternsAsString(patternIndex);
		
		List patternToCheckList = new LinkedList();
		// The trimming below works on this copy, so the pattern's own field list is never
		// shortened.
		patternToCheckList = PatternAdminHelper.copyList(originalFiledBuildersList);
		
		boolean isParsed = false;
		
		// Drops trailing fields one at a time until a prefix parses at least one record. With 5
		// fields, prefixes of 5, 4, 3 and so on are tried, and the result is the first length that
		// parses. The loop stops with -1 once the prefix is empty.
		while((patternToCheckList.size() > 0) && !isParsed){
			
			isParsed = isPatternParesd(builder, patternToCheckList);
			
			if(isParsed){
				
				result = patternToCheckList.size();	
				
			
			}else{
				
				patternToCheckList = patternToCheckList.subList(0, (patternToCheckList.size() - 1));
			}
		}
		
		// return the active pattern to be the pattern that was passed in to this method.
		// Ie, remove the test pattern.
		builder.setRecordPattern(originalPattern);
		try{
			
			builder.updateBuilder();
			
		}catch (ZalmerioBuilderException e) {
		
			e.printStackTrace();
		}
		
		return result;	
	}	
	
	
	
	
	/**
	 * try to parse input records with a given pattern represented by the patternToCheck list pattern.
	 * @param builder SimpleLogBrowserBuilder which will responsibe for parsing the records.
	 * @param patternToCheck patter given as a list of feilds.
	 * @return true if at least one of the records is parsed.
	 */
	private boolean isPatternParesd(SimpleLogBrowserBuilder builder, List patternToCheck){
		
		String pattern = getPatternsAsStringFromFieldsList(patternToCheck);
		
		// Every test pattern ends with a {string:DUMMY} field after the prefix fields.
		pattern += "{string:DUMMY}";
		
		LogBrowsingManager lbm = null;
		RecordsMaskTableModel model = null;
		LogRecord record = null;
		List recResults = null;
		
		try{
			builder.setRecordPattern(pattern);
			builder.updateBuilder();
			
			lbm = builder.getLogBrowserManager();
			
			// Only the first 100 entries are sampled, so a pattern counts as parsed if any of
			// those parse.
			model = lbm.getFirstEntries(100);
			
			recResults = model.getRecords();
			
			if(recResults == null || recResults.isEmpty()) return false;
			
			for(int i=0; i < recResults.size(); i++){
				
				record = (LogRecord)recResults.get(i);
				
				// special types 2 and 4 mark records that were not parsed
				if(!record.isSpecialType(2) && !record.isSpecialType(4)){
					
					return true;
				}
			}
			
			return false;
			
		}catch(Exception e){
			
			log.error("Failed to update builder using xpoPattern - " + patternToCheck + ". ", e);
		}
		
		return false;
	}	
	
	
	/**
	 * adds the fieldBuilder to the list of fieldbuilders. in addiotn set the ponter property in the fieldBuilder.
	 * @param fieldsList the list that represnt the pattern
	 * @param fieldBuilder the field to be added to the fields list.
	 * @param op the operation INSER/APPEND
	 * <b>Note<b> to use the dummy field properly when adding field add it to the patter using this method.
	 */
	public void addFieldToPattern(List fieldsList, int indx, FieldBuilder fieldBuilder, String op){
		
		// get the last field builder
		FieldBuilder lastBuilder = (FieldBuilder) fieldsList.get(fieldsList.size() - 1);
		
		// The last field is read before the insert, so this tells whether the pattern ended in the
		// dummy beforehand. fieldsList must be non-empty and op non-null.
		boolean lastIsDummy = (((lastBuilder != null) && (lastBuilder.getName().equals("DUMMY"))) ? true : false);
		
		fieldsList.add(indx, fieldBuilder);
		
		// For "INSER" the field is inserted with no dummy handling at all.
		if(op.equals("INSER")) return;
		
		
		// Rule: after adding a date, EOL, literal, IP or term field, the pattern must end in a
		// DUMMY string field. After adding any other field, an existing trailing dummy is dropped.
		if(lastIsDummy) {	
			
			// remove the dummy from the pattern.
			
			if(!(fieldBuilder instanceof DateFieldBuilder) && 
			   !(fieldBuilder instanceof EOLFieldBuilder  ) && 
			   !(fieldBuilder instanceof LiteralFieldBuilder) && 
			   !(fieldBuilder instanceof IPFieldBuilder) && 
			   !(fieldBuilder instanceof TermFieldBuilder)) {
				
				// remove the last dummy
				 fieldsList.remove(fieldsList.size() - 1);
			}
			
			
		}else{
			
			// add a dymmy to end of the fields list to avoid errors
			if((fieldBuilder instanceof DateFieldBuilder) || 
			   (fieldBuilder instanceof EOLFieldBuilder  ) || 
			   (fieldBuilder instanceof LiteralFieldBuilder) ||
			   (fieldBuilder instanceof IPFieldBuilder) ||
			   (fieldBuilder instanceof TermFieldBuilder)) {
				
				FieldBuilder dummy = PatternAdminHelper.getFieldBuilderByType("string");
				dummy.setZalmerioPattern("{string:DUMMY}");
				
				fieldsList.add(dummy);
			}
		}
	}
	
	
	
	/**
	 * try to check if dummy field should be in pattern. if no dummy - remove it from pattern.
	 * @param strBuilder StringSimpleBuilder which will responsibe for parsing the records.
	 */
	public void updateDummyFieldInPattern(StringSimpleBuilder strBuilder){
		
		if((strBuilder == null) || (patternBuilders == null)) return;
		
		String updatedPattern = "";
		
		int patternsCntr = 0;
		
		Iterator iter = patternBuilders.iterator();
		
		while(iter.hasNext()){
			
			patternsCntr++;
			
			PatternBuilder patternBuilder = (PatternBuilder)iter.next();
			
			String pattern = patternBuilder.getPatternAsString();
			
			// the pattern doesn't contain dummy
			if((patternBuilder == null) || (pattern.indexOf("DUMMY") < 0)){

				if(patternsCntr > 1) updatedPattern += "\n";
				updatedPattern += patternBuilder.getPatternAsString();
				continue;
			}
			
			if(patternsCntr > 1) updatedPattern += "\n";
			
			// Each pattern containing DUMMY is tested on its own by setting it as the record
			// pattern.
			strBuilder.setRecordPattern(pattern);
			
			//get string for test pattern & updateBuilder - the StringSimpleBuilder will be initialized with the given builders to get the logBrowsingManager.
			LogBrowsingManager lbm = null;
			try{
			
				strBuilder.updateBuilder();
				
				lbm = strBuilder.getLogBrowserManager();
				
				List recResults = null;
				boolean dummyHasValue = false;
				LogRecord record = null;
				RecordsMaskTableModel model = null;
				int unparsedRowCntr = 0;
				
				model = lbm.getFirstEntries(100);
				
				recResults = model.getRecords();
				
				if((recResults == null) || recResults.isEmpty()){
					
					updatedPattern += pattern;
					continue;
				}
				
				for(int i=0; i < recResults.size(); i++){
					
					record = (LogRecord)recResults.get(i);
					
					// special types 2 and 4 mark records that were not parsed
					if(record.isSpecialType(2) || record.isSpecialType(4)){
						
						unparsedRowCntr++;
						continue;
					}
					
					// Reads the record's last column as the dummy value, which relies on the dummy
					// being the last field.
					String dummyFieldValue = (String)model.getRealValueAt(i, (record.getSize() - 1));
					
					if((dummyFieldValue != null) && (dummyFieldValue.length() > 0)){
						
						dummyHasValue = true;
						break;
					}
				}
				
				// the dummy field is not used - remove it from pattern if it disturbs
				if(!dummyHasValue){
					
					// The braces are escaped because { and } are regex metacharacters in
					// replaceAll.
					String patternWithOutDummy = pattern.replaceAll("\\{string:DUMMY\\}", "");
					strBuilder.setRecordPattern(patternWithOutDummy);
					strBuilder.updateBuilder();
					
					int numOfUnparsedRec = getNumOfUnparsedRec(strBuilder.getLogBrowserManager());
					
					// The dummy is treated as removable only when taking it out leaves the count
					// of unparsed records among the first 100 unchanged.
					if(numOfUnparsedRec == unparsedRowCntr){
						
						// removing the dummy did not change the parsing - trim the field builders.
						List list = patternBuilder.getFieldBuilders();
						patternBuilder.setFieldBuilders(list.subList(0, (list.size() - 1)));
						updatedPattern += patternWithOutDummy;
					}else{
						
						updatedPattern += pattern;
					}

					
				// the dummay has value - there is no need to inspect anymore.
				}else{
					
					updatedPattern += pattern;
				}
				
			}catch(Exception e){
			
				log.error("Could not update dummy field in pattern.", e);
				
				updatedPattern += pattern;
			
			}finally{
			
				// Runs for every tested pattern, including when the loop continues early or
				// throws, so each per-pattern manager is disposed.
				if(lbm != null) lbm.dispose(); 
			}
			
		}
		
		try{
			
			// The builder ends with the combined pattern, patterns joined by "\n", instead of the
			// last one tested.
			strBuilder.setRecordPattern(updatedPattern);
			strBuilder.updateBuilder();
			
		}catch (Exception e) {
			
			log.error("Could not update pattern.", e);
		}	
	}
	
	
	
	/**
	 * return the total number of unparsed records.
	 * @param lbm logBrowserManager.
	 * @return number of records with the special types 2 and 4
	 */
	private int getNumOfUnparsedRec(LogBrowsingManager lbm){
		
		// -1 means no manager. A manager with no records gives 0.
		int result = -1;
		if(lbm == null) return result;
		
		List recResults = null;
		LogRecord record = null;
		RecordsMaskTableModel model = null;
		int unparsedRowCntr = 0;
		
		model = lbm.getFirstEntries(100);
		recResults = model.getRecords();
		
		if((recResults == null) || recResults.isEmpty()) return unparsedRowCntr;
	
		for(int i=0; i < recResults.size(); i++){
			
			record = (LogRecord)recResults.get(i);
			
			// Counts records marked with special type 2 or 4, the same test used for unparsed
			// records above.
			if(record.isSpecialType(2) || record.isSpecialType(4)){
				
				unparsedRowCntr++;
			}
		}
		
		return unparsedRowCntr;
	}
	
	
	/**
	 * update the suggested pattern map with ne pattern. use this method when assigninging new pattern to PatternManager.
	 */
	private void updateSuggestedPatternMap(){
		
		if((patternBuilders == null) || patternBuilders.isEmpty()) return;
		
		PatternBuilder patternBuilder = null;
		
		// reset sugested hash map
		suggestedPatternIdToIndexs =  new HashMap();
		
		Iterator iter = patternBuilders.iterator();
		
		while(iter.hasNext()){
			
			patternBuilder = (PatternBuilder)iter.next();
			
			if(patternBuilder == null) continue;
			
			//add the patternBuilder ti suggestedPatternIdToIndexs hashMap
			suggestedPatternIdToIndexs.put(patternBuilder.getId(), patternBuilder.getPattSuggestionHandler());
		}
	}
	
	
	/**
	 * Interate over all the field builders and update the list contains the fields indxes that should be blocked in the patternBuilder.
	 * some fields in pattern should not be broken up. for exmple: guid field and literal field.
	 */
	private void updateBlockPatternMap(){
		
		if((patternBuilders == null) || patternBuilders.isEmpty()) return;
		
		PatternBuilder patternBuilder = null;
		FieldBuilder fieldBuilder = null;
		
		// reset block fields hash map
		blockFieldsInPatternIdToIndexs =  new HashMap();

		Iterator iter = patternBuilders.iterator();
		
		while(iter.hasNext()){
			
			patternBuilder = (PatternBuilder)iter.next();
			
			if(patternBuilder == null) continue;
			
			List fieldBuilderList = patternBuilder.getFieldBuilders();
			
			HashSet blockIndexs = new HashSet();
			
			for(int i=0; ((fieldBuilderList != null) && (i < fieldBuilderList.size())); i++){
				
				fieldBuilder = (FieldBuilder)fieldBuilderList.get(i);
				
				// Positions of optional fields are stored as decimal strings. These are the
				// indexes passed to PatternBuilder as blocked.
				if((fieldBuilder != null) && (fieldBuilder.isOptional())){

					blockIndexs.add(String.valueOf(i));
					continue;
				}
			}
			
			//add the patternBuilder to blockFieldsInPatternIdToIndexs hashMap
			blockFieldsInPatternIdToIndexs.put(patternBuilder.getId(), blockIndexs);
		}
	}
	
	
	/**
	 * the method will return map of the patterns indexs which are suggested.
	 * @return the HashMap with the suggestions.
	 */
	public HashMap getSuggestedPatternIdToIndexs() {
		return this.suggestedPatternIdToIndexs;
	}

	
	/**
	 * set the suggested index to pattern hash map.
	 * @param suggestedPatternIdToIndexs new hash map.
	 */
	public void setSuggestedPatternIdToIndexs(HashMap suggestedPatternIdToIndexs) {
		this.suggestedPatternIdToIndexs = suggestedPatternIdToIndexs;
	}
	
	

	/**
	 * get pattern by index. 
	 */
	public String getMgrZalmerioPattern(int index) {
		
		if(mgrZalmerioPattern == null) return "";
		
		// Returns the line at index, and the whole string when index is out of range. With "a\nb",
		// index 1 gives "b" and index 5 gives "a\nb".
		String[] mgrZalmerioPatternArr = mgrZalmerioPattern.split("\n");
		
		if(mgrZalmerioPatternArr != null && mgrZalmerioPatternArr.length > index && index > -1) {
			
			return mgrZalmerioPatternArr[index];
		}
		
		return mgrZalmerioPattern;	
	}

	
	/**
	 * get the string represantion of the whole pattern.
	 * patterns separared by \n.
	 */
	public String getMgrZalmerioPattern() {
		
		return mgrZalmerioPattern;	
	}
	

	/**
	 * set string representation of the pattern. 
	 * @param String mgrZalmerioPattern;
	 */
	public void setMgrZalmerioPattern(String mgrZalmerioPattern) {
		this.mgrZalmerioPattern = mgrZalmerioPattern;
	}

	
	/**
	 * init mgrZalmerioPattern data.
	 * @param zalmerioPattern head pointer
	 */
	private void initMgrZalmerioPattern(ZalmerioConverter head){
		
		if(head == null) return;
		
		ZalmerioConverter converter = head;
		
		// Concatenates each converter's pattern text in chain order, with no separator.
		while(converter != null){
			
			if(converter != null) mgrZalmerioPattern += converter.getZalmerioPattern();
			
			converter = converter.getNext();
		}
	}
	

	/**
	 * get list of indxes to be blocked within a pattern.
	 */
	public HashMap getBlockFieldsInPatternIdToIndexs() {
		return blockFieldsInPatternIdToIndexs;
	}

	
	/**
	 * set list of indxes to be blocked within a pattern.
	 */
	public void setBlockFieldsInPatternIdToIndexs(HashMap blockFieldsInPatternIdToIndexs) {
		this.blockFieldsInPatternIdToIndexs = blockFieldsInPatternIdToIndexs;
	}
}
