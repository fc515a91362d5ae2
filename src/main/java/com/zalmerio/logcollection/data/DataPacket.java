/*
 * Carries one collected unit from a reader to the writers. The data is reached only through
 * abstract accessors, and each subclass decides what getData and getBytes return. The reference,
 * position, length and source are plain fields that the reader fills in through the setters.
 */
package com.zalmerio.logcollection.data;

/**
 * One unit of collected data handed from a reader to the packet writers: the data itself, the
 * reference to where it was read, its position and length in the source and the source object.
 */
public abstract class DataPacket {

	protected DataReference ref;
	/**
	 * Position and length both start at -1 and keep that value until their setters are called.
	 */
	protected long position = -1;
	protected int length = -1;
	protected Object source;

	public abstract Object getData();

	public abstract void setData(Object data);

	/**
	 * The bytes a writer writes for this packet, or null when there is nothing to write.
	 */
	public abstract byte[] getBytes();

	public DataReference getRef() {
		return ref;
	}

	public void setRef(DataReference ref) {
		this.ref = ref;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}
}
