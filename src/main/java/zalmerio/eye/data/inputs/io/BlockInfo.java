/*
 * Serializable pair of a file offset and the bytes sampled there.
 */
package zalmerio.eye.data.inputs.io;

import java.io.Serializable;

/**
 * A sample block of a file: its position and the bytes found there. Blocks are kept in the
 * file meta data to tell whether a file is still the same file (rotation, changes).
 */
public class BlockInfo implements Serializable {
	private static final long serialVersionUID = -4373924113474093434L;

	/** the position of the block in the file */
	protected long point;
	/** the bytes of the block */
	protected byte[] bytes;

	public BlockInfo(long point, byte[] bytes) {
		this.point = point;
		// A null array becomes an empty one, so getBytes never returns null; a passed array is
		// kept, not copied, so later changes to it show here.
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public long getPoint() {
		return point;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
