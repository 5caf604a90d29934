/*
 * Follows a picked book into the mail intent and checks its recipient, subject, attachment, read
 * permission and toasts. It also covers the route to the preferences screen when no address is
 * set, renaming that only premium users get and that rewrites the MOBI's title, and when the
 * rating prompt appears. pickNative() and send() wrap the steps most tests share: picking a book
 * that goes straight to SEND, and starting the mail app.
 */
package com.studio.b8word.ebooker;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.studio.b8word.ebooker.view.preferences.PreferencesContainerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends AppTest {

    /**
     * Reads the attachment back through the content resolver from the URI in EXTRA_STREAM, so the
     * check covers what a mail app would read rather than the file on disk.
     */
    private byte[] attachment(Intent mail) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(
                (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return input.readAllBytes();
        }
    }

    /** Picks a book of a format the reader opens and sends the original, as the user chose for good. */
    private void pickNative(File book) {
        // False here makes a native-format book skip the prompt and go straight to SEND, as the
        // assertion below confirms.
        setPreference("com.studio.bit8word.prompt_native_format_conversion", false);
        pick(book);
        assertEquals("SEND", fabState());
    }

    private Intent send() {
        install(new Intent(Intent.ACTION_SEND).setType("message/*"));
        pressFab();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theBookIsMailedToTheReader() throws Exception {
        setPreference("com.studio.b8word.key_preference_email", "reader@example.com");
        pickNative(file("book.pdf", "%PDF a book"));

        Intent mail = send();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"reader@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("book.pdf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("%PDF a book", new String(attachment(mail)));
        // A mail app can open the attachment URI only if the intent grants read permission on it.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(activity.getString(R.string.toast_sending), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAddressThePreferencesAskForIt() throws Exception {
        pickNative(file("book.txt", "a book"));
        // With no address set, pressing the button opens a dialog whose positive button leads to
        // the preferences screen.
        pressFab();
        answer(0, BUTTON_POSITIVE);
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesContainerActivity.class.getName(), preferences.getComponent().getClassName());

        PreferencesContainerActivity screen = Robolectric.buildActivity(PreferencesContainerActivity.class, preferences)
                .setup().get();
        ((EditTextPreference) screen.findPreference("com.studio.b8word.key_preference_email")).setText("me@example.com");
        pressFab();
        assertEquals(activity.getString(R.string.toast_mail_app), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"me@example.com"}, send().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void onlyAPremiumUserRenamesTheBook() throws Exception {
        setPreference("com.studio.b8word.key_preference_email", "reader@example.com");
        pickNative(file("book.mobi", "no title record"));
        // Before the subscription, the edit control only yields the premium toast.
        activity.findViewById(R.id.id_edit_file_name).performClick();
        assertEquals(activity.getString(R.string.toast_premium_functionality), ShadowToast.getTextOfLatestToast());

        bindStore("premium_subscription_1");
        assertTrue(stopAndGetPremium());
        start();
        File broken = file("broken.mobi", "");
        // A 4096-byte file, all zeros except one int, written with a .mobi name; the test expects
        // the rename of this file to fail.
        ByteBuffer header = ByteBuffer.allocate(4096).putInt(86, 1024);
        Files.write(broken.toPath(), header.array());
        pickNative(broken);
        activity.findViewById(R.id.id_edit_file_name).performClick();
        EditText name = activity.findViewById(R.id.id_displayed_name);
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType());
        name.setText("New Title");
        send();
        // showedToast looks at every toast, not only the latest, so the failure toast is found
        // even if another toast followed it.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_rename_failed)));

        start();
        File text = file("book.txt", "Once upon a time there was a small book.\n");
        File book = new File(text.getParent(), "book.mobi");
        // A real MOBI built by calibre's ebook-convert with the title Old Title, so ebook-meta on
        // the sent copy can show whether the rename rewrote it.
        run("ebook-convert", text.getPath(), book.getPath(), "--title", "Old Title");
        pickNative(book);
        activity.findViewById(R.id.id_edit_file_name).performClick();
        name = activity.findViewById(R.id.id_displayed_name);
        name.setText("New Title");
        Intent mail = send();
        // The subject takes the new name plus the book's original extension.
        assertEquals("New Title.mobi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File sent = File.createTempFile("sent", ".mobi");
        Files.write(sent.toPath(), attachment(mail));
        assertTrue(run("ebook-meta", sent.getPath()).contains(": New Title\n"));
    }

    @Test
    public void theRatingPromptComesOnceAfterElevenUsesAndFourDays() throws Exception {
        // These eleven uses all happen moments apart, well short of four days since the first use,
        // so no prompt appears yet.
        for (int use = 1; use <= 11; use++) {
            start();
            pick(file("page.html", "<p>a page</p>"));
        }
        assertNull(ShadowDialog.getLatestDialog());

        // Sets the use count to 9 and the first use to four days ago; commit() writes both at
        // once, before the next screen starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("com.studio.bit8word.rating_uses", 9)
                .putLong("com.studio.bit8word.rating_first_use", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
                .commit();
        for (int use = 10; use <= 12; use++) {
            start();
            pick(file("page.html", "<p>a page</p>"));
            Dialog prompt = ShadowDialog.getLatestDialog();
            // Only the eleventh use shows the prompt. After it is declined, the twelfth shows
            // none, so the prompt comes once.
            assertEquals(use == 11, prompt != null);
            if (prompt != null) {
                TextView message = prompt.findViewById(android.R.id.message);
                assertEquals(activity.getString(R.string.rating_message), message.getText().toString());
                answer(0, BUTTON_NEGATIVE);
                ShadowDialog.reset();
            }
        }
    }
}
