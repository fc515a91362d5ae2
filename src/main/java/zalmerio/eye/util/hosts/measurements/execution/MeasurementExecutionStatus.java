/*
 * Holds the outcome of a host measurement run and stores it as a properties file, named by
 * STATUS_FILE_NAME, inside a given folder. save writes status, lastExecution and, when set,
 * errorMessage. createMeasurementExecutionStatus reads the same keys back, so the two must change
 * together.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The result of the last measurement run on a host: ok or failed (with the error message), its
 * time, and whether measured data exists. It is kept in the measurement's folder.
 */
public class MeasurementExecutionStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Any value other than STATUS_OK counts as failed in measurementExecutionFailed, not only
	 * STATUS_FAILED.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;

	public static final String STATUS_FILE_NAME = "executionStatus.prop";

	protected int status;
	protected long lastExecution;
	protected String errorMessage;
	/**
	 * Starts as true and is never written by save, so a status loaded from disk always reports
	 * data as existing until setDataExists is called.
	 */
	protected boolean dataExists = true;

	public MeasurementExecutionStatus(int status, long lastExecution, String errorMessage)
	{
		this.status = status;
		this.lastExecution = lastExecution;
		this.errorMessage = errorMessage;
	}

	public static File getStatusFile(File dir)
	{
		return new File(dir, STATUS_FILE_NAME);
	}

	/**
	 * @return the status saved in the folder, or null when there is none
	 */
	public static MeasurementExecutionStatus createMeasurementExecutionStatus(File dir)
	{
		File f = getStatusFile(dir);
		// A missing file means no run was recorded, and callers get null rather than a default
		// status.
		if (!f.exists())
			return null;
		Properties prop = new Properties();
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			prop.load(in);
			// Missing status or lastExecution keys fall back to 0, so a file without a status key
			// reads as STATUS_OK; a missing errorMessage stays null.
			MeasurementExecutionStatus result = new MeasurementExecutionStatus(
					Integer.parseInt(prop.getProperty("status", "0")),
					Long.parseLong(prop.getProperty("lastExecution", "0")),
					prop.getProperty("errorMessage"));
			return result;
		}
		catch (Exception e)
		{
			// Any read or parse failure, such as a non-numeric status, is reported as null, just
			// like a missing file.
			return null;
		}
		finally
		{
			// Close errors are ignored so they cannot replace the value already returned.
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	public void save(File dir) throws Exception
	{
		Properties prop = new Properties();
		prop.setProperty("status", String.valueOf(status));
		prop.setProperty("lastExecution", String.valueOf(lastExecution));
		// Properties rejects null values, so a missing message is left out of the file and reads
		// back as null.
		if (errorMessage != null)
			prop.setProperty("errorMessage", errorMessage);
		// Overwrites any earlier status file; the folder must already exist, because save does not
		// create it.
		FileOutputStream out = new FileOutputStream(getStatusFile(dir));
		try
		{
			prop.store(out, "measurement execution status");
		}
		finally
		{
			out.close();
		}
	}

	public boolean measurementExecutionOk()
	{
		return status == STATUS_OK;
	}

	public boolean measurementExecutionFailed()
	{
		return status != STATUS_OK;
	}

	public int getStatus()
	{
		return status;
	}

	public long getLastExecution()
	{
		return lastExecution;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public boolean isDataExists()
	{
		return dataExists;
	}

	public void setDataExists(boolean dataExists)
	{
		this.dataExists = dataExists;
	}
}
