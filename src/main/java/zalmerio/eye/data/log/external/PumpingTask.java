/*
 * Performs one pumping run for a PumperManager. run connects the media, walks every location index
 * up to the longer of the target and source lists, and fetches each file into its target
 * directory, then moves it into the directory its name expression names. Progress goes to the
 * manager's JobStatus and to the status file; the in-process file exists while a run is under way,
 * the failed file remains only after a failed run, and the final DataStatus is set on the manager.
 * The filter, record limit and state file setters must be called before run, and cancel from
 * another thread stops the loops at their next check.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.FileUtil;

/**
 * One pumping of an interval log: for each location, the files of the source directory that
 * match the location's name expression are fetched through the media (or, for a source without
 * file patterns such as a database query, the source is fetched as one file) into the target
 * directory, each first as name.ids and then renamed into the directory the log reads.
 */
public class PumpingTask implements Runnable {
	protected static Logger log = Logger.getLogger(PumpingTask.class);

	/**
	 * Suffix of a file still being fetched; updateFilesFromLocalDir deletes such files as half
	 * done.
	 */
	protected static final String IN_PROCESS_EXT = ".ids";

	protected Media media;
	protected Account account;
	/**
	 * The lists line up by index, entry i of each describing location i; null lists become empty.
	 */
	protected List sourceDirs;
	protected List targetLocations;
	protected List sourceFilePatterns;
	protected List nameExprs;
	protected String rootLocation;
	protected PumperManager manager;

	protected FilterCollection filter;
	protected LogFileFilter fileFilter;
	protected long numRecordsToFetch = -1;
	protected boolean duringAdministration = false;

	protected File inProcessFile;
	protected File statusFile;
	protected File stopFile;
	protected File failedFile;

	/**
	 * Volatile so cancel and isRunning, called from other threads, see what run sets.
	 */
	protected volatile boolean running = false;
	protected volatile boolean canceled = false;

	public PumpingTask(Media media, Account account, List sourceDirs, List targetLocations, List sourceFilePatterns,
			List nameExprs, String rootLocation, PumperManager manager) {
		this.media = media;
		this.account = account;
		this.sourceDirs = sourceDirs == null ? new ArrayList() : sourceDirs;
		this.targetLocations = targetLocations == null ? new ArrayList() : targetLocations;
		this.sourceFilePatterns = sourceFilePatterns == null ? new ArrayList() : sourceFilePatterns;
		this.nameExprs = nameExprs == null ? new ArrayList() : nameExprs;
		this.rootLocation = rootLocation;
		this.manager = manager;
	}

	/**
	 * Synchronized so two runs of the same task never overlap on the same files.
	 */
	public synchronized void run() {
		if (stopFile != null && stopFile.exists()) {
			// a stop was asked: this run is skipped
			stopFile.delete();
			return;
		}
		running = true;
		canceled = false;
		boolean failed = false;
		String message = "Finished pumping data";
		try {
			// Written before anything else and deleted in finally, so the in-process file marks
			// exactly the time a run is under way.
			writeFile(inProcessFile, "pumping");
			setStatus("Pumping data");
			if (media == null)
				throw new IllegalStateException("No media to pump data from");
			if (account != null)
				media.connect(account);
			// A location missing from one list is skipped by pumpLocation as a success.
			int count = Math.max(targetLocations.size(), sourceDirs.size());
			for (int i = 0; i < count && !canceled; i++) {
				// A failed location does not stop the others; the message keeps the media error of
				// the last failure.
				if (!pumpLocation(i)) {
					failed = true;
					message = "Failed to pump data: " + media.getLastErrorMessage();
				}
			}
			// A cancel changes the message but not the failed flag, so a stopped run with an
			// earlier failure still writes the failed file.
			if (canceled)
				message = "Pumping data was stopped";
		} catch (Exception e) {
			log.error("Failed to pump data", e);
			failed = true;
			message = "Failed to pump data: " + e.getMessage();
		} finally {
			setStatus(message);
			// The failed file is written on failure and removed on success, so it reflects only
			// the latest run.
			if (failed)
				writeFile(failedFile, message);
			else if (failedFile != null)
				failedFile.delete();
			if (inProcessFile != null)
				inProcessFile.delete();
			if (manager != null)
				manager.setDataStatus(failed ? new DataStatus(2, message) : new DataStatus(1, message));
			running = false;
		}
	}

