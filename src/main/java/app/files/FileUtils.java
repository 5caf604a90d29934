package app.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileUtils
{
	private static final String AUTHORITY = "com.studio.b8word.ebooker.fileprovider";

	/**
	 * The formats the app takes, and those the reader opens as they are.
	 */
	private static final List<String> READABLE = Arrays.asList("pdf", "html", "docx", "epub", "fb2", "txt", "mobi");
	private static final List<String> VIEWABLE = Arrays.asList("pdf", "html", "docx", "txt", "mobi");

	private static String getExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean isReadableBook(String name)
	{
		return READABLE.contains(getExtension(name));
	}

	public static boolean isViewableBook(String name)
	{
		return VIEWABLE.contains(getExtension(name));
	}

	public static boolean isPdf(String name)
	{
		return name.endsWith(".pdf");
	}

	/**
	 * The new name with the old name's extension.
	 */
	public static String ensureExtension(String newName, String oldName)
	{
		String extension = oldName.substring(oldName.lastIndexOf('.'));
		return newName.endsWith(extension) ? newName : newName + extension;
	}

	/**
	 * A file in the app's storage folder, which the FileProvider shares.
	 */
	public static File getStorageFile(String name, Context context)
	{
		return new File(context.getCacheDir(), name);
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, read);
		}
	}

	public static Uri getUriForFile(Context context, File file)
	{
		return FileProvider.getUriForFile(context, AUTHORITY, file);
	}

	/**
	 * A file uri becomes this app's content uri; a content uri stays as it is.
	 */
	public static Uri toShareUri(Context context, Uri uri)
	{
		if ("file".equals(uri.getScheme()))
		{
			return getUriForFile(context, new File(uri.getPath()));
		}
		return uri;
	}
}
