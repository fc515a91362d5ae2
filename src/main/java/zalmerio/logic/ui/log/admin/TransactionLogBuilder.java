/*
 * Configures a TransactionLogBrowsingManager that shows the transactions of one transaction
 * paradigm. setDataSessionRuntime supplies the view model and session id, and
 * setTransactionParadigmId derives the browser's id and name. updateBuilder parses the patterns
 * and builds the record mask. When a paradigm is set, the mask is extended with cloned columns
 * from each atomic routine's own log, and routinesToMaskColumns records the range each routine
 * occupies. The customization manager then hides column 0 and the appended columns, and its index
 * mapping is passed with the ranges to the TransactionRecordBuilder made in
 * createLinearRecordBuilder.
 */
package zalmerio.logic.ui.log.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.logic.FromTo;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionDataSource;
import zalmerio.logic.ui.log.data.transactions.TransactionLogBrowsingManager;
import zalmerio.logic.ui.log.data.transactions.TransactionRecordBuilder;

public class TransactionLogBuilder extends SimpleLogBrowserBuilder
{
	public static final String TRANSACTION_LOG_TYPE = "TRANSACTION_LOG_TYPE";
	public final static String TRANSACTION_LOG_BASE_ID = "TransactionLog";

	/**
	 * Names in pattern order. They are applied only when the mask has exactly this many columns.
	 */
	public static String[] columnNames = new String[]{ "TransactionId", "TransactionName",
			"ApplicationName", "Created", "Modified", "SystemState" };

	protected String transactionParadigmId;
	protected String sessionParadigmId;
	/**
	 * Column count of the mask built from the pattern, taken before routine columns are appended.
	 * Only columns below it can become visible unless createFullMask is set.
	 */
	private int baseTransRecordLength = 0;
	/**
	 * Maps a routine paradigm id to the FromTo range of its columns in the extended mask. Stays
	 * null when no paradigm id is set.
	 */
	private HashMap routinesToMaskColumns;
	/**
	 * Taken from the customization manager in initCustomizationManager. It is null before that
	 * runs.
	 */
	private int[] indexToPlace = null;
	protected TransactionTypeViewModel model;
	/**
	 * When true, initCustomizationManager makes every column visible, including column 0 and the
	 * routine columns.
	 */
	private boolean createFullMask = false;

	/**
	 * The constructor stores a TransactionLogBrowsingManager in logBrowser, which the casts in
	 * initLogBrowserManager rely on.
	 */
	public TransactionLogBuilder( TransactionLogBrowsingManager logBrowser )
	{
		this.logBrowser = logBrowser;
		setRecordPattern( createDefaultPattern() );
		setType( TRANSACTION_LOG_TYPE );
	}

	public TransactionLogBuilder()
	{
		this( new TransactionLogBrowsingManager() );
	}

	/**
	 * Call this before setTransactionParadigmId, which reads the session id through model to build
	 * logBrowserID.
	 */
	public void setDataSessionRuntime( DataSessionRuntime dataSessionRuntime )
	{
		model = TransactionTypeViewModelFactory.createTransactionTypeViewModel( dataSessionRuntime );
		sessionParadigmId = dataSessionRuntime.getDataSesParadigmId();
	}

	public DataSessionRuntime getDataSessionRuntime()
	{
		return model == null ? null : model.getDataSession();
	}

	/**
	 * Only heads[0] and patterns[0] are used. routinesToMaskColumns and indexToPlace must already
	 * be set by updateBuilder.
	 */
	protected LinearRecordBuilder createLinearRecordBuilder( ZalmerioConverter[] heads,
			MergeIndexing indexing ) throws Exception
	{
		TransactionRecordBuilder builder = new TransactionRecordBuilder();
		builder.setTransactionParadigmId( transactionParadigmId );
		builder.setDataSource( createTransactionDataSource() );
		builder.setZalmerioPattern( patterns[0] );
		builder.setRoutinesToMaskColumns( routinesToMaskColumns );
		builder.setColsMapping( indexToPlace );

		getTransformer( heads[0] );
		return builder;
	}

	protected TransactionDataSource createTransactionDataSource() throws Exception
	{
		TransactionDataSource result = new TransactionDataSource( model );
		result.setDataViewMode( 1 );
		result.setTransactionParadigmId( transactionParadigmId );
		// The cast picks the FilterCollection overload of filterDataSource for the null argument.
		result.filterDataSource( ( FilterCollection )null );
		return result;
	}

