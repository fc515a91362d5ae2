/*
 * Saves and loads single objects with Java serialization, one file per object named by the
 * request's data name. The directory is either the request's path under the repository root or
 * that path on its own. Failures are logged and reported as false or null rather than thrown.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import zalmerio.config.Configuration;

/**
 * Repository used for storing serializable data objects.
 * This is a singleton
 */
public class SerializedDataRepository {
	public static final String SERIALIZED_REPOSITORY_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/serialized/data/";
	
	/**
	 * Created on the first getInstance call; the synchronized method keeps concurrent first calls
	 * from making two instances.
	 */
	private static SerializedDataRepository current = null;
	
	protected static final Logger log = Logger.getLogger( SerializedDataRepository.class );
	
	private SerializedDataRepository() {
		
	}
	
	/**
	 * Singleton instance method, creates an instance of the repository 
     * if there isn't one already.
     * 
	 * @return the unique instance of SerializedDataRepository
	 */
	public static synchronized SerializedDataRepository getInstance() {
		if (current == null) {
			current = new SerializedDataRepository();
		}
		return current;
	}
	
	/**
	 * Store a given serializable object in the repository
	 * @param request describes the data object and where to store it
	 * @return result boolean indicating success or failure
	 */
	public boolean store(SerializedDataRequest request) {
		String parentPath = request.getDataParentPath();
		String dataName   = request.getDataName();
		Serializable data = request.getData();
		
		if (data == null) {
			return false;
		}
		
		// With the default location, a parent path "x" resolves to the repository root followed by
		// "x".
		File directory = request.isUseDefaultRepositoryLocation()? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
			
		if (!directory.exists() && !directory.mkdirs()) {
			if (log.isEnabledFor(Priority.INFO)) {
				log.info("Failed to create directory " + directory);
			}
			return false;
		}
		
		File dataFile = new File(directory, dataName);
		ObjectOutputStream oos = null;
		
		boolean result = true;
		try {
			// An existing file with the same name is overwritten.
			oos = new ObjectOutputStream(new FileOutputStream(dataFile));
			oos.writeObject(data);
		} catch (Exception e) {
			log.error("Failed to store data to file " + dataFile, e);
			result = false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ioe) {
					log.error("Failed to close data file " + dataFile, ioe);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Load the serializable object described by the given request
	 * @param request describes the data object and where it is stored
	 * @return a Serializable object, null if the object does not exist
	 * or in case of failure to load
	 */
	public Serializable load(SerializedDataRequest request) {
		Serializable result = null;
		String parentPath = request.getDataParentPath();
		String dataName   = request.getDataName();
		
		File directory = request.isUseDefaultRepositoryLocation()? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
		File dataFile = new File(directory, dataName);
		
		if (dataFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(dataFile));
				result = (Serializable) ois.readObject();
			} catch (Exception e) {
			    log.error("Failed to load data from " + dataFile, e);
			} finally {	
				if(ois != null) {
					try {
						ois.close();
					} catch (IOException io) {
						log.error("Failed to close data file " + dataFile, io);
					}
				}
			}
		}
		return result;
	} 
}
