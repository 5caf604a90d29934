package app.presenter;

import android.content.ClipboardManager;
import android.net.Uri;

import billing.lifecycle.Lifecycle;

import com.studio.b8word.ebooker.view.EBookerView;

import java.net.URL;

public interface ConverterPresenter extends Lifecycle
{
	/**
	 * Check the url and open a preview if it points to a web page.
	 */
	void convertUrl(URL url);

	/**
	 * Load a file from a content uri.
	 */
	void convertUri(Uri uri);

	/**
	 * Extract a url from the clipboard.
	 */
	URL getUrlFromClipboard(ClipboardManager clipboard);

	/**
	 * Send the file by e-mail and possibly rename it.
	 */
	boolean sendByEmail(String name);

	/**
	 * Start the conversion thread.
	 */
	void startConversion();

	/**
	 * Process the current file again if the network is available.
	 */
	void reconvert();

	/**
	 * Cancel the running conversion.
	 */
	boolean cancelConversion();

	/**
	 * Pick a file with GET_CONTENT.
	 */
	void pickFile();

	/**
	 * Attach the view.
	 */
	void setView(EBookerView view);

	/**
	 * Open a preview window for the url.
	 */
	void openPreview(URL url);

	/**
	 * Handle data passed on to the view thread from the conversion thread.
	 */
	void onConversionStatus(String... data);
}