	/**
	 * With the defaults, "MM/dd/yyyy HH:mm:ss" plus "." plus "SSS" gives "MM/dd/yyyy
	 * HH:mm:ss.SSS".
	 */
	public String createDefaultPattern()
	{
		String format = Configuration.getInstance().getPropertiesManager().getProperty(
				"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss" );
		String formatMilliseconds = format + Configuration.getInstance().getPropertiesManager().getProperty(
				"htmlInputDateFormatMillisecondsSeperator", "." ) + "SSS";
		return createDefaultPattern( formatMilliseconds );
	}

	/**
	 * Six fields in the order of columnNames, with Created and Modified as timestamps, for example
	 * "{string}{string}{string}{timestamp,F}{timestamp,F}{string}" for the format F.
	 */
	public String createDefaultPattern( String timestamp )
	{
		String result = "{string}{string}{string}{timestamp," + timestamp + "}{timestamp,"
				+ timestamp + "}{string}";
		return result;
	}

	@Override
	protected void initRecordMask( RecordMask recordMask )
	{
		// Other column counts keep the names the parser gave.
		if( recordMask.getCulomnsNumber() == columnNames.length )
		{
			for( int i = 0; i < columnNames.length; i++ )
				recordMask.getMaskColumn( i ).setName( columnNames[ i ] );
		}
		super.initRecordMask( recordMask );
	}

	@Override
	protected void initLogBrowserManager()
	{
		// The default name is used only when setTransactionParadigmId has not set one.
		if( logBrowserName == null )
		{
			logBrowserName = TRANSACTION_LOG_BASE_ID;
		}

		super.initLogBrowserManager();
		logBrowser.setUsingProxy( false );
		logBrowser.setTailSupported( false );
		( ( TransactionLogBrowsingManager )logBrowser ).setTransactionParadigmId( transactionParadigmId );
		( ( TransactionLogBrowsingManager )logBrowser ).setSessionParadigmId( sessionParadigmId );
	}

