/*
 * Packs one log for export and restores it on import. scanEntityForPackInfo turns the log's
 * configuration file, a metaInfo properties entry and its transformed data files into PackInfo
 * entries, grouping the data files into Location_<i> folders, one per name expression of the log.
 * unpackFromData reads these back from an extracted directory and loads the log from its
 * configuration. It then picks the log's data directories from the unit's properties or from the
 * unpacked data, and gives the log a new id. It records old-to-new ids in a shared
 * PackingUnitIdsMaps so that accounts and merged logs can be remapped. The log must be set with
 * setLogBrowsingManager before scanning, and unpacking replaces it.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class LogPackingUnit extends PackingUnit {

	/**
	 * The log being packed; unpackFromData overwrites it with the log loaded from the package, and
	 * on import with a rebuilt local log.
	 */
	protected LogBrowsingManager lbm = null;
	/**
	 * Created only by scanEntityForPackInfo when data is packed; getCurrentStatus reads its
	 * progress.
	 */
	protected Transformer        tran = null;
	/**
	 * Prefix of the per-expression data folders; the i-th name expression's files go under
	 * Location_i.
	 */
	public static final String     LOCATION_DIR = "Location_";
	
	public void setLogBrowsingManager(LogBrowsingManager _lbm)
	{
		this.lbm = _lbm;
	}
	
	public LogBrowsingManager getLogBrowsingManager()
	{
		return this.lbm;
	}

	/**
	 * collects the configuration, meta info and data files of the log into packsList
	 */
	public void scanEntityForPackInfo()
	{
		File conf = null;
		try
		{
			status.setCurrentStatus("packing log " + lbm.getName()); 
			String f = SiteManagment.getInstance().getLogBrowserManagerFile( lbm.getId() );
			// Without a configuration file path nothing is packed, and confEntry and metaInfo keep
			// their earlier values.
			if ( f == null )
				return;
			conf = new File(f);
		}
		catch ( Exception e )
		{
			log.error( "Failed to get log", e );
			return ;
		}
		
		confEntry = new PackInfo();
		confEntry.file = conf;
		// Each entry sits under logs/<id>/, so the unpacker finds conf/metaInfo and data/ side by
		// side in the log's directory.
		confEntry.name = "logs/" + lbm.getId() + "/conf/" + conf.getName();
		confEntry.path = "logs/" + lbm.getId();
		
		metaInfo = new MetaInfo();
		metaInfo.name   = "logs/" + lbm.getId() + "/conf/" + "metaInfo";
		metaInfo.header = "Meta for " + lbm.getId();
		metaInfo.prop   = new Properties();
		// metaInfo records the configuration file's name under "conf"; unpackFromData uses it to
		// find that file again.
		metaInfo.prop.setProperty("type", getType());
		metaInfo.prop.setProperty("conf", conf.getName());

		if (! isOnlyConfiguration() )
		{
			
			tran = TransformationFactory.getTransformaerByType( TransformationFactory.TRAN_TYPE_FILE );
			tran.setLogBrowsingManager( getLogBrowsingManager() );
			tran.setStatus( getStatus() );
			// All data files are transformed first; only their results, not the raw source files,
			// are packed.
			tran.transformAllDataFile();
			
			File fl[] = tran.getTransformedDataAsFiles();			
			
			List nexprList = null;
			String type = lbm.getType();
			if ( type.equals("xmlLog") || type.equals("FtpXmlLog") ||
				 type.equals("HttpXmlLog"))
				nexprList = XMLLogAdminHelper.getLogNexprList( getLogBrowsingManager() );
			else
				nexprList = LogAdminHelper.getLogNerxprList( getLogBrowsingManager() );
			// The array fixes an index for each expression, which gives the Location_i folder
			// number. Two expressions that are equal as map keys share one list, so both folders
			// get the same files.
			NameExpression[] nexprIndxArr = nexprList != null ? new NameExpression[nexprList.size()] : null ;
			HashMap dirsMap = new HashMap();
			for ( int j = 0 ; nexprList != null && j < nexprList.size() ; j++ )
			{
				dirsMap.put( nexprList.get(j), new LinkedList() );
				nexprIndxArr[j] = (NameExpression)nexprList.get(j);
			}
			
			// Each file lands in at most one expression's list; files that no expression accepts
			// are not packed.
			for ( int i = 0 ; (fl != null) && (i < fl.length) ; i++ )
				insertFileToMapByNameExpr( dirsMap, fl[i] );
			
			//need to pack all of the data files.
			String root = getRootPath() == null ? "" : getRootPath();
			String path = root + "/" + lbm.getId() +"/data";
			PackInfo info = null;
			// A value of -1 means no age limit, giving a start time of 0. For example, a value of
			// 3600000 ms sets the cutoff to one hour ago, and the test below skips files last
			// modified before it.
			long strtFilesTime = getFilesFromLast() == -1 ? 0 : System.currentTimeMillis() - getFilesFromLast();
			for ( int i = 0; (nexprIndxArr != null) && ( i < nexprIndxArr.length ); ++i )
			{
				String locationDir = LOCATION_DIR + String.valueOf(i);
				NameExpression key = nexprIndxArr[i];
				List files = (List)dirsMap.get( key );
				for ( int j = 0 ; ( files != null ) && ( j < files.size() ) ; ++j )
				{	
					if (( getFilesFromLast() > 0 ) && ( strtFilesTime > ((File)files.get(j)).lastModified() ) )
						continue;
					
					info = new PackInfo();
					info.file = (File)files.get(j);
					info.name = "logs/" + lbm.getId() + "/data/" + locationDir + "/" + ((File)files.get(j)).getName();
					// With root path "r" and log id "7" this gives "logs/r/7/data".
					info.path = "logs/" + path;
					packsList.add( info );
				}
			}
		}
	}
	
	
	/**
	 * unpack the packed log from the given directory to its actual directories
	 * @param directory
	 * @throws Exception
	 */
	public void unpackFromData( String directory ) throws Exception
	{
		// Uses a fresh id map, so id changes are not shared with other units.
		unpackFromData(directory, new PackingUnitIdsMaps());
	}
	
	public void unpackFromData( String directory, PackingUnitIdsMaps idsMapping) throws Exception
	{
		File dirConf = new File( directory + "/conf/" );
		File dataDir = new File( directory + "/data/" );
		File metafile = new File( dirConf, "metaInfo" );
		// An archive may wrap the log in one extra top folder; if metaInfo is missing and the
		// directory holds exactly one entry, the code looks one level down before giving up.
		if ( !metafile.exists() )
		{
			File f = new File(directory);
			if ( f.exists() )
			{
				File[] files =  f.listFiles();
				if ( ( files != null ) && ( files.length == 1 ) )
				{
					directory = files[0].getAbsolutePath();
					dirConf =  new File( directory + "/conf/" );
					dataDir = new File( directory + "/data/" );;
					metafile = new File( dirConf, "metaInfo" );
				}
			}
			
			if ( !metafile.exists() )
				throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}
		FileInputStream fin = new FileInputStream( metafile );
		Properties prop = new Properties();
		prop.load( fin );
		fin.close();
		
		String configFile = prop.getProperty("conf");
		File confFile = new File( dirConf, configFile );
		String confDirPath = dirConf.getCanonicalPath();
		// The configuration file must resolve inside the conf directory after canonicalization, so
		// a "conf" value such as "../x.xml" is rejected. The separator suffix keeps a sibling such
		// as "conf2" from passing the prefix test.
		if ( !confFile.getCanonicalPath().startsWith( confDirPath.endsWith( File.separator ) ? confDirPath : confDirPath + File.separator ) )
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		SiteManagment mgmt = SiteManagment.getInstance();
		lbm = mgmt.getLogBrowserFromFile( confFile );
		
		ArrayList logDirectoryList = new ArrayList();
		if (getProperties() != null) {	
			String locationFromProp = getProperties().getProperty("log_" + lbm.getId());
			
			if ( locationFromProp != null && locationFromProp.length() > 0) {
				logDirectoryList.add(0, locationFromProp);
			} else {
				String numOfLocationsFromProp = "";
				for (int j = 0; j < 10; j++) {
					numOfLocationsFromProp = getProperties().getProperty("log_" + lbm.getId() + "_" + j);	
					if (numOfLocationsFromProp != null && numOfLocationsFromProp.length() > 0) {
						String[] propArr = numOfLocationsFromProp.split("\\*");
						if (propArr != null && propArr.length > 1 && propArr[0] != null && propArr[1] != null)
							logDirectoryList.add(propArr[1]);
					}
				}
			}
		}
		if (logDirectoryList == null || logDirectoryList.size() == 0) {
			logDirectoryList = new ArrayList();
			// Falls back to rewriting the log's configured directories with the global key/value
			// properties; this may return null or an empty list.
			logDirectoryList = getGlobalLogDirectoryList(lbm);
		}
		
		if (logDirectoryList != null && logDirectoryList.size() > 0) {
			for (int i=0; i< logDirectoryList.size(); i++) {
				String dir = (String)logDirectoryList.get(i);
				dir = StringUtil.replaceIpAddressInPath(dir);
				logDirectoryList.set(i, dir);
			}
		}
		
		// Rebuilding and re-identifying happen only when the loaded configuration image is not to
		// be kept as is, or when a new child is forced.
		if (( !isOverrideConfImage() )|| isForceCreateChild() )
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName(lbm.getName() );
			
			//on import, rebuild the log as a local log over the unpacked data
			LogBrowsingManager origLbm = null;
			try
			{
				// On import, a non-merged log is rebuilt as a local log over the unpacked data
				// directory, and the original is disposed after its settings are copied. If this
				// fails, the error is only printed and the loaded log is kept.
				if (this.isImport() && (! (lbm instanceof MergedLogBrowserManager)) )
				{
					LbmUtil.LbmUtilRequest request = new LbmUtil.LbmUtilRequest( dataDir.getAbsolutePath(), null, null );
					request.setGenerateLogData(true);
					builder = LbmUtil.createLocalLbm(lbm, request );
					builder.updateBuilder();
					origLbm = lbm;
					lbm = builder.getLogBrowserManager();
					LbmUtil.updateWithOrigLbm( lbm, origLbm );
					origLbm.dispose();
				}
			}
			catch ( Exception e1 )
			{
				e1.printStackTrace();
			}
			
			
			lbm.setImported ( this.isImport() );
			String type = lbm.getType();
			// Stores the old id to new id pair so that merged logs unpacked with the same map can
			// point at the new id.
			String newId = builder.generateID();
			if ( idsMapping.getLogIdsMapping() != null )
				idsMapping.getLogIdsMapping().put(lbm.getId(), newId);
			lbm.setID( newId );
			if ( isImport() && (! isOnlyConfiguration() ) && ((type != null) && (type.length() > 0 ) ) )
			{   
				// For simple and XML logs the directories become the unpacked data subfolders, one
				// per Location_i folder. SSH logs are changed only when directories came from
				// properties or global keys.
				if( type.equals( "SIMPLE_LOG_TYPE" ) )
				{
		        	logDirectoryList = getLogDataDirsList(dataDir.getAbsolutePath());
					LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
		        	
				}
				else if( type.equals( "xmlLog" ) )
				{			
					logDirectoryList = getLogDataDirsList(dataDir.getAbsolutePath());
					XMLLogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
				}
				else if( type.equals( "SSH_LOG_TYPE" ) && ((logDirectoryList != null ) && ( logDirectoryList.size() > 0 ) )  )
				{
					if ( lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource ) {
						IntervalAdminHelper.setSourceDirLocationList( lbm, logDirectoryList );
					} else {
						LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
					}	
				}
			}
			lbm.setRootDirectory(null);
		}
		
		// If the logDirectoryList not empty it override the list in
		// the configuration
		if ((logDirectoryList != null) && (logDirectoryList.size() > 0)) {
			String type = lbm.getType();
			if ((type != null) && (type.length() > 0)) {
				if (type.equals("SIMPLE_LOG_TYPE")) {
					LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);

				} else if (type.equals("xmlLog")) {
					XMLLogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
				} else if (type.equals("SSH_LOG_TYPE")) {
					if (lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource) {
						IntervalAdminHelper.setSourceDirLocationList(lbm, logDirectoryList);
					} else {
						LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
					}
				}
				
			}
		}
		
		// Each account the log uses is renamed only if an id for it was recorded earlier in the
		// shared map; otherwise its id stays.
		HashMap accountIdsMap = idsMapping.getAccountsIdsMapping();
		
		Account sshAccount = SshAdminHelper.getAccount(lbm);
		if ( sshAccount != null )
		{
			String newId = (String)accountIdsMap.get( sshAccount.getId() );
			if ( newId != null )
				sshAccount.setId( newId );
		}
		
		Account pumperAccount = IntervalAdminHelper.getAccount(lbm);
		if ( pumperAccount != null )
		{
			String newId = (String)accountIdsMap.get( pumperAccount.getId() );
			if ( newId != null )
				pumperAccount.setId( newId );
		}
		
		Account authAcc = LogAdminHelper.getAuthenticationAccount( lbm );
		if ( authAcc != null )
		{
			String newId = (String)accountIdsMap.get( authAcc.getId() );
			if ( newId != null )
			{
				authAcc.setId(newId);
			}
		}
		
		// The member log ids of a merged log are rewritten with the log id map as filled so far by
		// units sharing idsMapping, so what it contains depends on which logs were unpacked
		// before.
		if ( ( lbm != null ) && ( lbm instanceof MergedLogBrowserManager ) )
			MergeAdminHelper.updateLogIds( (MergedLogBrowserManager)lbm, idsMapping.getLogIdsMapping() );
		
		// The configuration entries are removed after loading. The conf directory delete succeeds
		// only if nothing else is left in it.
		metafile.delete();
		confFile.delete();
		dirConf.delete();
	}
	
	
	/**
	 * This method check if the dir of the log contains the property global_log_key
	 * and then change the global key part in the dir with the global value.
	 * @param lbm
	 * @return the changed dirs, null if there are no properties.
	 */
	protected ArrayList getGlobalLogDirectoryList( LogBrowsingManager lbm) {
		if ( lbm == null ) {
			return null;
		}
		
		Properties prop = getProperties();
		if (prop == null) {
			return null;
		}
		
		ArrayList dirList = new ArrayList();
		
		// For types other than the three below, the list stays empty and an empty result is
		// returned.
		ArrayList nexprList = new ArrayList();
		String type = lbm.getType();
		if( type.equals( "SIMPLE_LOG_TYPE" ) )
		{
			nexprList = LogAdminHelper.getLogNerxprList(lbm);
		}
		else if( type.equals( "xmlLog" ) )
		{			
			nexprList = XMLLogAdminHelper.getLogNexprList(lbm);
		}
		else if( type.equals( "SSH_LOG_TYPE" ) )
		{
			if ( lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource ) {
				nexprList = IntervalAdminHelper.getNexprList(lbm);
			} else {
				nexprList = LogAdminHelper.getLogNerxprList(lbm);
			}	
		}
		
		// For each expression, the first numbered key (1 to 999) found in its directory replaces
		// every occurrence with the matching value. For example, directory "/srv/old/app" with key
		// "old" and value "new" gives "/srv/new/app". Gaps in the numbering are skipped, and
		// expressions with no matching key add nothing, so the result can be shorter than the
		// expression list.
		for ( int j = 0 ; nexprList != null && j < nexprList.size() ; j++ )
		{
			boolean find = false;
			for (int count = 1; count < 1000; count++ ) {
				if (find || prop == null || prop.isEmpty()) {
					break;
				}
				
				String dir = ((NameExpression)nexprList.get(j)).getDirectory();
				String key = prop.getProperty("global_log_key_" + count);
				if ((key != null) && (key.length() > 0)) {
					if (dir.indexOf(key) >= 0) {
						String newDir = prop.getProperty("global_log_value_" + count);
						dir = ZalmerioUtil.replaceAll(dir, key, newDir);
						find = true;
						dirList.add(dir);
					}
				}
			}
		}
		
		return dirList;
	}


	
	/**
	 * This method check if the dir of the log contains the property global_log_key
	 * and then change the global key part in the dir with the global value.
	 * @param lbm
	 * @return changed dir, or null if no global_key matched.
	 */
	protected String getGlobalLogDirectory( LogBrowsingManager lbm) {
		if ( lbm == null ) {
			return null;
		}
		
		Properties prop = getProperties();
		if (prop == null) {
			return null;
		}
		
		String dir = null;
		String type = lbm.getType();
		if( type.equals( "SIMPLE_LOG_TYPE" ) )
		{
			dir = LogAdminHelper.getLogDirectory(lbm);
		}
		else if( type.equals( "xmlLog" ) )
		{			
			dir = XMLLogAdminHelper.getLogDirectory(lbm);
		}
		else if( type.equals( "SSH_LOG_TYPE" ))
		{
			if ( lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource ) {
				dir = IntervalAdminHelper.getSourceDirLocation(lbm);
			} else {
				dir = LogAdminHelper.getLogDirectory(lbm);
			}	
		}
		
		if (dir != null) {
			boolean find = false;
			// Keys are read in order until the first missing or empty key. Every key found in the
			// directory is applied to the text already rewritten, so several keys can apply one
			// after another. The rewritten directory is returned only if at least one key matched
			// before that gap.
			for (int count = 1; count < 1000; count++ ) {
				
				String key = prop.getProperty("global_log_key_" + count);
				if ((key != null) && (key.length() > 0)) {
					if (dir.indexOf(key) >= 0) {
						String newDir = prop.getProperty("global_log_value_" + count);
						dir = ZalmerioUtil.replaceAll(dir, key, newDir);
						find = true;
					}
				} else {
					if (find) {
						return dir;
					} else {
						return null;
					}
				}
			}
		} else {
			return null;
		}	
		
		return null;
	}
	
	public String getCurrentStatus() 
	{
		// Reports the transformer's progress; this is null before scanning or when only the
		// configuration was packed.
		if ( tran != null )
			return tran.getCurrentStatus();
		
		return null;
	}
	
	/**
	 * Returns the immediate subdirectories of path, such as data/Location_0 and data/Location_1.
	 * If there are none, it returns path itself; if path does not exist, it returns an empty list.
	 * listFiles gives no fixed order, so Location_0 need not come first.
	 */
	protected ArrayList getLogDataDirsList( String path )
	{
		ArrayList dirsList = new ArrayList();
		File root = new File( path );
		if ( ( root != null ) && root.exists() )
		{
			File[] filesArr = root.listFiles();
			for ( int i = 0 ; ( filesArr != null ) && ( i < filesArr.length ) ; i++ )
			{
				if ( ( filesArr[i] != null ) && ( filesArr[i].isDirectory() ))
					dirsList.add( filesArr[i].getPath() );
			}
			if ( dirsList.size() == 0 )
				dirsList.add( root.getPath() );
			
			return dirsList;
		}
		else 
			return dirsList;
	}
	
	protected void insertFileToMapByNameExpr( HashMap dirsMap, File f )
	{
		if ( ( f == null ) || ( dirsMap == null ) || ( dirsMap.isEmpty() ) )
			return;
		
		Iterator it = dirsMap.keySet().iterator();
		// HashMap iteration order is unspecified, so when several expressions accept a file, which
		// one gets it depends on that order; the loop stops at the first match.
		while ( it.hasNext() )
		{
			NameExpression nexpr = (NameExpression)it.next();
			if ( ( nexpr != null ) && nexpr.accept(f) )
			{   
				boolean acceptDir = false;
				// Directory-pattern expressions check the file path to their own depth. Otherwise
				// the file's parent must equal the expression's root path, compared with forward
				// slashes and a trailing slash, for example "C:\logs" becomes "C:/logs/".
				if ( nexpr.isDirPatten() )
					acceptDir = nexpr.acceptDirForDepth( f.getPath() );
				else
				{
					String dirName = f.getParent().replaceAll("\\\\", "/");
					dirName = ( dirName.endsWith("/") ? dirName : dirName + "/" );
					acceptDir = dirName.equals( nexpr.getRootPath().replaceAll("\\\\", "/") );
					if ( !acceptDir ) 
					{
					   // A relative root path matches only after it is made absolute against the
					   // working directory.
					   File nexprFullDir = new File( nexpr.getRootPath() );
					   if ( nexprFullDir != null )
					   {
						   String nexprFullDirStr = nexprFullDir.getAbsolutePath().replaceAll("\\\\", "/");
						   nexprFullDirStr = ( nexprFullDirStr.endsWith("/") ? nexprFullDirStr : nexprFullDirStr + "/" );
					       acceptDir = dirName.equals( nexprFullDirStr );
					   }
					}
				}
				
				if ( !acceptDir )
					continue;
				List l = (List) dirsMap.get(nexpr);
				if ( l == null )
					l = new LinkedList();
				l.add(f);
				break;
			}
		}
	}
}
