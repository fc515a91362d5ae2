/*
 * Builds a log source that reads rows from a live database query and turns them into records.
 * createLogDataSource copies the inherited connection, query and row settings into an
 * OnlineDBDataSource, runs it unless no table is chosen, and keeps the data source and its
 * result-set metadata on the builder. createLinearRecordBuilder gives an OnlineDBRecordBuilder a
 * new data source and, when a head converter is supplied, splits it at the delimiter literals into
 * one PatternsParser per piece, each with sub-pattern parsers split at line ends.
 * BuildColumnsPattern joins the column names with the same delimiter and also stores the result in
 * ZALMERIO_PATTERN.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;

public class OnlineDBSimpleLogBuilder extends DBSimpleLogBuilder
{
	public static final String ONLINE_DB_LOG_TYPE = "ONLINE_DB_LOG_TYPE";
	public static final String ONLINE_DB_CACHE_LOG_TYPE = "ONLINE_DB_CACHE_LOG_TYPE";
	public OnlineDBSimpleLogBuilder()
	{
		super();
		// getType below ignores this stored type and works it out from maxRows on every call.
		setType(ONLINE_DB_LOG_TYPE);
	}
	@Override
	public String getType(){
		// Only a maxRows of exactly -1 gives the plain online type; any other value, 0 included,
		// gives the cache type.
		return getMaxRows() == -1 ? ONLINE_DB_LOG_TYPE : ONLINE_DB_CACHE_LOG_TYPE;
	}
	@Override
	protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration) throws Exception
	{
		OnlineDBDataSource ds = new OnlineDBDataSource();
		ds.setDataViewMode(1);
		ds.setDbAcc(account);
		ds.setDbMedia(media);
		ds.setSql(query);
		ds.setSequenceIndexes(getSeqColumns());
		ds.setMaxRows(maxRows);
		ds.setQueryForward(isQueryForward);
		ds.setUnique(isUnique);
		ds.setAddDataBaseOID(addDataBaseOID);
		// skip the update while no table has been chosen yet
    	if(query != null && query.length() > 0 && 
    			  !query.equals("SELECT * FROM --- Select database table ---"))
           ds.update();
		// Metadata and logDataSource are stored after the optional update, so the builder holds
		// the same source this method returns.
		metaData = ds.getZalmerioResultSetMetaData();
    	logDataSource = ds;
		return ds;
	}
	@Override
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads,
			MergeIndexing indexing) throws Exception
	{
		OnlineDBRecordBuilder builder = new OnlineDBRecordBuilder();
		// A new data source is made for each record builder instead of reusing logDataSource; the
		// cast works only if the no-argument factory returns an OnlineDBDataSource.
		builder.setDataSource((OnlineDBDataSource)createLogDataSource());
		// With null or empty heads no parsers or pattern are set, but both transformer updates
		// below still run.
		ZalmerioConverter head =  (heads == null || heads.length == 0) ? null : heads[0];
		if(head != null){
			// heads is replaced by the split pieces, so updateRecordTrasformers on the last lines
			// receives the split array, not the caller's array.
			heads = ConvertersHelper.splitConvertersByLiteral(head,new String[]{"(-DELIM-)","(-START_DELIM-)","(-END_DELIM-)"});
			PatternsParser[] parsers = buildOnlineDBPatternsParser(heads);
			builder.setParsers(parsers);
			// The record builder gets the pattern of the whole unsplit head, while each parser
			// gets only its own piece.
			builder.setZalmerioPattern(head.getZalmerioPatternToEnd());
		}
		updateGlobalTrasformers(builder);
		updateRecordTrasformers(builder, heads);
		return builder;
	}
	protected void updateGlobalTrasformers(OnlineDBRecordBuilder builder){
		getGlobalTransformer();
	}
	protected void updateRecordTrasformers(OnlineDBRecordBuilder builder,ZalmerioConverter[] topTransformers){
		getRecordTransformer(topTransformers);
	}
	@Override
	public String BuildColumnsPattern(){
		if(columnsPattern == null){
			return "";
		}
		String zalmerioPattern = "";
		for (int i = 0; i < columnsPattern.length; i++) {
			zalmerioPattern += columnsPattern[i];
			zalmerioPattern += "(-DELIM-)";
		}
		// Columns {"a","b"} give "a(-DELIM-)b(-DELIM-)", with a delimiter after every column
		// including the last. An empty array gives "". ZALMERIO_PATTERN is only set when
		// columnsPattern is not null.
		if(zalmerioPattern == null || zalmerioPattern.equals("")){
			zalmerioPattern = "";
		}
		ZALMERIO_PATTERN = zalmerioPattern;
		return zalmerioPattern;
	}
	protected PatternsParser[] buildOnlineDBPatternsParser(ZalmerioConverter[] heads) throws Exception {
		PatternsParser[] parsers = new PatternsParser[heads.length];
		for (int i = 0; i < parsers.length; i++) {
			parsers[i] = new PatternsParser();
			parsers[i].setZalmerioPattern(heads[i].getZalmerioPatternToEnd());
			// IDs follow split order, for example "pattern_0" and "pattern_1" for two pieces.
			parsers[i].setID(new StringBuilder("pattern_").append(i).toString());
			// Each delimiter piece is split again at line ends, and each line becomes one
			// SubPatternParser.
			ZalmerioConverter[] subPatterns = ConvertersHelper.splitConvertersByEOL(heads[i]);
			SubPatternParser[] patterns= new SubPatternParser[subPatterns.length];
			for (int j = 0; j < patterns.length; j++) {
				patterns[j] = buildSubPatternParser(subPatterns[j]);
			}
			parsers[i].setSubPatterns(patterns);
			updateTrasformers(parsers[i],heads[i]);
		}
		return parsers;	
	}
}