	/**
	 * @return whether every file of the location was fetched
	 */
	protected boolean pumpLocation(int i) throws Exception {
		String source = i < sourceDirs.size() ? (String) sourceDirs.get(i) : null;
		String targetDir = i < targetLocations.size() ? (String) targetLocations.get(i) : null;
		NameExpression nexpr = i < nameExprs.size() ? (NameExpression) nameExprs.get(i) : null;
		// The root location serves as target only for location 0, and only when no targets are
		// listed at all.
		if (targetDir == null && i == 0 && targetLocations.isEmpty())
			// no target per location: the first location goes to the root location
			targetDir = rootLocation;
		// A location without source or target has nothing to fetch and does not fail the run.
		if (source == null || targetDir == null || targetDir.length() == 0)
			return true;
		// The final directory is the name expression's directory when it names one, else the
		// target directory itself, where no move is needed.
		File finalDir = new File(nexpr != null && nexpr.getDirectory() != null && nexpr.getDirectory().length() > 0
				? nexpr.getDirectory() : targetDir);
		finalDir.mkdirs();
		Object entry = i < sourceFilePatterns.size() ? sourceFilePatterns.get(i) : null;
		// an entry is a list of patterns, or one pattern (TimedPumperManager.setSourceLocationList)
		List patterns = entry instanceof List ? (List) entry : entry instanceof String ? Collections.singletonList(entry) : null;
		boolean ok = true;
		if (patterns == null || patterns.isEmpty()) {
			// the source is fetched as one file: the file the log reads
			String name = getFileName(nexpr);
			ok = fetch(source, name, targetDir, finalDir);
		} else if (nexpr == null) {
			// without a name expression each pattern names one file of the source directory
			for (int j = 0; j < patterns.size() && !canceled; j++)
				ok = fetch(source, String.valueOf(patterns.get(j)), targetDir, finalDir) && ok;
		} else {
			XFileInfo[] files = media.getFileList(source);
			if (files == null)
				// the source folder could not be listed
				return false;
			for (int j = 0; j < files.length && !canceled; j++) {
				XFileInfo info = files[j];
				if (info == null || info.isDirectory() || !isAccepted(info, nexpr))
					continue;
				// A file listed with its own directory is fetched from there, else from the source
				// directory.
				String dir = info.getDirectory() != null && info.getDirectory().length() > 0 ? info.getDirectory() : source;
				ok = fetch(dir, info.getName(), targetDir, finalDir) && ok;
			}
		}
		return ok;
	}

	protected boolean isAccepted(XFileInfo info, NameExpression nexpr) {
		if (nexpr != null && !nexpr.accept(info.getName()))
			return false;
		if (fileFilter != null) {
			// The file filter judges the remote file through a MediaFile carrying the listed size
			// and last update.
			MediaFile f = new MediaFile(info.getDirectory() == null ? "" : info.getDirectory(), info.getName());
			f.setLength(info.getSize());
			f.setLastModified(info.getLastupdate());
			return fileFilter.accept(f);
		}
		return true;
	}

	protected String getFileName(NameExpression nexpr) {
		if (nexpr != null) {
			List list = nexpr.getZalmerioPatternList();
			// Falls back to the plain pattern list when no Zalmerio pattern is set; with neither,
			// the file is data.tbl.
			if (list == null || list.isEmpty())
				list = nexpr.getPatternList();
			if (list != null && !list.isEmpty())
				return String.valueOf(list.get(0));
		}
		return "data.tbl";
	}

