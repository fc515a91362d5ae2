/*
 * Identifies a position in a log file by file pointer and line number, and serialises both into
 * the DataReference key string after the parent's parameters so that the reference can be rebuilt
 * from its key.
 */
package zalmerio.eye.data.log.files;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

/**
 * Data reference to a position inside a file, described by
 * a file pointer and a line number.
 */
public class FileDataReference extends DataReference{

    private static final long serialVersionUID = -810541379259237855L;
    
    protected int lineNumber;
    protected long pointer;

    protected String getInstanceKey() {
        return "LogFileDataRef";
    }

    protected String getInstanceName() {
        return this.getInstanceKey();
    }

    public void setLineNumber(int num){
        this.lineNumber = num;
    }

    public int getLineNumber(){
        return this.lineNumber;
    }

    public void setPointer(long pointer){
        this.pointer = pointer;
    }
    public long getPointer(){
        return this.pointer;
    }
    
    /**
     * The order of parent parameters, then pointer, then line number must match initFromKey, which
     * reads the tokens back in the same sequence.
     */
    protected String getKeyParameters(){
    	StringBuffer result = new StringBuffer(super.getKeyParameters());
        addParameterToKey(result, String.valueOf(this.getPointer()));
        addParameterToKey(result, String.valueOf(this.getLineNumber()));
        return result.toString();
    }
    
    public void initFromKey(StringTokenizer tokens){
        super.initFromKey(tokens);
        this.setPointer(Long.parseLong(tokens.nextToken()));
        this.setLineNumber(Integer.parseInt(tokens.nextToken()));
    }
    
	/**
	 * A zero pointer marks the start of the file, whatever the line number is.
	 */
	public boolean isFirstDataSourceDataReference() {
		if (this.pointer == 0 )
			return true;
		return false;
	}
}
