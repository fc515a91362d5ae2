/*
 * Appends each host measurement as one text line to a log file chosen by host, measurement type
 * and time bucket, under HOSTS_PATH/<host>/<type>/. writeHostMeasurement either writes at once or,
 * when useCache is set, files the measurement in an in-memory map from host to type to list.
 * writeHostsLogsFromCache later flushes that map through the same file-writing method. The entry
 * points synchronize on the instance, so appends made through them run one at a time.
 */
package zalmerio.eye.util.hosts.measurements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

public class HostMeasurementsFileWriter extends HostMeasurementWriter {

	public final static String HOSTS_PATH = Configuration.ZALMERIO_ROOT_PATH + "reports/hosts/";
	
	public final static String HOST_MEASUREMENT_LOG_SUFFIX = ".log";
	
	public final static String HOST_MEASUREMENT_FILE_WRITER_TYPE = "file";


	
	protected HashMap hostsMeasurementsCache = new HashMap();
	
	/**
	 * With the default false, every measurement goes straight to disk; nothing in this class sets
	 * it to true.
	 */
	protected boolean useCache = false;
	
	// 30 days in milliseconds
	protected long fileRotation = 2592000000L;
	
	
	protected final static Logger log = Logger.getLogger(HostMeasurementsFileWriter.class);

	public HostMeasurementsFileWriter() {
		
	}
	
	

	
	public String getType() {
		return HOST_MEASUREMENT_FILE_WRITER_TYPE;
	}
	
	public synchronized void writeHostMeasurement(String host, HostMeasurement measurement) {
		if (useCache)
			addHostMeasurement(host,measurement);
		else
			writeHostMeasurementToFile(host, measurement);
	}
	
	protected synchronized void addHostMeasurement(String host, HostMeasurement measurement) {
		// The cache maps host to type to a list kept in arrival order; unlike HostMeasurements,
		// nothing is replaced when a duplicate arrives.
		HashMap measurements = getHostMeasurements(host);
		if (measurements == null) {
			measurements = new HashMap();
			hostsMeasurementsCache.put(host,measurements);
		}
		
		List list = (List)measurements.get(measurement.getType());
		if (list == null) {
			list = new LinkedList();
			measurements.put(measurement.getType(),list);
		}
		
		list.add(measurement);
	}
	
	
	protected synchronized HashMap getHostMeasurements(String host) {
		return (HashMap)hostsMeasurementsCache.get(host);
	}
	
	protected synchronized void writeHostsLogsFromCache() {
		String host = null;
		for(Iterator it = hostsMeasurementsCache.keySet().iterator(); it.hasNext();) {
			host = (String)it.next();
			// The cache is not cleared here, so flushing again writes the same entries a second
			// time.
			writeHostMeasurementsFromCache(host);
		}
	}
	
	
	protected boolean writeHostMeasurementsFromCache(String host) {
		HostMeasurements measurements = null;
		HashMap hostMeasurementsMap = getHostMeasurements(host);
		if (hostMeasurementsMap != null) {
			List hostMeasurementsList;
			HostMeasurement[] hostMeasurements;
			for(Iterator it = hostMeasurementsMap.values().iterator();it.hasNext();) {
				hostMeasurementsList = (List)it.next();
				if (hostMeasurementsList == null || hostMeasurementsList.size() == 0) 
					continue;

				for(int i=0; i < hostMeasurementsList.size(); i++) {
					// Each cached entry must be a HostMeasurements container, because it is cast
					// before being expanded into its children.
					measurements = (HostMeasurements)hostMeasurementsList.get(i);
					hostMeasurements = measurements.getMeasurements();
					for(int j=0; j < hostMeasurements.length; j++) {
						writeHostMeasurementToFile(host, hostMeasurements[j]);
					}
				}
			
			}
			
			// Returns true whether or not the host had cached entries.
			return true;
		}
		return true;
	}
	
	protected boolean writeHostMeasurementToFile(String host, HostMeasurement measurement) {
		File hostMeasurementFile = getHostMeasurementFile(host, measurement.getType(), measurement.getTimestamp());
		File hostMeasurementsDir = hostMeasurementFile.getParentFile();
		// The directory tree is created on first use, so a new host or type needs no setup.
		if (!hostMeasurementsDir.exists()) {
			if (!hostMeasurementsDir.mkdirs()) {
				log.error("Failed to create measurements log for host " + host + "(" + hostMeasurementsDir.getAbsolutePath() + ")");
				return false;
			}
		}
		
		String measurementStr = measurement.getAsString();
		
		// A measurement whose text is null is dropped and reported as not written.
		if (measurementStr == null)
			return false;
		
		measurementStr = measurementStr + "\n";
		
		boolean measurementWritten = false;
		int numTries = 3;
		int sleepInterval = 100;
		
		// Up to three attempts are made, with a 100 ms pause before the second and third. Only the
		// last failure is logged, so errors that clear on retry leave no log entry.
		for(int i=0; !measurementWritten && i < numTries; i++) {
			if (i > 0) {
				try {
					Thread.sleep(sleepInterval);
				} catch(Exception ex) {}
			}
			
		

			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(hostMeasurementFile,"rw");
				// Seeking to the current length makes "rw" mode append instead of overwriting from
				// the start.
				raf.seek(raf.length());
				// getBytes encodes the line with the platform default charset.
				raf.write(measurementStr.getBytes());
				
				measurementWritten = true;


			} catch(Exception ex) {
				if (i == numTries - 1)
					log.error("Failed to write measurements log for host " + host + "(" + hostMeasurementFile.getAbsolutePath() + ")",ex);
			} finally {
				if (raf != null) {
					try {
						// Closing in finally releases the handle even when the write failed,
						// before any retry reopens the file.
						raf.close();
					} catch(IOException ioEx) {
						if (i == numTries - 1)
							log.error("Failed to close measurements log for host " + host,ioEx);
					}
				}
			}
		
		}
		
		return measurementWritten;
	}
	
	public static File getHostMeasurementBaseDir(String host, String measurementType) {
		return new File(HOSTS_PATH + host + "/" + measurementType);

	}
	
	protected File getHostMeasurementFile(String host, String measurementType, long timestamp) {
		String timeSuffix = getTimeSuffix(timestamp);
		// For host "web1" and type "cpu", the file is HOSTS_PATH + "web1/cpu/cpu_<suffix>.log".
		return new File(getHostMeasurementBaseDir(host, measurementType), measurementType + "_" + timeSuffix + HOST_MEASUREMENT_LOG_SUFFIX);
	}
	
	protected String getTimeSuffix(long timestamp) {
		// The timestamp and the fileRotation step go to DateUtil.getStartTimeByStep, and the
		// result is divided by 1000 with truncation. For example, a result of 1700000000999 gives
		// the suffix "1700000000". All timestamps that map to the same result share one file.
		long result = DateUtil.getStartTimeByStep(timestamp, fileRotation); 
		return String.valueOf(result/1000);
	}
	
}
