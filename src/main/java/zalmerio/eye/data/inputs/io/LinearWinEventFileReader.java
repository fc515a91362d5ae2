/*
 * Presents a Windows event log file as text lines to the linear file reader framework. setFile
 * picks the log type from the file name, then creates a WinEventDataSource for the file and a
 * WinEventRecordBuilder bound to it. readLine and prevLine ask that builder for the next or
 * previous record and join its fields with tabs. Positioning counts record lines, not bytes: the
 * seek methods, getPointer and getCurrentLineNumber all go to the data source input, so setFile
 * must run before any of them. The byte-level reads here return -1, so the hex and number helpers
 * built on read get no bytes from this class.
 */
package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class LinearWinEventFileReader extends LinearFileReader
{
	static Logger log = Logger.getLogger( LinearFileDynamicByteReader.class ) ;
		
	/** minimum buffer to read every time */
	public static final int MIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.dynamiicBteReader.minReadBlock", 1000000 );
	/** minimum percent block of buffer size to be readed */
	public static final int MIN_PERCENT_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.dynamiicBteReader.minPercentBlock", 10 );
	/** maximum buffer to read every time */
	public static final int MAX_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.dynamiicBteReader.maxReadBlock", 10000*1000 );
	/** matual reading block of buffer size in Admin (in case of errors no uncompressed size) */
	public static final int ADMIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.dynamiicBteReader.adminReadBlock", 10000 );
	/** minimum divised block of buffer size to be readed */
	public static final int MIN_DIVISION_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.dynamiicBteReader.minDivisionBlock", 10000 );
	/**
	 * 2^32 - 1 (4294967295), the largest unsigned 32-bit value; the 2L operand widens
	 * Integer.MAX_VALUE to long before the multiply, so nothing overflows.
	 */
	public static final long MAX_UNCOMPRESSED_SIZE = Integer.MAX_VALUE*2L + 1;
	 
	protected byte[] buffer;
	protected long startBuffer;
	protected long endBuffer;
	protected long pointer;
	/**
	 * Starts at the configured MIN_READ_BLOCK; in this class only setReadingBlock changes it.
	 */
	protected int readingBlock = MIN_READ_BLOCK;
	protected long lastLength = -1;
		
	protected WinEventRecordBuilder winEventRecordBuilder;
	
	protected WinEventDataSource winEventDs;
	protected int[] colIndexesInUse = null;
	
	protected RecordMask recordMask;
	
	/**
	 * Formats Date fields when records become text, including milliseconds, unlike the pattern
	 * given to the record builder in setFile; SimpleDateFormat is not synchronized, so one reader
	 * should not format from several threads at once.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
	
	public LinearWinEventFileReader()
	{
	}

	public LinearWinEventFileReader(File f)
	{
		super(f);
	}
	
	/**
	 * The parent finalizer runs first, then dispose releases the event data source.
	 */
	public void finalize() throws Throwable
	{
		super.finalize();
		dispose();
	}

	/**
	 * Builds a new event source and record builder for each file and resets pointer, line counter
	 * and lastLength, so one reader can be pointed at another file; the line counter starts at 0
	 * only when updateLines is set, otherwise at -1.
	 */
	public void setFile(File f, String type)
	{
		super.setFile(f, type);
		// Only this lower-cased name is matched against the log type signatures. The signatures
		// are lower-cased before matching, so the match ignores case.
		String fn = f.getName().toLowerCase();
		// Rebuilt from parent directory and name, so the path handed to the data source is
		// absolute even when f was relative.
		String fileName = new File(f.getParentFile(), f.getName()).getAbsolutePath();
		int index = fileName.indexOf("?");
		if(index != -1)
			f = new File(fileName.substring(0, index));
		
		String logType = getLogType(fn);
		
		winEventDs = new WinEventDataSource();
		winEventDs.setInputSource("", fileName, logType);
        
		winEventRecordBuilder = new WinEventRecordBuilder();
		winEventRecordBuilder.setDataSource(winEventDs);
		// Records are parsed with a second-resolution date pattern and tab-separated fields.
		winEventRecordBuilder.setZalmerioPattern(WinEventLogBuilder.createDefaultPattern("MM/dd/yyyy HH:mm:ss", "{tab}"));
		
		pointer = 0;
		currentLineNumber = updateLines ? 0 : -1;
		lastLength = -1;
	}	
	
	/**
	 * Tries Application, System and Security in that order and returns the first type whose
	 * signatures occur in the name, falling back to Application; each signature list comes from
	 * configuration and defaults to the type name itself. With default settings,
	 * app-system-security.evt contains system, which is tried before security, so it gets System;
	 * backup.evt matches nothing and gets Application.
	 */
	protected String getLogType(String fileName)
	{
		String logType = "Application";
		String fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.applicationFileNameSignature", logType);
		
		if(isFileNameOfLogType(fileName, fileSignature, logType))
			return logType;
		
		logType = "System";
		fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.systemFileNameSignature", logType);
		if(isFileNameOfLogType(fileName, fileSignature, logType))
			return logType;
		
		logType = "Security";
		fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.securityFileNameSignature", logType);
		if(isFileNameOfLogType(fileName, fileSignature, logType))
			return logType;
		
		return "Application";
	}
	
	/**
	 * Signatures are comma-separated and matched as plain substrings of the lower-cased name
	 * without trimming, so the list "sys, sec" yields the signature " sec" with its leading space;
	 * a null or empty list never matches.
	 */
	protected boolean isFileNameOfLogType(String fileName, String fileSignature, String logType)
	{
		if(fileSignature == null || fileSignature.length() <= 0)
        	return false;
        	
        String[] signatures = fileSignature.split(",");
        for(int i=0; i<signatures.length; i++)
        	if(fileName.indexOf(signatures[i].toLowerCase()) != -1)
        		return true;
        
		return false;
	}

    @Override public String prevLine() throws IOException
    {
    	// Both directions return one record as a tab-joined line, or null when the builder has no
    	// record; the flags of readLine are not used.
    	Record record = winEventRecordBuilder.buildPrevRecord();
    	if(record != null)
    		return getStringFromRecord(record);
    	return null;
    }
	
	public String readLine(boolean forwardReadingOnly, boolean keepTerminatingChars)	throws IOException
	{
    	Record record = winEventRecordBuilder.buildNextRecord();
    	if(record != null)
    		return getStringFromRecord(record);
		
		return null;
		
	}

	/**
	 * Same text form as getStringFromRecord, but for a LogDataSourceResult whose value is an
	 * Object[]: a Date, 4624 and Audit become the date with milliseconds, a tab, 4624, a tab,
	 * Audit. A null array gives null rather than an empty line.
	 */
	protected String getStringFromLogDataSourceResult(LogDataSourceResult logDsResult)
	{
		StringBuffer sb = new StringBuffer();
		
		Object[] fields = (Object[])logDsResult.getValue();
		
		if(fields == null)
			return null;
		
		for(int i=0; i<fields.length; i++)
		{
			String s = "";
			if(fields[i] instanceof Date)
				s = sdf.format((Date)fields[i]);
			else
				s = fields[i].toString();
			if(i > 0)
				sb.append("\t");
			sb.append(s);
		}
		
		return sb.toString();
	}
	
	/**
	 * Fields in record order, Dates through sdf and others through toString, separated by tabs;
	 * null when the record has no field array.
	 */
	protected String getStringFromRecord(Record record)
	{
		StringBuffer sb = new StringBuffer();
		Object[] fields = record.getAllFields();
		if(fields == null)
			return null;
		
		for(int i=0; i<fields.length; i++)
		{
			String s = "";
			if(fields[i] instanceof Date)
				s = sdf.format((Date)fields[i]);
			else
				s = fields[i].toString();
			if(i > 0)
				sb.append("\t");
			sb.append(s);
		}
		
		return sb.toString();
	}
	
	/**
	 * Disposes all resources
	 */
	public void dispose()
	{
		// Parent resources go first, then the event data source, which exists only once setFile
		// has run.
		super.dispose();
		
		if(winEventDs != null)
			winEventDs.dispose();
	}		    
	
	@Override public byte readByte0() throws IOException { return -1; }

    /**
     * Steps back one byte at a time with the inherited prevByte and lowers the line counter for
     * each newline passed when line updating is on. Errors are logged with the position and
     * amount, not rethrown.
     */
    public void goBack(int amount)
    {
        try
        {
            for(int i=amount; i>0; i--)
            {
                byte b = prevByte();
                if((char)b == '\n')
                    if(isUpdateLines())
                        currentLineNumber--;
            }
        }
        catch(Exception e)
        {
            log.error("failed to go back - pointer="+pointer+"; amount="+amount+"; startBuffer="+startBuffer, e);
        }
    }

    @Override public byte readByte() throws IOException { return -1; }

    @Override public int read(byte[] bytes) throws IOException { return -1; }
	
	// it is not checked where is yet - if it's ok or should be added methods readLineForDisplay, etc...
	@Override public long getPointer() throws IOException { return getCurrentLineNumber(); }

	@Override public void seekToLine(int lineNumber) throws IOException
	{
		winEventDs.getInput().seekToLine(lineNumber);
	}
	
	/** Seek by pos or, if pos is negative, by line */
    @Override public void seek(long pos, int lineNumber) throws IOException
    {
    	// Both arguments are taken as line numbers; pos wins when non-negative and is cut to int.
    	if(pos >= 0)
    		winEventDs.getInput().seekToLine((int)pos);
    	else if(lineNumber >= 0)
    		winEventDs.getInput().seekToLine(lineNumber);
    }
    
    /** Returns the current line number */
    @Override public int getCurrentLineNumber()
    {
    	return winEventDs.getInput().getLineNumber();
    }
	
	@Override public long length() throws IOException { return winEventDs.getSize(); }
	@Override public long getSize() throws Exception { return winEventDs.getSize(); }
	
	@Override public void seek(long pos) throws IOException
	{
		// Connects the data source before seeking, which seekToLine and seek(long, int) do not do.
		winEventDs.connectAuthMedia();
		winEventDs.getInput().seekToLine((int)pos);
	}
	
	@Override public void seekToEnd() throws IOException
	{
		winEventDs.connectAuthMedia();
		winEventDs.getInput().goToEnd();
	}
	
	public int getReadingBlock(){ return readingBlock; }
	public void setReadingBlock(int readingBlock){ this.readingBlock = readingBlock; } 
	/**
	 * absOffest is an absolute offset; subtracting startBuffer maps it into the buffer, so offset
	 * 1500 with startBuffer 1000 reads from index 500.
	 */
	public String getStringFromBuffer(int absOffest, int len){ return new String(buffer, absOffest - (int)startBuffer, len); }
	
	@Override protected void updateByDataViewMode(){}
	
    /**
     * Reads numBytes through read and, when reverse is set, flips their order before hex encoding;
     * -1 from read gives null.
     */
    public String readHex(boolean reverse, int numBytes) throws Exception
	{
		byte[] bytes = new byte[numBytes];
		int read = read(bytes);
		if(read == -1)
			return null;

		if(reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		return ZalmerioUtil.bytesToHex(bytes);
	}
	
	/**
	 * readInt, readLong and readShort take the same steps with 4, 8 and 2 bytes and use -1 as the
	 * end-of-data value.
	 */
	public int readInt(boolean reverse) throws Exception
	{
		byte[] bytes = new byte[4];
		int read = read(bytes);
		if(read == -1)
			return -1;

		if(reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		return FileUtil.readInt(bytes);
	}

    public long readLong(boolean reverse) throws Exception
    {
        byte[] bytes = new byte[8];
        int read = read(bytes);
        if(read == -1)
            return -1;

        if(reverse)
            bytes = FileUtil.updateReverseBytes(bytes);
        return FileUtil.readLong(bytes);
    }

	public int readShort(boolean reverse) throws Exception
	{
		byte[] bytes = new byte[2];
		int read = read(bytes);
		if(read == -1)
			return -1;

		if(reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		return FileUtil.readShort(bytes);
	}	
	
	public int[] getColIndexesInUse(){ return colIndexesInUse; }
	public void setColIndexesInUse(int[] colIndexesInUse){ this.colIndexesInUse = colIndexesInUse; }
}
