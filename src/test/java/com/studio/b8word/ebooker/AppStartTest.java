package com.studio.b8word.ebooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.studio.b8word.ebooker.view.preferences.PreferencesContainerActivity;

import org.junit.Test;

public class AppStartTest extends AppTest {

    @Test
    public void startsWithTheToolbarAnEmptyNameAndTheAddButton() {
        Toolbar toolbar = activity.findViewById(R.id.id_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals("", shownName());
        assertEquals("ADD", fabState());

        pressFab();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.id_preferences));
        assertEquals(PreferencesContainerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
