/*
 * Holds one EXTH record as a type and a data array; equality and hashing use the type and the
 * array contents, so equal records collapse into one entry of ExthHeader's set.
 */
package app.mobi;

import java.util.Arrays;

public class ExthRecord
{
	private int type;
	private byte [] data;

	public void setType(int type)
	{
		this.type = type;
	}

	public void setData(byte[] bytes)
	{
		// The array is stored as passed, without a copy.
		this.data = bytes;
	}

	public byte [] getData()
	{
		return data;
	}

	/**
	 * Adds the eight bytes of the type and length fields that precede the data in the serialized
	 * block.
	 */
	public int getLength()
	{
		return data.length + 8;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null || other.getClass() != ExthRecord.class)
		{
			return false;
		}

		ExthRecord actual = (ExthRecord) other;
		return type == actual.type && Arrays.equals(data, actual.data);
	}

	@Override
	public int hashCode()
	{
		return 31 * type + Arrays.hashCode(data);
	}

	public int getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "Type: " + type + "; Length: " + (data.length + 8) + "; Data: " + new String(data);
	}
}
