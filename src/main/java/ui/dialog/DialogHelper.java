/*
 * Static helpers that build an AlertDialog and show it at once. One asks the user to set a mail
 * address and opens the preferences screen on OK. One reports a file as too big, with its size in
 * megabytes. One shows an unsubscribe notice.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.studio.b8word.ebooker.R;
import com.studio.b8word.ebooker.view.preferences.PreferencesContainerActivity;

/**
 * Provides methods to show dialogs
 *
 */
public class DialogHelper {
    /**
    * Show the dialog for not setted email
    * @param context
    */
    public static void showSetMailDialog(final Context context){
        TextView msg = new TextView(context);
        // The resource text is wrapped in a SpannableString so Linkify can attach URL spans to the
        // web addresses in it.
        SpannableString s = new SpannableString(context.getText(R.string.set_mail_message));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        msg.setText(s);
        // These are raw pixels, not density-independent units.
        msg.setPadding(30, 30, 30, 30);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // Without this movement method the linked spans would show but not respond to taps.
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.set_mail_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Explicit intent to the preferences screen, started from the context the dialog
                // was shown with.
                Intent i = new Intent();
                i.setClass(context, PreferencesContainerActivity.class);
                context.startActivity(i);

            }
        });
        // The empty listener still adds a Cancel button; the dialog closes on its own when it is
        // pressed.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setView(msg);
        builder.show();
    }

    public static void showFileTooBigDialog(Context context, long size) {
        // Integer division by 1,000,000 (decimal megabytes) truncates, so 2,500,000 bytes shows as
        // "2" and anything under 1,000,000 bytes shows as "0".
        String sizeInMbAsString = String.valueOf(size / 1000000);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The resource string is used as a format pattern, with the megabyte count passed as a
        // String argument.
        builder.setMessage(String.format(context.getResources().getString(R.string.dialog_too_big_file), sizeInMbAsString));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    public static void showUnsubscribeDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_unsubscribe);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
