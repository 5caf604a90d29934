/*
 * Copies a MOBI book from one stream to another while replacing the EXTH record of type 503 with
 * the given title. convert reads at least the first 94 bytes, takes a target size from offset 86,
 * reads on until at least that many bytes are buffered, patches the EXTH block found in that
 * buffer, then writes the patched buffer and copies the rest of the input unchanged. Each step
 * relies on the bytes the step before buffered. Bytes read past the target size stay in the
 * buffer, so they are written with it rather than lost.
 */
package app.mobi;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MobiConverter
{
	private static final byte[] buffer = new byte[256];
	private InputStream input;
	private OutputStream sink;
	private ByteBuffer output;

	/**
	 * Accumulates everything read from input before the patch; patchRecord searches only these
	 * bytes.
	 */
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int targetSize;

	public MobiConverter(InputStream input, OutputStream sink)
	{
		this.input = input;
		this.sink = sink;
	}

	/**
	 * Offset 86 is the slot 78 + 1 * 8, the same four bytes patchRecord shifts for entry 1; the 94
	 * bytes from fillToHeaderSize cover it.
	 */
	private void readTargetSize()
	{
		ByteBuffer props = ByteBuffer.wrap(data.toByteArray());
		targetSize = props.getInt(86);
	}

	private void patchRecord(int type, byte[] bytes) throws IOException
	{
		ExthHeader exth = new ExthHeader();
		byte[] payload = data.toByteArray();
		PatchResult result = exth.patch(type, bytes, payload);
		if (result == null)
		{
			throw new IOException("The book has no EXTH header");
		}

		// What follows the old header moves by the change in size, and so do the record offsets and
		// the full name offset, which point past it.
		int end = result.getOffset() + result.getLength();
		int shift = result.getData().length - result.getLength();
		output = ByteBuffer.allocate(payload.length + shift);
		output.put(payload, 0, result.getOffset());
		output.put(result.getData());
		output.put(payload, end, payload.length - end);
		// Entries start at 78, eight bytes each, with their count read as an unsigned short at 76;
		// entry 0 is left as is. Example: an old block of 100 bytes replaced by 112 bytes adds 12
		// to the value of every later entry.
		for (int record = 1; record < (output.getShort(76) & 0xFFFF); record++)
		{
			output.putInt(78 + record * 8, output.getInt(78 + record * 8) + shift);
		}
		// The field sits 84 bytes into the data whose start offset entry 0 holds.
		int fullNameOffset = output.getInt(78) + 84;
		output.putInt(fullNameOffset, output.getInt(fullNameOffset) + shift);
	}

	/**
	 * Reads in chunks of up to 256 bytes, so the buffer can end up past targetSize.
	 */
	private void fillToTargetSize() throws IOException
	{
		int read;
		while (data.size() < targetSize)
		{
			read = input.read(buffer);
			if (read == -1)
			{
				throw new EOFException("Not a MOBI file: it ends before its header");
			}
			data.write(buffer, 0, read);
		}
	}

	private void fillToHeaderSize() throws IOException
	{
		int read;
		while (data.size() < 94)
		{
			read = input.read(buffer);
			if (read == -1)
			{
				throw new EOFException("Not a MOBI file: it ends before its header");
			}
			data.write(buffer, 0, read);
		}
	}

	/**
	 * Copying stops at the first read that returns zero or -1.
	 */
	private void writeOutput() throws IOException
	{
		int read;
		sink.write(output.array());
		while ((read = input.read(buffer)) > 0)
		{
			sink.write(buffer, 0, read);
		}
	}

	public void convert(String title) throws IOException
	{
		fillToHeaderSize();
		readTargetSize();
		fillToTargetSize();
		patchRecord(503, title.getBytes());
		writeOutput();
	}
}
