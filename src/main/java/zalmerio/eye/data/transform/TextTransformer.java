/*
 * Base for transformers that write their output as text lines into a temp file. transformDataFile
 * turns off proxy use and masking, on the log browsing manager or on a separate one fetched for
 * the same id. It then writes the header, each page of 500 entries through transformModel, and the
 * footer, and afterwards restores the original manager's position and settings. The written file
 * is kept in fileList for getTransformedDataAsFiles, which gives an empty array after a failure.
 */
package zalmerio.eye.data.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.ui.grid.GridTableModel;

public abstract class TextTransformer extends Transformer {

	protected transient Logger log = Logger.getLogger(TextTransformer.class);
	
	protected String defPostFix = ".txt";
	
	/**
	 * Starts as defPostFix; subclasses such as the XML one replace it through setFilePostFix.
	 */
	protected String filePostFix = defPostFix;
	
	/**
	 * Holds the single file from the last run, or an empty array when that run failed or had no
	 * manager.
	 */
	protected File[] fileList;
	
	public TextTransformer () {
		super();
	}
	
	public void setFilePostFix (String pf) {
		this.filePostFix = pf;
	}
	
	public String getFilePostFix () {
		return this.filePostFix;
	}
	
	/**
	 * Gives the rows at the manager's current position, read with its default leap, or an empty
	 * list when there is no manager or no model.
	 */
	public List transformCurrentData() {
		
		LogBrowsingManager lb = getLogBrowsingManager();
		
		if (lb==null)
			return new ArrayList ();
		
		RecordsMaskTableModel model = lb.getCurrentEntries (lb.getDefaultLeap());
		
		if (model!=null)
			return transformModel (model);
		else
			return new ArrayList ();
	}

	public void transformAllDataFile() {
		transformDataFile (true);
	}

	public void transformDataFile() {
		transformDataFile (false);
	}

	/**
	 * With allDataFile true, reading starts at the first entries; with false, it starts at the
	 * current position.
	 */
	protected void transformDataFile(boolean allDataFile) {
		LogBrowsingManager lb = getLogBrowsingManager();
		LogBrowsingManager lbn = null;
		
		if (lb==null) {
			fileList=new File[0];
			return;
		}
		
		
		String id = lb.getId();
		
		DataReference dataRef = null;
		
		boolean maskData = lb.isMaskData();
		boolean isUsingProxy=lb.isUsingProxy();
		
		
		try {
			// The position is saved so the manager can return to it after rendering; any exception
			// leaves it null.
			dataRef = lb.getDefaultLinearDataBuilder().getDataBuilderReference();
		} catch (Exception e) {}
		
		// Without a reference to return to, work on a separate browsing manager
		if(dataRef==null){
			try {
				// A manager for the same id, with background use turned off on its data source. If
				// fetching it fails, lb is used instead; if only the data source call fails, the
				// fetched manager is kept.
				lbn =SiteManagment.getInstance().getLogBrowserManager(id);
				lbn.getDefaultLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
			} catch(Exception e){
				if(lbn==null){
					lbn=lb;
				}
			} 
		}
		
		
		try {
			if(lbn!=null){
				// Copies the active filter so that the separate manager renders the same filtered
				// rows.
				String fid=lb.getFilterManager().getActiveFilterId();
				lbn.getFilterManager().setActiveFilterId(fid);
				lbn.setUsingProxy(false);
				lbn.setMaskData(false);
			} else {
				lb.setUsingProxy(false);
				lb.setMaskData(false);
			}
		} catch (Exception e) {
			fileList=new File[0];
			return;
		}

		File data = createFileForData(id);
		
		if (data==null) {
			fileList=new File[0];
			return;
		}
		
		// The file is listed before rendering; renderLogToFile empties the list again if writing
		// fails.
		fileList = new File[1];
		fileList[0]=data;
		
		renderLogToFile (data,lbn==null?lb:lbn,allDataFile);
		
		// Settings are restored only on the original manager. Masking is set back only when it was
		// on, because when it was off it already holds its old value.
		if(lbn==null || lbn==lb){
			try {
				if(dataRef!=null)
					lb.getDefaultLinearDataBuilder().goToDataBuilderReference(dataRef);
			} catch (Exception e2) {
				log.error("Failed to return to data builder", e2);
			}
			lb.setUsingProxy(isUsingProxy);
			if(maskData){
				lb.setMaskData(maskData);
			}
		}
						
	}
	
	/**
	 * Reads pages of 500 entries until a page is empty or the event limit is passed; a limit of
	 * zero or less means no limit. Example with a limit of 1200: two pages write 1000 lines, the
	 * third writes rows 1001 to 1200, and on the next row the count reaches 1201, which breaks the
	 * loop and ends the outer one.
	 */
	private void renderLogToFile (File datfile,LogBrowsingManager lb,boolean allDataFile) {
			int leap = 500;
		
		RecordsMaskTableModel model = null;
		
		if (allDataFile) {
			model = lb.getFirstEntries (leap);
		} else {
			model = lb.getCurrentEntries (leap);
		}
		
		long numEvents = 0;
		
		try {
			
			PrintWriter out = null;
			
			// Uses the manager's charset when it has one, else the platform default.
			if (lb.getCharset()!=null)
				out = new PrintWriter (new OutputStreamWriter (new FileOutputStream(datfile),lb.getCharset()));
			else
				out = new PrintWriter (new OutputStreamWriter (new FileOutputStream(datfile)));
			
			// The header gets the first page, so it can see the columns before any row is written.
			writeHeaderToFile (out,model);
			
			while (model.getRowCount()>0 && (maxEventsToTransform<=0 || numEvents<=maxEventsToTransform) ) {
				
				List list = transformModel (model);
				
				for (int i=0; i<list.size(); i++) {
					numEvents++;
					
					if (maxEventsToTransform>0 && numEvents>maxEventsToTransform) {
						break;
					}	
					
					out.println (list.get (i));
				}
				
				out.flush();
				model = lb.getNextEntries(leap);				
			}
			
			writeFooterToFile (out);
			
			out.close();
		} catch (Exception e) {
			// Errors are logged and the file is not listed as a result.
			fileList=new File[0];
			log.error ("Failed to renderLogToFile",e);
		}		
	}	
	
	private File createFileForData (String name) {
		
		try {
			File archdir =  new File (ArchiveService.getTempSiteRootDir());			
			// File.createTempFile throws for a prefix shorter than three characters, so such an id
			// makes this return null.
			return File.createTempFile(name,getFilePostFix(),archdir);
		} catch (Exception e) {
			log.error ("Failed to create file data",e);
			return null;
		}
	}	
	
	public File[] getTransformedDataAsFiles() {
		// Before any run the field is null, so an empty array is returned instead.
		if(fileList==null)
			return new File[0];
		return fileList;
	}
	
	public abstract List transformModel(RecordsMaskTableModel model);
	public abstract List transformModel(GridTableModel model);

	public abstract void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model);
	public abstract void writeHeaderToFile(PrintWriter out, GridTableModel model);
	
	public abstract void writeFooterToFile(PrintWriter out);

}
