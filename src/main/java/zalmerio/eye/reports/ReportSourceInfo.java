/*
 * Describes a report's data source and builds a one-line text from it. The text covers this source
 * and each added external source that has a path, using the same format for each.
 */
package zalmerio.eye.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the data of a report comes from: the path of its log, the host and account that read it,
 * and whether its records carry a date. Infos of other sources shown in the same place can be
 * added to it.
 */
public class ReportSourceInfo implements Serializable
{
	protected String path = null;
	protected String accountId = null;
	protected String accountName = null;
	protected String hostName = null;
	protected boolean hasDate = true;
	/**
	 * Holds only ReportSourceInfo objects, since getAsString casts every entry.
	 */
	protected List externalInfos = new ArrayList();

	public ReportSourceInfo()
	{
	}

	/**
	 * Copies the given info, or makes an empty one when it is null.
	 */
	public ReportSourceInfo(ReportSourceInfo info)
	{
		if (info != null)
		{
			path = info.path;
			accountId = info.accountId;
			accountName = info.accountName;
			hostName = info.hostName;
			hasDate = info.hasDate;
			// Only the list is new; the external infos themselves are shared with the original.
			externalInfos.addAll(info.externalInfos);
		}
	}

	public void addExtenralReportSourceInfo(ReportSourceInfo info)
	{
		// Null is ignored, so the list never holds null entries.
		if (info != null)
			externalInfos.add(info);
	}

	/**
	 * A one-line description: path, host and account of this source, followed by those of the
	 * added sources, separated by " ; ". Empty when no path is known.
	 */
	public String getAsString()
	{
		StringBuffer buf = new StringBuffer();
		// Writes nothing for this source when it has no path; a following external source is then
		// written without a leading separator.
		appendInfo(buf, this);
		for (int i = 0; i < externalInfos.size(); i++)
		{
			ReportSourceInfo info = (ReportSourceInfo)externalInfos.get(i);
			// Pathless infos are skipped here as well, so no stray separator is added. Example:
			// this path /a, one external without a path and one with path /b on host h give "Path:
			// /a ; Path: /b, Host: h".
			if (info.getPath() != null && info.getPath().length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ; ");
				// Only the external info's own fields are written; infos added to it are not
				// followed.
				appendInfo(buf, info);
			}
		}
		return buf.toString();
	}

	protected static void appendInfo(StringBuffer buf, ReportSourceInfo info)
	{
		// Without a path nothing is written, not even the host or account.
		if (info.getPath() == null || info.getPath().length() == 0)
			return;
		buf.append("Path: ").append(info.getPath());
		if (info.getHostName() != null && info.getHostName().length() > 0)
			buf.append(", Host: ").append(info.getHostName());
		if (info.getAccountName() != null && info.getAccountName().length() > 0)
			buf.append(", Account: ").append(info.getAccountName());
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public boolean isHasDate()
	{
		return hasDate;
	}

	public void setHasDate(boolean hasDate)
	{
		this.hasDate = hasDate;
	}
}
