/*
 * Carries replacement bytes together with the offset and length of the span they replace in the
 * original buffer.
 */
package app.mobi;

public class PatchResult
{
	private int offset;
	private int length;
	private byte[] data;

	public PatchResult(int offset, int length, byte[] data)
	{
		this.offset = offset;
		this.length = length;
		this.data = data;
	}

	public byte [] getData()
	{
		return data;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}
}
