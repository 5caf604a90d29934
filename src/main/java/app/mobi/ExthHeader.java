/*
 * Rewrites the EXTH metadata block of a MOBI book held in a byte array. findHeader locates the
 * "EXTH" marker and reads its stored length and record count, parseRecords loads the records that
 * follow it, updateRecord replaces or appends one record, and build serializes the set into a new
 * block. patch runs these steps in that order and returns the new bytes together with the span
 * they replace. The header fields and the records set persist on the instance and are never
 * cleared, so a second patch on one instance adds to the records already parsed; MobiConverter
 * creates a new instance for each patch.
 */
package app.mobi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExthHeader
{
	/**
	 * Marker bytes that findHeader searches for and build writes first.
	 */
	private static final byte [] magic = ("EXTH").getBytes();

	private int exthStart = 0;
	private int exthEnd   = 0;
	private int recordCount = 0;
	private int headerLength = 0;

	private Set <ExthRecord> records = new LinkedHashSet<>();

	/**
	 * The buffer grows to a multiple of four and ByteBuffer.allocate zero-fills it, so the padding
	 * bytes are zero. Example: one record with 5 data bytes gives 12 + 8 + 5 = 25, so the length
	 * field holds 25 and 28 bytes are returned. The returned span is the old padded block from
	 * exthStart to exthEnd, which may differ in size from the new one.
	 */
	private PatchResult build()
	{
		int size = computeSize(records);
		// The stored length excludes the padding to a multiple of four bytes.
		int dataSize = size;
		while (size % 4 != 0)
		{
			size += 1;
		}

		ByteBuffer output = ByteBuffer.allocate(size);

		output.put(magic);
		output.putInt(dataSize);
		output.putInt(recordCount);

		for (ExthRecord item : records)
		{
			output.putInt(item.getType());
			output.putInt(item.getLength());
			output.put(item.getData());
		}

		return new PatchResult(exthStart, exthEnd - exthStart, output.array());
	}

	/**
	 * Only the first record of the given type receives the new data; when none matches, a new
	 * record is appended and recordCount rises, and build writes that count into the header.
	 */
	private void updateRecord(int type, byte[] bytes)
	{
		for (ExthRecord item : records)
		{
			if (item.getType() == type)
			{
				item.setData(bytes);
				return;
			}
		}

		ExthRecord record = new ExthRecord();
		record.setType(type);
		record.setData(bytes);
		records.add(record);
		recordCount++;
	}

	/**
	 * Twelve bytes for the marker, length and count fields, eight per record for its type and
	 * length fields, plus the data of every record.
	 */
	protected int computeSize(Set <ExthRecord> records)
	{
		int dataSize = records.size() * 8 + 12;
		for (ExthRecord item : records)
		{
			dataSize += item.getData().length;
		}
		return dataSize;
	}

	public PatchResult patch(int type, byte [] bytes, byte [] payload)
	{
		if (!findHeader(payload))
		{
			return null;
		}

		// Records start twelve bytes past the marker and end at the stored, unpadded length, so
		// padding bytes are never read as a record.
		parseRecords(Arrays.copyOfRange(payload, exthStart + 12, exthStart + headerLength));
		updateRecord(type, bytes);

		return build();
	}

	/**
	 * Each record is a four-byte type and a four-byte length that counts those eight bytes,
	 * followed by length minus eight data bytes; records equal in type and data collapse into one
	 * entry of the set.
	 */
	protected void parseRecords(byte [] bytes)
	{
		ByteBuffer input = ByteBuffer.wrap(bytes);
		ExthRecord record;
		byte [] data;
		int type;
		int length;

		while (input.hasRemaining())
		{
			type = input.getInt();
			length = input.getInt();
			if (length < 8 || length - 8 > input.remaining())
			{
				throw new IllegalArgumentException("Invalid EXTH record length: " + length);
			}
			data = new byte[length - 8];
			input.get(data);

			record = new ExthRecord();
			record.setData(data);
			record.setType(type);

			records.add(record);
		}
	}

	/**
	 * Slides a four-byte window forward from offset 0 and stops at the first match; the length and
	 * count are read big-endian. exthEnd rounds the absolute end offset up to a multiple of four,
	 * for example a start of 250 and a length of 25 give 275, rounded to 276. Returns false when
	 * no marker is found or when the rounded end is not inside the payload.
	 */
	public boolean findHeader(byte [] payload)
	{
		int start = 0;
		int targetStart = magic.length;
		int targetEnd = targetStart;
		while (targetEnd < payload.length)
		{
			byte [] target = Arrays.copyOfRange(payload, start, targetEnd);
			if (Arrays.equals(magic, target))
			{
				ByteBuffer headerProps = ByteBuffer.wrap(Arrays.copyOfRange(payload, start + 4, start + 12));
				headerLength = headerProps.getInt();
				recordCount  = headerProps.getInt();
				exthStart = start;
				exthEnd = exthStart + headerLength;
				while (exthEnd % 4 != 0)
				{
					exthEnd += 1;
				}
				return exthEnd < payload.length;
			}
			targetEnd = ++targetStart;
			start++;
		}
		return false;
	}
}
