package zalmerio.eye.data.util;

import java.util.List;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.util.Configurator;

/** class is responsible for any work with row data that will be displayed 
 */
public abstract class DataPatternTransformer extends Configurator {
	/** value identifies the xml tag of the transformer configuration */
	public static final String DATA_PATTERN_TRANSFORMER_TAG = "DataPatternTransformer";

	//empty constructor, transformers are set from configuration 
	public DataPatternTransformer() { }
	
	public String getTagName() {
		return DATA_PATTERN_TRANSFORMER_TAG;
	}
	
	//by default has 0 extra-columns
	public int getExtraColumns() {
		return 0;
	}
	
	/** transforms source data to special form */
	public abstract Object[] transformDataPattern(Object[] dataPattern);
	
	/** transforms source data to special form with help of header*/
	public Object[] transformDataPattern(Object[] dataPattern, LogDataSourceHeader header) {
		// The header is ignored by default, so subclasses only have to implement the one-argument
		// form. Overriding this also changes what the three-argument form returns.
		return transformDataPattern(dataPattern);
	}

	/** transforms source data to special form with help of header and query */
	public Object[] transformDataPattern(Object[] dataPattern, LogDataSourceHeader header, DataPatternTransformerQuery query) {
		// The query, and with it the masking flag, is dropped here. A subclass that must react to
		// the query has to override this overload.
		return transformDataPattern(dataPattern, header);
	}
	
	//adds transformer to list of active transformers
	//by default if list is not null adds itself to the list and does nothing more
	public void addTransformerToList(List transformersList) {
		// A null list is ignored. Subclasses may override this to register something other than
		// themselves, or nothing.
		if (transformersList != null) transformersList.add(this);
	}

	//returns true if transformer is ready to run transformation
	public boolean isUseable(DataPatternTransformerQuery query) {
		// Always ready by default, whatever the query holds.
		return true;
	}
	
	/** resets data used to transform; does nothing by default */
	public void reset() { }
} // end of 'DataPatternTransformer' class
