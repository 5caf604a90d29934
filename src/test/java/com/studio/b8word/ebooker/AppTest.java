package com.studio.b8word.ebooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.files.FileUtils;

import com.android.vending.billing.BillingServiceStandIn;
import com.studio.b8word.ebooker.view.AppActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the main screen as the launcher does, with a file picker installed, and drives it as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps its folders in a static map, which outlives each test's data folder
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        start();
    }

    protected void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        install(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    /** Installs an app that answers the intent. */
    protected void install(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.other";
        app.activityInfo.name = "com.example.other.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * Binds the billing stand-in, selling the products the presenter asks for and owning the given
     * ones, and starts the screen anew.
     */
    protected void bindStore(String... owned) throws JSONException {
        JSONObject[] products = new JSONObject[4];
        String[] ids = {"premium_subscription_1", "premium_subscription_6", "subscription_12", "premium_user"};
        for (int i = 0; i < ids.length; i++) {
            products[i] = new JSONObject().put("productId", ids[i]).put("price", (i + 1) + ".00 EUR")
                    .put("description", ids[i].replace('_', ' '));
        }
        BillingServiceStandIn store = new BillingServiceStandIn(products);
        store.own(owned);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        start();
    }

    /** Stops the screen, which asks the store what the user owns, and waits for the answer. */
    protected boolean stopAndGetPremium() throws InterruptedException {
        controller.pause().stop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        waitFor(() -> preferences.contains("com.studio.bit8word.is_premium"));
        return preferences.getBoolean("com.studio.bit8word.is_premium", false);
    }

    /** The FAB's state, as the view saves it. */
    protected String fabState() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getString("com.studio.bit8word.fab");
    }

    protected String shownName() {
        return ((TextView) activity.findViewById(R.id.id_displayed_name)).getText().toString();
    }

    protected void pressFab() {
        activity.findViewById(R.id.id_fab).performClick();
        idle();
    }

    /** A file of the user's, in the app's storage. */
    protected File file(String name, String text) throws IOException {
        File file = FileUtils.getStorageFile(name, activity);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Presses the FAB "+" and picks the file in the picker. */
    protected void pick(File file) {
        pressFab();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileUtils.getUriForFile(activity, file)));
        idle();
    }

    /** Checks the dialog's box, if given, and presses its button. */
    protected static void answer(int checkBoxId, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (checkBoxId != 0) {
            ((CheckBox) dialog.findViewById(checkBoxId)).setChecked(true);
        }
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    protected void setPreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value).commit();
        } else {
            editor.putString(key, (String) value).commit();
        }
    }

    /** Runs a command of this machine's and returns what it printed. */
    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds, for 30 seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
