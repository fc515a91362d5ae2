/*
 * Builds zip archives in a temp directory and extracts them again. A caller constructs the service
 * with a directory and base name, or with an existing archive file. It then calls createArchive,
 * which first purges day-old temp files and opens the shared ZipOutputStream. After that it adds
 * entries and finishes with closeArchive. The reading methods open the archive file on their own
 * through ZipFile and do not use that stream. Extraction resolves every entry against the target
 * directory through requireInside, so an entry cannot be written outside it.
 */
package zalmerio.eye.pack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ArchiveService {

	public final String ZIP_FILE_TYPE =".zip";
	
	
	/**
	 * The site root and "temp" are joined with no separator, so the result is a subdirectory only
	 * when the site root already ends with one.
	 */
	public static String  getTempSiteRootDir(){
		return Configuration.ZALMERIO_SITE_ROOT+"temp";
	}
	
	/**
	 * Runs over both temp locations. Files older than one day go, and subdirectories and their
	 * contents are left alone. Because createArchive calls this, stale exports are purged each
	 * time a new archive is started.
	 */
	public static void performCleanUpOnTemps(){
		File dir = new File(getTempSiteRootDir());
		performCleanUpOnDir(dir);
		dir = new File(Configuration.ZALMERIO_TEMP_PATH);
		performCleanUpOnDir(dir);
	}
	
	private static void performCleanUpOnDir(File dir){
		// listFiles returns null when the directory is missing or is not a directory, so there is
		// nothing to purge.
		File [] list = dir.listFiles();
		if(list==null) return;
		long cur = System.currentTimeMillis();
		// Compared against differences of currentTimeMillis, so this is a span in milliseconds.
		long gap = DateUtil.DAY_UNIT;
		for(int i=0; i<list.length; i++){
			if(list[i].isDirectory()) continue;
			if((cur-list[i].lastModified())>gap){
				list[i].delete();
			}
		}
	}
	
	File theArchive =null;
	/**
	 * Opened by createArchive; every add method and closeArchive need it open.
	 */
	ZipOutputStream zos = null;
	ZipInputStream zis = null;
	HashMap entries =null;
	String archiveName =null;
	/**
	 * Both constructors overwrite this default.
	 */
	String dir = getTempSiteRootDir();
	String dsep ="/";
	
	
	/**
	 * Nothing is created on disk until createArchive; the name is given without the ".zip" suffix.
	 */
	public ArchiveService(String _dir, String _archiveName){
		archiveName = _archiveName;
		dir = _dir;
	}	
	
	/**
	 * Wraps an existing file for reading; calling createArchive on this instance would open it for
	 * writing and truncate it.
	 */
	public ArchiveService(File archiveFile)throws Exception{
		theArchive = archiveFile;
		archiveName = archiveFile.getName();
		dir = archiveFile.getParent();		
	}
	
	
	public void createArchive() throws Exception
	{
		performCleanUpOnTemps();
		if(theArchive ==null)
			theArchive = new File(dir+dsep+archiveName+ZIP_FILE_TYPE);
		
		zos = new ZipOutputStream(new FileOutputStream(theArchive));
	}

	
	/**
	 * The name becomes the path inside the zip, and the path is kept only as the entry's comment.
	 */
	public void addFileToArchive(File file, String name, String path)throws Exception{
		ZipEntry entry = new ZipEntry(name);
		entry.setComment(path);
		addFileToArchive(entry, file);
	}
	
	private void addFileToArchive(ZipEntry entry, File f) throws Exception
	{
		File absFile = f.getAbsoluteFile();
		// A missing file is skipped with no error, and a directory is expanded into one entry per
		// contained file.
		if (absFile.exists())
		{
			if (f.isDirectory())
			{
				addDirToArchive(entry, f);
			}
			else
			{
				FileInputStream in = new FileInputStream(f);
				addEntryToArchive(entry, in);
			}
		}
	}
	
	/**
	 * Each file's entry name is its path cut from the first occurrence of the given entry name,
	 * e.g. entry "logs" and "/a/logs/x/f.txt" give "logs/x/f.txt". Files whose path lacks that
	 * name are skipped. Only the first file with a given simple name is added, so a second "f.txt"
	 * in another subdirectory is left out.
	 */
	private void addDirToArchive(ZipEntry entry, File f) throws Exception
	{
		List filesList = getAllFiles(f, null);
		HashSet entriesSet = new HashSet();
		for (int i = 0; i < filesList.size(); i++)
		{
			File file = (File) filesList.get(i);
			String path = file.getPath().replace('\\', '/');
			int index = path.indexOf(entry.getName());
			if (index == -1)
				continue;
			String newEntryName = file.getPath().substring(index,file.getPath().length());
			ZipEntry newEntry = new ZipEntry(newEntryName);
			entry.setComment(file.getPath());
			FileInputStream in = new FileInputStream(file);
			if (!entriesSet.contains(file.getName()))
			{
				addEntryToArchive(newEntry, in);
				entriesSet.add(file.getName());
			}
		}
	}
	
	
	/**
	 * Copies in 1 KB chunks and closes the input stream, so the caller hands over ownership of the
	 * stream.
	 */
	public void addEntryToArchive(ZipEntry entry, InputStream in) throws Exception
	{
		zos.putNextEntry(entry);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			zos.write(buf, 0, len);
		}
		zos.flush();
		zos.closeEntry();
		in.close();
	}
	
	public void addPropertiesEntryToArchive(String name,Properties prop, String header) throws Exception
	{
		ZipEntry entry = new ZipEntry(name);
		entry.setComment(header);
		zos.putNextEntry(entry);
		// Properties.store leaves the stream open, so the entry can be closed here and the archive
		// stays writable.
		prop.store(zos,header);
		zos.flush();
		zos.closeEntry();
	}	

	public void addXMLEntryToArchive(String name,Document doc,String header) throws Exception
	{
		ZipEntry entry = new ZipEntry(name);
		entry.setComment(header);
		zos.putNextEntry(entry);
		// Writes the indented XML straight into the current entry.
		saveXml(doc, zos);
		zos.flush();
		zos.closeEntry();
	}
	
	public void saveXml(Document doc, OutputStream _os) throws Exception {
		TransformerFactory tFactory = XMLUtil.getTransformerFactory();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(_os);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
	}
	
	/**
	 * The zip central directory is written on close, so the file is not a complete archive before
	 * this call.
	 */
	public void closeArchive()throws Exception{
		zos.flush();
		zos.close();
	}
	
	public File getArchiveFile(){
		return theArchive;
	}
	
	public boolean containEntry(String entryPath, String entryName ){
		return false;
	}
	
	public File extractAndGetEntry( String entryPath,  String entryName,  String dir){
		return null;
	}

	public void extractAllToLocation(String dir)throws Exception{
		if(dir==null) return;
		extractAllToLocation(new File(dir));
	}
	
	public boolean isContainEntry(String entryName) throws Exception{
		// No archive file is known before createArchive or the file constructor, so this reports
		// false.
		if((theArchive==null) || (entryName==null)) return false;
		
		ZipFile zf = new ZipFile(theArchive);
		Enumeration enumeration = zf.entries();
		ZipEntry entry =null;
		while(enumeration.hasMoreElements()){
			entry = (ZipEntry)enumeration.nextElement();
			// The match is a substring test: "a.xml" matches both "data/a.xml" and "ba.xml".
			if(entry.getName().indexOf(entryName)>=0){
				zf.close();
				return true;
			}
		}		
		zf.close();
		return false;
	}

	
	/**
	 * Entry names are made relative to parentDir. The parent path has parentDir's path text
	 * replaced by "", a separator is appended, and one leading separator is stripped. Example:
	 * parentDir "/r/log" and file "/r/log/dump/n1/a.txt" give "/dump/n1", then "/dump/n1/", then
	 * "dump/n1/", so the entry is "dump/n1/a.txt".
	 */
	public void addAllFromDirectory(File dir, File parentDir, boolean recurse)throws Exception{
		if((dir==null) || !dir.isDirectory()) return;
		
		File[]fa = dir.listFiles();
		for(int i=0; i<fa.length; i++){
			if(fa[i].isDirectory()){
				if(!recurse) continue;
				addAllFromDirectory(fa[i],parentDir, recurse);
			}else{
				  String path = fa[i].getParent();
				  path = ZalmerioUtil.replaceAll(path,parentDir.getPath(),"");
				  if(path.length()>0){
					  path = path+File.separator;  
				  }
				  if(path.startsWith("/")||path.startsWith("\\")){
					  path =path.substring(1);
				  }
				 
				 addFileToArchive(fa[i], path+fa[i].getName(),path);
			}
		}
	}	
	
	
	public void extractAllToLocation(File dir)throws Exception{
		if((dir==null) || !dir.isDirectory()) return;
		
		if(!dir.exists()){
			dir.mkdir();
		}
		
		ZipFile zf = new ZipFile(theArchive);
		Enumeration enumeration = zf.entries();
		ZipEntry entry =null;
		FileOutputStream fileout =null;
		DataInputStream filein =null;
		File nf =null;
		while(enumeration.hasMoreElements()){
			entry = (ZipEntry)enumeration.nextElement();
			String et = entry.getName();
			File tf = new File(entry.getName());
			// Entry names ending in "/" or "\" are treated as directories and only created, never
			// written.
			if(tf.isDirectory() || (et.endsWith("/")) || (et.endsWith("\\"))){
				 nf = requireInside(dir, new File(dir,et));
				 nf.mkdirs();
			}else{
				// Parent folders of a file entry are created before the file; an entry with no
				// parent is written directly into dir.
				String strdir =tf.getParent();
				if(strdir !=null && !strdir.equals("")){
					nf = requireInside(dir, new File(dir, strdir));
					nf.mkdirs();
				}else{
					nf = new File(dir.getPath());
				}
				// Every target is checked before anything is created. An entry like "../x" throws
				// IOException and stops the loop, and entries written before it stay on disk.
				File f = requireInside(dir, new File(nf, tf.getName()));
				f.createNewFile();
				fileout = new FileOutputStream(f);
				filein = new DataInputStream(zf.getInputStream(entry));
				byte[] buf = new byte[1024 * 10];                  
		        int len;                                           
		        while ((len = filein.read(buf)) > 0)               
		        {                                                
		        	fileout.write(buf, 0, len);
		        }
		        fileout.flush();
		        fileout.close();
			}
		}		
		zf.close();
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
	 * prefix stops "/out2/f" from passing as inside "/out". Example: base "/tmp/out" and entry
	 * "../etc/x" resolve to "/tmp/etc/x", which is rejected.
	 */
	private static File requireInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + target.getPath());
		}
		return target;
	}
	
	/**
	 * Depth-first walk that collects only non-directories into one shared list; a plain file as
	 * the argument yields a list holding just that file.
	 */
	protected List getAllFiles(File dir, List list)
    {
        if (list == null)
        {
            list = new ArrayList();
        }
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                getAllFiles(new File(dir, children[i]), list);
            }
        }
        else
        {
            list.add(dir);
        }
        return list;
    }
	
}
