/*
 * Turns submitted admin form parameters into log-collection settings: file or SSH locations with a
 * rotation policy and file-name pattern, database locations, storage policies, size constraints
 * and mail tasks. A last method builds a file location from an existing default one. Each
 * parameter name joins a fixed name with a caller-given suffix, so one form can hold several
 * sections. Missing input is recorded on the caller's ErrorModel instead of being thrown, and the
 * object is still returned. The request-based file-location builders call
 * getLocationInfoConstraints with the same suffix to attach optional size limits.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.storage.StoragePolicy;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.ZalmerioUtil;

public class LogCollectionAdminHelper
{
	 /**
	  * Added last to every file-name pattern built here, after any date and sequence placeholders.
	  */
	 public static final String FILE_NAME_SUFFIX = ".log";
	 public static final String COMPRESSED_FILE_NAME_SUFFIX = ".gz";
	
	 
	 protected static final Logger log = Logger.getLogger(LogCollectionAdminHelper.class);
	 
	 /**
	  * Uses "[FILE_NAME]" as the name, no writer type (so a plain FileLocationInfo) and no
	  * ErrorModel, so no missing-path error is recorded.
	  */
	 public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix){
		 return getFileLocationInfo(request, suffix, "[FILE_NAME]", null, null);
	 }

	 
	 /**
	  * Reads the compression and rotation fields under the same suffix as the basic fields.
	  */
	 public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix, String fileName, String writerType, ErrorModel errModel){
		 return getFileLocationInfo(request, suffix, suffix, fileName, writerType, errModel);
	 }

	 /**
	  * Builds a FileLocationInfo, or an SSHLocationInfo when writerType is "SshPacketWriter". The
	  * suffix keys the account, path and constraint fields, and advancedSuffix keys the
	  * compression and rotation fields. Example: rotateBy=byDate, dateRotation=daily,
	  * compress=true and fileName "app" give "app" + "_[date,yyyyMMdd]" + "_[SEQ]" + ".log".
	  */
	 public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix, String advancedSuffix, String fileName, String writerType, ErrorModel errModel){
		 if(suffix == null){
			 suffix = "";
		 }
		 FileLocationInfo fileLocInfo = null;
		 boolean isSsh = false;
		 if(writerType != null && writerType.equals("SshPacketWriter"))
		 {
			 fileLocInfo = new SSHLocationInfo();
			 isSsh = true;
		 }
		 else
			 fileLocInfo = new FileLocationInfo();
		 // The account field puts the suffix before the name, unlike the other fields, which add
		 // it after an underscore.
		 String accountId = request.getParameter( suffix + "AccountsList");
		 Account acc = ( accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null);
		 fileLocInfo.setAccount(acc);
		 if(isSsh && acc == null)
			 errModel.addError("No SSH account selected");
		 
		//default or custom
		 
		 String type = request.getParameter("infoType_" + suffix);		 
		 String path = request.getParameter("fullPath_" + suffix);
		 
		 // "default" replaces any entered path with the placeholder, so the empty-path check below
		 // passes.
		 if(type != null && type.equals("default"))
			 path = "[DEFAULT_COLLECTION_PATH]";
		 
		 if((path == null || path.length() == 0) && errModel != null){
			 errModel.addError("No " + (isSsh ? "SSH " : " ") + "path specified");
		 }
		 
		 // Only the exact string "true" turns compression on.
		 String compressStr = request.getParameter("compress_" + advancedSuffix);
		  
		 boolean compress = ((compressStr != null && compressStr.equals("true")) ? true : false);
		 // This stays as the name when rotateBy is absent, unrecognised, or byFileSize without a
		 // size, whatever fileName is, giving "[FILE_NAME].log".
		 String fileNamePattern = "[FILE_NAME]";
		 boolean addSeqPattern;
		 
		 String rotateBy = request.getParameter("rotateBy_" + advancedSuffix);
		 String dateRotation = request.getParameter("dateRotation_" + advancedSuffix);
		 String sizeRotationStr = request.getParameter("sizeRotation_" + advancedSuffix);
		 String sizeRotationUnitStr = request.getParameter("sizeRotationUnit_" + advancedSuffix);
		 FileRotationPolicy rotationPolicy = null;
		 addSeqPattern = false;
		 if(rotateBy != null){
			 if(rotateBy.equals("byDate")){
				 fileNamePattern = fileName;
				 rotationPolicy = new FileRotationPolicy(rotateBy);
				 rotationPolicy.setDateRotationType(dateRotation);
				 // Any other dateRotation value keeps the policy but adds no date part to the
				 // name.
				 if(dateRotation.equals("hourly"))
					 fileNamePattern += "_[date,yyyyMMddHH]";
				 else if(dateRotation.equals("daily"))
					 fileNamePattern += "_[date,yyyyMMdd]";
				 // compressed files are additionally rotated by size
				 if(compress){
					 addSeqPattern = true;
					 // The type is changed after construction, so compressed date rotation also
					 // rolls over at the fixed automatic size, and [SEQ] tells apart the files of
					 // one date period.
					 rotationPolicy.setRotationType("byDateAndFileSize");
					 rotationPolicy.setFileSize(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES);
					 rotationPolicy.setFileSizeUnit(FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);					 
				 }
			 }
			 else if(rotateBy.equals("byFileSize") && sizeRotationStr != null){
				 // Size rotation always numbers files with [SEQ], and the name gets no date part.
				 addSeqPattern = true;
				 fileNamePattern = fileName;
				 rotationPolicy = new FileRotationPolicy(rotateBy);
				 long sizeRotation = 0;
				 int sizeRotationUnit = 0;
				 // A missing or unparseable size leaves both size and unit at 0. If the size
				 // parses but the unit does not, the size keeps its value and the unit stays 0.
				 try{
					 sizeRotation = Long.parseLong(sizeRotationStr);
					 sizeRotationUnit = Integer.parseInt(sizeRotationUnitStr);
				 }catch(Exception e){}
				 rotationPolicy.setFileSize(sizeRotation);
				 rotationPolicy.setFileSizeUnit(sizeRotationUnit);
			 }
			 // Reached for any non-null rotateBy, so an unrecognised value passes a null policy.
			 fileLocInfo.setRotationPolicy(rotationPolicy);
		 }
			 
		 String fileNameSuffix = LogCollectionAdminHelper.FILE_NAME_SUFFIX;
		 if(addSeqPattern)
			 fileNamePattern += "_[SEQ]";
		 fileNamePattern += fileNameSuffix;
		 fileLocInfo.setCompress(compress);
		 fileLocInfo.setPath(path);
		 fileLocInfo.setFileNamePattern(fileNamePattern);
		 // Constraints use the basic suffix, not advancedSuffix, and are null when no limit was
		 // entered.
		 LocationInfoConstraints constraints = LogCollectionAdminHelper.getLocationInfoConstraints(request, suffix);
		 fileLocInfo.setConstraints(constraints);
		 return fileLocInfo;
	 }
	 

	 /**
	  * Reads the archive and delete ages with their time-unit codes. Each pair is parsed in its
	  * own try, so a bad archive value does not affect the delete value. An empty or unparseable
	  * age leaves age and unit at 0. An age that parses with a bad unit keeps the age and leaves
	  * the unit at 0.
	  */
	 public static StoragePolicy getStoragePolicy(HttpServletRequest request, String suffix) throws Exception{
		 if(suffix == null)
			 suffix = "";
		 String archiveFilesAgeStr = request.getParameter("archiveFilesAge_" + suffix );
		 String archiveAgeTimeUnitTypeStr = request.getParameter("archiveAgeTimeUnitType_" + suffix);
		 String deleteFilesAgeStr = request.getParameter("deleteFilesAge_" + suffix);
		 String deleteAgeTimeUnitTypeStr = request.getParameter("deleteAgeTimeUnitType_" + suffix);
		 long archiveFilesAge = 0, deleteFilesAge = 0;;
		 int archiveAgeTimeUnitType = 0, deleteAgeTimeUnitType = 0;
		 try
		 {			 
			 if(archiveFilesAgeStr != null && archiveFilesAgeStr.length() > 0)
			 {
				 archiveFilesAge = Long.parseLong(archiveFilesAgeStr);
				 archiveAgeTimeUnitType = Integer.parseInt(archiveAgeTimeUnitTypeStr);
			 }
		 }catch(Exception e)
		 {}
		 try
		 {			 
			 if(deleteFilesAgeStr != null && deleteFilesAgeStr.length() > 0)
			 {
				 deleteFilesAge = Long.parseLong(deleteFilesAgeStr);
				 deleteAgeTimeUnitType = Integer.parseInt(deleteAgeTimeUnitTypeStr);
			 }
		 }catch(Exception e)
		 {}
		 StoragePolicy policy = new StoragePolicy();
		 policy.setArchiveFilesAge(archiveFilesAge);
		 policy.setArchiveFilesTimeUnitType(archiveAgeTimeUnitType);
		 policy.setDeleteFilesAge(deleteFilesAge);
		 policy.setDeleteFilesTimeUnitType(deleteAgeTimeUnitType);
		 return policy;
	 }

	 /**
	  * Returns constraints only when a size with a non-zero unit, or a percentage, is given, and
	  * otherwise returns null. -1 marks an absent size or percent. Example: maxSize 10 with no
	  * unit and no percent returns null, while a percent alone returns constraints whose max size
	  * is -1. Parse failures here are not caught and reach the caller.
	  */
	 public static LocationInfoConstraints getLocationInfoConstraints(HttpServletRequest request, String suffix){
		 if(suffix == null)
			 suffix = "";
		 String maxSizeStr = request.getParameter("maxSize_" + suffix);
		 String sizeUnitTypeStr = request.getParameter("sizeUnitType_" + suffix);
		 String maxPercentStr = request.getParameter("maxPercent" + suffix);
		 long maxSize = -1;
		 int unitType = 0;
		 double maxPercent = -1;
		 if(maxSizeStr != null && maxSizeStr.length() > 0)
			 maxSize = Long.parseLong(maxSizeStr);
		 if(sizeUnitTypeStr != null && sizeUnitTypeStr.length() > 0)
			 unitType = Integer.parseInt(sizeUnitTypeStr);
		 if(maxPercentStr != null && maxPercentStr.length() > 0)
			 maxPercent = Double.parseDouble(maxPercentStr);
		 if((maxSize != -1 && unitType != 0) || maxPercent != -1){
			 LocationInfoConstraints constraints = new LocationInfoConstraints();
			 constraints.setMaxSize(maxSize);
			 constraints.setSizeType(unitType);
			 constraints.setMaxPercent(maxPercent);
			 return constraints;
		 }			 
		 return null;
	 }
	 
	 
	 /**
	  * Adds one error for each missing account, table name, create statement or insert statement,
	  * yet still returns the filled object. Spaces in the table name become underscores, and
	  * String.replaceAll swaps every match of the entered name in both statements, so "my logs"
	  * becomes "my_logs" in all three.
	  */
	 public static DbLocationInfo getDbLocationInfo(HttpServletRequest request, String suffix, ErrorModel errModel){
		 if(suffix == null)
			 suffix = "";
		 DbLocationInfo dbLocInfo = new DbLocationInfo();
		 String accountId = request.getParameter(suffix + "AccountsList");
		 if(accountId == null || accountId.length() == 0 || accountId.toLowerCase().equals("none"))
			 errModel.addError("No database account selected");
		 // An id of "none" is still looked up, and the result is cast to DBAccount.
		 DBAccount acc = ( accountId != null ? (DBAccount)AddressBook.getInstance().getAccountById(accountId) : null);
		 String tableName = request.getParameter("tableName_" + suffix);

		 // Keeps the entered name so it can be found in the statements after its spaces are
		 // replaced.
		 String tableNameOrg = tableName;
		 if(tableName == null || tableName.length() == 0)
			 errModel.addError("No database table entered");
		 else
			 tableName = ZalmerioUtil.replaceAll(tableName, " ", "_");
		 
		 String createStatement = request.getParameter("createStatement_" + suffix);
		 
		 if(createStatement == null || createStatement.length() == 0)
			 errModel.addError("No create statement entered");
		 else if(tableNameOrg != null)
			 createStatement = createStatement.replaceAll(tableNameOrg, tableName);
		 
		 String insertStatement = request.getParameter("insertStatement_" + suffix);
		 if(insertStatement == null || insertStatement.length() == 0)
			 errModel.addError("No insert statement entered");
		 else if(tableNameOrg != null)
			 insertStatement = insertStatement.replaceAll(tableNameOrg, tableName);
		 
		 dbLocInfo.setTableName(tableName);
		 dbLocInfo.setInsertStatement(insertStatement);
		 dbLocInfo.setCreateStatement(createStatement);
		 dbLocInfo.setAccount(acc);
		 return dbLocInfo;
	 }

	 /**
	  * Passes no ErrorModel, so no errors are recorded.
	  */
	 public static FileLocationInfo getChecksumFileLocationInfo(HttpServletRequest request, String suffix)
	 {
		 return getChecksumFileLocationInfo(request, suffix, null);
	 }
	 /**
	  * Returns null when the LogType field is missing or "none". SSH is chosen when the selected
	  * account's type is "ssh", not from a writer type. No rotation, compression or file-name
	  * pattern is set. The path comes from suffix + "FullPath_0".
	  */
	 public static FileLocationInfo getChecksumFileLocationInfo(HttpServletRequest request, String suffix, ErrorModel errModel)
	 {
		 if(suffix == null)
			 suffix = "";
		 String logType = request.getParameter(suffix + "LogType");
		 if(logType == null || logType.equals("none"))
			 return null;
		 FileLocationInfo fileLocInfo = null;
		 boolean isSsh = false;
		 String accountId = request.getParameter(suffix + "AccountsList");
		 Account acc = ( accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null);
		 if(acc != null)
		 {
			 String type = acc.getType();
			 if(type != null && type.equals("ssh"))
				 isSsh = true;
		 }
		 if(isSsh)
			 fileLocInfo = new SSHLocationInfo();
		 else
			 fileLocInfo = new FileLocationInfo();
		 fileLocInfo.setAccount(acc);
		 if(isSsh && acc == null)
			 errModel.addError("No SSH account selected");
		 
		 //default or custom
		 
		 String type = request.getParameter("infoType_" + suffix);		 
		 String path = request.getParameter(suffix + "FullPath_0");
		 
		 if(type != null && type.equals("default"))
			 path = "[DEFAULT_COLLECTION_PATH]";
		 
		 if((path == null || path.length() == 0) && errModel != null){
			 errModel.addError("No " + (isSsh ? "SSH " : " ") + "path specified");
		 }
		 fileLocInfo.setPath(path);
		 LocationInfoConstraints constraints = LogCollectionAdminHelper.getLocationInfoConstraints(request, suffix);
		 fileLocInfo.setConstraints(constraints);
		 return fileLocInfo;
	 }
	 
	 /**
	  * Takes the recipient from the "mailTo" parameter.
	  */
	 public static ArrayList getTasksFromRequest(HttpServletRequest request, ErrorModel errmodel)
	 {
		 return getTasksFromRequest(request, errmodel, "mailTo");
	 }
	 
	 /**
	  * Returns a list with one MailTask when the recipient field is non-empty, and an empty list
	  * otherwise. A subject of "CUSTOM" switches to the subjectCustom field, and a missing or
	  * empty subject falls back to the placeholder. The sender is always "systemAddress" and the
	  * body the "[MESSAGE]" placeholder.
	  */
	 public static ArrayList getTasksFromRequest(HttpServletRequest request, ErrorModel errmodel, String mailToParam)
	 {
		 
		 String mailTo = request.getParameter(mailToParam);
		 String mailSubject = request.getParameter("mailSubject");
		 ArrayList tasks = new ArrayList();
		 if(mailTo != null && mailTo.length() > 0)
		 {
			 MailTask task = new MailTask();
			 task.setToId(mailTo);
			 task.setFromId("systemAddress");
			 if(mailSubject != null && mailSubject.equals("CUSTOM"))
			 {
				 mailSubject = request.getParameter("subjectCustom");
			 }
			 if(mailSubject == null || mailSubject.length() == 0)
				 mailSubject = "[SECURITY_MANAGER_MAIL_SUBJECT]";
			 task.setSubject(mailSubject);
			 task.setBody("[MESSAGE]");
			 tasks.add(task);
		 }
		 return tasks;
	 }
	 
	 /**
	  * Builds a plain FileLocationInfo at the default collection path, named after fileName,
	  * taking its rotation settings and compression from defaultLocationInfo. Example: daily
	  * byDateAndFileSize with "app" gives "app_[date,yyyyMMdd]_[SEQ].log", and plain byDate gives
	  * "app_[date,yyyyMMdd].log". No constraints are attached.
	  */
	 public static FileLocationInfo createFileLocationInfoFromDefault(FileLocationInfo defaultLocationInfo, String fileName, ErrorModel errModel){
		 FileLocationInfo fileLocInfo = null;
		 boolean isSsh = false;
		 fileLocInfo = new FileLocationInfo();
		 String path = "[DEFAULT_COLLECTION_PATH]";
		 FileRotationPolicy defaultRotationPolicy = defaultLocationInfo.getRotationPolicy();
		 if(defaultRotationPolicy == null)
		 {
			 // Without a default policy, daily rotation with automatic size rotation is used.
			 defaultRotationPolicy = new FileRotationPolicy("byDateAndFileSize");
			 defaultRotationPolicy.setFileSize(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES);
			 defaultRotationPolicy.setFileSizeUnit(FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
			 defaultRotationPolicy.setDateRotationType("daily");			 
		 }
		 if(path == null || path.length() == 0){
			 errModel.addError("No " + (isSsh ? "SSH " : " ") + "path specified");
		 }
		 String fileNamePattern = "[FILE_NAME]";
		 boolean addSeqPattern = true;		 
		 String rotateBy = defaultRotationPolicy.getRotationType();
		 String dateRotation = defaultRotationPolicy.getDateRotationType();
		 // String.valueOf never returns null, so byFileSize always takes its branch and re-parses
		 // these numbers.
		 String sizeRotationStr = String.valueOf(defaultRotationPolicy.getFileSize());
		 String sizeRotationUnitStr = String.valueOf(defaultRotationPolicy.getFileSizeUnit());
		 FileRotationPolicy rotationPolicy = null;		 
		 // Stays true for byFileSize and for a null or unrecognised rotateBy, the last two giving
		 // "[FILE_NAME]_[SEQ].log".
		 addSeqPattern = true;
		 if(rotateBy != null){
			 if(rotateBy.equals("byDate") || rotateBy.equals("byDateAndFileSize")){
				 fileNamePattern = fileName;
				 rotationPolicy = new FileRotationPolicy(rotateBy);
				 rotationPolicy.setDateRotationType(dateRotation);
				 if(dateRotation.equals("hourly"))
					 fileNamePattern += "_[date,yyyyMMddHH]";
				 else if(dateRotation.equals("daily"))
					 fileNamePattern += "_[date,yyyyMMdd]";
				 addSeqPattern = rotateBy.equals("byDateAndFileSize");
				 if(addSeqPattern){
					 rotationPolicy.setFileSize(defaultRotationPolicy.getFileSize());
					 rotationPolicy.setFileSizeUnit(defaultRotationPolicy.getFileSizeUnit());
				 }
			 }
			 else if(rotateBy.equals("byFileSize") && sizeRotationStr != null){
				 fileNamePattern = fileName;
				 rotationPolicy = new FileRotationPolicy(rotateBy);
				 long sizeRotation = 0;
				 int sizeRotationUnit = 0;
				 try{
					 sizeRotation = Long.parseLong(sizeRotationStr);
					 sizeRotationUnit = Integer.parseInt(sizeRotationUnitStr);
				 }catch(Exception e){}
				 rotationPolicy.setFileSize(sizeRotation);
				 rotationPolicy.setFileSizeUnit(sizeRotationUnit);
			 }
			 fileLocInfo.setRotationPolicy(rotationPolicy);
		 }
			 
		 String fileNameSuffix = LogCollectionAdminHelper.FILE_NAME_SUFFIX;
		 if(addSeqPattern)
			 fileNamePattern += "_[SEQ]";
		 fileNamePattern += fileNameSuffix;
		 // Compression is copied from the default whatever rotation type is chosen.
		 boolean compress = defaultLocationInfo.isCompress();
		 fileLocInfo.setCompress(compress);
		 fileLocInfo.setPath(path);
		 fileLocInfo.setFileNamePattern(fileNamePattern);
		 return fileLocInfo;
	 }
}
