/*
 * Applies a zipped patch, either on this server or by uploading it to remote nodes. For a local
 * run, the archive is extracted into a new directory named by the current time in milliseconds, a
 * site.properties file is written beside it, and patch.xml is run through the "antLoader" process,
 * while patchStatus moves from EXTRACT to RUN to FINISHED. In publish mode, one copy of the
 * archive is made under the site temp directory and posted to each node in the publisher's node
 * map until cancelled. setPatchFile, or the constructor that takes a file, must run before use,
 * because it also loads the archive's optional "properties" entry, which can override the server
 * start timeout. Progress messages collect in the shared JobStatus.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationPublisher;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.tools.loaders.ProcessLoaderHelper;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.WebUtil;

public class PatchBuilder {

	/**
	 * Default wait, in milliseconds, for a remote node to answer after an upload; it is copied
	 * into serverStartTimeout, which the patch's own properties may replace.
	 */
	final long SERVER_START_TIMEOUT = 30000; // 30 seconds timeout
	
	protected File patchFile = null;
	protected String patchTargetDir = null;
	
	/**
	 * Appended after -k to the loader command in runAntPatch; when null, neither -k nor a target
	 * is added.
	 */
	protected String target = null;
	
	/**
	 * Web context of this server that remote nodes use to fetch the patch copy; createRemotePatch
	 * adds a missing leading slash to this field in place, so later calls see the slash form.
	 */
	private String sourceContext;
	/**
	 * Port of this server, placed in the download URL that is sent to nodes.
	 */
	private int port;
	

	protected JobStatus status = new JobStatus();
	/**
	 * Set by stopPublishing and checked before each node and on every polling round in
	 * waitForRemoteServers, so a cancel takes effect after the current upload or poll.
	 */
	protected boolean isCancel = false;
	protected boolean isFinished = false;

	protected ConfigurationPublisher publisher;
	protected boolean publish = false;
	protected Properties prop;
	protected long serverStartTimeout = SERVER_START_TIMEOUT;
	
	/**
	 * Holds one of the constants below; only createLocalPatch moves it forward.
	 */
	protected int patchStatus = NO_STATUS;
	
	public static final int NO_STATUS = 0;
	public static final int EXTRACT = 1;
	public static final int RUN = 2;
	public static final int FINISHED = 3;
	
	public PatchBuilder() {

	}

	public PatchBuilder(File patchFile) {
		setPatchFile(patchFile);
	}

	public File getPatchFile() {
		return patchFile;
	}

	public void setPatchFile(File patchFile) {
		this.patchFile = patchFile;
		setPatchProperties();
	}

	/**
	 * Only checks for a top-level patch.xml entry, throwing FileNotFoundException if it is absent;
	 * when it does not throw, it always returns true.
	 */
	public boolean validate() throws Exception {
		ZipFile zip = new ZipFile(patchFile);
		ZipEntry entry = zip.getEntry("patch.xml");
		if (entry == null) {
			throw new FileNotFoundException("No patch.xml was supplied");
		}
		return true;
	}

	
	/**
	 * Any failure here, such as an unreadable archive, a missing patchFile or a non-numeric
	 * timeout, is swallowed; prop stays empty or partly loaded and serverStartTimeout keeps its
	 * previous value. For example, serverStartTimeout=60000 in the entry makes every node wait
	 * last up to one minute.
	 */
	private void setPatchProperties(){
		prop = new Properties();
		InputStream is = null;
		try{
			ZipFile zip = new ZipFile(patchFile);
			ZipEntry entry = zip.getEntry("properties");
			if (entry != null) {
				is = zip.getInputStream(entry);
				prop.load(is);
				is.close();
			}
			
			String timeOutStr = prop.getProperty("serverStartTimeout");
			if (timeOutStr!=null){
				serverStartTimeout = Long.parseLong(timeOutStr);
			}
			
		}catch (Exception e) {
			//no need to handle
		}
	}
	
	public void createPatch() throws Exception {
		status.addStatus("Start publishing");

		if (!isPublish()) {
			//start local patch creation
			createLocalPatch();
		}else{	
			Map xplgNodes = publisher.getXplgNodes();
			// With no nodes, it returns before copying anything, so the only status message is
			// "Start publishing".
			if ((xplgNodes == null) || (xplgNodes.isEmpty())) {
				return;
			}

			Iterator it = xplgNodes.keySet().iterator();
			// The copy goes under the site temp directory because createRemotePatch tells nodes to
			// download it from sourceContext + "/temp/" + its file name; a single copy serves all
			// nodes.
			File patchCopy =  new File(Configuration.ZALMERIO_SITE_ROOT +"temp/patch_" + System.currentTimeMillis() + ".zip");
			FileUtil.copy(patchFile, patchCopy, true);
			
			while (it.hasNext() && (!isCancel)) {
				String xplgNodeId = (String) it.next();
				// The result is ignored, and every upload may block in waitForRemoteServers before
				// the next node starts.
				createRemotePatch(xplgNodeId, patchCopy, true);
			}
		}
	}
	
	public void stopPublishing() {
		isCancel = true;
	}

	/**
	 * Polls the node's empty.jsp every 200 ms until one request succeeds, the run is cancelled, or
	 * serverStartTimeout passes. Any exception, including a refused connection, counts as "not up
	 * yet". With the 30000 ms default this makes at most about 150 attempts, and fewer when each
	 * request itself blocks.
	 */
	public boolean waitForRemoteServers(String xplgNodeId) {
		long start = System.currentTimeMillis();
		CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = cloudMgr.getNodeById(xplgNodeId);
		String user = node.getUserName();
		String password = node.getPassword();
		String name = node.getName();
		String host = node.getHost();
		String port = node.getPort();
		String context = node.getContext();
		if (context == null) {
			context = "";
		} else {
			context += "/";
		}

		status.addStatus("Waiting for ZalmeRio Node " + name + " to restart");

		String url = "http://" + host + ":" + port + "/" + context
				+ "empty.jsp";
		// Credentials go into the query string only when a user name is set.
		if (user != null && user.length() > 0) {
			url += "?user=" + user + "&password=" + password;
		}

		boolean isUp = false;
		while (!isUp && !isCancel && System.currentTimeMillis() - start < serverStartTimeout) {
			try {
				URL urlUp = new URL(url);
				// The content is thrown away; the request is made only to prove that the node
				// answers.
				urlUp.getContent();
				isUp = true;
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (Exception e2) {
				}
			}

		}

		if (isUp) {
			status.addStatus("ZalmeRio Node " + name + " is up");
			return true;
		}

		return false;
	}

	/**
	 * If patchFile is null or missing, nothing is extracted or run and patchStatus stays at
	 * EXTRACT.
	 */
	public void createLocalPatch() throws Exception{
		setPatchStatus(EXTRACT);
		if ((patchFile != null) && (patchFile.exists())) {
			ArchiveService archService = new ArchiveService(patchFile);
			
			// Only patchTargetDir gets a trailing slash added; the configured temp path is used as
			// is. For example, "/opt/p" yields /opt/p/patches/<millis>.
			String targetDir = (patchTargetDir != null) ? patchTargetDir+ "/": Configuration.ZALMERIO_TEMP_PATH;
			String dirStr = targetDir +"patches/"+System.currentTimeMillis();
			
			File dir = new File(dirStr);
			dir.mkdirs();
			archService.extractAllToLocation(dir);
			
			setPatchStatus(RUN);
			// runAntPatch blocks until the loader process exits; if it throws, FINISHED is never
			// set and the status stays at RUN.
			runAntPatch(dir);
			setPatchStatus(FINISHED);
		}		
	}
	
	/**
	 * Uploads the patch file to a remote ZalmeRio node.
	 * 
	 * @param enterpriseId
	 *            id of the ZalmeRio node
	 * @param file
	 *            the patch file to upload
	 * @param wait
	 *            wait for the node to restart if the upload request fails
	 * @return false if the upload request completed; otherwise whether the
	 *         node came back up (true when not waiting)
	 */
	public boolean createRemotePatch(String enterpriseId, File file, boolean wait) {

		CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = cloudMgr.getNodeById(enterpriseId);

		String user = node.getUserName();
		String password = node.getPassword();
		String name = node.getName();

		String host = node.getHost();
		String port = node.getPort();
		String context = node.getContext();
		if (context == null) {
			context = "";
		} else {
			context += "/";
		}
		
		status.addStatus("Publishing patch to ZalmeRio Node " + name);

		String url = "http://" + host + ":" + port + "/" + context
		+ "api/patchApi.jsp";
		String ip = "";
		try {
			// If this server's own address cannot be found, it returns false without uploading or
			// waiting.
			ip = CloudUtil.getCurrentNodeAddress();
		} catch (Exception e) {
			log.error("Failed to get address", e);
			return false;
		}
		if (sourceContext != null && !sourceContext.startsWith("/")) {
			sourceContext = "/" + sourceContext;
		}
		String params = "confUrl=http://" + ip + ":" + getPort()
				+ sourceContext +"/temp/" 		+ file.getName();

		if (user != null && user.length() > 0) {
			params += "&user=" + user + "&password=" + password;
		}

		try {
			HttpClient client = new HttpClient();
			// With a 5-second read timeout, a node that stops answering makes executeMethod throw,
			// and that case goes to the waiting branch below.
			client.getHttpConnectionManager().getParams().setSoTimeout(5000);

			PostMethod mPost = new PostMethod(url);

			// The archive is sent as a multipart part named after its file, in addition to being
			// named in confUrl.
			Part[] parts = { new FilePart(file.getName(), file) };

			mPost.setRequestEntity(new MultipartRequestEntity(parts, mPost
					.getParams()));

			// The HTTP status of the response is not examined; any reply counts as a completed
			// request.
			client.executeMethod(mPost);

			mPost.releaseConnection();
			
			return false;
		} catch (Exception e) {
			// Any failure in building or sending the request is treated as a node that may be
			// restarting.
			if (wait){
				return waitForRemoteServers(enterpriseId);
			}
			return true;
		} 

	}

	
	/**
	 * Writes site.properties holding sitePath, the default base URL, into the extraction
	 * directory, then runs patch.xml there through the loader with ZALMERIO_ROOT_PATH as the
	 * working directory.
	 */
	public void runAntPatch(File dir) throws Exception{

		Properties prop = new Properties();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dir, "site.properties"));

			prop.setProperty("sitePath", WebUtil.createDefaultBaseURL());
			prop.store(fos, null);

		} catch (Exception e) {
			// Rethrowing keeps the caller informed while the finally block still closes the
			// stream.
			throw e;
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}

		File antXML = new File(dir, "patch.xml");
		// The path is quoted only when it contains a space, e.g. -f "/opt/my patches/patch.xml",
		// so the loader reads it as one argument.
		String quote = antXML.getPath().indexOf(" ") != -1 ? "\"" : "";
		String command = "-f " + quote + antXML.getPath() + quote;
		if (target != null) {
			command += " -k "+ target;  
		}

		Process proc = ProcessLoaderHelper.runLoader("antLoader", new File(
				Configuration.ZALMERIO_ROOT_PATH), command);

		// Both output streams are drained on their own threads, so the child process cannot stall
		// on a full pipe buffer before waitFor returns.
		InputStreamConsumer errorConsumer = new InputStreamConsumer(proc
				.getErrorStream(), "ERROR");
		InputStreamConsumer outputConsumer = new InputStreamConsumer(proc
				.getInputStream(), "OUTPUT");

		errorConsumer.start();
		outputConsumer.start();

		// Only waits for the process to exit; its exit value is not read.
		proc.waitFor();
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getSourceContext() {
		return sourceContext;
	}

	public void setSourceContext(String sourceContext) {
		this.sourceContext = sourceContext;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public ConfigurationPublisher getPublisher() {
		return publisher;
	}

	public void setPublisher(ConfigurationPublisher publisher) {
		this.publisher = publisher;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	private static Logger log = Logger.getLogger(PatchBuilder.class);

	public JobStatus getJobStatus() {
		return status;
	}

	public void setJobStatus(JobStatus status) {
		this.status = status;
	}

	public String getPatchTargetDir() {
		return patchTargetDir;
	}

	public void setPatchTargetDir(String patchTargetDir) {
		this.patchTargetDir = patchTargetDir;
	}

	public int getPatchStatus() {
		return patchStatus;
	}

	public void setPatchStatus(int patchStatus) {
		this.patchStatus = patchStatus;
	}
	
	public boolean isExtracting(){
		if (patchStatus == EXTRACT){
			return true;
		}
		return false;
	}
	
	public boolean isRunning(){
		if (patchStatus == RUN){
			return true;
		}
		return false;
	}
	
	public boolean isFinished(){
		if (patchStatus == FINISHED){
			return true;
		}
		return false;
	}
}
