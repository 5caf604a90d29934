package com.studio.b8word.ebooker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.files.FileUtils;

import com.studio.b8word.ebooker.view.AppActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the main screen as the launcher does, with a file picker installed, and drives it as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        install(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
    }

    /** Installs an app that answers the intent. */
    protected void install(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.other";
        app.activityInfo.name = "com.example.other.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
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
