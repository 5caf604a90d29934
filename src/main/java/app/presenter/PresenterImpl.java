/*
 * Drives the converter screen: takes a book from a content uri, a clipboard url or the file
 * picker, decides whether to send it as is or convert it, runs the conversion on its own thread,
 * forwards status messages to the view on the UI thread, and sends the result by e-mail after an
 * optional rename. currentBook, forceConvert and conversionThread are shared by these paths, and
 * the static instance lets NativeFormatDialog reach them. setView and attach must run first, since
 * nearly every method uses the view or the context. Billing callbacks set the premium flag and the
 * price lists that decide whether ads load.
 */
package app.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.files.FileUtils;
import app.files.HttpFetcher;
import app.mobi.MobiConverter;

import billing.core.BillingRegistry;
import billing.iab.InAppBilling;
import billing.lifecycle.ContextLifecycle;

import io.uri.ContentFileInfo;

import ui.dialog.CheckBoxDialogFragment;
import ui.dialog.DialogHelper;
import ui.dialog.GmailLimitationDialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.studio.b8word.ebooker.model.ConversionTask;
import com.studio.b8word.ebooker.R;
import com.studio.b8word.ebooker.view.AppActivity;
import com.studio.b8word.ebooker.view.EBookerView;
import com.studio.b8word.ebooker.view.WebPagePreviewActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenterImpl extends ContextLifecycle implements ConverterPresenter, InAppBilling.SkusListener, InAppBilling.PurchasesListener
{
	private EBookerView view;
	/**
	 * Filled by onPurchases and read through the static getters; the two lists are cleared
	 * together and stay index-aligned.
	 */
	private static List<String> prices = new LinkedList<>();
	private static List<String> productIds = new LinkedList<>();

	private InterstitialAd adInterstitial;
	/**
	 * Created lazily by getInstance; the dialog's click handlers work through it.
	 */
	private static PresenterImpl instance;

	/**
	 * Set by onSkus and checked before any ad is loaded or shown.
	 */
	private boolean premium;
	/**
	 * Chosen in NativeFormatDialog or read from preferences; buildEmailIntent uses it to pick the
	 * subject for a PDF.
	 */
	private boolean forceConvert;
	private Thread conversionThread;
	/**
	 * Set by convertUri, replaced by saveAs and updated when a conversion finishes.
	 */
	private ContentFileInfo currentBook;

	/**
	 * Asks whether to send the original file or force a conversion; the click handlers act on the
	 * shared instance.
	 */
	public static class NativeFormatDialog extends CheckBoxDialogFragment
	{
		protected void saveChoice()
		{
			// Only a ticked checkbox saves anything: the prompt is switched off and forceConvert
			// is stored, so processFile later reads the stored choice instead of showing the
			// dialog. It runs after each handler has set forceConvert.
			if (checkBox.isChecked())
			{
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance.getContext()).edit();
				editor.putBoolean("com.studio.bit8word.prompt_native_format_conversion", false);
				editor.putBoolean("com.studio.bit8word.key_preferences_is_force_convert", instance.forceConvert);
				editor.apply();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			AlertDialog.Builder builder = createDialogBuilder(R.layout.conversion_prompt, R.id.id_prompt_checkbox);

			builder.setPositiveButton(R.string.send_original, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					instance.forceConvert = false;
					instance.showSendingFile(instance.currentBook);
					saveChoice();
				}
			});
			builder.setNegativeButton(R.string.force_convert, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					instance.forceConvert = true;
					// A PDF is still sent as is; forceConvert then only changes the e-mail
					// subject.
					if (FileUtils.isPdf(instance.currentBook.getName()))
					{
						instance.showSendingFile(instance.currentBook);
					}
					else
					{
						instance.showConvertingFile(instance.currentBook);
					}
					saveChoice();
				}
			});

			return builder.create();
		}
	}

	private void launchIntent(Intent intent)
	{
		String message;
		// A toast is shown in both cases: a missing-mail-app message or a sending message.
		if (intent.resolveActivity(getContext().getPackageManager()) == null)
		{
			message = getContext().getResources().getString(R.string.toast_mail_app);
		}
		else
		{
			getContext().startActivity(intent);
			message = getContext().getResources().getString(R.string.toast_sending);
		}
		showToast(message);
	}

	/**
	 * Rejects unreadable formats and files over 50,000,000 bytes, warns once a file passes
	 * 25,000,000 bytes without stopping, then chooses between sending and converting.
	 */
	private void processFile(ContentFileInfo bookInfo)
	{
		if (!FileUtils.isReadableBook(bookInfo.getName()))
		{
			showToast(getContext().getResources().getString(R.string.toast_unsupported_format));
			return;
		}

		if (bookInfo.getSize() > 50000000)
		{
			DialogHelper.showFileTooBigDialog(getContext(), bookInfo.getSize());
			return;
		}

		if (bookInfo.getSize() > 25000000)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (prefs.getBoolean("com.studio.bit8word.is_worn_about_gmail_limitation", true))
			{
				DialogFragment dialog = new GmailLimitationDialogFragment();
				dialog.show(((AppCompatActivity) getContext()).getFragmentManager(), "size_warning_dialog");
			}
		}

		// An html file is sent unless web-page conversion is on. Any other viewable file shows the
		// prompt if it is still enabled, otherwise it is sent unless forceConvert is stored and
		// the file is not a PDF.
		if (FileUtils.isViewableBook(bookInfo.getName()))
		{
			if (bookInfo.getName().endsWith(".html"))
			{
				if (!isConvertWebPagesEnabled())
				{
					showSendingFile(bookInfo);
					return;
				}
			}
			else
			{
				if (shouldPromptNativeFormat())
				{
					DialogFragment dialog = new NativeFormatDialog();
					dialog.show(((AppCompatActivity) getContext()).getFragmentManager(), "native_format_dialog");
					return;
				}

				forceConvert = PreferenceManager.getDefaultSharedPreferences(getContext())
						.getBoolean("com.studio.bit8word.key_preferences_is_force_convert", false);
				if (!forceConvert || FileUtils.isPdf(bookInfo.getName()))
				{
					showSendingFile(bookInfo);
					return;
				}
			}
		}

		// Reached by readable books that are not viewable, by html with web-page conversion on,
		// and by forced non-PDF books.
		showConvertingFile(bookInfo);
	}

	private void closeStream(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void closeAll(Closeable... streams)
	{
		for (Closeable stream : streams)
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posted to the UI thread because the dialog and conversion callbacks also call it.
	 */
	private void showSendingFile(final ContentFileInfo file)
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.showSending();
				view.updateName(file.getName());
			}
		});
	}

	/**
	 * Opens the stream only to test access and closes it at once.
	 */
	private boolean canOpenUri(Uri uri)
	{
		InputStream input = null;
		try
		{
			input = getContext().getContentResolver().openInputStream(uri);
		}
		catch (Exception ex)
		{
			showToast(getContext().getResources().getString(R.string.toast_file_not_reachable));
			return false;
		}
		finally
		{
			closeStream(input);
		}
		return true;
	}

	private void showConvertingFile(final ContentFileInfo file)
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.rotateFab();
				view.updateName(file.getName());
			}
		});
	}

	/**
	 * The stream is opened on the calling thread and handed to the task; if opening throws, no
	 * thread starts and startConversion shows the retry state.
	 */
	private void startConversionThread(ContentFileInfo file) throws IOException
	{
		ConversionTask runnable = new ConversionTask(this);
		if (file.hasUri())
		{
			runnable.setStream(currentBook.openStream());
			runnable.setName(currentBook.getName());
			runnable.setSize(currentBook.getSize());
		}
		conversionThread = new Thread(runnable);
		conversionThread.start();
		view.showCancelState();
	}

	/**
	 * The subject is the file name, or "convert" for a PDF when forceConvert is set; the file is
	 * attached with read permission granted.
	 */
	private Intent buildEmailIntent(String email)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);

		String name = currentBook.getName();
		if (FileUtils.isPdf(currentBook.getName()))
		{
			if (forceConvert)
			{
				name = "convert";
			}
		}

		intent.setType("message/*");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]
		{
		        email
		});
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, currentBook.getName());
		intent.putExtra(Intent.EXTRA_STREAM, currentBook.getUri());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return intent;
	}

	/**
	 * Extract URI from string.
	 */
	private String extractUrl(String text)
	{
		try
		{
			text = text.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			text = text.replaceAll("\\+", "%2B");
			text = URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			Log.e("examplestudio:reader:", "failed to decode url: " + text);
		}

		Pattern pattern = Pattern.compile(".*(https?.+\\.(pdf|html|docx|epub|fb2|txt|mobi)).*");
		Matcher matcher = pattern.matcher(text);
		if (matcher.find())
		{
			text = matcher.group(1);
		}

		return text;
	}

	/**
	 * Change the name of the file.
	 */
	private void saveAs(String filename)
	{
		if (filename.equalsIgnoreCase(currentBook.getName()))
		{
			return;
		}

		filename = FileUtils.ensureExtension(filename, currentBook.getName());
		File temp = FileUtils.getStorageFile(filename, getContext());
		InputStream input = null;
		FileOutputStream output = null;

		try
		{
			output = new FileOutputStream(temp);
			input = getContext().getContentResolver().openInputStream(currentBook.getUri());
			if (currentBook.getName().endsWith(".mobi"))
			{
				new MobiConverter(input, output).convert(filename.substring(0, filename.lastIndexOf('.')));
			}
			else
			{
				FileUtils.copyStream(input, output);
			}
			currentBook = ContentFileInfo.fromUri(FileUtils.getUriForFile(getContext(), temp), getContext().getContentResolver());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			showToast(getContext().getResources().getString(R.string.toast_rename_failed));
		}
		finally
		{
			closeAll(input, output);
		}
	}

	/**
	 * Show a Toast in View.
	 */
	private void showToast(final String message)
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.showNotification(message);
			}
		});
	}

	public static List<String> getPrices()
	{
		return prices;
	}

	/**
	 * Creates the single presenter on first use.
	 */
	public static PresenterImpl getInstance()
	{
		if (instance == null)
		{
			instance = new PresenterImpl();
		}
		return instance;
	}

	public static List<String> getProductIds()
	{
		return productIds;
	}

	/**
	 * Stop the conversion thread.
	 */
	private void stopConversionThread()
	{
		if (null != conversionThread)
		{
			conversionThread.interrupt();
			conversionThread = null;
		}
	}

	private boolean isConvertWebPagesEnabled()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean("com.studio.bit8word.key_preferences_is_convert_web_pages", false);
	}

	private boolean hasEmailSet()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return !prefs.getString("com.studio.b8word.key_preference_email", "").isEmpty();
	}

	/**
	 * A null active network counts as offline and shows a toast.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network == null)
		{
			showToast(getContext().getResources().getString(R.string.toast_network_required));
			return false;
		}
		return true;
	}

	private boolean shouldPromptNativeFormat()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean("com.studio.bit8word.prompt_native_format_conversion", true);
	}

	/**
	 * Each call builds a new interstitial and starts loading it.
	 */
	private void loadAd()
	{
		if (premium)
		{
			return;
		}
		adInterstitial = new InterstitialAd(getContext());
		adInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		adInterstitial.loadAd(adRequest);
	}

	/**
	 * Shows an ad only once it has loaded, then starts loading the next one.
	 */
	private void reloadAd()
	{
		if (!premium)
		{
			if (adInterstitial != null && adInterstitial.isLoaded())
			{
				adInterstitial.show();
				loadAd();
			}
		}
	}

	@Override
	public URL getUrlFromClipboard(ClipboardManager clipboard)
	{
		URL result = null;

		if (clipboard.hasPrimaryClip())
		{
			ClipData data = clipboard.getPrimaryClip();
			if (!data.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
			{
				return result;
			}

			String url = extractUrl(data.getItemAt(0).getText().toString());
			if (url.startsWith("http"))
			{
				try
				{
					result = new URL(url);
				}
				catch (MalformedURLException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				showToast(getContext().getResources().getString(R.string.toast_unsupported_format));
			}
		}
		else
		{
			showToast(getContext().getResources().getString(R.string.toast_empty_clipboard));
		}

		return result;
	}

	@Override
	public void onSkus(int code, List<String> skus)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		if (code == 1717 && !skus.isEmpty())
		{
			premium = true;
			editor.putString("com.studio.bit8word.owned", skus.get(0));
		}
		else
		{
			premium = false;
		}

		editor.putBoolean("com.studio.bit8word.is_premium", premium);
		editor.commit();
	}

	@Override
	public void onPurchases(int code, Map<String, Map<String, String>> products)
	{
		if (code == 1719)
		{
			prices.clear();
			productIds.clear();
			for (String key : products.keySet())
			{
				String price = products.get(key).get("price");
				String description = products.get(key).get("description");
				String productId = products.get(key).get("productId");
				prices.add(price + " / " + description);
				productIds.add(productId);
			}
		}
	}

	@Override
	public void attach(Context context)
	{
		super.attach(context);
	}

	/**
	 * Grant read permission for the content URI resource.
	 */
	protected void grantIntentUri(Intent intent, Uri uri)
	{
		List <ResolveInfo> resolvedIntents = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolved : resolvedIntents)
		{
			String packageName = resolved.activityInfo.packageName;
			getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	@Override
	public void convertUri(Uri uri)
	{
		if (!canOpenUri(uri))
		{
			showToast(getContext().getResources().getString(R.string.toast_file_not_reachable));
			return;
		}

		// The shareable uri is what currentBook keeps and what the e-mail later attaches.
		Uri shareUri = FileUtils.toShareUri(getContext(), uri);
		currentBook = ContentFileInfo.fromUri(shareUri, getContext().getContentResolver());

		processFile(currentBook);
	}

	@Override
	public void setView(EBookerView view)
	{
		this.view = view;
	}

	@Override
	public void openPreview(URL url)
	{
		Intent intent = new Intent(getContext(), WebPagePreviewActivity.class);
		intent.putExtra("com.studio.bit8word.url_key", url.toString());
		((Activity) getContext()).startActivityForResult(intent, 1715);
	}

	@Override
	public void onConversionStatus(final String ... data)
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int state = -1;
					switch (data[0])
					{
						case "percent":
							state = 0;
							break;
						case "in_progress_conversion":
							state = 1;
							break;
						case "finished_conversion":
							state = 2;
							break;
						case "downloading":
							state = 3;
							break;
						case "error":
							state = 4;
							break;
						case "connection_successful":
							state = 5;
							break;
						case "server_no_response":
							state = 6;
							break;
					}

					switch (state)
					{
						case 0:
							int percent = Integer.parseInt(data[1]);
							if (percent >= 100)
							{
								break;
							}
							else
							{
								// Maps 0 to 99 onto 11 to 100 after the connected (1) and
								// in-progress (10) steps; for example 50 gives 50 * 90 / 100 + 11
								// = 56. Values of 100 or more are ignored.
								percent = percent * 90 / 100 + 11;
								view.animateProgressTo(percent);
							}
							break;
						case 1:
							view.animateProgressTo(10);
							break;
						case 2:
							// data[1] is the path of the produced file, which becomes the current
							// book to send.
							File file = new File(data[1]);
							currentBook.setName(file.getName());
							currentBook.setSize(file.length());
							currentBook.setUri(FileUtils.getUriForFile(getContext(), file));
							showSendingFile(currentBook);
							break;
						case 3:
							view.animateProgressTo(95);
							break;
						case 4:
							view.showRetryState();
							break;
						case 5:
							view.animateProgressTo(1);
							break;
						case 6:
							view.showError(getContext().getResources().getString(R.string.toast_connection_problem));
							break;
					}
				}
				catch (Exception ex)
				{
					Log.e("examplestudio:reader:", "Exception in conversion thread!" , ex);
					view.showError(getContext().getResources().getString(R.string.toast_connection_problem));
				}
			}
		});
	}

	@Override
	public void pickFile()
	{
		// Shares request code 1715 with openPreview; nothing starts when no app handles the
		// intent.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		if (intent.resolveActivity(getContext().getPackageManager()) != null)
		{
			((Activity) getContext()).startActivityForResult(intent, 1715);
		}
	}

	@Override
	public void convertUrl(final URL url)
	{
		// Fetches on a background thread; only an "OK" response with an html content type opens
		// the preview.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpFetcher fetcher = new HttpFetcher();
				HttpFetcher.Response response = fetcher.fetch(url);
				if (response.getMessage().equalsIgnoreCase("OK"))
				{
					if (response.getContentType().contains("text/html"))
					{
						openPreview(url);
					}
					else
					{
						showToast(getContext().getResources().getString(R.string.toast_unsupported_format));
					}
				}
				else
				{
					showToast(getContext().getResources().getString(R.string.toast_file_not_reachable));
				}
			}
		}).start();
	}

	@Override
	public boolean cancelConversion()
	{
		if (conversionThread != null)
		{
			conversionThread.interrupt();
			conversionThread = null;
		}
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.resetView();
			}
		});
		return false;
	}

	@Override
	public boolean sendByEmail(String filename)
	{
		if (!hasEmailSet())
		{
			DialogHelper.showSetMailDialog(getContext());
			return false;
		}

		saveAs(filename);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String emailAddress = prefs.getString("com.studio.b8word.key_preference_email", "");

		Intent intent = buildEmailIntent(emailAddress);
		grantIntentUri(intent, currentBook.getUri());
		launchIntent(intent);

		return true;
	}

	public File resolveFile(String url)
	{
		return FileUtils.getStorageFile(url, getContext());
	}

	@Override
	public void startConversion()
	{
		reloadAd();
		stopConversionThread();
		try
		{
			startConversionThread(currentBook);
		}
		catch (Exception ex)
		{
			((Activity) getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					view.showRetryState();
				}
			});
		}
	}

	@Override
	public void reconvert()
	{
		if (!isNetworkAvailable())
		{
			return;
		}

		processFile(currentBook);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		InAppBilling iab = (InAppBilling) BillingRegistry.forClass(AppActivity.class).getModule(InAppBilling.class);
		iab.querySubscriptions(1717, this);
		iab.queryPurchases(this, 1719, "premium_subscription_1", "premium_subscription_6", "subscription_12", "premium_user");

		if (!premium)
		{
			loadAd();
		}
	}
}
