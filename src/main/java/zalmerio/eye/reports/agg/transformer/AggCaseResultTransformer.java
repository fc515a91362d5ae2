/*
 * Base for converters that read a case result in blocks. Subclasses implement hasData,
 * transformResult and transformResultBlock. This class holds the result, the current position and
 * the block size, and reset sets the position back to 0.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.List;

import zalmerio.eye.reports.agg.result.AggCaseResult;

/**
 * Turns a case result into another form (for example delimited text for mail or export), block by
 * block from the current position.
 */
public abstract class AggCaseResultTransformer
{
	/* each block holds the rest of the rows from the current position */
	protected static final int DEFAULT_BLOCK_SIZE = Integer.MAX_VALUE;

	protected AggCaseResult result;
	/**
	 * Starts at 0; within this class only reset changes it.
	 */
	protected int currPosition = 0;
	protected int blockSize = DEFAULT_BLOCK_SIZE;

	public AggCaseResultTransformer(AggCaseResult result)
	{
		this.result = result;
	}

	public abstract void transformResult();

	/**
	 * True when the result has rows to transform.
	 */
	public abstract boolean hasData();

	/**
	 * The lines of the block that starts at the current position.
	 */
	public abstract List transformResultBlock();

	/**
	 * Goes back to the first row.
	 */
	public void reset()
	{
		currPosition = 0;
	}

	public AggCaseResult getResult()
	{
		return result;
	}

	public int getCurrPosition()
	{
		return currPosition;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
