package app.rating;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.studio.b8word.ebooker.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks once for a rating, after enough uses and days since the first use.
 */
public class RatingPrompt
{
	private static final String USES = "com.studio.bit8word.rating_uses";
	private static final String FIRST_USE = "com.studio.bit8word.rating_first_use";
	private static final String DONE = "com.studio.bit8word.rating_done";

	public static void maybeShow(final Activity activity, int uses, int days)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(DONE, false))
		{
			return;
		}

		long now = System.currentTimeMillis();
		long firstUse = prefs.getLong(FIRST_USE, now);
		int count = prefs.getInt(USES, 0) + 1;
		prefs.edit().putLong(FIRST_USE, firstUse).putInt(USES, count).apply();
		if (count < uses || now - firstUse < TimeUnit.DAYS.toMillis(days))
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rating_title);
		builder.setMessage(R.string.rating_message);
		builder.setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				prefs.edit().putBoolean(DONE, true).apply();
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
			}
		});
		builder.setNegativeButton(R.string.rating_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				prefs.edit().putBoolean(DONE, true).apply();
			}
		});
		builder.show();
	}
}
