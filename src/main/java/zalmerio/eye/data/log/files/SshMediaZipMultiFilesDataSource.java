/*
 * Builds a file list for SSH media in which archives on the remote host are replaced by those of
 * their inner entries that pass a per-location secondary filter. The secondary location infos are
 * indexed by each file's location class index. They are filled from the ZipConfig XML element in
 * setConfiguration, or from name expressions in updateSeconderyLocationsInfoList. getFileList0
 * takes the parent's listing and expands each file through getFileListFromZip. It caches each
 * result under the archive path, then sorts the merged list with dateCompare.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.log.external.MediaInnerTarFile;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.XMLUtil;

/**
 * Multi-files data source over SSH media which also lists the entries
 * inside archive files found on the remote host, filtered by secondary
 * name expressions.
 */
public class SshMediaZipMultiFilesDataSource extends SshMediaMultiFilesDataSource
{

	static final long serialVersionUID = 1781602977700051082L;
	public static final String ZIP_CONFIG_ELE = "ZipConfig";
	/**
	 * Stores each saved name expression's list position, so that null slots skipped on save don't
	 * shift later entries on load.
	 */
	public final static String CORRELATE_NAMEEXP_INDX = "correleateNexprIndx";
	public final static String SECONDERY_LIST_SIZE = "seconderyListSize";
	/**
	 * Maps an archive path to its ZipFilesInfo. getFileList0 reuses the entry while the recorded
	 * lastModified still matches, so unchanged archives are not listed again.
	 */
	protected HashMap zipsList = new HashMap();
	/**
	 * Addressed by a file's location class index. Slots may be null, and getFileListFromZip
	 * answers a null slot with no inner entries.
	 */
	protected ArrayList seconderyLocationInfoList = new ArrayList();
	

	/**
	 * Returns the runtime class name, so each subclass gets its own key.
	 */
	protected String getInstanceKey()
	{
		return getClass().getName();
	}
	/**
	 * Creates a Configuration element for this class instance.
	 * @param doc The configuration element is created by using the document passed.
	 * @return Element the created configuration element.
	 */
	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		
		Element elem = doc.createElement(ZIP_CONFIG_ELE);
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;
		// Null slots and infos without a name expression are skipped, but the index attribute and
		// the saved size let setConfiguration rebuild the positions. For example, [A, null, B]
		// writes A with index 0, B with index 2, and size 3.
		for(int i=0;i<seconderyLocationInfoList.size();i++)
		{
			locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get(i);
			if(locationInfo == null){
				continue;
			}
			nexpr = locationInfo.getNexpr();
			if(nexpr == null){
				continue;
			}
			Element nexprElem = nexpr.getConfiguration(doc);
			
			nexprElem.setAttribute(CORRELATE_NAMEEXP_INDX,String.valueOf(i));
			elem.appendChild(nexprElem);
			
		}
		elem.setAttribute(SECONDERY_LIST_SIZE,Integer.toString(seconderyLocationInfoList.size()));
		
