/*
 * Checks how the app treats a user without and with the premium subscription. It checks that the
 * store's four prices reach the presenter and whether stopping the main screen loads an
 * interstitial ad. It also checks what the preferences screen's item at position 3 opens and what
 * ends up in the default shared preferences.
 */
package com.studio.b8word.ebooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.presenter.PresenterImpl;

import com.studio.b8word.ebooker.view.preferences.PreferencesContainerActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PremiumTest extends AppTest {

    /** Starts the screen anew, stops it and tells whether the presenter loaded an ad. */
    private boolean stopLoadsAnAd() throws Exception {
        start();
        Field ad = PresenterImpl.class.getDeclaredField("adInterstitial");
        ad.setAccessible(true);
        ad.set(PresenterImpl.getInstance(), null);
        controller.pause().stop();
        return ad.get(PresenterImpl.getInstance()) != null;
    }

    @Test
    public void anUnpaidUserSeesThePricesAndAdsButBuysNothing() throws Exception {
        bindStore();
        assertFalse(stopAndGetPremium());
        waitFor(() -> PresenterImpl.getPrices().size() == 4);
        assertTrue(PresenterImpl.getPrices().contains("1.00 EUR / premium subscription 1"));
        assertTrue(stopLoadsAnAd());

        PreferencesContainerActivity screen = Robolectric.buildActivity(PreferencesContainerActivity.class).setup().get();
        // For an unpaid user the item at position 3 opens a list dialog holding the prices in the
        // presenter's order.
        shadowOf(screen.getListView()).performItemClick(3);
        ListView prices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, prices.getCount());
        assertEquals(PresenterImpl.getPrices().get(0), prices.getItemAtPosition(0));
        shadowOf(prices).performItemClick(0);
        // The real-time pause followed by idle() gives a purchase, if one were started, time to
        // show up before the checks below.
        Thread.sleep(1000);
        idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // The default passed is true, so this check fails unless the flag was actually stored as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("com.studio.bit8word.is_premium", true));
    }

    @Test
    public void anOwnerIsPremiumWithoutAds() throws Exception {
        bindStore("premium_subscription_1");
        assertTrue(stopAndGetPremium());
        assertEquals("premium_subscription_1", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("com.studio.bit8word.owned", null));
        assertFalse(stopLoadsAnAd());

        // The same preferences screen is built again for the owner.
        PreferencesContainerActivity screen = Robolectric.buildActivity(PreferencesContainerActivity.class).setup().get();
        shadowOf(screen.getListView()).performItemClick(3);
        // For an owner the item at position 3 opens a message dialog offering to unsubscribe
        // instead of the price list.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_unsubscribe), message.getText().toString());
    }
}