	public void updateBuilder() throws ZalmerioBuilderException
	{
		try
		{
			// heads aliases headsConverter, so the parsed heads are stored back into the field. A
			// pattern that yields no head stops the build with its text in the message.
			ZalmerioConverter[] heads = headsConverter;
			for( int i = 0; i < heads.length; i++ )
			{
				if( heads[ i ] == null )
				{
					DefaultZalmerioParser parser = new DefaultZalmerioParser( patterns[ i ] );
					parser.parse();
					heads[ i ] = parser.getHead();
					if( heads[ i ] == null )
						throw new ZalmerioBuilderException( "Invalid pattern - " + patterns[ i ] );
				}
			}
			// setTransactionParadigmId normally sets logBrowserID. An id is generated only when it
			// has not been called.
			if( logBrowserID == null )
				setID( generateID() );

			setCharset( TransactionTypeViewModel.getCharSetForTransactionParadigm( transactionParadigmId ) );

			// Rebuilt so the current date format properties are used, not those read at
			// construction.
			setRecordPattern( createDefaultPattern() );

			initLogBrowserManager();

			BuildersColumnsInfo columnsInfo = buildColumnsInfo( heads );

			RecordMask mask = columnsInfo.getRecordMask();

			// Must be read before updateRecordMask appends routine columns, so it counts only the
			// transaction's own columns.
			baseTransRecordLength = mask.getCulomnsNumber();

			initLogBrowserManager();
			initRecordMask( mask );
			if( transactionParadigmId != null )
				updateRecordMask( mask );

			// Hides column 0, the transaction id.
			HashSet colsToHide = new HashSet();
			colsToHide.add( new Integer( 0 ) );

			// Runs after updateRecordMask so the column count includes routine columns. It also
			// sets indexToPlace for the record builder.
			initCustomizationManager( logBrowser, mask.getCulomnsNumber(), colsToHide );

			initFilterManager();

			initLinearRecordBrowser( heads, columnsInfo.getMergeIndexing() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Any failure is rethrown as ZalmerioBuilderException, keeping the cause.
			throw new ZalmerioBuilderException( e.getMessage(), e );
		}
	}

	/**
	 * Physical indexes are the identity, and visible columns get consecutive positions. Example:
	 * numColumns 8, baseTransRecordLength 6, hide {0} and createFullMask false give virtual
	 * [-1,0,1,2,3,4,-1,-1]. With createFullMask true they give [0..7].
	 */
	public void initCustomizationManager( LogBrowsingManager logBrowser, int numColumns, HashSet columnsToHide )
	{
		int[] physical = new int[ numColumns ];
		int[] virtual = new int[ numColumns ];
		int pos = 0;
		for( int i = 0; i < numColumns; i++ )
		{
			physical[ i ] = i;

			if( ( i < baseTransRecordLength && ( columnsToHide == null || !columnsToHide.contains( new Integer( i ) ) ) ) || createFullMask )
				virtual[ i ] = pos++;
			else
				virtual[ i ] = -1;
		}

		CustomizationManager custmang = new CustomizationManager();
		custmang.setCustomizationColumns( physical, virtual );
		indexToPlace = custmang.getIndexToPlace();
		logBrowser.setCustomizationManager( custmang );
	}

	public String getTransactionParadigmId()
	{
		return transactionParadigmId;
	}

	/**
	 * Example: paradigm "T1" with session id "S" gives logBrowserID "TransactionLog_T1_S". A found
	 * paradigm's name is joined after two spaces, because tName has its own leading space. An
	 * unknown paradigm leaves a trailing space: "TransactionLog T1 ".
	 */
	public void setTransactionParadigmId( String transactionParadigmId )
	{
		this.transactionParadigmId = transactionParadigmId;

		String dataSesId = ( getDataSessionRuntime() == null ) ? null : getDataSessionRuntime().getId();
		logBrowserID = TRANSACTION_LOG_BASE_ID + "_" + transactionParadigmId +
				( dataSesId == null ? "" : "_" + dataSesId );

		TransactionParadigm t = BrainConfigurationRepository.getRepository().getTransactionParadigmById(
				transactionParadigmId );
		String tName = t != null ? " " + t.getName() : "";

		logBrowserName = TRANSACTION_LOG_BASE_ID + " " + transactionParadigmId + " " + tName;
	}

	/**
	 * Example: a base mask of 6 columns and a first atomic routine whose log has 3 columns gives
	 * that routine the range 6..8, and the next routine starts at 9. A log with no columns gets
	 * from 6 and to 5, an empty range. Columns are cloned so renaming them as "name (log name)"
	 * leaves the atomic log's own mask unchanged.
	 */
	private void updateRecordMask( RecordMask transMask )
	{
		List maskCols = new LinkedList();
		for( int i = 0; i < transMask.getCulomnsNumber(); i++ )
			maskCols.add( transMask.getMaskColumn( i ) );

		routinesToMaskColumns = new HashMap();

		RoutineParadigm[] routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(
				transactionParadigmId );
		int lastPosInMaskColsList = maskCols.size();
		for( int i = 0; i < routineParadigms.length; i++ )
		{
			// Only atomic routines whose paradigm is an ZalmeRioAtomicParadigm add columns and a
			// range. Other routines are skipped.
			if( routineParadigms[ i ] instanceof AtomicRoutineParadigm )
			{
				AtomicRoutineParadigm arp = ( AtomicRoutineParadigm )routineParadigms[ i ];
				String atomicParadigmId = arp.getAtomicParadigmID();
				AtomicModelParadigm amp = ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(
						atomicParadigmId );
				if( amp instanceof ZalmeRioAtomicParadigm )
				{
					ZalmeRioAtomicParadigm xplgAtomicParadigm = ( ZalmeRioAtomicParadigm )amp;
					LogBrowsingManager atomicLbm = ( LogBrowsingManager )xplgAtomicParadigm.getLbm();
					RecordMask mask = atomicLbm.getRecordMask();
					FromTo fromTo = new FromTo();
					fromTo.setFrom( lastPosInMaskColsList );

					for( int j = 0; j < mask.getCulomnsNumber(); j++ )
					{
						MaskColumn mc = mask.getMaskColumn( j ).cloneMaskCol();
						mc.setName( mc.getName() + " (" + atomicLbm.getName() + ")" );
						maskCols.add( mc );
						lastPosInMaskColsList = maskCols.size();
					}

					fromTo.setTo( lastPosInMaskColsList - 1 );
					routinesToMaskColumns.put( routineParadigms[ i ].getId(), fromTo );
				}
			}
		}

		// Replaces the mask's columns with the original ones followed by all appended routine
		// columns.
		MaskColumn[] cols = ( MaskColumn[] )maskCols.toArray( new MaskColumn[ maskCols.size() ] );
		transMask.setColumns( cols );
	}

	/**
	 * An equals test of the paradigm id column against the current transactionParadigmId.
	 */
	private FilterCollection createTransactionTypeFilterCollection()
	{
		FilterCollection filterCol = new FilterCollection();

		StringFilter sf = new StringFilter();
		sf.setOperation( "equals" );

		int[] cols = new int[]{ TransactionRecordBuilder.PARADIGM_ID_COLUMN_INDEX };
		sf.setForColumns( cols );
		sf.setValue( getTransactionParadigmId() );

		filterCol.addFilter( sf );
		return filterCol;
	}

	public int getBaseTransRecordLength()
	{
		return baseTransRecordLength;
	}

	public boolean isCreateFullMask()
	{
		return createFullMask;
	}

	public void setCreateFullMask( boolean createFullMask )
	{
		this.createFullMask = createFullMask;
	}

	@Override
	protected void initFilterManager()
	{
		super.initFilterManager();
	}
}
