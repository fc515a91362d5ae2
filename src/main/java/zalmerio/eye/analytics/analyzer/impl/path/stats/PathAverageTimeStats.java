/*
 * Accumulates the count, total duration and total of squared durations of one path, and
 * round-trips them through a pipe-separated string. The standard deviation is only stored, read
 * and written here, never computed. toString and loadFromString must keep the same field order.
 */
package zalmerio.eye.analytics.analyzer.impl.path.stats;

/**
 * Time statistics of one path: how many times it was taken, the total and the total of the squares
 * of its durations, and the standard deviation of the durations.
 */
public class PathAverageTimeStats
{
	/**
	 * Must stay a single character, since loadFromString escapes it with one backslash to build
	 * its regex.
	 */
	protected static final String SEPERATOR = "|";

	protected String pathSequenceString;
	protected int count = 0;
	protected long totalTime = 0;
	protected long totalTimeSquare = 0;
	protected double standardDeviation = 0;

	/**
	 * The add methods accumulate, so the stats from several time units sum up.
	 */
	public void addCount(int count)
	{
		this.count += count;
	}

	public void addTotalTime(long totalTime)
	{
		this.totalTime += totalTime;
	}

	public void addTotalTimeSquare(long totalTimeSquare)
	{
		this.totalTimeSquare += totalTimeSquare;
	}

	/**
	 * The mean duration, or 0 when the path was never taken.
	 */
	public double getAverage()
	{
		// For example, totalTime 900 over count 3 gives 300.0.
		return (count == 0) ? 0 : ((double)totalTime) / count;
	}

	/**
	 * "count|totalTime|totalTimeSquare|standardDeviation|pathSequenceString", read back by
	 * loadFromString.
	 */
	public String toString()
	{
		// For example, count 3, totalTime 900, totalTimeSquare 270000, standard deviation 0.0 and
		// path "p" give "3|900|270000|0.0|p". A null path is written as nothing after the last
		// separator.
		return count + SEPERATOR + totalTime + SEPERATOR + totalTimeSquare + SEPERATOR + standardDeviation + SEPERATOR
				+ ((pathSequenceString == null) ? "" : pathSequenceString);
	}

	/**
	 * Reads the form toString writes. A string that is not of that form leaves the stats as they
	 * are.
	 */
	public void loadFromString(String str)
	{
		if (str == null)
			return;
		// "|" is regex alternation, so it needs escaping. The limit of 5 keeps any "|" inside the
		// path string within the last part. With a positive limit the trailing empty string is
		// kept, so "3|900|270000|0.0|" reads the path back as "", not null.
		String[] parts = str.split("\\" + SEPERATOR, 5);
		if (parts.length < 4)
			return;
		try
		{
			count = Integer.parseInt(parts[0].trim());
			totalTime = Long.parseLong(parts[1].trim());
			totalTimeSquare = Long.parseLong(parts[2].trim());
			standardDeviation = Double.parseDouble(parts[3].trim());
			// With exactly four parts, the path string keeps its previous value.
			if (parts.length > 4)
				pathSequenceString = parts[4];
		}
		catch (NumberFormatException e)
		{
		}
	}

	public String getPathSequenceString()
	{
		return pathSequenceString;
	}

	public void setPathSequenceString(String pathSequenceString)
	{
		this.pathSequenceString = pathSequenceString;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	public void setTotalTime(long totalTime)
	{
		this.totalTime = totalTime;
	}

	public long getTotalTimeSquare()
	{
		return totalTimeSquare;
	}

	public void setTotalTimeSquare(long totalTimeSquare)
	{
		this.totalTimeSquare = totalTimeSquare;
	}

	public double getStandardDeviation()
	{
		return standardDeviation;
	}

	public void setStandardDeviation(double standardDeviation)
	{
		this.standardDeviation = standardDeviation;
	}
}
