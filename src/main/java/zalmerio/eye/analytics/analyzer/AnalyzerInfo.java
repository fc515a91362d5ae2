/*
 * A tree node of analyzer output. Members are kept by id in insertion order, and the data map is
 * created on first use. clone copies the tree down through its members, while the values held in
 * the data maps stay shared.
 */
package zalmerio.eye.analytics.analyzer;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One finding of an analyzer: its type, id and name, how many times it occurred, a value and a
 * risk weight, extra data (for example the anomaly alert) and member infos by id (for example the
 * MIN, MAX and AVG statistics of a column value).
 */
public class AnalyzerInfo implements Cloneable
{
	protected String type;
	protected String id;
	protected String name;
	protected int count = 0;
	protected long value = 0;
	protected int weight = 0;
	/**
	 * Null until the first putData call, so getData can return null.
	 */
	protected HashMap data;
	/**
	 * Null until the first addMember call; getMember, hasMembers and getMembers all treat that as
	 * having no members.
	 */
	protected LinkedHashMap members;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public HashMap getData()
	{
		return data;
	}

	public void putData(Object key, Object value)
	{
		if (data == null)
			data = new HashMap();
		data.put(key, value);
	}

	/**
	 * Adds the member, replacing the one with the same id.
	 */
	public void addMember(AnalyzerInfo member)
	{
		if (member == null)
			return;
		if (members == null)
			members = new LinkedHashMap();
		// A member with an existing id replaces the old one but keeps the old one's position,
		// because a LinkedHashMap keeps its order when a key is put again. A null id is accepted
		// as a key.
		members.put(member.getId(), member);
	}

	public AnalyzerInfo getMember(String id)
	{
		// Null both when there are no members and when the id is unknown.
		return (members == null) ? null : (AnalyzerInfo)members.get(id);
	}

	public boolean hasMembers()
	{
		return members != null && members.size() > 0;
	}

	public AnalyzerInfo[] getMembers()
	{
		if (members == null)
			return new AnalyzerInfo[0];
		// A new array in insertion order; with no members it is empty, never null.
		return (AnalyzerInfo[])members.values().toArray(new AnalyzerInfo[members.size()]);
	}

	/**
	 * The copy has its own data map and member copies.
	 */
	public Object clone()
	{
		try
		{
			// super.clone copies the scalars and shares the references, so the maps must be
			// replaced below or the copy would change the original.
			AnalyzerInfo result = (AnalyzerInfo)super.clone();
			if (data != null)
				result.data = new HashMap(data);
			if (members != null)
			{
				result.members = new LinkedHashMap();
				AnalyzerInfo[] arr = getMembers();
				for (int i = 0; i < arr.length; i++)
					result.members.put(arr[i].getId(), arr[i].clone());
			}
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen while the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}
}
