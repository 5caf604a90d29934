package app.files;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher
{
	public static class Response
	{
		private final String message;
		private final String contentType;

		Response(String message, String contentType)
		{
			this.message = String.valueOf(message);
			this.contentType = String.valueOf(contentType);
		}

		public String getMessage()
		{
			return message;
		}

		public String getContentType()
		{
			return contentType;
		}
	}

	/**
	 * The status message and content type of the url; empty when it can't be reached.
	 */
	public Response fetch(URL url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return new Response(connection.getResponseMessage(), connection.getContentType());
		}
		catch (IOException ex)
		{
			Log.e("examplestudio:reader:", "failed to fetch " + url, ex);
			return new Response("", "");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
