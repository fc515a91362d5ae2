/*
 * Gives log record tables a title taken from their first record. That record is cast to LogRecord
 * without a check, so the model's list is expected to hold log records.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;

/**
 *  Table model for log records; the title shows the source id
 *  followed by the read percent (%NN).
 */
public class LogRecordsMaskTableModel extends RecordsMaskTableModel
{

	public LogRecordsMaskTableModel(RecordsResult recResult,
	                                RecordMask masking, CustomizationManager _custom,FilterManager filterManager)
	{
		super(recResult, masking, _custom,filterManager);
	}

	@Override
	public String getTitle()
	{
		// The title is null for an empty model. It is also null when the first record has no
		// source id, and in that case no percent is added.
		if (records != null && records.size() > 0)
		{
			LogRecord rec = (LogRecord)records.get(0);
			String result = rec.getSourceID();
			if (result != null)
			{
				String str = getPercentStr(rec);
				if (str.length() > 0)
				{
					result += " (" + str + "%)";
				}
			}
			return result;
		}
		else
		{
			return null;
		}
	}

	public String getPercentStr(LogRecord rec)
	{
		// A negative percent means unknown and yields an empty string, so getTitle adds no
		// bracket; otherwise the number is formatted by dc.
		double percent  = rec.getPercent();
		if (percent >= 0)
		{
			return dc.format(percent);
		}
		return "";
	}
}
