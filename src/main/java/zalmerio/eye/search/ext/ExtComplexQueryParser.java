/*
 * Turns a complex query string into a list of computation queries in two steps, first splitting it
 * into blocks and then building computation queries from those blocks, both with inherited
 * methods; syntax errors are logged rather than thrown.
 */
package zalmerio.eye.search.ext;

import java.util.List;

import zalmerio.eye.search.query.parser.AbstractComplexQueryParser;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;

public class ExtComplexQueryParser extends AbstractComplexQueryParser {

	public ExtComplexQueryParser() {
	}

	/**
	 * Returns null for a null or empty query, a block syntax error, an empty block list or a
	 * syntax error in the second step; other exceptions propagate.
	 */
	public List parseComputationsQueries(String query) throws Exception {
		
		if(query == null || query.length() == 0){
			return null;
		}
		
		List list = null;
		List result = null;
		
		try {
			list = parseComplexQueryToBlocks(query);
		} catch (ComplexQueryFilterParseException e) {
			log.error("parseComplexQueryToBlocks syntax error "+query, e);
			return null;
		}
		if(list.size() > 0){
			try {
				result = createComputationsQueries(list);
			} catch (ComplexQueryFilterParseException e) {
				log.error("complex syntax error ", e);
			}
		}
		return result;
	}
}
