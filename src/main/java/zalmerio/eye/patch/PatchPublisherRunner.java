/*
 * Runs one patch publish at a time across every node of a ConfigurationPublisher, either on a
 * background thread or on the caller's thread. The single shared instance is prepared with init,
 * started with execute, and cleared by reset, which runs when publish ends, or when cancel is
 * called while nothing is running. lock guards isRunning and the references that reset clears. For
 * each node it checks the connection, hands the upload to PatchBuilder.createRemotePatch, and
 * records a PublishingInfo that getStatusForXplgNode formats for display, while the runner's
 * JobStatus adds the builder's latest message to its own.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationPublisher;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.FileUtil;

public class PatchPublisherRunner {

	protected Logger log = Logger.getLogger(PatchPublisherRunner.class);
	
	private static PatchPublisherRunner current =  new PatchPublisherRunner();
	
	/**
	 * Read once, when the shared instance is created; the default pattern applies when the
	 * property is absent.
	 */
	String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	protected PatchBuilder patchBuilder;

	protected ConfigurationPublisher publisher;
	protected JobStatus status = new PublisherRunnerJobStatus();
	protected boolean isRunning = false;
	/**
	 * Volatile because cancel writes it from another thread while the publish loop reads it.
	 */
	protected volatile boolean isCancel = false;

	protected Thread thread;
	protected Object lock = new Object();
	/**
	 * When true, execute runs publish on the caller's thread and returns only after it ends.
	 */
	protected boolean synchronic = false;

	protected double cpuLimit = -1;
	
	/**
	 * Keyed by node id. init replaces it with an empty map, and reset leaves it alone, so the last
	 * run's results stay readable.
	 */
	protected HashMap nodesPublishingStatuses;
	
	/**
	 * Must be called before each execute, because reset nulls patchBuilder and publisher after
	 * every run.
	 */
	public void init(PatchBuilder patchBuilder, ConfigurationPublisher publisher){
		nodesPublishingStatuses = new HashMap();
		this.patchBuilder = patchBuilder;
		this.publisher = publisher;
	}
	
	public static PatchPublisherRunner getInstance(){
		return current;
	}
	
	/**
	 * Returns false in demo mode, while a run is active, or when the publisher has no nodes. The
	 * check and the setting of isRunning happen under one lock, so two callers cannot both start a
	 * run.
	 */
	public boolean execute() {		
		if (ZalmerioLicenseManager.getInstance().isDemo()){
			log.error("Cann't execute patch in demo mode");
			return false;
		}
		
		
		synchronized (lock) {
			if (isRunning) {
				return false;
			} else {
				Map xplgNodes = publisher.getXplgNodes();
				if ((xplgNodes == null) || (xplgNodes.keySet().size() == 0)) {
					return false;
				}
			
				isRunning = true;
				isCancel = false;
			}
		}

		if (!isSynchronic()) {
			thread = new Thread() {
				@Override
				public void run() {
					publish();
				}
			};

			thread.start();
		} else {
			publish();
		}

		return true;
	}

	protected void publish() {
		// Clears messages left from the previous run.
		status.reset();
		int i = 0;

		Map xplgNodes = publisher.getXplgNodes();
		int numberOfNodes = xplgNodes.keySet().size();
		try {
			status.addStatus("Start publishing to " + numberOfNodes
					+ " ZalmeRio nodes");
			
			File patchFile = patchBuilder.getPatchFile();
			// Same naming scheme as in PatchBuilder: remote nodes download the file from this
			// server's temp directory under its millisecond name.
			File patchCopy =  new File(Configuration.ZALMERIO_SITE_ROOT +"temp/patch_" + System.currentTimeMillis() + ".zip");
			FileUtil.copy(patchFile, patchCopy, true);

			
			CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
			Iterator it = xplgNodes.keySet().iterator();
			while (!isCancel && it.hasNext()) {
				String xplgNodeId = (String) it.next();
				XplgNode xplgNode = cloudMgr.getNodeById(xplgNodeId);
				URL url = CloudUtil.createUrl(xplgNode);
				// Unreachable nodes are marked "failed to connect" and receive no upload.
				boolean connOK = CloudUtil.checkConnection(url);
				
				// Each run replaces the node's entry; publishEnd stays 0 until the node is done,
				// so the display shows an empty end time.
				PublishingInfo info = new PublishingInfo("start publishing", System.currentTimeMillis(), 0);
				nodesPublishingStatuses.put(xplgNodeId, info);
				
				if (connOK) {
					// Example message: "Currently publishing to n1 (1/3)".
					status.addStatus("Currently publishing to "+xplgNode.getName()+" ("+(i+1)+"/"+ numberOfNodes + ")");
					info.status = "publishing";
					boolean ok = patchBuilder.createRemotePatch(xplgNodeId, patchCopy, true);
					if (ok){
						info.status = "publishing complete";
					}else{
						info.status = "publishing failed due to server start timeout";
					}
				}else{
					info.status = "failed to connect";
				}
				info.publishEnd = System.currentTimeMillis();
				// Counts every node handled, including those that failed to connect.
				i++;
			}

			if ((isCancel) && (i > 0)){
				i--;
			}
			
			status.addStatus((isCancel ? "Publishing was canceled. " : "")
					+ "Finished publishing patch to "
					+ " ("+i+"/" + numberOfNodes + ") ZalmeRio nodes successfully");
		} catch (Exception e) {
			if (!(e instanceof InterruptedException)){
				status.addStatus((isCancel ? "Publishing was failed. " : "")
					+ "Finished publishing patch to "
					+ " ("+i+"/" + numberOfNodes + ") ZalmeRio nodes successfully");
				e.printStackTrace();
			}else{
				status.addStatus((isCancel ? "Publishing was canceled. " : "")
						+ "Finished publishing patch to "
						+ " ("+i+"/" + numberOfNodes + ") ZalmeRio nodes successfully");
			}

		} finally {
			// Always runs, so isRunning is cleared and the builder released even after an
			// exception; the next execute needs a new init.
			reset();
		}
	}

	
	/**
	 * Returns "" when init has never run or the node has no entry. A timestamp of 0 prints as
	 * empty, so a node still in progress shows "publishing (<start> - )".
	 */
	public String getStatusForXplgNode(String nodeId){
		if (nodesPublishingStatuses == null){
			return "";
		}
		
		PublishingInfo info = (PublishingInfo)nodesPublishingStatuses.get(nodeId);
		if (info == null){
			return "";
		}
		
		String stat = info.status;
		String startDate = "";
		String endDate = "";
		
		if (info.publishStart != 0){
			Date d = new Date(info.publishStart);
			// A new formatter is made on each call because SimpleDateFormat instances must not be
			// shared between threads.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			startDate = sdf.format(d);
		}
		
		if (info.publishEnd != 0){
			Date d = new Date(info.publishEnd);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			endDate = sdf.format(d);
		}
		
		
		return stat+" ("+startDate+" - "+endDate+")";
	}
	
	
	/**
	 * Holds the status text and start and end times in milliseconds for one node; 0 means the time
	 * is not set.
	 */
	static class PublishingInfo{
		String status;
		long publishStart;
		long publishEnd;
		
		public PublishingInfo(){
			
		}
		
		
		public PublishingInfo(String status, long publishStart, long publishEnd) {
			super();
			this.status = status;
			this.publishStart = publishStart;
			this.publishEnd = publishEnd;
		}


		public String getStatus() {
			return status;
		}


		public long getPublishStart() {
			return publishStart;
		}


		public long getPublichEnd() {
			return publishEnd;
		}
		
		
	}
	
	
	
	/**
	 * Does not clear isCancel; execute resets that flag when the next run starts.
	 */
	protected void reset() {
		synchronized (lock) {
			isRunning = false;
			patchBuilder = null;
			publisher = null;
			thread = null;
		}
	}

	/**
	 * Stops the loop after the current node and cuts short any restart wait in the builder. If
	 * nothing is running, it also clears the references, so a later execute needs init again.
	 */
	public void cancel() {
		synchronized (lock) {
			isCancel = true;
			if (patchBuilder != null) {
				patchBuilder.stopPublishing();
			}
			if (!isRunning) {
				reset();
			}
		}
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public PatchBuilder getPatchBuilder() {
		return patchBuilder;
	}

	public void setPatchBuilder(PatchBuilder patchBuilder) {
		this.patchBuilder = patchBuilder;
	}

	public ConfigurationPublisher getPublisher() {
		return publisher;
	}

	public void setPublisher(ConfigurationPublisher publisher) {
		this.publisher = publisher;
	}

	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic) {
		this.synchronic = synchronic;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public JobStatus getStatus() {
		return status;
	}

	/**
	 * While a run is active and not cancelled, appends the builder's current message, e.g.
	 * "Currently publishing to n1 (1/3) - Publishing patch to ZalmeRio Node n1".
	 */
	class PublisherRunnerJobStatus extends JobStatus {
		private static final long serialVersionUID = 2662177703987351231L;

		public String getCurrentStatus() {
			String result = super.getCurrentStatus();
			if ((result != null) && (PatchPublisherRunner.this.isRunning) && (!PatchPublisherRunner.this.isCancel)) {
				String indexInfo = PatchPublisherRunner.this.patchBuilder.getJobStatus()
						.getCurrentStatus();
				if (indexInfo != null) {
					result += " - " + indexInfo;
				}
			}

			return result;
		}
	}
}