	/**
	 * fetches one file as name.ids in the target directory, then puts it in the final directory
	 */
	protected boolean fetch(String source, String name, String targetDir, File finalDir) {
		setStatus("Fetching " + name);
		File target = PumpingHelper.buildTargetFile(name, targetDir);
		if (target == null)
			return false;
		boolean ok = media.putFileAtLocation(source, name, target, filter, numRecordsToFetch);
		// A failed fetch deletes the partial target so no half file is left to move later.
		if (!ok) {
			target.delete();
			return false;
		}
		File dest = new File(finalDir, name);
		if (!dest.getAbsoluteFile().equals(target.getAbsoluteFile())) {
			// The destination is deleted first because File.renameTo may fail onto an existing
			// file; a failed rename fails the fetch.
			dest.delete();
			if (!target.renameTo(dest)) {
				log.error("Failed to move " + target + " to " + dest);
				return false;
			}
		}
		return true;
	}

	/**
	 * moves the files fully fetched before (e.g. by a run that was stopped) into the directories
	 * the log reads, and removes the parts of files left half fetched
	 */
	public void updateFilesFromLocalDir() {
		for (int i = 0; i < targetLocations.size(); i++) {
			String targetDir = (String) targetLocations.get(i);
			NameExpression nexpr = i < nameExprs.size() ? (NameExpression) nameExprs.get(i) : null;
			// Only locations whose name expression names its own directory have a move to finish.
			if (targetDir == null || targetDir.length() == 0 || nexpr == null || nexpr.getDirectory() == null)
				continue;
			File dir = new File(targetDir);
			File finalDir = new File(nexpr.getDirectory());
			File[] files = dir.listFiles();
			// Skipped when the directory cannot be listed or is itself the final directory.
			if (files == null || dir.getAbsoluteFile().equals(finalDir.getAbsoluteFile()))
				continue;
			for (int j = 0; j < files.length; j++) {
				if (!files[j].isFile())
					continue;
				// Files ending in .ids remain from an interrupted fetch and are deleted; only
				// files the name expression accepts are moved.
				if (files[j].getName().endsWith(IN_PROCESS_EXT)) {
					files[j].delete();
				} else if (nexpr.accept(files[j].getName())) {
					File dest = new File(finalDir, files[j].getName());
					dest.delete();
					files[j].renameTo(dest);
				}
			}
		}
	}

	public void cancel() {
		canceled = true;
		// Stopping the media ends a fetch in progress; otherwise the flag takes effect at the next
		// file or location.
		if (media != null && media.isStopSupported())
			media.stop();
	}

	public boolean isRunning() {
		return running;
	}

	protected void setStatus(String message) {
		if (manager != null && manager.getJobStatus() != null)
			manager.getJobStatus().addStatus(message);
		// The status file keeps the latest message so another process can read it.
		writeFile(statusFile, message);
	}

	protected void writeFile(File f, String message) {
		if (f == null)
			return;
		// Parent directories are created first, since the root location may not exist yet.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileUtil.writeMessageToFile(f, message);
	}

	public void SetFilter(FilterCollection filter) {
		this.filter = filter;
	}

	public void setFileFilter(LogFileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setNumRecordsToFetch(long numRecordsToFetch) {
		this.numRecordsToFetch = numRecordsToFetch;
	}

	public void setDuringAdminstration(boolean duringAdministration) {
		this.duringAdministration = duringAdministration;
	}

	public void setInProcessFile(File inProcessFile) {
		this.inProcessFile = inProcessFile;
	}

	public void setStatusFile(File statusFile) {
		this.statusFile = statusFile;
	}

	public void setStopFile(File stopFile) {
		this.stopFile = stopFile;
	}

	public void setFailedFile(File failedFile) {
		this.failedFile = failedFile;
	}
}
