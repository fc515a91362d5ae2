package zalmerio.eye.data.log.db;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

/**
 * A position in the rows of an online database query. It holds the row number in the result
 * of one query execution (absoluteRef, valid while executionTime matches), and when the query is
 * read by sequence columns, the values of those columns with how many rows before this one had
 * the same values (dataRepeat), so the position can be found again by a new query.
 * Types: -1 unknown, 1 a row, 2 the start, 3 the end, 4 just after a row.
 */
public class OnlineDBDataReference extends DataReference implements Cloneable {
	private static final long serialVersionUID = -2624700216891719361L;

	protected int type = -1;
	protected long absoluteRef = -1;
	protected long executionTime = -1;
	protected int[] dataIndexes;
	protected int[] dataRepeat;
	protected int[] dataTypes;
	protected String[] dataRef;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getAbsoluteRef() {
		return absoluteRef;
	}

	public void setAbsoluteRef(long absoluteRef) {
		this.absoluteRef = absoluteRef;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public int[] getDataIndexes() {
		return dataIndexes;
	}

	public void setDataIndexes(int[] dataIndexes) {
		this.dataIndexes = dataIndexes;
	}

	public int[] getDataRepeat() {
		return dataRepeat;
	}

	public void setDataRepeat(int[] dataRepeat) {
		this.dataRepeat = dataRepeat;
	}

	/**
	 * @return the repeat count of the sequence column at the passed index, 0 when unknown
	 */
	public int getDataRepeatAt(int index) {
		if (dataRepeat == null || index < 0 || index >= dataRepeat.length)
			return 0;
		return dataRepeat[index];
	}

	public int[] getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(int[] dataTypes) {
		this.dataTypes = dataTypes;
	}

	public String[] getDataRef() {
		return dataRef;
	}

	public void setDataRef(String[] dataRef) {
		this.dataRef = dataRef;
	}

	/**
	 * @return a key of the sequence column values and repeats; without sequence columns, of the
	 *         row number
	 */
	public String getColumnsKey() {
		if (dataRef == null || dataRef.length == 0)
			return "#" + absoluteRef;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < dataRef.length; i++) {
			if (i > 0)
				result.append('\u0001');
			result.append(dataRef[i]).append('\u0002').append(getDataRepeatAt(i));
		}
		return result.toString();
	}

	protected String getKeyParameters() {
		StringBuffer result = new StringBuffer(super.getKeyParameters());
		addParameterToKey(result, String.valueOf(type));
		addParameterToKey(result, String.valueOf(absoluteRef));
		addParameterToKey(result, String.valueOf(executionTime));
		int count = dataRef == null ? 0 : dataRef.length;
		addParameterToKey(result, String.valueOf(count));
		for (int i = 0; i < count; i++) {
			addParameterToKey(result, String.valueOf(dataIndexes == null || i >= dataIndexes.length ? -1 : dataIndexes[i]));
			addParameterToKey(result, String.valueOf(dataTypes == null || i >= dataTypes.length ? 0 : dataTypes[i]));
			addParameterToKey(result, String.valueOf(getDataRepeatAt(i)));
			addParameterToKey(result, encode(dataRef[i]));
		}
		return result.toString();
	}

	public void initFromKey(StringTokenizer tokens) {
		super.initFromKey(tokens);
		setType(Integer.parseInt(tokens.nextToken()));
		setAbsoluteRef(Long.parseLong(tokens.nextToken()));
		setExecutionTime(Long.parseLong(tokens.nextToken()));
		int count = Integer.parseInt(tokens.nextToken());
		if (count > 0) {
			dataIndexes = new int[count];
			dataTypes = new int[count];
			dataRepeat = new int[count];
			dataRef = new String[count];
			for (int i = 0; i < count; i++) {
				dataIndexes[i] = Integer.parseInt(tokens.nextToken());
				dataTypes[i] = Integer.parseInt(tokens.nextToken());
				dataRepeat[i] = Integer.parseInt(tokens.nextToken());
				dataRef[i] = decode(tokens.nextToken());
			}
		}
	}

	/**
	 * values are written as hex of their UTF-8 bytes after an 'x', so the key separator
	 * characters never appear in them and an empty value is not lost
	 */
	protected static String encode(String value) {
		StringBuffer result = new StringBuffer("x");
		if (value == null)
			return result.toString();
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(bytes[i] & 0xff);
				if (hex.length() < 2)
					result.append('0');
				result.append(hex);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return result.toString();
	}

	protected static String decode(String token) {
		String hex = token.startsWith("x") ? token.substring(1) : token;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	public Object clone() {
		try {
			OnlineDBDataReference ref = (OnlineDBDataReference) super.clone();
			ref.dataRepeat = dataRepeat == null ? null : dataRepeat.clone();
			ref.dataRef = dataRef == null ? null : dataRef.clone();
			return ref;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
