package com.studio.b8word.ebooker.view.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import app.presenter.PresenterImpl;
import billing.core.BillingRegistry;
import billing.iab.InAppBilling;

import com.studio.b8word.ebooker.R;
import com.studio.b8word.ebooker.view.AppActivity;

import ui.dialog.DialogHelper;

/**
 * The preferences screen: the reader's address, the conversion settings and the premium item.
 */
public class PreferencesContainerActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("com.studio.bit8word.key_preferences_premium")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (PreferenceManager.getDefaultSharedPreferences(PreferencesContainerActivity.this)
                                .getBoolean("com.studio.bit8word.is_premium", false)) {
                            DialogHelper.showUnsubscribeDialog(PreferencesContainerActivity.this);
                        } else {
                            showPrices();
                        }
                        return true;
                    }
                });
    }

    private void showPrices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_premium);
        builder.setItems(PresenterImpl.getPrices().toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InAppBilling billing = (InAppBilling) BillingRegistry.forClass(AppActivity.class)
                        .getModule(InAppBilling.class);
                billing.purchaseSubscription(PreferencesContainerActivity.this, 1716,
                        PresenterImpl.getProductIds().get(which));
            }
        });
        builder.show();
    }
}
