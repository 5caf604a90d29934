/*
 * Shows a notice built from the gmail_limitation layout, which has a "don't show again" check box.
 * When OK is pressed with the box checked, it stores false under a fixed key in the default
 * SharedPreferences. Dismissing it any other way, or pressing OK with the box unchecked, leaves
 * the stored value as it was.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.studio.b8word.ebooker.R;

public class GmailLimitationDialogFragment extends CheckBoxDialogFragment{

    protected void saveDontShowAgain() {
        // An unchecked box writes nothing, so it never turns the notice back on.
        if (checkBox.isChecked()) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.studio.bit8word.is_worn_about_gmail_limitation", false);
            // apply commits the change in memory now and writes it to disk in the background,
            // without blocking the click.
            editor.apply();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call also fills checkBox, which the OK handler reads later.
        AlertDialog.Builder builder = createDialogBuilder(R.layout.gmail_limitation, R.id.id_dont_show_again);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                saveDontShowAgain();
            }
        });
        return builder.create();
    }
}
