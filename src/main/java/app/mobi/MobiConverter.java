package app.mobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MobiConverter
{
	private static final byte[] buffer = new byte[256];
	private InputStream input;
	private OutputStream sink;
	private ByteBuffer output;

	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int targetSize;

	public MobiConverter(InputStream input, OutputStream sink)
	{
		this.input = input;
		this.sink = sink;
	}

	private void readTargetSize()
	{
		ByteBuffer props = ByteBuffer.wrap(data.toByteArray());
		targetSize = props.getInt(86);
	}

	private void patchRecord(int type, byte[] bytes)
	{
		ExthHeader exth = new ExthHeader();
		PatchResult result = exth.patch(type, bytes, data.toByteArray());

		output = ByteBuffer.wrap(data.toByteArray());
		((Buffer) output).position(result.getOffset());
		output.put(result.getData());
	}

	private void fillToTargetSize() throws IOException
	{
		int read;
		while (data.size() < targetSize)
		{
			read = input.read(buffer);
			data.write(buffer, 0, read);
		}
	}

	private void fillToHeaderSize() throws IOException
	{
		int read;
		while (data.size() < 94)
		{
			read = input.read(buffer);
			data.write(buffer, 0, read);
		}
	}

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
