package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class LinearFileRandomAccessReader extends LinearFileReader {
		
	/** Logger */
	static Logger log = Logger.getLogger(LinearFileRandomAccessReader.class);	
	
	/** The underlying random access file */
	protected RandomAccessFile racf;
	
	/**
	 * super(f) calls the overridden setFile, so racf is opened inside the super constructor; racf
	 * has no initializer, so that value is kept.
	 */
	public LinearFileRandomAccessReader(File f) {
		super(f);
	}
	
	/**
	 * change the associated file, until now not set 
	 */
	public void setFile(File f) {
		super.setFile(f);
		try {
			racf = new RandomAccessFile(f, "r");
		} catch (IOException e) {
			log.error(e);
			throw new IllegalArgumentException("Cannot open file " + f, e);
		}
	}
	
	public byte readByte0() throws IOException
	{
		return readByte();
	}
	
	/* fetches the next single byte from the stream */
	public byte readByte() throws IOException {
		// At end of file -1 is returned rather than letting RandomAccessFile throw EOFException.
		if (getPointer() >= length()) return -1;
		return racf.readByte();
	}
	
	public int read(byte[] bytes) throws IOException {
		return racf.read(bytes);
	}
	
	/* gets the file's pointer */
	public long getPointer() throws IOException {
		return racf.getFilePointer();
	}
	
	/* gets the length of the file */
	public long length() throws IOException {
		return racf.length();
	}
	
	/* moves the pointer to the specified position */
	public void seek(long pos) throws IOException {
		racf.seek(pos);
	}
	
	protected void updateByDataViewMode() {
	
	}

}