		e.appendChild(elem);
		return e;
		
	}
	
	public void setConfiguration(Element e)
	{
		Element elem = XMLUtil.getElementByTagName(e,ZIP_CONFIG_ELE);
		// Saved so that it can be restored after the parent configuration has run.
		boolean overrideDoUpdateOnInit = isOverrideDoUpdateOnInit();
		List nodeList = XMLUtil.getChildsElementsByTagName(elem,"NameExpression");
		// A null list ends the method here, before the parent's setConfiguration runs.
		if(nodeList==null)
		{
			return;
		}
		String secondeyListSizeStr = elem.getAttribute(SECONDERY_LIST_SIZE);
		// Pre-filling with nulls up to the saved size makes the set calls below valid; with size 3
		// the list gains [null, null, null] before any expression is placed.
		if(secondeyListSizeStr != null && secondeyListSizeStr.length() > 0)
		{
			int seconderyListSize = Integer.parseInt(secondeyListSizeStr);
			for(int j = 0 ; j < seconderyListSize ;j++)
			{
				seconderyLocationInfoList.add(null);
			}
		}
		
		Element nexpElem;
		NameExpression seconderyNexpr = null;
		MultiFileLocationInfo locationInfo = null;
		String correlateIndxStr = "";
		int correlateIndx = -1;
		for(int i=0;i<nodeList.size();i++)
		{	
			nexpElem = (Element)nodeList.get(i);
			seconderyNexpr = new NameExpression();
			seconderyNexpr.setConfiguration(nexpElem);
			correlateIndxStr = nexpElem.getAttribute(CORRELATE_NAMEEXP_INDX);
			if (correlateIndxStr != null && correlateIndxStr.length() > 0)
			{
				try
				{
					correlateIndx = Integer.parseInt(correlateIndxStr);
				}
				catch(NumberFormatException exc)
				{
					// An unparseable index becomes -1, so that expression is appended instead of
					// placed.
					correlateIndx = -1;
				}
				
			}
			

			locationInfo = new MultiFileLocationInfo(seconderyNexpr);
			// An index at or beyond the list size is also appended. For example, index 5 with a
			// list of size 3 lands at position 3.
			if(correlateIndx !=-1 && correlateIndx < seconderyLocationInfoList.size())
			{
				seconderyLocationInfoList.set(correlateIndx,locationInfo); 
			}
			else
			{
				seconderyLocationInfoList.add(locationInfo); 
			}
			
		}
		// When any expression was read, the file filter configuration flag is enabled and the
		// update-on-init override is forced on. The saved override value is put back after the
		// parent's setConfiguration when the list is non-empty.
		if(nodeList.size() > 0 )
		{
			setUseFileFilterConfiguration(USE_FILE_FILTER_CONFIGURATION_FLAG);
			
			setOverrideDoUpdateOnInit(true);
		}
			
		super.setConfiguration(e);
		if(seconderyLocationInfoList!= null && seconderyLocationInfoList.size() > 0 )
		{
			setOverrideDoUpdateOnInit(overrideDoUpdateOnInit);
		}
	}
	/**
	 * Updates the parameters to be used by the SSH utility.
	 */	
	protected void updateFromSshUtil() 
	{
		super.updateFromSshUtil();
	}
	
	
	public File[] getFileList0()
	{		
		if (log.isDebugEnabled()) { log.debug("start getFileList0"); }		
		File[] files = null;
		// The parent's listing runs with useNamePatternInLsCommand off, and the previous value is
		// put back right after.
		boolean tmpNamePatternInLsCommand = useNamePatternInLsCommand;
		useNamePatternInLsCommand = false;
		files = super.getFileList0();
		
		useNamePatternInLsCommand = tmpNamePatternInLsCommand;
		File[] _files = null;
		ArrayList list = new ArrayList();
		ZipFilesInfo zipFilesInfo = null;
		HashSet tmpInnerPaths = new HashSet();
		MediaFile tmp = null;
		int index = -1;
		String tmpInnerPath = "";
		if(files != null)
		{
			for(int i=0;i < files.length ;i++)
			{
				// An archive is expanded again only when it is not cached or its lastModified
				// differs from the recorded one. In both branches a fresh MediaFile keeps the
				// original's location class index, which selects the secondary filter.
				zipFilesInfo = (ZipFilesInfo)zipsList.get(files[i].getPath());
				
				if(zipFilesInfo != null && zipFilesInfo.lastModified == files[i].lastModified() )
				{
					tmp = new MediaFile(files[i].getPath());
					tmp.setLocationClsIndx(((MediaFile)files[i]).getLocationClsIndx());
				}
				else
				{
					
					tmp = new MediaFile(files[i].getPath());
					tmp.setLocationClsIndx(((MediaFile)files[i]).getLocationClsIndx());
					
					zipFilesInfo = new ZipFilesInfo(getFileListFromZip(tmp),tmp);
					zipsList.put(files[i].getPath(),zipFilesInfo);
					
				}
				// Each inner entry is added, and its path up to the '?' is recorded so that the
				// archive itself is not added again by the merge below.
				if(zipFilesInfo.files.length > 0)
				{
					for(int j=0; j < zipFilesInfo.files.length; j++)
					{
						list.add(zipFilesInfo.files[j]);
						tmpInnerPath = zipFilesInfo.files[j].getPath();
						// inner entries are addressed as "<archive path>?<entry name>"
						index = tmpInnerPath.indexOf("?");
						if(index > -1)
						{
							tmpInnerPath = tmpInnerPath.substring(0,index); 
						}
						tmpInnerPaths.add(tmpInnerPath);  
					}
				}
				else
				{
					// A file with no accepted entries is kept as a plain copy carrying the
					// original's length and time, unless its name marks it as tar.
					if (!media.getSshUtil().isTar(tmp.getPath()))
					{
						tmp.setIsDirectory(false);
						tmp.setLength(files[i].length());
						tmp.setLastModified(files[i].lastModified());
						list.add(tmp);
					}
				}
					 
			}
		}
		_files = new File[list.size()];
		_files = (File[])list.toArray(_files);
		ArrayList allFiles = new ArrayList();
		allFiles.addAll(Arrays.asList(_files));
		
		// Originals that are not already present and are not archives that supplied entries are
		// appended; everything is then ordered by dateCompare.
		if(files != null)
		{
			for (int k=0; k<files.length; k++)
			{
				if (!allFiles.contains(files[k]) && !tmpInnerPaths.contains(files[k].getPath()))
				{
					allFiles.add(files[k]);
				}
			}
		}
		
		files = (File[])allFiles.toArray(new File[allFiles.size()]);
		if(files.length > 1)
		{
			Arrays.sort(files,dateCompare);
		}
		if (log.isDebugEnabled()) { log.debug("finish getFileList0, size=" + files.length); }
		return files;
	}
	
	protected File[] getFileListFromZip(MediaFile f)
	{
		if (log.isDebugEnabled()) { log.debug("start getFileListFromZip of file " + f.getPath()); }
		// A location index of -1, or no secondary info or filter at that index, yields an empty
		// array; getFileList0 then treats the file as a non-archive.
		if(f == null || f.getLocationClsIndx() == -1)
		{
			return new File[0];
		}
		int indx = f.getLocationClsIndx();
		MultiFileLocationInfo locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get(indx);
		if(locationInfo == null || locationInfo.getLogfilt() == null)
		{  
			return new File[0];
		}
		LogFileFilter seconderyLogFilter = locationInfo.getLogfilt();
		
		File[] list = (File[])null;
		MediaFile tmp = null;
		XFileInfo[] info = (XFileInfo[])null;
		XFileInfo currFile = null;
		ArrayList fileList = new ArrayList();
		boolean foundGzip = false;
		// Each inner entry of the archive is wrapped as a MediaInnerTarFile whose path joins
		// directory and name with '?', then passed through the secondary filter.
		info = media.getFileList(f.getPath());
		if(info != null)
		{
			for(int i=0;i<info.length;i++)
			{
				currFile = info[i];
				if (log.isDebugEnabled()) { log.debug("Checking entry "+currFile.getDirectory()+currFile.getName()); }
				tmp = new MediaInnerTarFile(currFile.getDirectory() + "?" + currFile.getName());
				tmp.setIsDirectory(false);
				// Marks any non-tar gzip entry, accepted or not. The uncompressed length lookup
				// then runs only when such an entry exists and at least one entry was accepted.
				if (media.getSshUtil().isInnerGzip(currFile.getName()) && !media.getSshUtil().isTar(currFile.getName()))
				{
					foundGzip = true;
				}
				tmp.setLength(currFile.getSize());
				tmp.setLastModified(currFile.getLastupdate());
				if (seconderyLogFilter.accept(tmp))
				{
					if (log.isDebugEnabled()) { log.debug("Adding entry "+currFile.getDirectory()+currFile.getName()); }
					fileList.add(tmp);
				}
				else
				{
					if (log.isDebugEnabled()) { log.debug("Entry "+tmp.getPath() + " was not accepted by the log filter"); }
				}
			}
		}
		
		if (foundGzip && fileList.size()>0)
		{
				updateGzipLength(fileList);
		}
		
		list = (File[])fileList.toArray(new File[fileList.size()]);
		if(list.length > 1)
		{
			Arrays.sort(list,dateCompare);
		}
		if (log.isDebugEnabled()) { log.debug("finish getFileListFromZip of file " + f.getPath() + ", size=" + list.length); }
		return list;
	}
	
	/**
	 * Replaces the listed size of each accepted gzip entry with its uncompressed length from
	 * handler, collecting first and updating in a second pass. This check tests only isInnerGzip,
	 * so tar-named gzip entries are updated too.
	 */
	private void updateGzipLength(ArrayList fileList)
	{
		if (log.isDebugEnabled()) { log.debug("start updateGzipLength"); }
		ArrayList gzipFileList = new ArrayList();
		MediaInnerTarFile tmp = null;
		long uncompressedLength = 0;
		int index = 0;
		for (ListIterator iterator = fileList.listIterator(); iterator.hasNext();)
		{
			tmp = (MediaInnerTarFile)iterator.next();
			if (media.getSshUtil().isInnerGzip(tmp.getName()))
			{
				// index follows the iterator, so fileList.get(index) is the element just returned
				// as tmp.
				gzipFileList.add(fileList.get(index));
			}
			++index;
		}
		
		for (int i=0; i<gzipFileList.size(); i++)
		{
			tmp = (MediaInnerTarFile)gzipFileList.get(i);
			uncompressedLength = getInnerGzipLength(tmp);
			tmp.setLength(uncompressedLength);
		}
		if (log.isDebugEnabled()) { log.debug("finish updateGzipLength"); }
	}
	
	private long getInnerGzipLength(MediaInnerTarFile file)
	{
		return handler.getInnerGzipLength(file);
	}

	/**
	 * Cache entry pairing an archive's inner entries with the archive's lastModified at the time
	 * the entry was built.
	 */
	class ZipFilesInfo
	{
		File[] files;
		long lastModified;
		
		public ZipFilesInfo(File[] files,File zipFile)
		{
			this.files = files;
			this.lastModified = zipFile.lastModified();
		}
	}

	/**
	 * Returns the live list, so changes made by a caller alter what getFileListFromZip reads.
	 */
	public ArrayList getSeconderyLocationInfoList()
	{
		return seconderyLocationInfoList;
	}

	public void setSeconderyLocationInfoList(
	    ArrayList seconderyLocationInfoList)
	{
		this.seconderyLocationInfoList = seconderyLocationInfoList;
	}
	
	/**
	 * Appends one location info per expression to the existing list, adding a null slot for a null
	 * expression, so that argument position i maps to location index i when the list starts empty.
	 */
	public void updateSeconderyLocationsInfoList(ArrayList seconderyNameExprList)
	{
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		NameExpression expr = null;
		for(int i = 0 ; i< seconderyNameExprList.size() ; i++)
		{
			expr = (NameExpression)seconderyNameExprList.get(i);
			if(expr == null)
			{
				seconderyLocationInfoList.add(null);
				continue;
			}
			File dir = new File(expr.getRootPath());
			if (useFileFilterConfiguration)
			{
				// With useFileFilterConfiguration set, the filter also receives
				// fileFilterConfiguration.
				logFilter = new LogFileFilter(expr,fileFilterConfiguration);
			}
			else
			{	
				logFilter = new LogFileFilter(expr);
			}
			// The first expression is set on dateCompare as its secondary expression, and every
			// expression, the first included, is then added to dateCompare's list.
			if(i==0){
				dateCompare.setSecondaryNexp(expr);
			}
			dateCompare.addSecondaryNexp(expr);
			locationInfo = new MultiFileLocationInfo(dir,expr,logFilter);
			seconderyLocationInfoList.add(locationInfo);
			
		}
	}
}
