/*
 * Writes an aggregation result as delimited text lines to a timestamped file, then packs that file
 * into an archive and deletes the plain text copy. transformResult drives the work. It checks the
 * result and hasData, writes the header from createHeader, then loops on hasMoreData and
 * transformResultBlock, advancing currPosition by the block size each pass. Subclasses supply the
 * header, the end test and the row text. The formatter supplies delimiters, wrapping values and
 * the file suffix, so setFormatter must be called before transformResult.
 */
package zalmerio.eye.reports.agg.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.util.FileUtil;

public abstract class AggCaseResultTextTransformer extends AggCaseResultTransformer
{
	
	/**
	 * Public, static and not final, so other code can reassign the directory the plain text file
	 * is written to.
	 */
	public static String REPORTS_EXPORT_DIR = Configuration.ZALMERIO_ROOT_PATH+"temp/reports/export";
	protected static Logger log = Logger.getLogger(AggCaseResultTextTransformer.class);

    /**
     * Holds the archive file, not the text file, and is set only after the archive step succeeds.
     */
    protected File exportFile;
    protected AggCaseFormatter formatter;
	
	public AggCaseResultTextTransformer(AggCaseResult result)
	{
		super(result);		
	}
	

    public void transformResult()
    {
        if(getResult()==null)
            return;
    	if(!hasData())
            return;
    	reset();

    	File file = createTransformFile();
    	PrintWriter pw = null;
    	List list = null;
    	String line = null;
    	
    	try
    	{
    	    // Each line ends with a bare "\n" whatever the platform line separator is.
    	    pw = new PrintWriter(new FileOutputStream(file));	  	    	    

            //creates header line
            line = createHeader();
            // A null header writes no header line at all.
            if(line!=null)
                pw.write(line+"\n");
            
    	    //iterate
            while(hasMoreData())
    		{
                list = transformResultBlock();
                
                // A null list from a block is treated as an empty block, and null entries inside
                // it are skipped.
                for(int i=0;list!=null && i<list.size();i++)                                    
                {
                    line = (String)list.get(i);
                    
                    if(line!=null)
                        pw.write(line+"\n");
                }
                // Advances by the block size, not by the number of lines returned. With block size
                // 100 and 250 rows, the positions go 0, 100, 200 and then 300, which ends the loop
                // after three passes.
                currPosition += getBlockSize();
    		}
	    }
	    catch(Exception e)
	    {
	        // The exception is only logged, and the method still goes on to archive whatever was
	        // written.
	        log.error("Failed to created file "+file.getName());	       
	    }
	    finally
	    {
	        // Closing in finally releases the file handle even when writing throws, before the
	        // file is archived and deleted.
	        if(pw!=null)
	        {
	            pw.flush();
	            pw.close();
	        } 
	    }

        //******** zip file **********
        //archive file
        String fileName = String.valueOf(System.currentTimeMillis());

        // The archive goes to a separate directory under the temporary site root, and its name is
        // the current time in milliseconds.
        String archiveDir = ArchiveService.getTempSiteRootDir()+
                                 "/reports/export";
        File archDir = new File(archiveDir);        
        if(!archDir.exists())
            archDir.mkdirs();
            
        ArchiveService service = new ArchiveService(archiveDir,fileName);
        
        try
        {
            service.createArchive();
            // The empty parent path puts the entry at the archive's top level under the plain file
            // name.
            service.addFileToArchive(file, file.getName(),"");//create file with no parent dir
            service.closeArchive();
            // The plain text file is deleted only after the archive has been closed. If any step
            // throws, exportFile keeps its earlier value.
            FileUtil.deleteFile(file);            
            exportFile = service.getArchiveFile();
            
        }
        catch(Exception e)
        {
            log.error("failed to save report agg case export file "+ 
                        (exportFile==null ? "N/A" : exportFile.getName()),e);
            
        }        	
    }
    
    /**
     * Creates the header line with proper delimiters for the particular result
     * @return
     */
    protected abstract String createHeader();
    
    /**
     * Returns true if the result could produce next block of data
     * @return
     */
    protected abstract boolean hasMoreData();
    
    /**
     * Creates the export file in the reports export directory, named by the current time
     * @return
     */
    protected File createTransformFile()
    {
        // A long plus a String concatenates. For example, 12345 with suffix ".txt" gives
        // "12345.txt", unique only to the millisecond.
        File file = new File(REPORTS_EXPORT_DIR,   
                String.valueOf(System.currentTimeMillis()+getFilePostFix()));

        if(!file.getParentFile().exists())
        {
            file.getParentFile().mkdirs();
        }
        return file;
    }
    
    /**
     * This accessor and the ones below all delegate to the formatter and throw
     * NullPointerException while it is unset.
     */
    public String getDelim()
    {
        return formatter.getDelim();
    }
    
    public String getEmptyVal()
    {
        return formatter.getEmptyVal();
    }
    
    public String getPostVal()
    {
        return formatter.getPostVal();
    }
    
    public String getPreVal()
    {
        return formatter.getPreVal();
    }
    
    public HashMap getStrReplacments()
    {
        return formatter.getStrReplacments();
    }
    
    public String getDefPostFix()
    {
        return formatter.getDefPostFix();
    }
    
    public String getFilePostFix()
    {
        return formatter.getFilePostFix();
    }
    
    /**
     * Returns null until an archive has been created successfully.
     */
    public File getExportFile()
    {
        return exportFile;
    }
    
    /**
     * 
     * @return Returns the formatter.
     */
    public AggCaseFormatter getFormatter()
    {
        return formatter;
    }
    /**
     * 
     * @param formatter The formatter to set.
     */
    public void setFormatter(AggCaseFormatter formatter)
    {
        this.formatter = formatter;
    }
}
